/* Stand-in for WST SSE's StructuredTextEditor (org.eclipse.wst.sse.ui), which Maven Central does not serve:
   a plain text editor over the platform's TextEditor. */
package org.eclipse.wst.sse.ui;

import org.eclipse.ui.editors.text.TextEditor;

public class StructuredTextEditor extends TextEditor {
}
