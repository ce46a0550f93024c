/*
 * Parses license XML, from a file path or from text, into a DOM and answers questions about its
 * Component elements, matching them by Name attribute without regard to case. getLicenseDetails
 * merges the root attributes, the component's attributes and its Properties children into one JSON
 * object. getComponentLicense clones the tree, keeps one component and writes the copy back as
 * text. LicenseHandler uses this to split an uploaded license per component, and LicenseManager
 * reads that text back through fromText to verify it.
 */
package com.calvodex.ads.fw.license;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads a license file: a License element (LicenseID, CustomerID, LicensedTo, Signature) holding
 * one Component element a licensed product or add-on (Name, ProductType, LicenseType R, T or F,
 * ExpiryDate yyyy-MM-dd or Never, Version, BuildNumber), each with Properties elements (Name,
 * Value). Attributes of a component override those of the license.
 */
public class LicenseXMLParser {

	/**
	 * The parsed tree. Only removeComponentLicense changes it, and later calls to getLicense,
	 * getLicenseDetails and getAllComponentNames see that change.
	 */
	private final Document document;

	public LicenseXMLParser(String path) throws Exception {
		document = newBuilder().parse(new File(path));
		// normalize only joins adjacent text nodes; fromText skips it, and the lookups here read
		// only elements and attributes.
		document.getDocumentElement().normalize();
	}

	private LicenseXMLParser(Document document) {
		this.document = document;
	}

	/**
	 * A parser of license text.
	 */
	public static LicenseXMLParser fromText(String license) throws Exception {
		return new LicenseXMLParser(newBuilder().parse(new InputSource(new StringReader(license))));
	}

	private static DocumentBuilder newBuilder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// With secure processing, a disallowed DOCTYPE and no entity expansion, a license carrying
		// a DOCTYPE fails to parse; isValidateLicense turns that exception into false.
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}

	private NodeList getComponents() {
		// getElementsByTagName searches all descendants, so a Component nested at any depth is
		// counted.
		return document.getDocumentElement().getElementsByTagName("Component");
	}

	private Element getComponent(String componentName) {
		NodeList components = getComponents();
		for (int i = 0; i < components.getLength(); i++) {
			Element component = (Element) components.item(i);
			// The first match in document order wins, so of components Foo and FOO, lookups for
			// either name return Foo.
			if (component.getAttribute("Name").equalsIgnoreCase(componentName)) {
				return component;
			}
		}
		return null;
	}

	public JSONArray getAllComponentNames() {
		JSONArray names = new JSONArray();
		NodeList components = getComponents();
		for (int i = 0; i < components.getLength(); i++) {
			// Names keep their case, and a name that repeats is listed once per element.
			names.put(((Element) components.item(i)).getAttribute("Name"));
		}
		return names;
	}

	public boolean isComponentPresent(String componentName) {
		return getComponent(componentName) != null;
	}

	public String getProductType(String componentName) {
		Element component = getComponent(componentName);
		// getAttribute returns an empty string for an absent attribute, so a missing component and
		// a missing ProductType look the same.
		return component == null ? "" : component.getAttribute("ProductType");
	}

	/**
	 * The license attributes with the component's over them, and its Properties.
	 */
	public JSONObject getLicenseDetails(String componentName) {
		JSONObject details = new JSONObject();
		// Root attributes go in first so that same-named component attributes replace them; root
		// LicenseType T with component LicenseType R gives R.
		putAttributes(details, document.getDocumentElement().getAttributes());
		// Removed before the component's attributes are added, so a Signature attribute on the
		// component itself would remain.
		details.remove("Signature");
		Element component = getComponent(componentName);
		if (component != null) {
			putAttributes(details, component.getAttributes());
			details.put("Properties", getProperties(component));
		}
		return details;
	}

	private static void putAttributes(JSONObject details, NamedNodeMap attributes) {
		for (int i = 0; i < attributes.getLength(); i++) {
			details.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
	}

	static JSONObject getProperties(Element component) {
		JSONObject properties = new JSONObject();
		NodeList list = component.getElementsByTagName("Properties");
		for (int i = 0; i < list.getLength(); i++) {
			Element property = (Element) list.item(i);
			// A Name that repeats keeps the last Value.
			properties.put(property.getAttribute("Name"), property.getAttribute("Value"));
		}
		return properties;
	}

	/**
	 * The license with only this component.
	 */
	public String getComponentLicense(String componentName) throws Exception {
		// A deep clone, so removing components below leaves the held document untouched.
		Document copy = (Document) document.cloneNode(true);
		NodeList components = copy.getDocumentElement().getElementsByTagName("Component");
		// Runs backwards because the NodeList is live: removing an element shifts the later ones
		// down, and a forward loop would skip the element after each removal.
		for (int i = components.getLength() - 1; i >= 0; i--) {
			Element component = (Element) components.item(i);
			if (!component.getAttribute("Name").equalsIgnoreCase(componentName)) {
				component.getParentNode().removeChild(component);
			}
		}
		return toText(copy);
	}

	/**
	 * Takes the component out of the license held here.
	 */
	public void removeComponentLicense(String componentName) throws Exception {
		Element component = getComponent(componentName);
		if (component == null) {
			throw new IllegalArgumentException("No component " + componentName + " in the license");
		}
		component.getParentNode().removeChild(component);
	}

	public String getLicense() throws Exception {
		return toText(document);
	}

	Element getRoot() {
		return document.getDocumentElement();
	}

	private static String toText(Node node) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(writer));
		return writer.toString();
	}
}
