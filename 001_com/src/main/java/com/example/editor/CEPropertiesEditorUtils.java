/*
 * Builds and drives a two-tab SWT editor for attribute and channel entries kept in an XML file,
 * with all state held in one shared instance. initXMLParser creates the parser from a file path,
 * and loadAttributeMap and loadChannelMapMap fill name-keyed maps from it. The tab builders list
 * those keys and register each input control under the model field name it edits. Selecting a list
 * entry copies the model's fields into the controls by reflection. Save copies the controls back
 * into the model, hands it to the parser, and reloadUI refreshes both maps and lists. The parser
 * must be set before any load, save or delete.
 */
package com.example.editor;

import com.jaltatia.eclipse.plugin.Activator;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CEPropertiesEditorUtils {

	/**
	 * Name of the entry whose details were last shown. It is null after New or a tab rebuild, and
	 * save and delete use it as the lookup key.
	 */
	private String selectedItem;

	public Map<String, CEAttributeModel> getAttributeMap() {
		return attributeMap;
	}

	public void setAttributeMap(Map<String, CEAttributeModel> attributeMap) {
		this.attributeMap = attributeMap;
	}

	public Map<String, CEChannelModel> getChannelMap() {
		return channelMap;
	}

	public void setChannelMap(Map<String, CEChannelModel> channelMap) {
		this.channelMap = channelMap;
	}

	/**
	 * Insertion order keeps the lists in the order the parser returned the models. Because keys
	 * are getName(), a later model with a duplicate name replaces the earlier one.
	 */
	private Map<String, CEAttributeModel> attributeMap = new LinkedHashMap<String, CEAttributeModel>();
	private Map<String, CEChannelModel> channelMap = new LinkedHashMap<String, CEChannelModel>();
	/**
	 * Keys must equal the model classes' declared field names for the reflective copy to find a
	 * control. Each tab rebuild puts new controls under the same keys, replacing the ones from the
	 * disposed composite.
	 */
	private Map<String, Control> attributeComponents = new HashMap<String, Control>();
	private Map<String, Control> channelComponents = new HashMap<String, Control>();

	private List attributeCategories;
	private List channelCategories;

	private XMLParser xmlParser;

	/**
	 * createTabContents builds the attribute tab for index 0 and the channel tab for any other
	 * index.
	 */
	private static String[] tabs = { "Attributes", "Collaboration Bus" };
	private static CEPropertiesEditorUtils cePropertiesEditorUtils;

	private CEPropertiesEditorUtils() {
	}

	/**
	 * The first call creates the instance and later calls return it, so every editor using
	 * getInstance shares these maps, controls and parser.
	 */
	public static CEPropertiesEditorUtils getInstance() {
		if (cePropertiesEditorUtils == null) {
			cePropertiesEditorUtils = new CEPropertiesEditorUtils();
		}
		return cePropertiesEditorUtils;
	}

	public String getSelectedItem() {
		return selectedItem;
	}

	public void setSelectedItem(String selectedItem) {
		this.selectedItem = selectedItem;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void onAttributeSelection(Class modelClass, Map<String, Control> controlMap, List categories) {
		// The list allows several selections, but each pass overwrites selectedItem and the
		// controls, so the last selected index wins.
		int[] selectedItems = categories.getSelectionIndices();
		for (int loopIndex = 0; loopIndex < selectedItems.length; loopIndex++) {
			selectedItem = categories.getItem(selectedItems[loopIndex]);
			// Any class other than CEAttributeModel reads from channelMap. getDeclaredFields sees
			// only fields declared on that class itself, not inherited ones.
			CEBaseAttribute ceo = modelClass.equals(CEAttributeModel.class) ? attributeMap.get(selectedItem) : channelMap.get(selectedItem);
			Field[] fieldData = modelClass.getDeclaredFields();

			for (Field f : fieldData) {
				f.setAccessible(true);
				Control c = controlMap.get(f.getName());
				String val =""; 
				try {
					// If ceo is null, reading an instance field throws NullPointerException. It is
					// logged and val keeps "", which clears the control.
					val = f.get(ceo) != null ? f.get(ceo).toString() : null;

				} catch (Exception e) {
					Activator.log(IStatus.ERROR,IStatus.OK,"Error",e);
				}

				if (c != null) {
					// A null field value becomes "", so a control never keeps text from the
					// previously shown entry.
					if (val == null) {
						val = "";
					}
					if (c instanceof Text) {
						((Text) c).setText(val);
					} else if (c instanceof Button) {
						((Button) c).setSelection(Boolean.valueOf(val));
					} else if (c instanceof Combo) {
						// Selects the first item equal to the value; if none matches, the combo
						// keeps its current selection.
						for (int i = 0; i < ((Combo) c).getItemCount(); i++) {
							if (val.equals(((Combo) c).getItem(i))) {
								((Combo) c).select(i);
								break;
							}
						}

					}
				}
			}
		}
	}

	public XMLParser getXmlParser() {
		return xmlParser;
	}

	public void setXmlParser(XMLParser xmlParser) {
		this.xmlParser = xmlParser;
	}

	/**
	 * Reverse of onAttributeSelection, using the runtime class's declared fields. Every value is
	 * written as a String, including check boxes as "true" or "false". A field of another type
	 * throws on set, which is logged while the remaining fields still copy.
	 */
	public void updateModelFromUI(CEBaseAttribute ceo, Map<String, Control> componentMap) {
		Field[] fieldData = ceo.getClass().getDeclaredFields();
		for (Field f : fieldData) {
			f.setAccessible(true);
			Control c = componentMap.get(f.getName());
			try {
				if (c != null) {
					if (c instanceof Text) {
						f.set(ceo, ((Text) c).getText());
					} else if (c instanceof Button) {
						f.set(ceo, ((Button) c).getSelection() + "");
					} else if (c instanceof Combo) {
						// With nothing picked, item 0 is stored. For example, a new attribute's
						// Type becomes "STRING".
						if(((Combo) c).getSelectionIndex() != -1)
							f.set(ceo, ((Combo) c).getItem(((Combo) c).getSelectionIndex()));
						else
							f.set(ceo, ((Combo) c).getItem(0));
					}
				}
			} catch (Exception e) {
				Activator.log(IStatus.ERROR,IStatus.OK,"Error updating model",e);
			}
		}
	}

	/**
	 * Check boxes are cleared and combos go back to item 0, not to an empty state. A failure on
	 * one control is logged and the loop continues with the rest.
	 */
	public void resetComponents(Map<String, Control> componentMap) {
		for (Control c : componentMap.values()) {
			try {
				if (c != null) {
					if (c instanceof Text) {
						((Text) c).setText("");
					} else if (c instanceof Button) {
						((Button) c).setSelection(false);
					} else if (c instanceof Combo) {
						((Combo) c).select(0);
					}
				} 
			} catch (Exception e) {
				Activator.log(IStatus.ERROR,IStatus.OK,"Error resetting components",e);
			}
		}
	}

	@SuppressWarnings("rawtypes")
	public void loadAttributeMap() {
		// The map is cleared first, so entries gone from the XML also disappear from the map. Each
		// element of the raw list is cast to the requested model class.
		java.util.List attrs = xmlParser.getAllAttributesAsModel(CEAttributeModel.class);
		attributeMap.clear();
		for (int i = 0; i < attrs.size(); i++) {
			CEAttributeModel ceo = (CEAttributeModel) attrs.get(i);
			attributeMap.put(ceo.getName(), ceo);
		}
	}
	
	@SuppressWarnings("rawtypes")
	public void loadChannelMapMap() {
		// Same as loadAttributeMap, but fills channelMap from CEChannelModel entries.
		java.util.List attrs = xmlParser.getAllAttributesAsModel(CEChannelModel.class);
		channelMap.clear();
		for (int i = 0; i < attrs.size(); i++) {
			CEChannelModel ceo = (CEChannelModel) attrs.get(i);
			channelMap.put(ceo.getName(), ceo);
		}
	}

	public Combo getPropertiesSelectComponent(Group ownerInfo) {
		// Read-only, so only these two values can be chosen. The order matters because reset and
		// an empty selection both fall back to index 0.
		Combo combo = new Combo(ownerInfo, SWT.READ_ONLY);
		combo.add("STRING");
		combo.add("ENCRYPTED_STRING");
		return combo;
	}
	
	public void initXMLParser(String absolutePath)
	{
		// Only replaces the parser; the maps stay as they were until a load method or reloadUI
		// runs.
		xmlParser = new XMLParser(absolutePath);
	}

	/**
	 * Builds a new composite on each call and re-registers its controls in attributeComponents. In
	 * the three-column grid, the list group takes one column and the details group two.
	 */
	public Composite createAttributeTab(CTabFolder cfolder) {
		Composite shell = new Composite(cfolder, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns  =3;
		shell.setLayout(gridLayout);
		shell.setBackground(new org.eclipse.swt.graphics.Color(shell.getDisplay(), 239, 239, 239));

		Group attributeInfo = new Group(shell, SWT.NONE);
		attributeInfo.setBackground(new org.eclipse.swt.graphics.Color(attributeInfo.getDisplay(), 239, 239, 239));
		attributeInfo.setText("Attribute List");
		gridLayout = new GridLayout();
		gridLayout.numColumns=1;
		attributeInfo.setLayout(gridLayout);
		GridData attributeInfoData = new GridData(SWT.FILL,GridData.CENTER,true,false);
		attributeInfoData.horizontalSpan = 1; 
		attributeInfo.setLayoutData(attributeInfoData);
		
		Composite sideComposite = new Composite(attributeInfo,SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 4;
		sideComposite.setLayout(gridLayout);
		
		Button delete = new Button(sideComposite,SWT.NONE);
		delete.setLayoutData(new GridData(GridData.END,GridData.CENTER,true,true));
		delete.setText("Delete");
		delete.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				// Deletes the node for selectedItem, saves the whole document, clears the form and
				// rebuilds both lists.
				xmlParser.removeNode(xmlParser.getNode(getSelectedItem(), CEAttributeModel.class));
				xmlParser.saveDocument();
				resetComponents(attributeComponents);
				reloadUI();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				
			}
		});
		
		
		Button newB = new Button(sideComposite,SWT.NONE);
		newB.setLayoutData(new GridData(GridData.END,GridData.CENTER,true,true));
		newB.setText("New");
		newB.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				// Clearing selectedItem makes the next Save treat the form as a new entry.
				clearAttributeItems();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});
		
		attributeCategories = new List(attributeInfo, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);
		attributeCategories.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Both single-click and default selection (such as a double click) load the
				// selected entry into the form.
				onAttributeSelection(CEAttributeModel.class, attributeComponents, attributeCategories);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				onAttributeSelection(CEAttributeModel.class, attributeComponents, attributeCategories);
			}
		});

		if (attributeMap.keySet().size() > 0) {
			// The guard matters: with no keys, toArray(new String[1]) returns {null}, and setItems
			// rejects null items.
			attributeCategories.setItems(attributeMap.keySet().toArray(new String[1]));
		}

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.verticalSpan = 4;
		gridData.horizontalSpan = 1;

		// These lines add the scrollbar if the number of attributes is greater
		// than the fixed
		// height mentioned below
		int listHeight = attributeCategories.getItemHeight() * 12;
		// Twelve rows plus border and scrollbar trim; for example, a 15-pixel item height asks for
		// 180 pixels before trim.
		Rectangle trim = attributeCategories.computeTrim(0, 0, 0, listHeight);
		gridData.heightHint = trim.height;
		attributeCategories.setLayoutData(gridData);

		Group ownerInfo = new Group(shell, SWT.NONE);
		ownerInfo.setText("Attribute Details");
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		ownerInfo.setLayout(gridLayout);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		gridData.horizontalSpan = 2;
		ownerInfo.setLayoutData(gridData);

		new Label(ownerInfo, SWT.NONE).setText("Name:");
		Text attributeName = new Text(ownerInfo, SWT.BORDER | SWT.SINGLE);
		attributeName.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		// "name" is also what getName() returns, so it becomes the entry's key in the map and
		// list.
		attributeComponents.put("name", attributeName);

		new Label(ownerInfo, SWT.NONE).setText("Display Name:");
		Text attributeDisplayName = new Text(ownerInfo, SWT.BORDER | SWT.SINGLE);
		attributeDisplayName.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		attributeComponents.put("displayName", attributeDisplayName);

		new Label(ownerInfo, SWT.NONE).setText("Type:");
		Combo combo = getPropertiesSelectComponent(ownerInfo);
		combo.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		// The chosen type string is stored in the model's "validation" field.
		attributeComponents.put("validation", combo);

		new Label(ownerInfo, SWT.NONE).setText("Value:");
		Text attributeValue = new Text(ownerInfo, SWT.BORDER | SWT.SINGLE);
		attributeValue.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		attributeComponents.put("value", attributeValue);

		new Label(ownerInfo, SWT.NONE).setText("Help Info:");
		Text helpInfo = new Text(ownerInfo, SWT.BORDER | SWT.SINGLE);
		helpInfo.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		attributeComponents.put("helpInfo", helpInfo);

		new Label(ownerInfo, SWT.NONE).setText("Is Global:");
		Button button = new Button(ownerInfo, SWT.CHECK);
		button.setText("");
		button.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		// The empty listeners below do nothing; the box state is read only when Save runs.
		attributeComponents.put("global", button);
		button.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {

				
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

				
			}
		});
		button.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

		new Label(ownerInfo, SWT.NONE).setText("Is Admin Visible:");
		Button buttonIaAdminVisible = new Button(ownerInfo, SWT.CHECK);
		buttonIaAdminVisible.setText("");
		// The key uses an underscore and must match the model's field name exactly, or the box is
		// never read or filled.
		attributeComponents.put("admin_visible", buttonIaAdminVisible);
		buttonIaAdminVisible.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		buttonIaAdminVisible.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {

				
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

				
			}
		});

		new Label(ownerInfo, SWT.NONE).setText("Is User Changeable:");
		Button isUserChangable = new Button(ownerInfo, SWT.CHECK);
		isUserChangable.setText("");
		isUserChangable.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		attributeComponents.put("user_changeable", isUserChangable);
		isUserChangable.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {

				
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
		});
		
		Button enter = new Button(ownerInfo, SWT.PUSH);
		enter.setText("Save");
		enter.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Reads every registered control into the model at the moment of the click.
				saveAttributeItem();
			}
		});

		// The caller attaches the returned composite to the selected tab item.
		shell.pack();
		return shell;
	}

	/**
	 * Same layout and flow as createAttributeTab, but registers the name, type and listenerClass
	 * controls in channelComponents and reads and writes channel models.
	 */
	public Composite createChannelTab(CTabFolder cfolder) {
		Composite shell = new Composite(cfolder, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns  =3;
		shell.setLayout(gridLayout);
		shell.setBackground(new org.eclipse.swt.graphics.Color(shell.getDisplay(), 239, 239, 239));

		Group attributeInfo = new Group(shell, SWT.NONE);
		attributeInfo.setBackground(new org.eclipse.swt.graphics.Color(attributeInfo.getDisplay(), 239, 239, 239));
		attributeInfo.setText("Channel List");
		gridLayout = new GridLayout();
		gridLayout.numColumns=1;
		attributeInfo.setLayout(gridLayout);
		GridData channelInfoData = new GridData(SWT.FILL,GridData.CENTER,true,false);
		channelInfoData.horizontalSpan = 1; 
		attributeInfo.setLayoutData(channelInfoData);
		
		Composite sideComposite = new Composite(attributeInfo,SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 4;
		sideComposite.setLayout(gridLayout);
		
		Button delete = new Button(sideComposite,SWT.NONE);
		delete.setLayoutData(new GridData(GridData.END,GridData.CENTER,true,true));
		delete.setText("Delete");
		delete.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				// Looks the node up as a channel, so an attribute with the same name is not
				// touched.
				xmlParser.removeNode(xmlParser.getNode(getSelectedItem(),CEChannelModel.class));
				xmlParser.saveDocument();
				resetComponents(channelComponents);
				reloadUI();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				
			}
		});
		
		
		Button newB = new Button(sideComposite,SWT.NONE);
		newB.setLayoutData(new GridData(GridData.END,GridData.CENTER,true,true));
		newB.setText("New");
		newB.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				clearChannelItems();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});
		
		channelCategories = new List(attributeInfo, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);
		channelCategories.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				onAttributeSelection(CEChannelModel.class, channelComponents, channelCategories);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				onAttributeSelection(CEChannelModel.class, channelComponents, channelCategories);
			}

		});

		if (channelMap.keySet().size() > 0) {
			channelCategories.setItems(channelMap.keySet().toArray(new String[1]));
		}

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.verticalSpan = 4;
		gridData.horizontalSpan = 1;

		// These lines add the scrollbar if the number of attributes is greater
		// than the fixed
		// height mentioned below
		int listHeight = channelCategories.getItemHeight() * 12;
		Rectangle trim = channelCategories.computeTrim(0, 0, 0, listHeight);
		gridData.heightHint = trim.height;
		channelCategories.setLayoutData(gridData);

		Group ownerInfo = new Group(shell, SWT.NONE);
		ownerInfo.setText("Channel Details");
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		ownerInfo.setLayout(gridLayout);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		gridData.horizontalSpan = 2;
		ownerInfo.setLayoutData(gridData);

		new Label(ownerInfo, SWT.NONE).setText("Name:");
		Text attributeName = new Text(ownerInfo, SWT.BORDER | SWT.SINGLE);
		attributeName.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		channelComponents.put("name", attributeName);


		new Label(ownerInfo, SWT.NONE).setText("Type:");
		Combo combo = new Combo(ownerInfo, SWT.READ_ONLY);
		// "ptop-single" is index 0, so it is what reset shows and what Save stores when nothing is
		// picked.
		combo.add("ptop-single");
		combo.add("pubsub-multi");
		combo.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		channelComponents.put("type", combo);


		new Label(ownerInfo, SWT.NONE).setText("Listener Class:");
		Text attributeValue = new Text(ownerInfo, SWT.BORDER | SWT.SINGLE);
		attributeValue.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		channelComponents.put("listenerClass", attributeValue);

		Button enter = new Button(ownerInfo, SWT.PUSH);
		enter.setText("Save");
		enter.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				saveChannelItem();
			}
		});

		shell.pack();
		return shell;
	}


	public void clearAttributeItems() {
		setSelectedItem(null);
		// SWT ignores an out-of-range index after clearing the selection, so -1 simply deselects
		// everything.
		if(attributeCategories!=null)
			attributeCategories.setSelection(-1);
		resetComponents(attributeComponents);
	}
	
	public void clearChannelItems() {
		setSelectedItem(null);
		if(channelCategories!=null)
			channelCategories.setSelection(-1);
		resetComponents(channelComponents);
	}

	public void saveChannelItem() {
		// A null selectedItem, or a name no longer in the map, takes the new-entry branch.
		CEChannelModel ceo = channelMap.get(getSelectedItem());
		String actualKey = null;
		if (ceo == null) {
			Activator.log(IStatus.INFO, "Seems to be a new Item....");
			ceo = new CEChannelModel();
			updateModelFromUI(ceo, channelComponents);
			actualKey = ceo.getName();
		} else {
			// For an existing entry the key is read before the form overwrites the model. So if
			// "chanA" is renamed to "chanB", saveModel still gets "chanA".
			actualKey = ceo.getName();
			updateModelFromUI(ceo, channelComponents);
		}
		// An empty or missing name saves nothing and leaves the lists unchanged.
		if (actualKey != null && (!actualKey.isEmpty())) {

			 Document document = xmlParser.getDocument();
	            // When the document has no "message" element, an empty one is appended to every
	            // "smgr" element before the channel is saved.
	            NodeList nodeList = document.getElementsByTagName("message");
	            if(nodeList==null || nodeList.getLength()==0)
	            {
	                NodeList nodeListSMGR = document.getElementsByTagName("smgr");
	                for(int i=0;i<nodeListSMGR.getLength();i++)
	                {
	                    Element smgrElement = (Element)nodeListSMGR.item(i);
	                    Element mesageElement = document.createElement("message");
	                    smgrElement.appendChild(mesageElement);
	                }
	            }
	        xmlParser.saveModel(ceo, actualKey);
			// selectedItem is not changed here, so a renamed existing entry keeps its old name as
			// the selection key.
			reloadUI();
		}
	}
	
	public void saveAttributeItem() {
		CEAttributeModel ceo = attributeMap.get(getSelectedItem());
		String actualKey = null;
		if (ceo == null) {
			Activator.log(IStatus.INFO, "Seems to be a new Item....");
			ceo = new CEAttributeModel();
			updateModelFromUI(ceo, attributeComponents);
			actualKey = ceo.getName();
		} else {
			actualKey = ceo.getName();
			updateModelFromUI(ceo, attributeComponents);
		}
		// Same key rule as channels, without the message-element check.
		if (actualKey != null && (!actualKey.isEmpty())) {
			xmlParser.saveModel(ceo, actualKey);
			reloadUI();
		}
	}
	
	/**
	 * Reloads both maps whichever tab is shown. A list is refreshed only once its tab has been
	 * built, and removeAll is used when empty to avoid the {null} array.
	 */
	public void reloadUI() {
		loadAttributeMap();
		loadChannelMapMap();
		if (attributeCategories != null) {
			if (attributeMap.keySet().size() > 0)
				attributeCategories.setItems(attributeMap.keySet().toArray(new String[1]));
			else
				attributeCategories.removeAll();
		}
		if (channelCategories != null) {
			if (channelMap.keySet().size() > 0) {
				channelCategories.setItems(channelMap.keySet().toArray(new String[1]));
			} else {
				channelCategories.removeAll();
			}
		}

	}
	
	
	/**
	 * Tab items start without controls. The selection listener builds a tab's contents whenever it
	 * is selected, and tab 0 is built here first.
	 */
	public CTabFolder createPartControl(Composite shell) {
		
		CTabFolder folder = new CTabFolder(shell, SWT.TOP);
		folder.setSize(100, 200);
		folder.setUnselectedCloseVisible(false);
		folder.setSimple(false);

		for (int i = 0; i < tabs.length; i++) {
			CTabItem item = new CTabItem(folder, SWT.NONE);
			item.setText(tabs[i]);
		}

		folder.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				createTabContents(folder);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				createTabContents(folder);
			}
		});

		folder.setSelection(0);
		createTabContents(folder);
		return folder;
	}

	
	/**
	 * Each tab switch rebuilds the selected tab from scratch. Clearing selectedItem stops a Save
	 * from updating an entry chosen on the other tab.
	 */
	public void createTabContents(CTabFolder cfolder) {
		selectedItem = null;

		// The old control is captured before setControl replaces it, so it can be disposed
		// afterwards. The other tab's composite is left alive.
		Control oldControl = cfolder.getSelection().getControl();
		if (cfolder.getSelectionIndex() == 0) {
			cfolder.getSelection().setControl(createAttributeTab(cfolder));

		} else {
			cfolder.getSelection().setControl(createChannelTab(cfolder));

		}
		if (oldControl != null && !oldControl.isDisposed()) {
			oldControl.dispose();
		}
	}
}
