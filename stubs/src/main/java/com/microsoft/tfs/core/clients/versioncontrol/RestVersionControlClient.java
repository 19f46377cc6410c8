// Stand-in for the TFS SDK for Java's version-control client implementation (vendor library, not served by any registry): answers the calls this program makes over the server's TFVC REST API.
package com.microsoft.tfs.core.clients.versioncontrol;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Change;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ChangeType;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Changeset;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Item;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemSet;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemType;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.ChangesetVersionSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.VersionSpec;
import com.microsoft.tfs.core.exceptions.TECoreException;

/**
 * The client of the version control (TFVC) of a project collection over its REST API ({@code _apis/tfvc/...}):
 * changesets and their changes, items (in a changeset's version or the latest) and their content. Each request
 * authenticates with the user name and password (or personal access token) given; a refused or failed request throws a
 * {@link TECoreException}.
 */
public class RestVersionControlClient implements VersionControlClient {

	/** The version of the REST API that is asked for. */
	private static final String API_VERSION = "5.0";

	/** How many changes of a changeset are read with one request. */
	private static final int CHANGES_PAGE_SIZE = 1000;

	/** The change types of the API by name. */
	private static final Map<String, ChangeType> CHANGE_TYPES = Map.of("add", ChangeType.ADD, "edit", ChangeType.EDIT,
			"delete", ChangeType.DELETE, "rename", ChangeType.RENAME, "branch", ChangeType.BRANCH, "undelete",
			ChangeType.UNDELETE);

	/** The recursion levels of the API by recursion type. */
	private static final Map<RecursionType, String> RECURSION_LEVELS = Map.of(RecursionType.NONE, "None",
			RecursionType.ONE_LEVEL, "OneLevel", RecursionType.FULL, "Full");

	/** Parses the JSON answers. */
	private static final ObjectMapper JSON = new ObjectMapper();

	/** The URI of the collection, ending with "/". */
	private final String collectionUri;

	/** The value of the Authorization header. */
	private final String authorization;

	/** The HTTP client. */
	private final HttpClient httpClient = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

