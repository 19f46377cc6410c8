/*
 * Drives the work-item import end to end against an in-process HTTP server that mimics the SOAP
 * services. Each test registers credentials pointing at the server, builds a trigger or loads a
 * project, runs it and then reads the project indexes. The server's handler parses every request
 * envelope, records the operation with its work-item URI in operations, enforces login and the
 * session header, and returns canned XML built from answer and workItem. Two flags, set before a
 * run, alter those answers so that a revision read fails or an author is missing, which lets the
 * error paths be checked. A new server is started before each test and stopped after it.
 */
package com.melnevo.index.requirements_tracing.triggers.polarion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melnevo.index.IndexServerStart;
import com.melnevo.index.requirements_tracing.connectors.polarion.PolarionRequirementsManagementToolConnectorDescriptor;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemLatestRevisionCacheIndex;
import com.melnevo.index.requirements_tracing.model.SpecItem;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionConnectorValidator;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionDocumentLocation;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.melnevo.index.requirements_tracing.connectors.polarion.PolarionRequirementsManagementToolConnectorDescriptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.reflect.ReflectionUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Runs the Polarion work-item import through its trigger against a local server that answers the SOAP calls of the
 * Polarion web services for a project with two work items: WI-1 links to WI-2 (relates to), is parent of WI-2 and
 * has one history entry.
 */
class PolarionSynchronizerTest {

	/**
	 * The only password logIn accepts; any other ends in a fault.
	 */
	private static final String PASSWORD = "secret";

	/**
	 * Sent in the logIn response header; every later call must carry it back in its sessionID
	 * header.
	 */
	private static final String SESSION_ID = "session-1";

	/**
	 * Created per test on a free port; JUnit makes a new test instance per test, so operations and
	 * the flags start fresh each time.
	 */
	private HttpServer server;

	/**
	 * Registered as the account's server, so the client's service calls arrive at the context
	 * created below.
	 */
	private String url;

	/** The operations the server was called with, in order. */
	private final List<String> operations = new ArrayList<>();

	/** Whether WI-1 has a second history entry (revision 6) that cannot be read. */
	private boolean secondRevisionFails;

	/** Whether WI-2 is answered without its author when read in a revision, which fails building its history. */
	private boolean revisionWithoutAuthor;

	@BeforeEach
	void startServer() throws Exception {
		// Port 0 lets the system pick a free port; backlog 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// All service endpoints under this prefix reach one handler, which tells operations apart
		// by the SOAP body element, not by the path.
		server.createContext("/polarion/ws/services/", this::answer);
		server.start();
		// The URL is built from the port actually bound.
		url = "http://localhost:" + server.getAddress().getPort() + "/polarion";
	}

	@AfterEach
	void stopServer() {
		// A delay of 0 closes the server at once.
		server.stop(0);
	}

	/** The synchronizer imports both work items, WI-1 with its links each under its role, and their history. */
	@Test
	void importsWorkItems() throws Exception {
		// Each test builds its own start, so its indexes are kept apart from those of the other
		// tests.
		IndexServerStart start = new IndexServerStart();
		// The trigger finds the server and login through the account identifier "account".
		start.getIndexLayer().openGlobalIndex(ExternalCredentialsIndex.class)
				.setExternalCredentials(new ExternalCredentials("account", url, "anna", PASSWORD));
		InternalProjectId project = InternalProjectId.create();
		// The connector id "polarion" becomes the prefix of the spec item ids, as in
		// polarion|WI-1; only the "relates to" link role is included.
		TriggerBuilder trigger = new TriggerBuilder(PolarionSynchronizer.class)
				.addBlockParameter("connector-id", "polarion").addBlockParameter("account-identifier", "account")
				.addBlockParameter("project-id", "P").addBlockParameter("document-location", "Specs")
				.addBlockParameter("document-names", "Doc.*")
				.addBlockParameter("Included work item link roles", "relates to");
		// Maps the type id requirement, which every served work item has, to the abbreviation REQ.
		trigger.addPairListStepParameter("Included work item types", PairList.from("requirement", "REQ"));
		// The import has finished when this returns, so the asserts below see its result.
		start.getStepRunner().runTrigger(project, trigger.build("polarion"));

		CommitResolvingStorageSystem storage = start.getIndexLayer().openProjectStorageSystem(project);
		SpecItemIndex specItemIndex = storage.openProjectIndex(SpecItemIndex.class, null);
		SpecItemHistoryIndex historyIndex = storage.openProjectIndex(SpecItemHistoryIndex.class, null);
		SpecItem first = specItemIndex.getIssue(new MelnevoIssueId("polarion", "WI-1"));
		SpecItem second = specItemIndex.getIssue(new MelnevoIssueId("polarion", "WI-2"));
		// The subject comes from the title, and the description from the description content
		// "About " plus the title.
		assertEquals("First", first.getSubject());
		assertEquals("About Second", second.getDescription());
		// The served link has role id relates_to and is stored under the role's name "relates to".
		assertEquals(List.of(new MelnevoIssueId("polarion", "WI-2")), first.getLinkedSpecItems("relates to"));
		// The derived link with role parent is stored under that role's opposite name "is parent
		// of", the name the link roles enum gives for it.
		assertEquals(List.of(new MelnevoIssueId("polarion", "WI-2")), first.getLinkedSpecItems("is parent of"));
		// The custom field id risk is stored under its defined name Risk, with the enum option id
		// as value.
		assertEquals("high", first.getAdditionalFieldValue("Risk"));
		// WI-1 is the only item for which generateHistory returns an entry.
		assertNotNull(historyIndex.getById(new MelnevoIssueId("polarion", "WI-1")));
		// the history entry of WI-1 added the link, so WI-2 is read in that revision too
		assertEquals(1, operations.stream().filter(("getWorkItemByUriInRevisionWithFields " + uri("WI-2"))::equals)
				.count());
	}

