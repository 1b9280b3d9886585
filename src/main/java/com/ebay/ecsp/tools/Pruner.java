/*
 * Prunes a parsed WSDL DOM in place so that only chosen operations remain, with just the messages,
 * schema elements and named types they need. The build steps fill lookup maps for namespace
 * prefixes, element-to-type links, type dependencies, message parts and operation messages. The
 * keep steps then walk from the kept operations to their messages, then to their elements, then to
 * the transitive closure of types. The removal steps only collect nodes, which are detached
 * together at the end. pruneWSDL runs these phases in that order, because each phase reads fields
 * filled by the one before, and none of the fields are ever cleared.
 */
package com.ebay.ecsp.tools;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Pruner {
	/**
	 * Namespace URIs passed to getElementsByTagNameNS to find schema, WSDL and SOAP binding
	 * elements.
	 */
	public static final String XML_SCHEMA_NAMESPACE = "http://www.w3.org/2001/XMLSchema";
	public static final String WSDL_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/";
	public static final String WSDL_SOAP_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/soap/";
	private Document wsdlDoc;

	/**
	 * Prefixes declared with xmlns:p on definitions or on any schema whose URI is one of the
	 * target namespaces; prefixes such as one for the XML Schema namespace are absent unless bound
	 * to a target namespace.
	 */
	private Set<String> targetNSPrefixSet = new HashSet<>();
	/**
	 * Keyed by unqualified element name only, so a same-named top-level element in a later schema
	 * replaces an earlier entry.
	 */
	private Map<String, XmlTypeVo> element2TypeMap = new HashMap<>();
	/**
	 * For each top-level named type, or anonymous type of a top-level element, the types
	 * referenced anywhere beneath its definition; filled together with typeElementRefMap, so both
	 * have the same keys.
	 */
	private Map<XmlTypeVo, Set<XmlTypeVo>> typeDependencyMap = new HashMap<>();
	private Map<XmlTypeVo, Set<String>> typeElementRefMap = new HashMap<>();
	/**
	 * Message name to the unprefixed element of its first part, or the empty string when it has
	 * none.
	 */
	private Map<String, String> message2ElementMap = new HashMap<>();
	/**
	 * Operation name to its input, output and SOAP header message names, all without prefixes.
	 */
	private Map<String, Set<String>> operation2MessagesMap = new HashMap<>();

	/**
	 * Starts as a copy of the constructor's set; findOrphanTypes swaps it out temporarily and
	 * restores it.
	 */
	private Set<String> toBeKeptOperationSet = new HashSet<>();
	private Set<String> toBeKeptMessageSet = new HashSet<>();
	private Set<String> toBeKeptElementSet = new HashSet<>();
	private Set<XmlTypeVo> toBeKeptTypeSet = new HashSet<>();
	/**
	 * Nodes are queued rather than removed at once, because the DOM NodeLists being walked are
	 * live and would shift under removal.
	 */
	private List<Node> toBeRemovedNodeList = new ArrayList<>();

	private Set<XmlTypeVo> orphanTypeSet = new HashSet<>();

	/**
	 * Every type seen as an element's type, a definition or a dependency; findOrphanTypes
	 * subtracts the reachable ones from it.
	 */
	private Set<XmlTypeVo> allTypeSet = new HashSet<>();

	// define a namespace prefix - uri map for each schema
	private Map<String, String> wsdlPrefixUriMap = new HashMap<>();
	/**
	 * One map per schema, in document order, so index j matches the j-th schema in later
	 * getElementsByTagNameNS scans; each map starts as a copy of the WSDL map.
	 */
	private List<Map<String, String>> schemaPrefixUriMapList = new ArrayList<>();

	// each schema has a target namespace
	private List<String> schemaTargetNamespaceList = new ArrayList<>();

	/**
	 * The given document is the one pruneWSDL edits in place.
	 */
	public Pruner(Document doc, Set<String> set) {
		this.wsdlDoc = doc;
		this.toBeKeptOperationSet.addAll(set);
	}

	/**
	 * Gathers the definitions targetNamespace and every schema targetNamespace; the schema values
	 * are also appended in document order so schemaTargetNamespaceList.get(j) belongs to the j-th
	 * schema.
	 */
	private Set<String> buildTargetNamespaceUriSet() throws Exception {
		Set<String> targetNamespaceUriSet = new HashSet<>();
		NodeList wsdlList = this.wsdlDoc.getElementsByTagNameNS(WSDL_NAMESPACE, "definitions");
		Node wsdlNode = wsdlList.item(0);
		String wsdlTargetNS = getNodeAttrValue(wsdlNode, "targetNamespace");
		targetNamespaceUriSet.add(wsdlTargetNS);
		NodeList schemaList = this.wsdlDoc.getElementsByTagNameNS(XML_SCHEMA_NAMESPACE, "schema");
		for (int j = 0; j < schemaList.getLength(); j++) {
			Node schemaNode = schemaList.item(j);
			String schemaTargetNS = getNodeAttrValue(schemaNode, "targetNamespace");
			targetNamespaceUriSet.add(schemaTargetNS);
			this.schemaTargetNamespaceList.add(schemaTargetNS);
		}
		if (targetNamespaceUriSet.size() == 0) {
			throw new Exception("can not find targetNamespace in the wsdl!");
		}
		return targetNamespaceUriSet;
	}

	/**
	 * Scans definitions first, then each schema on a copy of the WSDL map, so a schema-level
	 * declaration overrides an inherited one. For example, definitions xmlns:tns="urn:a" and a
	 * schema with xmlns:ns1="urn:a" give prefix set {tns, ns1} and schema map {tns=urn:a,
	 * ns1=urn:a}.
	 */
	private void buildTargetNamespacePrefixSet() throws Exception {
		Set<String> targetNamespaceUriSet = buildTargetNamespaceUriSet();
		NodeList wsdlList = this.wsdlDoc.getElementsByTagNameNS(WSDL_NAMESPACE, "definitions");
		Node wsdlNode = wsdlList.item(0);

		buildTargetNamespacePrefixSet(wsdlNode, targetNamespaceUriSet, this.wsdlPrefixUriMap);

		NodeList schemaList = this.wsdlDoc.getElementsByTagNameNS(XML_SCHEMA_NAMESPACE, "schema");
		for (int j = 0; j < schemaList.getLength(); j++) {
			Node schemaNode = schemaList.item(j);
			Map<String, String> schemaPrefixUriMap = new HashMap<>();
			schemaPrefixUriMap.putAll(this.wsdlPrefixUriMap);
			buildTargetNamespacePrefixSet(schemaNode, targetNamespaceUriSet, schemaPrefixUriMap);
			this.schemaPrefixUriMapList.add(schemaPrefixUriMap);
		}
		if (this.targetNSPrefixSet.size() == 0) {
			throw new Exception("can not find targetNamespace prefix in the wsdl/schema!");
		}
	}

	/**
	 * Debug output of the WSDL map and each schema map, indexed by schema position.
	 */
	private void printPrefixUriMap() {
		System.out.println("wsdl prefix uri map::::");
		for (String key : this.wsdlPrefixUriMap.keySet()) {
			System.out.println("Key==" + key + ";Value=" + this.wsdlPrefixUriMap.get(key));
		}
		System.out.println("Schema prefix uri map::::");
		for (int i = 0; i < this.schemaPrefixUriMapList.size(); i++) {
			System.out.println("Schema prefix uri map::::" + i + ":::");
			Map<String, String> m = this.schemaPrefixUriMapList.get(i);
			for (String key : m.keySet()) {
				System.out.println("Key==" + key + ";Value=" + m.get(key));
			}
		}
	}

	/**
	 * Only attributes whose value is a target namespace URI count; the targetNamespace attribute
	 * itself has such a value but is skipped because its name does not start with xmlns. With a
	 * namespace-aware parse, the local name of xmlns:p is p, and a plain xmlns declaration is
	 * stored under the empty key as the default namespace.
	 */
	private void buildTargetNamespacePrefixSet(Node node, Set<String> targetNamespaceUriSet, Map<String, String> prefixUriMap) {
		NamedNodeMap nodeMap = node.getAttributes();
		for (int i = 0; i < nodeMap.getLength(); i++) {
			Node attNode = nodeMap.item(i);
			if (targetNamespaceUriSet.contains(attNode.getNodeValue())) {
				if (attNode.getNodeName().startsWith("xmlns:")) {
					this.targetNSPrefixSet.add(attNode.getLocalName());
					if (prefixUriMap.keySet().contains(attNode.getLocalName())) {
						prefixUriMap.remove(attNode.getLocalName());
					}
					prefixUriMap.put(attNode.getLocalName(), attNode.getNodeValue());
				} else if (attNode.getNodeName().startsWith("xmlns")) {
					if (prefixUriMap.keySet().contains("")) {
						prefixUriMap.remove("");
					}
					prefixUriMap.put("", attNode.getNodeValue());
				}
			}
		}
	}

	private void printSet(Set<String> set) {
		for (String name : set) {
			System.out.println(name);
		}
	}

	private void printMap(Map<String, String> map) {
		Set<String> set = map.keySet();
		for (String key : set) {
			System.out.print(key);
			System.out.print(" - ");
			System.out.println(map.get(key));
		}
	}

	/**
	 * Prints each key followed by its values on one line.
	 */
	private void printDependencyMap(Map<String, Set<String>> map) {
		Set<String> set = map.keySet();
		for (String key : set) {
			System.out.print(key);
			System.out.print(" - ");
			Set<String> list = map.get(key);
			for (String name : list) {
				System.out.print(name);
				System.out.print("  ");
			}
			System.out.println();
		}
	}

	/**
	 * Walks every descendant element of a definition and collects referenced types into
	 * dependedTypes and referenced element names into referencedElements, resolving prefixes
	 * through the owning schema's map.
	 */
	private void buildTypeDependencyMap(Node node, Set<XmlTypeVo> dependedTypes, Set<String> referencedElements, Map<String, String> schemaPrefixUriMap) {
		if (node == null) {
			return;
		}
		NodeList childNodes = node.getChildNodes();
		if ((childNodes == null) || (childNodes.getLength() == 0)) {
			return;
		}
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node childNode = childNodes.item(i);
			if (childNode.getNodeType() == Node.ELEMENT_NODE) {
				Element childElement = (Element) childNode;
				if (("element".equals(childElement.getLocalName())) || ("attribute".equals(childElement.getLocalName()))) {
					String type = childElement.getAttribute("type");
					// A top-level element named by ref is kept along with the type that refers to it.
					String ref = childElement.getAttribute("ref");
					if ("element".equals(childElement.getLocalName()) && !ref.isEmpty() && (hasTargetNamespacePrefix(ref) || isDefaultNamespace(ref))) {
						referencedElements.add(removePrefix(ref));
					}
					// A prefixed type counts only when its prefix is a target prefix, so
					// type="tns:Addr" becomes (Addr, urn:a) while a prefix outside the set is
					// ignored; an unprefixed type resolves through the default namespace entry.
					if (hasTargetNamespacePrefix(type)) {
						String prefix = getPrefix(type);
						type = removePrefix(type);

						XmlTypeVo xmlTypeVo = new XmlTypeVo(type, schemaPrefixUriMap.get(prefix));
						dependedTypes.add(xmlTypeVo);
					} else if (isDefaultNamespace(type)) {
						XmlTypeVo xmlTypeVo = new XmlTypeVo(type, schemaPrefixUriMap.get(""));
						dependedTypes.add(xmlTypeVo);
					}
				} else if ("extension".equals(childElement.getLocalName())) {
					// Extension bases make the derived type depend on its base, using the same
					// prefix rules as type attributes.
					String base = childElement.getAttribute("base");
					if (hasTargetNamespacePrefix(base)) {
						String prefix = getPrefix(base);
						base = removePrefix(base);
						XmlTypeVo xmlTypeVo = new XmlTypeVo(base, schemaPrefixUriMap.get(prefix));
						dependedTypes.add(xmlTypeVo);
					} else if (isDefaultNamespace(base)) {
						XmlTypeVo xmlTypeVo = new XmlTypeVo(base, schemaPrefixUriMap.get(""));
						dependedTypes.add(xmlTypeVo);
					}
				}
				// This recurses into every descendant element, so references inside nested
				// anonymous types and sequences count toward the enclosing top-level type.
				buildTypeDependencyMap(childNode, dependedTypes, referencedElements, schemaPrefixUriMap);
			}
		}
	}

	/**
	 * Must run after buildTargetNamespacePrefixSet, because it reads schemaPrefixUriMapList and
	 * schemaTargetNamespaceList by schema index.
	 */
	private void buildTypeDependency() throws Exception {
		NodeList schemas = this.wsdlDoc.getElementsByTagNameNS(XML_SCHEMA_NAMESPACE, "schema");
		for (int j = 0; j < schemas.getLength(); j++) {
			Node schema = schemas.item(j);
			Map<String, String> schemaPrefixUriMap = this.schemaPrefixUriMapList.get(j);
			NodeList typedefs = schema.getChildNodes();
			for (int i = 0; i < typedefs.getLength(); i++) {
				Node node = typedefs.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element element = (Element) node;
					// Only top-level elements are mapped to their types. An element with an
					// unprefixed type is taken to be in the default namespace. An element with no
					// type attribute has an anonymous type, keyed by the element's name and no
					// namespace, which no named type definition has.
					if ("element".equals(element.getLocalName())) {
						String type = element.getAttribute("type");
						if (hasTargetNamespacePrefix(type)) {
							String elementName = element.getAttribute("name");
							String prefix = getPrefix(type);
							type = removePrefix(type);
							XmlTypeVo xmlTypeVo = new XmlTypeVo(type, schemaPrefixUriMap.get(prefix));
							this.element2TypeMap.put(elementName, xmlTypeVo);
							this.allTypeSet.add(xmlTypeVo);
						} else if (isDefaultNamespace(type)) {
							String elementName = element.getAttribute("name");
							// For example, <element name="Req"/> gives key (Req, null), while
							// type="Addr" gives (Addr, default namespace URI).
							XmlTypeVo xmlTypeVo = type.isEmpty() ? new XmlTypeVo(elementName, null) : new XmlTypeVo(type, schemaPrefixUriMap.get(""));
							this.element2TypeMap.put(elementName, xmlTypeVo);
							this.allTypeSet.add(xmlTypeVo);
						}
					}
					// Only top-level complexType and simpleType definitions, and the anonymous
					// types of top-level elements, get dependency entries. Definitions are keyed
					// by the schema's own targetNamespace, because a definition's name carries no
					// prefix.
					boolean anonymous = "element".equals(element.getLocalName()) && element.getAttribute("type").isEmpty();
					if (("complexType".equals(element.getLocalName())) || ("simpleType".equals(element.getLocalName())) || anonymous) {
						String name = element.getAttribute("name");
						// For an anonymous type, the key is the one put into element2TypeMap
						// earlier in this same iteration.
						XmlTypeVo xmlTypeVo = anonymous ? this.element2TypeMap.get(name) : new XmlTypeVo(name, this.schemaTargetNamespaceList.get(j));
						this.allTypeSet.add(xmlTypeVo);
						Set<XmlTypeVo> dependedTypes = new HashSet<>();
						Set<String> referencedElements = new HashSet<>();
						buildTypeDependencyMap(node, dependedTypes, referencedElements, schemaPrefixUriMap);
						this.typeDependencyMap.put(xmlTypeVo, dependedTypes);
						this.typeElementRefMap.put(xmlTypeVo, referencedElements);
						this.allTypeSet.addAll(dependedTypes);
					}
				}
			}
		}
	}

	/**
	 * Fills message2ElementMap for every wsdl:message in the document.
	 */
	private void buildMessage2ElementMap() {
		NodeList msgNodes = this.wsdlDoc.getElementsByTagNameNS(WSDL_NAMESPACE, "message");
		for (int i = 0; i < msgNodes.getLength(); i++) {
			Node msgNode = msgNodes.item(i);
			String msgName = getNodeAttrValue(msgNode, "name");
			// Only the first part of each message is looked at, and only its element attribute is
			// used. A message with no part names no element.
			Node childNode = ((Element) msgNode).getElementsByTagNameNS(WSDL_NAMESPACE, "part").item(0);
			String eleName = (childNode == null) ? "" : getNodeAttrValue(childNode, "element");
			// Drops the prefix so that messages are matched to elements by local name only;
			// "tns:GetReq" becomes "GetReq", and an empty name stays empty.
			eleName = removePrefix(eleName);
			this.message2ElementMap.put(msgName, eleName);
		}
	}

	/**
	 * Reads operations only from the first portType and SOAP headers only from the first binding;
	 * a document without either throws when the null item is cast and used.
	 */
	private void buildOperation2MessagesMap() {
		NodeList portTypeNodes = this.wsdlDoc.getElementsByTagNameNS(WSDL_NAMESPACE, "portType");

		Element portTypeElement = (Element) portTypeNodes.item(0);
		NodeList operationNodes = portTypeElement.getElementsByTagNameNS(WSDL_NAMESPACE, "operation");
		for (int i = 0; i < operationNodes.getLength(); i++) {
			Node node = operationNodes.item(i);
			String operationName = getNodeAttrValue(node, "name");

			Node inputNode = ((Element) node).getElementsByTagNameNS(WSDL_NAMESPACE, "input").item(0);
			String inputMsgName = getNodeAttrValue(inputNode, "message");
			inputMsgName = removePrefix(inputMsgName);
			Node outputNode = ((Element) node).getElementsByTagNameNS(WSDL_NAMESPACE, "output").item(0);
			// A one-way operation has no output message.
			String outputMsgName = (outputNode == null) ? "" : getNodeAttrValue(outputNode, "message");
			outputMsgName = removePrefix(outputMsgName);

			Set<String> msgSet = new HashSet<>();
			msgSet.add(inputMsgName);
			msgSet.add(outputMsgName);
			this.operation2MessagesMap.put(operationName, msgSet);
		}
		// SOAP header messages are added to the operation's set; an operation named only in the
		// binding gets a new set here.
		NodeList bindingNodes = this.wsdlDoc.getElementsByTagNameNS(WSDL_NAMESPACE, "binding");

		Element bindingElement = (Element) bindingNodes.item(0);
		operationNodes = bindingElement.getElementsByTagNameNS(WSDL_NAMESPACE, "operation");
		for (int i = 0; i < operationNodes.getLength(); i++) {
			Node node = operationNodes.item(i);
			String operationName = getNodeAttrValue(node, "name");

			NodeList headerNodes = ((Element) node).getElementsByTagNameNS(WSDL_SOAP_NAMESPACE, "header");
			for (int j = 0; j < headerNodes.getLength(); j++) {
				Node headerNode = headerNodes.item(j);
				String headerMsgName = getNodeAttrValue(headerNode, "message");
				headerMsgName = removePrefix(headerMsgName);

				Set<String> msgSet = this.operation2MessagesMap.get(operationName);
				if (msgSet == null) {
					msgSet = new HashSet<>();
					this.operation2MessagesMap.put(operationName, msgSet);
				}
				msgSet.add(headerMsgName);
			}
		}
	}

	/**
	 * Appends the colon so that a prefix such as tns does not match "tnsx:A".
	 */
	private boolean hasTargetNamespacePrefix(String str) {
		for (String prefix : this.targetNSPrefixSet) {
			if (str.startsWith(prefix + ":")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True for any string without a colon, including the empty string.
	 */
	private boolean isDefaultNamespace(String str) {
		return str.indexOf(":") == -1;
	}

	/**
	 * With no colon, indexOf gives -1 and the whole string is returned; only the first colon is
	 * cut, so "a:b:c" becomes "b:c".
	 */
	private String removePrefix(String str) {
		int index = str.indexOf(":");
		return str.substring(index + 1);
	}

	/**
	 * The caller must ensure a colon exists, or substring(0, -1) throws
	 * StringIndexOutOfBoundsException.
	 */
	private String getPrefix(String str) {
		return str.substring(0, str.indexOf(":"));
	}

	/**
	 * The node must be an Element; a missing attribute yields the empty string under DOM rules.
	 */
	private String getNodeAttrValue(Node node, String attrName) {
		return ((Element) node).getAttribute(attrName);
	}

	/**
	 * Unions the message sets of kept operations; a requested name with no map entry adds nothing.
	 */
	private void buildToBeKeptMessageSet() {
		for (String opName : this.operation2MessagesMap.keySet()) {
			if (this.toBeKeptOperationSet.contains(opName)) {
				Set<String> msgSet = this.operation2MessagesMap.get(opName);
				for (String msgName : msgSet) {
					this.toBeKeptMessageSet.add(msgName);
				}
			}
		}
	}

	/**
	 * Maps kept messages to their part elements.
	 */
	private void buildToBeKeptElementSet() {
		for (String msgName : this.message2ElementMap.keySet()) {
			if (this.toBeKeptMessageSet.contains(msgName)) {
				this.toBeKeptElementSet.add(this.message2ElementMap.get(msgName));
			}
		}
	}

	/**
	 * Seeds the type set from kept elements, then expands each seed. A copy is iterated because
	 * the recursion adds to toBeKeptTypeSet, and the shared visited set means each type is
	 * expanded at most once across seeds.
	 */
	private void buildToBeKeptTypeSet() {
		for (String elementName : this.element2TypeMap.keySet()) {
			if (this.toBeKeptElementSet.contains(elementName)) {
				this.toBeKeptTypeSet.add(this.element2TypeMap.get(elementName));
			}
		}
		Set<XmlTypeVo> tmpTypeSet = new HashSet<>(this.toBeKeptTypeSet);
		Set<XmlTypeVo> visitedTypeSet = new HashSet<>();
		for (XmlTypeVo type : tmpTypeSet) {
			buildToBeKeptTypeSet(type, visitedTypeSet);
		}
	}

	private void buildToBeKeptTypeSet(XmlTypeVo type, Set<XmlTypeVo> typeVisitedSet) {
		// Types are kept transitively. Direct dependencies are added first, then each unvisited
		// one is expanded. A type with no definition here, such as a built-in one, depends on
		// nothing. Elements that the type refers to are kept, and their types become dependencies.
		Set<XmlTypeVo> dependSet = this.typeDependencyMap.get(type);
		if (dependSet == null) {
			return;
		}
		// Non-null whenever dependSet is, since both maps get entries for the same keys; element
		// types are added to the stored dependency set itself, so the map entry grows.
		for (String elementName : this.typeElementRefMap.get(type)) {
			this.toBeKeptElementSet.add(elementName);
			if (this.element2TypeMap.containsKey(elementName)) {
				dependSet.add(this.element2TypeMap.get(elementName));
			}
		}
		for (XmlTypeVo dependTypeName : dependSet) {
			this.toBeKeptTypeSet.add(dependTypeName);
		}
		// Marking before recursing stops cycles: with A depending on B and B on A, the walk from B
		// sees A visited and returns.
		typeVisitedSet.add(type);
		for (XmlTypeVo dependTypeName : dependSet) {
			if (!typeVisitedSet.contains(dependTypeName)) {
				buildToBeKeptTypeSet(dependTypeName, typeVisitedSet);
			}
		}
	}

	/**
	 * Matches every wsdl:operation in the document, in portType and binding alike, by name alone.
	 */
	private void removeOperations() {
		NodeList operations = this.wsdlDoc.getElementsByTagNameNS(WSDL_NAMESPACE, "operation");

		for (int i = 0; i < operations.getLength(); i++) {
			Node opNode = operations.item(i);
			String opName = getNodeAttrValue(opNode, "name");
			if (!this.toBeKeptOperationSet.contains(opName)) {
				this.toBeRemovedNodeList.add(opNode);
			}
		}
	}

	private void removeMessages() {
		NodeList messages = this.wsdlDoc.getElementsByTagNameNS(WSDL_NAMESPACE, "message");
		for (int i = 0; i < messages.getLength(); i++) {
			Node msgNode = messages.item(i);
			String msgName = getNodeAttrValue(msgNode, "name");
			if (!this.toBeKeptMessageSet.contains(msgName)) {
				this.toBeRemovedNodeList.add(msgNode);
			}
		}
	}

	/**
	 * Walks only direct children of each schema, so nested definitions go or stay with their
	 * top-level parent.
	 */
	private void removeTypes() throws Exception {
		NodeList schemas = this.wsdlDoc.getElementsByTagNameNS(XML_SCHEMA_NAMESPACE, "schema");
		for (int j = 0; j < schemas.getLength(); j++) {
			Node schema = schemas.item(j);
			NodeList typedefs = schema.getChildNodes();
			for (int i = 0; i < typedefs.getLength(); i++) {
				Node node = typedefs.item(i);
				// Every comment directly under a schema is dropped, together with the unkept
				// elements and types.
				if (node.getNodeType() == Node.COMMENT_NODE) {
					this.toBeRemovedNodeList.add(node);
				} else if (node.getNodeType() == Node.ELEMENT_NODE) {
					String ns = node.getNamespaceURI();
					if ((ns != null) && (ns.equals(XML_SCHEMA_NAMESPACE))) {
						if ("element".equals(node.getLocalName())) {
							String elementName = getNodeAttrValue(node, "name");
							// Elements are matched by name, including those kept through a ref in
							// a kept type.
							if (!this.toBeKeptElementSet.contains(elementName)) {
								this.toBeRemovedNodeList.add(node);
							}
						} else if (("complexType".equals(node.getLocalName())) || ("simpleType".equals(node.getLocalName()))) {
							String typeName = getNodeAttrValue(node, "name");
							// Builds the same (name, schema targetNamespace) key that
							// buildTypeDependency stored, so equal definitions compare equal.
							XmlTypeVo xmlTypeVo = new XmlTypeVo(typeName, this.schemaTargetNamespaceList.get(j));
							if (!this.toBeKeptTypeSet.contains(xmlTypeVo)) {
								this.toBeRemovedNodeList.add(node);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Detaches each queued node from its current parent.
	 */
	private void removeNodes() {
		for (Node node : this.toBeRemovedNodeList) {
			Node parent = node.getParentNode();
			parent.removeChild(node);
		}
	}

	/**
	 * Keeps only the selected operations' dependencies, without orphan types.
	 */
	public void pruneWSDL() throws Exception {
		pruneWSDL(false);
	}

	public void pruneWSDL(boolean includeOrphan) throws Exception {
		buildTargetNamespacePrefixSet();

		buildTypeDependency();
		buildMessage2ElementMap();
		buildOperation2MessagesMap();

		// findOrphanTypes runs the keep steps itself over all operations and then resets the keep
		// sets, seeding the type set with orphans so the steps below add the selected operations'
		// types on top.
		if (includeOrphan) {
			findOrphanTypes();
		}
		buildToBeKeptMessageSet();
		buildToBeKeptElementSet();
		buildToBeKeptTypeSet();

		removeOperations();
		removeMessages();
		removeTypes();
		removeNodes();
	}

	// Types not reachable from any operation are kept in addition to those of the selected operations.
	private void findOrphanTypes() {
		Set<String> tempBeKeptOperationSet = new HashSet<>();
		tempBeKeptOperationSet.addAll(this.toBeKeptOperationSet);

		// Temporarily treats every operation as kept so the walk below finds all reachable types.
		this.toBeKeptOperationSet = WsdlUtil.getAllOperationNames(this.wsdlDoc, WSDL_NAMESPACE);
		buildToBeKeptMessageSet();
		buildToBeKeptElementSet();
		buildToBeKeptTypeSet();

		// Orphans are types seen in the schemas that no operation reaches.
		for (XmlTypeVo type : this.allTypeSet) {
			if (!this.toBeKeptTypeSet.contains(type)) {
				this.orphanTypeSet.add(type);
			}
		}
		this.toBeKeptOperationSet = tempBeKeptOperationSet;

		this.toBeKeptMessageSet = new HashSet<>();
		this.toBeKeptElementSet = new HashSet<>();
		// The kept type set becomes the orphan set object itself, so later additions land in both.
		this.toBeKeptTypeSet = this.orphanTypeSet;
	}

	/**
	 * Namespace awareness is required, because every lookup here uses getElementsByTagNameNS and
	 * getLocalName.
	 */
	public static Document parseWsdlFile(String wsdlFilename) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// Do not resolve external entities or DTDs referenced by the document
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();

		Document wsdlDoc = null;
		// Names starting with http or ftp are parsed as URIs; anything else is opened as a local
		// file.
		if ((wsdlFilename.startsWith("http")) || (wsdlFilename.startsWith("ftp"))) {
			wsdlDoc = db.parse(wsdlFilename);
		} else {
			wsdlDoc = db.parse(new File(wsdlFilename));
		}
		return wsdlDoc;
	}

	/**
	 * Serializes the pruned document as indented XML to the named file, overwriting it.
	 */
	public static void outputWsdlFile(Document wsdlDoc, String outputFilename)
			throws IOException {
		OutputFormat outputFormat = new OutputFormat();
		outputFormat.setIndent(1);
		outputFormat.setMethod("xml");
		Writer output = new BufferedWriter(new FileWriter(outputFilename));
		XMLSerializer serializer = new XMLSerializer(output, outputFormat);
		serializer.serialize(wsdlDoc);
		output.close();
	}
}
