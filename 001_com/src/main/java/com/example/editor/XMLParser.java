/*
 * Loads one XML file into a DOM when constructed and maps its records to and from model objects by
 * reflection. Each model class carries a CEAttributeInfo annotation with XPath expressions:
 * basePath for all records, attributeSearchPath for one record by key, and rootPath for the parent
 * of new records. Each model instance's getNodePathMap() maps field names to XPaths relative to
 * one record. Reading evaluates every mapped field path against each record; saveModel finds or
 * creates the record, writes the non-null fields and rewrites the whole file. removeNode changes
 * only the DOM, so a later saveModel or saveDocument is needed to persist the removal.
 */
package com.example.editor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A service XML file read into models and written back, following each model's @CEAttributeInfo
 * paths and its getNodePathMap() field paths.
 */
public class XMLParser {

	/**
	 * Kept so that saveDocument writes back to the same path that was parsed.
	 */
	private final File file;
	private Document document;
	private final XPath xpath = XPathFactory.newInstance().newXPath();

	public XMLParser(String path) {
		file = new File(path);
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// With DOCTYPE declarations refused, any file that has one fails to parse, and the
			// catch below turns that into IllegalArgumentException.
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			document = f.newDocumentBuilder().parse(file);
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot read " + path, e);
		}
	}

	public Document getDocument() {
		return document;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List getAllAttributesAsModel(Class type) {
		List models = new ArrayList();
		try {
			CEAttributeInfo info = (CEAttributeInfo) type.getAnnotation(CEAttributeInfo.class);
			// basePath is evaluated from the document root, and each matching node becomes one
			// model, in document order.
			NodeList nodes = (NodeList) xpath.evaluate(info.basePath(), document, XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); i++) {
				// A new instance is needed for each record, both to hold its values and because
				// getNodePathMap() is an instance method, so the class needs a no-argument
				// constructor.
				CEBaseAttribute model = (CEBaseAttribute) type.getDeclaredConstructor().newInstance();
				for (Field f : type.getDeclaredFields()) {
					String path = model.getNodePathMap().get(f.getName());
					// Only the fields declared on the class itself are visited, not inherited
					// ones, and a field is set only if it has a path in the map and no Ignore
					// mark.
					if (f.isAnnotationPresent(Ignore.class) || path == null)
						continue;
					f.setAccessible(true);
					// Without a result type, evaluate returns the string value, so a path matching
					// nothing gives "" and the field must be able to hold a String.
					f.set(model, xpath.evaluate(path, nodes.item(i)));
				}
				models.add(model);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return models;
	}

	@SuppressWarnings("rawtypes")
	public Node getNode(String key, Class type) {
		CEAttributeInfo info = (CEAttributeInfo) type.getAnnotation(CEAttributeInfo.class);
		try {
			// "{0}" in the search template is replaced by the key as typed; the first matching
			// node is returned, or null when nothing matches.
			return (Node) xpath.evaluate(info.attributeSearchPath().replace("{0}", key), document, XPathConstants.NODE);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void removeNode(Node node) {
		// Null is accepted so that a getNode miss can be passed straight in.
		if (node != null)
			node.getParentNode().removeChild(node);
	}

	/** Updates the node found by key, or adds one from the model's XML template, then saves. */
	public void saveModel(CEBaseAttribute model, String key) {
		try {
			Element node = (Element) getNode(key, model.getClass());
			if (node == null) {
				CEAttributeInfo info = model.getClass().getAnnotation(CEAttributeInfo.class);
				// A record not found by its key is created under the node that rootPath selects.
				Node root = (Node) xpath.evaluate(info.rootPath(), document, XPathConstants.NODE);
				Element template = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new ByteArrayInputStream(model.getXmlString().getBytes(StandardCharsets.UTF_8)))
						.getDocumentElement();
				// The template belongs to a separate Document, so it is deep-imported into this
				// one before it is appended as the root's last child.
				node = (Element) root.appendChild(document.importNode(template, true));
			}
			for (Field f : model.getClass().getDeclaredFields()) {
				String path = model.getNodePathMap().get(f.getName());
				if (f.isAnnotationPresent(Ignore.class) || path == null)
					continue;
				f.setAccessible(true);
				Object value = f.get(model);
				// Null fields are skipped, so the template's or the existing values stay; the
				// test's new model keeps the template display name this way.
				if (value != null)
					setValue(node, path, value.toString());
			}
			// Every saveModel call rewrites the whole file.
			saveDocument();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// path: "@attr" or "a/b/text()", relative to node; missing elements are created
	private void setValue(Element node, String path, String value) {
		// "@name" sets an attribute on the record element itself.
		if (path.startsWith("@")) {
			node.setAttribute(path.substring(1), value);
			return;
		}
		Element current = node;
		// Every "/text()" is removed and the rest is split into element steps, so
		// "factory/value/text()" walks factory then value, each time taking the first child
		// element of that name or appending a new one.
		for (String step : path.replace("/text()", "").split("/")) {
			Element next = null;
			for (Node c = current.getFirstChild(); c != null && next == null; c = c.getNextSibling())
				if (c instanceof Element && c.getNodeName().equals(step))
					next = (Element) c;
			current = next != null ? next : (Element) current.appendChild(document.createElement(step));
		}
		// setTextContent replaces all children of the last element with a single text node.
		current.setTextContent(value);
	}

	public void saveDocument() {
		try {
			// The default Transformer copies the DOM unchanged to the file, with no indentation
			// set.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(file));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