	/** When a later revision of WI-1 cannot be read, the revision read before it is not cached as known. */
	@Test
	void failedLaterRevisionIsNotCachedAsKnown() throws Exception {
		// With the flag, generateHistory appends revision 6 to WI-1's history, and every call that
		// carries revision 6 gets a fault.
		secondRevisionFails = true;
		IndexServerStart start = new IndexServerStart();
		start.getIndexLayer().openGlobalIndex(ExternalCredentialsIndex.class)
				.setExternalCredentials(new ExternalCredentials("account", url, "anna", PASSWORD));
		InternalProjectId project = InternalProjectId.create();
		TriggerBuilder trigger = new TriggerBuilder(PolarionSynchronizer.class)
				.addBlockParameter("connector-id", "polarion").addBlockParameter("account-identifier", "account")
				.addBlockParameter("project-id", "P").addBlockParameter("document-location", "Specs")
				.addBlockParameter("document-names", "Doc.*");
		trigger.addPairListStepParameter("Included work item types", PairList.from("requirement", "REQ"));
		// No assertThrows here: the run must complete even though revision 6 cannot be read.
		start.getStepRunner().runTrigger(project, trigger.build("polarion"));

		SpecItemLatestRevisionCacheIndex cache = start.getIndexLayer().openProjectStorageSystem(project)
				.openProjectIndex(SpecItemLatestRevisionCacheIndex.class, null);
		// Nothing is cached for WI-1, so revision 5, read successfully before the failing revision
		// 6, is not recorded as its latest known revision.
		assertEquals(null, cache.getValue(new MelnevoIssueId("polarion", "WI-1").getInternalId()));
	}

	/** When building the histories fails, the last-change timestamp is not stored, so the next import starts over. */
	@Test
	void failedHistoryLeavesLastChangeUnset() throws Exception {
		// With the flag, reading WI-2 in a revision returns it without its author element.
		revisionWithoutAuthor = true;
		IndexServerStart start = new IndexServerStart();
		start.getIndexLayer().openGlobalIndex(ExternalCredentialsIndex.class)
				.setExternalCredentials(new ExternalCredentials("account", url, "anna", PASSWORD));
		InternalProjectId project = InternalProjectId.create();
		TriggerBuilder trigger = new TriggerBuilder(PolarionSynchronizer.class)
				.addBlockParameter("connector-id", "polarion").addBlockParameter("account-identifier", "account")
				.addBlockParameter("project-id", "P").addBlockParameter("document-location", "Specs")
				.addBlockParameter("document-names", "Doc.*")
				.addBlockParameter("Included work item link roles", "relates to");
		trigger.addPairListStepParameter("Included work item types", PairList.from("requirement", "REQ"));
		// WI-2 is read in a revision because WI-1's history adds the link to it, so the missing
		// author surfaces while the histories are built and ends the trigger.
		assertThrows(IllegalStateException.class,
				() -> start.getStepRunner().runTrigger(project, trigger.build("polarion")));

		SpecItemIndex specItemIndex = start.getIndexLayer().openProjectStorageSystem(project)
				.openProjectIndex(SpecItemIndex.class, null);
		// The last change under the connector id "polarion" is empty, as for a connector never
		// imported.
		assertEquals(false, specItemIndex.getLastChange("polarion").isPresent());
	}

