/*
 * Builds the request body as text: each addArgument call appends one escaped child element to a
 * buffer, and toString wraps the buffer in the envelope under the method's element, with
 * M5FunctionMap.soapService as its namespace. Number and boolean overloads go through their string
 * form, so addArgument("id", 12) appends <id>12</id>.
 */
package com.ixretra.visionmobile.network;

/**
 * A SOAP 1.1 request to the mobile web service: the method and its arguments, in the order they are added.
 */
public class SoapObject {

	private String method;
	private StringBuilder arguments = new StringBuilder();

	public SoapObject(String method) {
		this.method = method;
	}

	public void addArgument(String name, String value) {
		// Only the value is escaped, so the name must already be a valid element name; a null
		// value throws NullPointerException in escape.
		arguments.append("<").append(name).append(">").append(escape(value)).append("</").append(name).append(">");
	}

	public void addArgument(String name, long value) {
		addArgument(name, String.valueOf(value));
	}

	public void addArgument(String name, int value) {
		addArgument(name, String.valueOf(value));
	}

	public void addArgument(String name, boolean value) {
		addArgument(name, String.valueOf(value));
	}

	private static String escape(String value) {
		// The ampersand goes first so that the entities added after it are not escaped again;
		// "a<b" becomes "a&lt;b".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	@Override
	public String toString() {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body><" + method + " xmlns=\"" + M5FunctionMap.soapService + "\">" + arguments + "</" + method + "></soap:Body></soap:Envelope>";
	}
}