	/** Constructor. */
	public RestVersionControlClient(URI collectionUri, String username, String password) {
		String uri = collectionUri.toString();
		this.collectionUri = uri.endsWith("/") ? uri : uri + "/";
		this.authorization = "Basic " + Base64.getEncoder()
				.encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	/** Reads the collection's connection data, which fails for wrong credentials or a wrong URI. */
	public void connect() {
		getJson("_apis/connectionData", "");
	}

	@Override
	public Changeset[] queryHistory(String serverPath, VersionSpec version, int deletionId, RecursionType recursion,
			String user, VersionSpec versionFrom, VersionSpec versionTo, int maxCount, boolean includeChanges,
			boolean slotMode, boolean generateDownloadUrls, boolean sortAscending) {
		// The version, deletion id, recursion, slot mode and download-URL arguments are ignored
		// here, whereas the SDK passes them to the server.
		StringBuilder query = new StringBuilder("&searchCriteria.itemPath=" + encode(serverPath));
		if (versionFrom instanceof ChangesetVersionSpec) {
			query.append("&searchCriteria.fromId=").append(((ChangesetVersionSpec) versionFrom).getChangeset());
		}
		if (versionTo instanceof ChangesetVersionSpec) {
			query.append("&searchCriteria.toId=").append(((ChangesetVersionSpec) versionTo).getChangeset());
		}
		if (user != null) {
			query.append("&searchCriteria.author=").append(encode(user));
		}
		if (maxCount != Integer.MAX_VALUE) {
			query.append("&$top=").append(maxCount);
		}
		query.append("&$orderby=").append(encode(sortAscending ? "id asc" : "id desc"));
		List<Changeset> changesets = new ArrayList<>();
		for (JsonNode changeset : getJson("_apis/tfvc/changesets", query.toString()).path("value")) {
			changesets.add(toChangeset(changeset, includeChanges));
		}
		return changesets.toArray(new Changeset[0]);
	}

	@Override
	public Changeset getChangeset(int changesetId) {
		return toChangeset(getJson("_apis/tfvc/changesets/" + changesetId, ""), true);
	}

	@Override
	public ItemSet getItems(String serverPath, VersionSpec version, RecursionType recursion) {
		List<Item> items = new ArrayList<>();
		HttpResponse<byte[]> response = send("_apis/tfvc/items", "&scopePath=" + encode(serverPath)
				+ "&recursionLevel=" + RECURSION_LEVELS.get(recursion) + versionQuery(version), "application/json");
		if (response.statusCode() != 404) {
			for (JsonNode item : parse(response).path("value")) {
				items.add(toItem(item));
			}
		}
		Item[] result = items.toArray(new Item[0]);
		return () -> result;
	}

	@Override
	public Item getItem(String serverPath, VersionSpec version) {
		return toItem(getJson("_apis/tfvc/items", "&path=" + encode(serverPath) + versionQuery(version)));
	}

	@Override
	public File downloadFileToTempLocation(Item item, String fileName) {
		RestItem restItem = (RestItem) item;
		HttpResponse<byte[]> response = send("_apis/tfvc/items", "&path=" + encode(restItem.getServerItem())
				+ versionQuery(new ChangesetVersionSpec(restItem.version)) + "&download=true",
				"application/octet-stream");
		checkStatus(response);
		try {
			Path file = Files.createTempDirectory("tfvc").resolve(fileName);
			Files.write(file, response.body());
			file.getParent().toFile().deleteOnExit();
			return file.toFile();
		} catch (IOException e) {
			throw new TECoreException("Cannot store " + item.getServerItem() + ": " + e.getMessage(), e);
		}
	}

	/** Returns the changeset of the JSON object, with its changes (read with further requests) if asked for. */
	private Changeset toChangeset(JsonNode changeset, boolean includeChanges) {
		int id = changeset.path("changesetId").asInt();
		JsonNode author = changeset.path("author");
		Calendar date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		date.setTimeInMillis(OffsetDateTime.parse(changeset.path("createdDate").asText()).toInstant().toEpochMilli());
		return new RestChangeset(id, date, author.path("uniqueName").asText(author.path("displayName").asText()),
				changeset.path("comment").asText(""), includeChanges ? readChanges(id) : new Change[0]);
	}

	/** Returns the changes of the changeset, read page by page. */
	private Change[] readChanges(int changesetId) {
		List<Change> changes = new ArrayList<>();
		JsonNode page;
		do {
			page = getJson("_apis/tfvc/changesets/" + changesetId + "/changes",
					"&$top=" + CHANGES_PAGE_SIZE + "&$skip=" + changes.size()).path("value");
			for (JsonNode change : page) {
				changes.add(new RestChange(toChangeType(change.path("changeType").asText()),
						toItem(change.path("item"))));
			}
		} while (page.size() == CHANGES_PAGE_SIZE);
		return changes.toArray(new Change[0]);
	}

	/** Returns the change type of the API's comma-separated change type names (an edit if none is known). */
	private static ChangeType toChangeType(String names) {
		ChangeType changeType = null;
		for (String name : names.split(",")) {
			// Change type names other than these six, such as merge or rollback, are dropped here,
			// although the SDK's ChangeType has flags for them.
			ChangeType flag = CHANGE_TYPES.get(name.trim().toLowerCase());
			if (flag != null) {
				changeType = changeType == null ? flag : changeType.combine(flag);
			}
		}
		return changeType == null ? ChangeType.EDIT : changeType;
	}

	/** Returns the item of the JSON object. */
	private static Item toItem(JsonNode item) {
		return new RestItem(item.path("path").asText(),
				item.path("isFolder").asBoolean() ? ItemType.FOLDER : ItemType.FILE, item.path("version").asInt());
	}

	/** Returns the query parameters that name the version (none for the latest). */
	private static String versionQuery(VersionSpec version) {
		if (version instanceof ChangesetVersionSpec) {
			return "&versionDescriptor.versionType=changeset&versionDescriptor.version="
					+ ((ChangesetVersionSpec) version).getChangeset();
		}
		return "";
	}

	/** Returns the JSON answer of a request to the path of the collection with the query parameters. */
	private JsonNode getJson(String path, String query) {
		HttpResponse<byte[]> response = send(path, query, "application/json");
		checkStatus(response);
		return parse(response);
	}

	/** Returns the JSON of the answer. */
	private static JsonNode parse(HttpResponse<byte[]> response) {
		try {
			return JSON.readTree(response.body());
		} catch (IOException e) {
			throw new TECoreException("Unexpected answer from " + response.uri() + ": " + e.getMessage(), e);
		}
	}

	/** Throws for an answer that is no success. */
	private static void checkStatus(HttpResponse<byte[]> response) {
		int status = response.statusCode();
		if (status == 401 || status == 403) {
			throw new TECoreException("Access denied to " + response.uri().resolve("/") + " (HTTP " + status
					+ "): check the user name and password");
		}
		if (status / 100 != 2) {
			throw new TECoreException("HTTP " + status + " from " + response.uri() + ": "
					+ new String(response.body(), StandardCharsets.UTF_8));
		}
	}

	/** Sends an authenticated GET request to the path of the collection with the query parameters. */
	private HttpResponse<byte[]> send(String path, String query, String accept) {
		URI uri = URI.create(collectionUri + path + "?api-version=" + API_VERSION + query);
		HttpRequest request = HttpRequest.newBuilder(uri).header("Authorization", authorization)
				.header("Accept", accept).GET().build();
		try {
			return httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
		} catch (IOException e) {
			throw new TECoreException("Cannot reach " + uri + ": " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new TECoreException("Interrupted while reading " + uri, e);
		}
	}

	/** Returns the value encoded for a query parameter. */
	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/** An item: its server path, kind and the changeset of its version. */
	private record RestItem(String serverItem, ItemType itemType, int version) implements Item {

		@Override
		public String getServerItem() {
			return serverItem;
		}

		@Override
		public ItemType getItemType() {
			return itemType;
		}
	}

	/** A change of an item. */
	private record RestChange(ChangeType getChangeType, Item getItem) implements Change {
		// the accessors implement the interface
	}

	/** A changeset. */
	private record RestChangeset(int getChangesetID, Calendar getDate, String getOwner, String getComment,
			Change[] getChanges) implements Changeset {
		// the accessors implement the interface
	}
}