	/** The ids up to a timestamp leave out a spec item stored one millisecond later. */
	@Test
	void idsUpToTimestampLeaveOutLaterEntries() throws Exception {
		// Works on the index alone, with no server call.
		SpecItemHistoryIndex historyIndex = new IndexServerStart().getIndexLayer()
				.openProjectStorageSystem(InternalProjectId.create()).openProjectIndex(SpecItemHistoryIndex.class, null);
		MelnevoIssueId id = new MelnevoIssueId("polarion", "WI-1");
		// The item is stored with timestamp 101.
		historyIndex.storeSpecItems(PairList.from(101L, new SpecItem.SpecItemBuilder(id).build()));
		// With bound 100 the entry at 101 is left out, and with bound 101 it is included, so the
		// bound is inclusive.
		assertEquals(Map.of(), historyIndex.getAllIdsAndTimestamps(100L));
		assertEquals(Map.of(id.getInternalId(), 101L), historyIndex.getAllIdsAndTimestamps(101L));
	}

	/**
	 * A project of the Polarion connector (registered past the licence gate) with document names, work item types
	 * written "a -> b" on one line with commas (an escaped comma kept in the abbreviation) and a start date loads
	 * through the start and imports both work items of the second type; with a wrong password it is refused at load.
	 */
	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void projectLoadsAndImportsFromStart(@TempDir File dir) throws Exception {
		// Loading the example profile makes the "Example Java" profile named in the project file
		// available.
		IndexServerStart start = new IndexServerStart();
		start.load(new File("examples/example.tsanalysisprofile"));
		// The registry is a singleton, so the registration is undone in the finally block to keep
		// it from other tests.
		ConfigRegistry.getInstance().addConnectorDescriptor(PolarionRequirementsManagementToolConnectorDescriptor.class);
		try {
			// The wrong password comes first so the refused load can be checked; the right one
			// then loads the same file.
			for (String password : List.of("wrong", PASSWORD)) {
				start.getIndexLayer().openGlobalIndex(ExternalCredentialsIndex.class)
						.setExternalCredentials(new ExternalCredentials("account", url, "anna", password));
				File project = new File(dir, "polarion.tsproject");
				// The Java literal R\\\\,EQ becomes R\\,EQ in the JSON and R\,EQ after JSON
				// decoding, so the comma is escaped and the abbreviation is kept as R,EQ. With no
				// connector id given, the items are found below under requirements1.
				Files.writeString(project.toPath(), "{\"version\": \"PROJECT_CONFIGURATION_VERSION_27\", \"content\": "
						+ "{\"name\": \"P\", \"publicIds\": [\"p\"], \"profile\": \"Example Java\", \"connectors\": "
						+ "[{\"type\": \"Polarion\", \"options\": {\"Account\": \"account\", \"Project ID\": \"P\", "
						+ "\"Specification space name\": \"Specs\", \"Document (module) name(s)\": \"Doc.*\", "
						+ "\"Included work item types\": \"task -> TSK, requirement -> R\\\\,EQ\", "
						+ "\"Included work item link roles\": "
						+ "\"relates to\", \"History Start Timestamp\": \"2024-01-01\"}}]}}");
				if (password.equals("wrong")) {
					// Loading the project logs in with the stored credentials, and the login fault
					// for the wrong password ends the load with an IOException.
					assertThrows(IOException.class, () -> start.load(project));
				} else {
					// A successful load returns this message with the project file.
					assertEquals("Successfully loaded: " + project, start.load(project));
				}
			}
		} finally {
			// The descriptor list is private, so it is reached through reflection to remove the
			// class registered above.
			Field registered = ReflectionUtils.getField(ConfigRegistry.class, "connectorDescriptors");
			registered.setAccessible(true);
			((List) registered.get(ConfigRegistry.getInstance()))
					.remove(PolarionRequirementsManagementToolConnectorDescriptor.class);
		}
		// Runs the imports of the loaded project.
		start.runProjects();

		// The project is opened by its public id "p" from publicIds.
		SpecItemIndex specItemIndex = start.getIndexLayer().openProjectStorageSystem(new PublicProjectId("p"))
				.openProjectIndex(SpecItemIndex.class, null);
		// The server serves only requirement items, so the task type adds nothing and both items
		// come from the second type.
		assertEquals(List.of("requirements1|WI-1", "requirements1|WI-2"), specItemIndex.getAllKeysAsString());
		// The escape backslash is gone from the stored abbreviation.
		assertEquals("R,EQ", specItemIndex.getIssue(new MelnevoIssueId("requirements1", "WI-1")).getTypeInfo()
				.getTypeAbbreviation());
	}

