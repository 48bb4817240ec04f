/*
 * Stand-in for the ksoap2 library, which no registry serves: the members that FIO and FPS call.
 * Writes the request as SOAP XML and reads the response's first body element back.
 */
package org.ksoap2.serialization;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParserException;

public class SoapSerializationEnvelope extends SoapEnvelope {

	public boolean dotNet;
	final List<Class<?>> marshalled = new ArrayList<Class<?>>();

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** The request: with dotNet the operation's namespace is the default one of its children. */
	public byte[] createRequestData() throws IOException {
		SoapObject request = (SoapObject) bodyOut;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		// The envelope namespace is always SOAP 1.2 here, whatever the version; ksoap2 uses the
		// SOAP 1.1 one for VER11.
		sb.append("<soap:Envelope xmlns:soap=\"").append(ENV12).append("\"><soap:Body>");
		// dotNet goes unread: the operation's namespace is always the default, which ksoap2 does
		// only with dotNet, prefixing it otherwise.
		sb.append('<').append(request.name).append(" xmlns=\"").append(request.namespace).append("\">");
		for (PropertyInfo property : request.properties) {
			sb.append('<').append(property.name).append('>');
			sb.append(escape(writeValue(property.value)));
			sb.append("</").append(property.name).append('>');
		}
		sb.append("</").append(request.name).append("></soap:Body></soap:Envelope>");
		return sb.toString().getBytes("UTF-8");
	}

	private String writeValue(Object value) throws IOException {
		if (value == null) {
			return "";
		}
		if (value instanceof byte[]) {
			if (!marshalled.contains(byte[].class)) {
				throw new IOException("Cannot serialize: " + value);
			}
			return java.util.Base64.getEncoder().encodeToString((byte[]) value);
		}
		return value.toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Parses a response; a SOAP fault is thrown with its reason. */
	public void parseResponse(byte[] response) throws IOException, XmlPullParserException {
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(response));
		} catch (Exception e) {
			throw new XmlPullParserException(e.getMessage());
		}
		Element body = firstChild(document.getDocumentElement());
		Element result = body == null ? null : firstChild(body);
		if (result == null) {
			bodyIn = null;
			return;
		}
		if (result.getLocalName().equals("Fault")) {
			// A fault is a plain IOException here; ksoap2 throws SoapFault.
			throw new IOException("SOAP fault: " + result.getTextContent().trim());
		}
		SoapObject soapObject = new SoapObject(result.getNamespaceURI(), result.getLocalName());
		for (Element child = firstChild(result); child != null; child = nextSibling(child)) {
			PropertyInfo property = new PropertyInfo();
			property.setName(child.getLocalName());
			property.setValue(child.getTextContent().length() == 0 ? null : child.getTextContent());
			soapObject.addProperty(property);
		}
		bodyIn = soapObject;
	}

	private static Element firstChild(Node node) {
		Node child = node.getFirstChild();
		while (child != null && child.getNodeType() != Node.ELEMENT_NODE) {
			child = child.getNextSibling();
		}
		return (Element) child;
	}

	private static Element nextSibling(Node node) {
		Node next = node.getNextSibling();
		while (next != null && next.getNodeType() != Node.ELEMENT_NODE) {
			next = next.getNextSibling();
		}
		return (Element) next;
	}
}
