package com.ebay.ecsp.tools;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WsdlUtil {
	/**
	 * Returns the names of all operation elements in the given WSDL namespace, from portTypes and
	 * bindings alike.
	 */
	public static Set<String> getAllOperationNames(Document doc, String wsdlNamespace) {
		Set<String> operationNames = new HashSet<>();
		// Elements are matched by namespace URI, not prefix, so any prefix bound to the WSDL
		// namespace is found.
		NodeList operations = doc.getElementsByTagNameNS(wsdlNamespace, "operation");
		for (int i = 0; i < operations.getLength(); i++) {
			operationNames.add(((Element) operations.item(i)).getAttribute("name"));
		}
		return operationNames;
	}
}