	/** A wrong password ends the validation with the connector's login message. */
	@Test
	void wrongPasswordFailsValidation() throws Exception {
		// The validator is built directly, with no index or trigger involved.
		PolarionConnectorValidator validator = new PolarionConnectorValidator(url, "anna", "wrong",
				new PolarionDocumentLocation("P", "Specs", List.of("Doc.*")));
		// The logIn fault for the wrong password is turned into a validation exception with the
		// message below.
		ConnectorValidationException e = assertThrows(ConnectorValidationException.class, validator::validateConnector);
		assertEquals("Login to Polarion server failed. URI misspelled? Invalid user credentials provided?",
				e.getMessage());
	}

	private static String uri(String id) {
		// The "}" ends the prefix, so the handler gets the id back by stripping up to it: the URI
		// ending in "}WI-2" gives WI-2.
		return "subterra:data-service:objects:/default/P${WorkItem}" + id;
	}

	/** Answers a SOAP request: a fault for a wrong login or a call without the session, else the operation's answer. */
	private void answer(HttpExchange exchange) throws java.io.IOException {
		// Only logIn sets a header; every other response carries an empty SOAP header.
		String header = "";
		String body;
		int status = 200;
		// Any exception in parsing or in the checks becomes a SOAP fault with status 500, whose
		// faultstring is the exception message.
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is required for getElementsByTagNameNS, which with "*" matches
			// by local name whatever the prefix.
			factory.setNamespaceAware(true);
			Document request = factory.newDocumentBuilder()
					.parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
			// The first child of Body may be whitespace text, so the loop walks on to the first
			// element, which names the operation.
			Element operation = (Element) request.getElementsByTagNameNS("*", "Body").item(0).getFirstChild();
			while (!(operation instanceof Element)) {
				operation = (Element) operation.getNextSibling();
			}
			String name = operation.getLocalName();
			// The whole envelope is searched, so the sessionID is found in the Header; without it
			// the text is empty and the check below fails.
			String sessionId = text(request.getDocumentElement(), "sessionID");
			// Calls without a work-item URI are recorded as the name followed by a space;
			// importsWorkItems counts the entries for WI-2 read in a revision.
			operations.add(name + " " + text(operation, "workitemURI"));
			// logIn needs no session: a wrong password fails, and the right one gets the session
			// header.
			if (name.equals("logIn")) {
				if (!PASSWORD.equals(text(operation, "password"))) {
					throw new IllegalStateException("Authentication failed");
				}
				header = "<s:sessionID xmlns:s=\"http://ws.polarion.com/session\">" + SESSION_ID + "</s:sessionID>";
			} else if (!SESSION_ID.equals(sessionId)) {
				throw new IllegalStateException("Not logged in");
			} else if (secondRevisionFails && text(operation, "revision").equals("6")) {
				throw new IllegalStateException("Revision 6 cannot be read");
			}
			String answer = answer(name, operation);
			// The entry is appended only to a history that is not empty, which means only to
			// WI-1's.
			if (secondRevisionFails && name.equals("generateHistory") && !answer.isEmpty()) {
				answer += "<item><revision>6</revision><date>2024-01-02T10:00:00Z</date><diffs/></item>";
			}
			if (revisionWithoutAuthor && name.equals("getWorkItemByUriInRevisionWithFields")
					&& text(operation, "workitemURI").equals(uri("WI-2"))) {
				// The served item contains a single author element, so the greedy pattern removes
				// just that element.
				answer = answer.replaceAll("<author>.*</author>", "");
			}
			// Wraps the answer in <nameResponse><nameReturn>, with unqualified elements.
			body = "<" + name + "Response><" + name + "Return>" + answer + "</" + name + "Return></" + name
					+ "Response>";
		} catch (Exception e) {
			status = 500;
			body = "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + e.getMessage()
					+ "</faultstring></soapenv:Fault>";
		}
		// The xsi namespace is declared on the envelope because the answers use xsi:type
		// attributes.
		byte[] response = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Header>" + header
				+ "</soapenv:Header><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
		// The response is fully built, so its exact length is sent in the headers.
		exchange.sendResponseHeaders(status, response.length);
		exchange.getResponseBody().write(response);
		// Closing the exchange ends the response to the client.
		exchange.close();
	}

	/** Returns the content of the return element of the operation. */
	private static String answer(String name, Element operation) {
		// Operations not listed, logIn among them, get an empty return element.
		switch (name) {
		case "getFolders":
			// One folder, matching the "Specs" document location.
			return "<item><name>Specs</name><title>Specs</title><titleOrName>Specs</titleOrName></item>";
		case "getModulesWithFields":
			// Only Doc1 is listed as a module, but the SQL query below returns both items whatever
			// it asks for.
			return "<item><id>Doc1</id><moduleFolder>Specs</moduleFolder></item>";
		case "getAllEnumOptionsForId":
			// The enum is chosen by the enumId of the request.
			switch (text(operation, "enumId")) {
			case "workitem-type":
				return "<item><id>requirement</id><name>Requirement</name></item>";
			case "workitem-link-role":
				// Two link roles: relates_to named "relates to", and parent whose opposite name is
				// "is parent of".
				return "<item><id>relates_to</id><name>relates to</name><properties><item><key>oppositeName</key>"
						+ "<value>is related to</value></item></properties></item><item><id>parent</id><name>has parent"
						+ "</name><properties><item><key>oppositeName</key><value>is parent of</value></item>"
						+ "</properties></item>";
			default:
				// Every other enum, such as the status, gets the single option open, which is the
				// status id of every served item.
				return "<item><id>open</id><name>Open</name></item>";
			}
		case "getDefinedCustomFieldTypes":
			// Defines the custom field risk as enum typed, so its value is read as an option id.
			return "<item><id>risk</id><name>Risk</name><type xmlns:t=\"http://ws.polarion.com/types\">t:EnumOptionId"
					+ "</type></item>";
		case "queryWorkItemsBySQL":
			// Both items are returned for every query.
			return "<item>" + workItem("WI-1") + "</item><item>" + workItem("WI-2") + "</item>";
		case "getWorkItemByUriInRevisionWithFields":
			return workItem(text(operation, "workitemURI").replaceAll(".*}", ""));
		case "generateHistory":
			// Every work item other than WI-1 has an empty history.
			if (!text(operation, "workitemURI").equals(uri("WI-1"))) {
				return "";
			}
			// Revision 5 creates WI-1 and adds its relates_to link to WI-2, which is why WI-2 is
			// also read in that revision.
			return "<item><revision>5</revision><date>2024-01-01T10:00:00Z</date><creation>true</creation><diffs>"
					+ "<item><fieldName>linkedWorkItems</fieldName><added><item xsi:type=\"t:LinkedWorkItem\" "
					+ "xmlns:t=\"http://ws.polarion.com/types\">" + link("WI-2") + "</item></added><removed/></item>"
					+ "</diffs></item>";
		case "hasPermission":
			// Every permission check passes.
			return "true";
		default:
			return "";
		}
	}

	private static String workItem(String id) {
		// WI-1 is titled First and every other id Second, which gives the descriptions About First
		// and About Second.
		String title = id.equals("WI-1") ? "First" : "Second";
		// Only WI-1 carries the direct relates_to link and the derived parent link to WI-2; every
		// item has an author, a status of open and risk high.
		return "<id>" + id + "</id><uri>" + uri(id) + "</uri><type><id>requirement</id></type><title>" + title
				+ "</title><description><type>text/plain</type><content>About " + title + "</content></description>"
				+ "<author><id>anna</id></author><created>2024-01-01T10:00:00Z</created>"
				+ "<updated>2024-01-02T10:00:00Z</updated><status><id>open</id></status><linkedWorkItems>"
				+ (id.equals("WI-1") ? "<item>" + link("WI-2") + "</item>" : "") + "</linkedWorkItems>"
				+ (id.equals("WI-1") ? "<linkedWorkItemsDerived><item><role><id>parent</id></role><workItemURI>"
						+ uri("WI-2") + "</workItemURI></item></linkedWorkItemsDerived>" : "")
				+ "<customFields><item><key>risk</key><value xsi:type=\"t:EnumOptionId\" "
				+ "xmlns:t=\"http://ws.polarion.com/types\"><id>high</id></value></item></customFields>";
	}

	private static String link(String id) {
		// Every served link uses the relates_to role.
		return "<role><id>relates_to</id></role><workItemURI>" + uri(id) + "</workItemURI>";
	}

	/** Returns the text of the first descendant element of the name, or an empty string. */
	private static String text(Element element, String localName) {
		// Any namespace matches, and descendants come in document order, so the first occurrence
		// wins.
		var elements = element.getElementsByTagNameNS("*", localName);
		// An absent element gives an empty string, so callers can compare with equals without a
		// null check.
		return elements.getLength() == 0 ? "" : elements.item(0).getTextContent();
	}
}
