/*
 * Runs XMLParser end to end on a one-attribute file: it reads the attribute, updates it, adds one
 * from the template, removes the first, saves, and then rereads the file with a new parser.
 */
package com.example.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The example editor's model of a service XML: list, edit, new, delete, save. */
class XMLParserTest {

	@Test
	void attributesAndChannelsRoundTrip(@TempDir Path dir) throws Exception {
		Path xml = dir.resolve("service.xml");
		Files.writeString(xml, "<service><smgr><attribute name=\"greeting\"><displayName>Greeting</displayName>"
				+ "<factory><value>hi</value></factory></attribute></smgr></service>");
		CEPropertiesEditorUtils utils = CEPropertiesEditorUtils.getInstance();
		utils.initXMLParser(xml.toString());
		XMLParser parser = utils.getXmlParser();

		// The one attribute element in the file.
		List<?> attrs = parser.getAllAttributesAsModel(CEAttributeModel.class);
		CEAttributeModel greeting = (CEAttributeModel) attrs.get(0);
		assertEquals("hi", greeting.getValue());

		greeting.setValue("hello");
		// "greeting" exists, so its node is updated in place.
		parser.saveModel(greeting, "greeting");
		CEAttributeModel added = new CEAttributeModel();
		added.setName("timeout");
		added.setValue("30");
		// "timeout" has no node, so one is built from the model's template under rootPath.
		parser.saveModel(added, "timeout");
		// The removal is only in memory until saveDocument below.
		parser.removeNode(parser.getNode("greeting", CEAttributeModel.class));
		parser.saveDocument();

		// A new parser reads the file from disk, so these checks cover what was written, not the
		// old DOM.
		List<?> reread = new XMLParser(xml.toString()).getAllAttributesAsModel(CEAttributeModel.class);
		assertEquals(1, reread.size());
		assertEquals("30", ((CEAttributeModel) reread.get(0)).getValue());
		// The display name was never set on the new model, so the template's value stays.
		assertEquals("Display String", ((CEAttributeModel) reread.get(0)).getDisplayName());
		assertNull(parser.getNode("greeting", CEAttributeModel.class));
		// The channel model's base path matches nothing in this file.
		assertTrue(new XMLParser(xml.toString()).getAllAttributesAsModel(CEChannelModel.class).isEmpty());
	}
}
