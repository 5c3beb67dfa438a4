// Stands in for the ERP platform's class of the same name (the platform is not available); written from its callers.
package com.meldaria.util;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Reads and writes the request and response XML (org.jdom). A missing element, attribute or blank
 * text reads as null (false for booleans). Dates are read as dd/MM/yyyy, optionally followed by
 * HH:mm or HH:mm:ss; booleans are true for "S", "true" or "1".
 */
public class XMLUtils {

	public static Element getChild(Element parent, String name) {
		return parent == null ? null : parent.getChild(name);
	}

	/** The child element; throws when the parent has none of that name. */
	public static Element getRequiredChild(Element parent, String name) throws Exception {
		Element child = getChild(parent, name);
		if (child == null) {
			throw new Exception("Elemento obrigatório '" + name + "' não encontrado em '"
					+ (parent == null ? null : parent.getName()) + "'.");
		}
		return child;
	}

	private static BigDecimal toBigDecimal(String text) {
		return StringUtils.isEmpty(text) ? null : new BigDecimal(text.trim());
	}

	private static boolean toBoolean(String text) {
		String value = StringUtils.trim(text);
		return "S".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value) || "1".equals(value);
	}

	private static String text(Object value) {
		return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
	}

	// --- attributes

	public static String getAttributeAsString(Element elem, String name) {
		return elem == null ? null : elem.getAttributeValue(name);
	}

	public static BigDecimal getAttributeAsBigDecimal(Element elem, String name) {
		return toBigDecimal(getAttributeAsString(elem, name));
	}

	public static BigDecimal getAttributeAsBigDecimalOrZero(Element elem, String name) {
		return BigDecimalUtil.getValueOrZero(getAttributeAsBigDecimal(elem, name));
	}

	public static BigDecimal getRequiredAttributeAsBigDecimal(Element elem, String name) throws Exception {
		BigDecimal value = getAttributeAsBigDecimal(elem, name);
		if (value == null) {
			throw new Exception("Atributo obrigatório '" + name + "' não informado em '" + (elem == null ? null : elem.getName()) + "'.");
		}
		return value;
	}

	public static boolean getAttributeAsBoolean(Element elem, String name) {
		return toBoolean(getAttributeAsString(elem, name));
	}

	public static Timestamp getAttributeAsTimestamp(Element elem, String name) {
		return TimeUtils.buildTimestamp(getAttributeAsString(elem, name));
	}

	/** Sets the attribute to the value's text; a null value sets nothing. */
	public static void addAttributeElement(Element elem, String name, Object value) {
		if (value != null) {
			elem.setAttribute(name, text(value));
		}
	}

	public static void setAttibuteValue(Element elem, String name, Object value) {
		addAttributeElement(elem, name, value);
	}

	// --- text content

	public static String getContentAsString(Element elem) {
		return elem == null ? null : elem.getText();
	}

	public static BigDecimal getContentAsBigDecimal(Element elem) {
		return toBigDecimal(getContentAsString(elem));
	}

	public static boolean getContentAsBoolean(Element elem) {
		return toBoolean(getContentAsString(elem));
	}

	public static Timestamp getContentAsTimeStamp(Element elem) {
		return TimeUtils.buildTimestamp(getContentAsString(elem));
	}

	public static String getContentChildAsString(Element parent, String name) {
		return getContentAsString(getChild(parent, name));
	}

	public static BigDecimal getContentChildAsBigDecimal(Element parent, String name) {
		return getContentAsBigDecimal(getChild(parent, name));
	}

	public static boolean getContentChildAsBoolean(Element parent, String name) {
		return getContentAsBoolean(getChild(parent, name));
	}

	public static Timestamp getContentChildAsTimeStamp(Element parent, String name) {
		return getContentAsTimeStamp(getChild(parent, name));
	}

	public static Collection<String> getChildrenContentAsStringCollection(Element parent, String name) {
		Collection<String> result = new ArrayList<String>();
		for (Object child : parent.getChildren(name)) {
			result.add(((Element) child).getText());
		}
		return result;
	}

	public static Collection<BigDecimal> getChildrenContentAsBigDecimalCollection(Element parent, String name) {
		Collection<BigDecimal> result = new ArrayList<BigDecimal>();
		for (String text : getChildrenContentAsStringCollection(parent, name)) {
			result.add(toBigDecimal(text));
		}
		return result;
	}

	/** Adds the child name with the value's text; a null value adds an empty child. */
	public static Element addContentElement(Element parent, String name, Object value) {
		Element child = new Element(name);
		if (value != null) {
			child.setText(text(value));
		}
		parent.addContent(child);
		return child;
	}

	public static void removeChildIgnoringNameSpace(Element parent, String name) {
		for (Iterator<?> it = parent.getChildren().iterator(); it.hasNext();) {
			if (name.equals(((Element) it.next()).getName())) {
				it.remove();
			}
		}
	}

	// --- documents

	public static Document buildDocumentFromString(String xml) throws Exception {
		return new SAXBuilder().build(new StringReader(xml));
	}

	/** rootName holding one rowName element per row, with one child per column (its label) holding the value's text. */
	public static Element buildXMLFromResultSet(String rootName, String rowName, ResultSet rs) throws Exception {
		Element root = new Element(rootName);
		ResultSetMetaData meta = rs.getMetaData();
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		while (rs.next()) {
			Element row = new Element(rowName);
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				Object value = rs.getObject(i);
				addContentElement(row, meta.getColumnLabel(i), value instanceof java.util.Date ? dateFormat.format(value) : value);
			}
			root.addContent(row);
		}
		return root;
	}

	/** Paths of element names from an element, ignoring namespaces: "a/b" walks children, ".//b" finds any descendant. */
	public static class SimpleXPath {

		public static String getNodeText(Element from, String path) {
			Element node = getNode(from, path);
			return node == null ? null : node.getText();
		}

		public static Element getNode(Element from, String path) {
			if (path.startsWith(".//")) {
				return findDescendant(from, path.substring(3));
			}
			Element node = from;
			for (String name : path.split("/")) {
				if (node == null || name.isEmpty() || ".".equals(name)) {
					continue;
				}
				node = findChild(node, name);
			}
			return node;
		}

		private static Element findChild(Element parent, String name) {
			for (Object child : parent.getChildren()) {
				if (name.equals(((Element) child).getName())) {
					return (Element) child;
				}
			}
			return null;
		}

		private static Element findDescendant(Element parent, String path) {
			int slash = path.indexOf('/');
			Element found = findChild(parent, slash < 0 ? path : path.substring(0, slash));
			if (found != null) {
				return slash < 0 ? found : getNode(found, path.substring(slash + 1));
			}
			for (Object child : parent.getChildren()) {
				found = findDescendant((Element) child, path);
				if (found != null) {
					return found;
				}
			}
			return null;
		}
	}
}
