/*
 * Editor that shows the shared property tabs instead of an ordinary text view. init stores the
 * site and input, points the shared parser at the file and loads both maps, and createPartControl
 * then builds the tabs from them.
 */
package com.example.editor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.wst.sse.ui.StructuredTextEditor;

public class ExampleEditor extends StructuredTextEditor {
	/**
	 * Left empty, so no document provider is set up.
	 */
	public void initializeDocumentProvider(IDocumentProvider documentProvider) {
	}

	@Override
	public void saveState(IMemento memento) {
		try {
			super.saveState(memento);
		} catch (Exception e) {
		}
	}
		
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
		// Any input that is not a FileEditorInput throws ClassCastException here.
		FileEditorInput fe = (FileEditorInput)input;
		cePropertyUtils.initXMLParser(fe.getPath().toFile().getAbsolutePath());
		cePropertyUtils.loadAttributeMap();
		cePropertyUtils.loadChannelMapMap();
	}
	
	private CEPropertiesEditorUtils cePropertyUtils = CEPropertiesEditorUtils.getInstance();

	public void createPartControl(Composite shell) {
		cePropertyUtils.createPartControl(shell);
	}
	/**
	 * Does nothing; entries are written through each tab's Save and Delete buttons instead.
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {

		
	}

}
