/*
 * Tests for Pruner, mostly driven by a sample WSDL. Each prune test parses the sample, prunes it
 * to a few operation names, then compares what survives as sets of name attributes of WSDL
 * elements and of direct schema children. Types are keyed as target namespace plus name, so equal
 * names in different schemas stay distinct. Further tests cover loading over HTTP, entity
 * handling, indented output and a missing namespace prefix.
 */
package com.ebay.ecsp.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpServer;

public class PrunerTest {
	/**
	 * Expected contents of this sample appear only in the assertions below.
	 */
	private static final String SAMPLE = "src/test/resources/shop.wsdl";

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so files from write() never
	 * outlive a test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void parsesWsdlFromUrl() throws Exception {
		// Read up front so the handler can declare a fixed length equal to body.length.
		final byte[] body = Files.readAllBytes(new File(SAMPLE).toPath());
		// Port 0 lets the system choose a free port, read back from getAddress() when building the
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/shop.wsdl", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			// An http URL rather than a path, so parseWsdlFile must accept URLs too.
			Document doc = Pruner.parseWsdlFile("http://127.0.0.1:" + server.getAddress().getPort() + "/shop.wsdl");
			assertEquals(Pruner.WSDL_NAMESPACE, doc.getDocumentElement().getNamespaceURI());
			assertEquals("definitions", doc.getDocumentElement().getLocalName());
		} finally {
			// Stopped in finally so a failed assertion still shuts the server down.
			server.stop(0);
		}
	}

	@Test
	public void parseLoadsNoExternalDtdOrEntity() throws Exception {
		File secret = this.tmp.newFile("secret.txt");
		Files.write(secret.toPath(), "secret".getBytes(StandardCharsets.UTF_8));
		// The DOCTYPE names a DTD that does not exist and declares an entity pointing at the temp
		// file; parsing must still succeed without resolving either.
		File wsdl = write("<!DOCTYPE definitions SYSTEM \"missing.dtd\" [<!ENTITY e SYSTEM \"" + secret.toURI() + "\">]>"
				+ "<definitions>&e;</definitions>");
		Document doc = Pruner.parseWsdlFile(wsdl.getPath());
		// Had the entity been expanded, the root's text would be the file's contents.
		assertFalse(doc.getDocumentElement().getTextContent().contains("secret"));
	}

	@Test
	public void pruneKeepsOnlyNamedOperations() throws Exception {
		Document doc = prune(false, "AddItem");
		assertEquals(set("AddItem"), names(doc, Pruner.WSDL_NAMESPACE, "operation"));
		// The name set hides duplicates, so this count checks that exactly two AddItem operations
		// remain and nothing else.
		assertEquals(2, doc.getElementsByTagNameNS(Pruner.WSDL_NAMESPACE, "operation").getLength());
		assertEquals(set("AddItemRequest", "AddItemResponse"), names(doc, Pruner.WSDL_NAMESPACE, "message"));
		assertEquals(set("AddItemRequest", "AddItemResponse"), topLevelElements(doc));
		// AmountType is expected from urn:other, so pruning must follow references into another
		// schema's namespace.
		assertEquals(set("urn:shop AddItemResponseType", "urn:shop TitleType",
				"urn:other AmountType"), types(doc));
		Node schema = doc.getElementsByTagNameNS(Pruner.XML_SCHEMA_NAMESPACE, "schema").item(0);
		// Pruning is also expected to leave no comment nodes directly under the first schema.
		for (Node n = schema.getFirstChild(); n != null; n = n.getNextSibling()) {
			assertFalse(n.getNodeType() == Node.COMMENT_NODE);
		}
	}

	@Test
	public void pruneKeepsTypesThroughBaseCyclesHeadersAndNamespaces() throws Exception {
		Document doc = prune(false, "GetItem");
		assertEquals(set("GetItemRequest", "GetItemResponse", "AuthHeader"), names(doc, Pruner.WSDL_NAMESPACE, "message"));
		assertEquals(set("GetItemRequest", "GetItemResponse", "AuthHeader"), topLevelElements(doc));
		// The header message, its element and AuthType are kept alongside the request and
		// response, so header parts count as reached.
		assertEquals(set("urn:shop GetItemRequestType", "urn:shop GetItemResponseType", "urn:shop AbstractResponseType",
				"urn:shop ItemType", "urn:shop CategoryType", "urn:shop AmountType", "urn:shop AuthType"), types(doc));
	}

	@Test
	public void pruneKeepsOneWayOperationsAndElementsNamedByRefInAnonymousTypes() throws Exception {
		Document doc = prune(false, "Ping");
		assertEquals(set("PingRequest"), names(doc, Pruner.WSDL_NAMESPACE, "message"));
		assertEquals(set("Ping", "Note"), topLevelElements(doc));
		// A one-way operation keeps only its request message; Note survives as a top-level
		// element, per the test name through a ref.
		assertEquals(set("urn:shop NoteType"), types(doc));
	}

	@Test
	public void pruneWithOrphansKeepsTypesNoOperationReaches() throws Exception {
		Document doc = prune(true, "AddItem");
		assertEquals(set("AddItem"), names(doc, Pruner.WSDL_NAMESPACE, "operation"));
		// Same operation as the first prune test, but with orphans included UnusedType survives
		// too.
		assertEquals(set("urn:shop AddItemResponseType", "urn:shop TitleType",
				"urn:other AmountType", "urn:shop UnusedType"), types(doc));
	}

	@Test
	public void outputsIndentedXml() throws Exception {
		Document doc = prune(false, "GetItem");
		File out = new File(this.tmp.getRoot(), "out.wsdl");
		Pruner.outputWsdlFile(doc, out.getPath());
		String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		// A newline then one space before wsdl:types shows one-space indentation under the root.
		assertTrue(text.contains("\n <wsdl:types>"));
		Document reread = Pruner.parseWsdlFile(out.getPath());
		// Re-parsing the written file checks that the output round-trips with the same types and
		// operation.
		assertEquals(types(doc), types(reread));
		assertEquals(set("GetItem"), names(reread, Pruner.WSDL_NAMESPACE, "operation"));
	}

	@Test
	public void pruneFailsWhenNoPrefixBindsTargetNamespace() throws Exception {
		// The root declares targetNamespace urn:x yet binds no prefix to it, which pruneWSDL is
		// expected to reject.
		File wsdl = write("<wsdl:definitions xmlns:wsdl=\"" + Pruner.WSDL_NAMESPACE + "\" targetNamespace=\"urn:x\">"
				+ "<wsdl:types><xs:schema xmlns:xs=\"" + Pruner.XML_SCHEMA_NAMESPACE + "\" targetNamespace=\"urn:x\"/>"
				+ "</wsdl:types></wsdl:definitions>");
		try {
			new Pruner(Pruner.parseWsdlFile(wsdl.getPath()), set("GetItem")).pruneWSDL();
			fail("expected an exception");
		} catch (Exception e) {
			assertEquals("can not find targetNamespace prefix in the wsdl/schema!", e.getMessage());
		}
	}

	/**
	 * Parses the sample afresh on each call, so no two tests share a mutated Document.
	 */
	private Document prune(boolean includeOrphan, String... operations) throws Exception {
		Document doc = Pruner.parseWsdlFile(SAMPLE);
		new Pruner(doc, set(operations)).pruneWSDL(includeOrphan);
		return doc;
	}

	/**
	 * Writes the markup as UTF-8 to a new, uniquely named file in the temp folder.
	 */
	private File write(String xml) throws Exception {
		File file = this.tmp.newFile();
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static Set<String> set(String... values) {
		return new HashSet<>(Arrays.asList(values));
	}

	/**
	 * Matches elements anywhere in the document by namespace and local name; repeated names
	 * collapse into one entry.
	 */
	private static Set<String> names(Document doc, String ns, String localName) {
		Set<String> names = new HashSet<>();
		NodeList list = doc.getElementsByTagNameNS(ns, localName);
		for (int i = 0; i < list.getLength(); i++) {
			names.add(((Element) list.item(i)).getAttribute("name"));
		}
		return names;
	}

	/**
	 * Only direct schema children count, so element declarations nested inside types are excluded.
	 */
	private static Set<String> topLevelElements(Document doc) {
		Set<String> names = new HashSet<>();
		for (Element e : schemaChildren(doc)) {
			if ("element".equals(e.getLocalName())) {
				names.add(e.getAttribute("name"));
			}
		}
		return names;
	}

	/** Top-level complexType and simpleType names, each after its schema's target namespace. */
	private static Set<String> types(Document doc) {
		Set<String> names = new HashSet<>();
		for (Element e : schemaChildren(doc)) {
			// The suffix picks out complexType and simpleType among the schema's children.
			if (e.getLocalName().endsWith("Type")) {
				// The parent is the schema, so an entry reads e.g. "urn:shop ItemType".
				names.add(((Element) e.getParentNode()).getAttribute("targetNamespace") + " " + e.getAttribute("name"));
			}
		}
		return names;
	}

	/**
	 * Gathers the element children of every schema in the document, skipping text and comment
	 * nodes; being a Set, it keeps no order.
	 */
	private static Set<Element> schemaChildren(Document doc) {
		Set<Element> children = new HashSet<>();
		NodeList schemas = doc.getElementsByTagNameNS(Pruner.XML_SCHEMA_NAMESPACE, "schema");
		for (int i = 0; i < schemas.getLength(); i++) {
			for (Node n = schemas.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					children.add((Element) n);
				}
			}
		}
		return children;
	}
}
