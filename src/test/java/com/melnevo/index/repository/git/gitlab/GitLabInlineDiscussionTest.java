package com.melnevo.index.repository.git.gitlab;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.repository.git.gitlab.data.GitLabNote;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** Posts the inline discussion of a review comment to a local GitLab server, as the annotation trigger does. */
class GitLabInlineDiscussionTest {

	private static final String MERGE_REQUEST = "/api/v4/projects/group%2Fapp/merge_requests/7";

	/** The note is written with its text and its position on the changed line of the merge request's diff. */
	@Test
	void postsNoteAtLineOfDiff() throws Exception {
		List<String> posted = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getRawPath();
			String answer;
			int status = 200;
			if (path.equals(MERGE_REQUEST + "/changes")) {
				answer = "{\"iid\": 7, \"diff_refs\": {\"base_sha\": \"b\", \"start_sha\": \"s\", \"head_sha\": \"h\"},"
						+ " \"changes\": [{\"old_path\": \"src/a.c\", \"new_path\": \"src/a.c\","
						+ " \"diff\": \"@@ -1,2 +1,3 @@\\n one\\n+added\\n two\\n\"}]}";
			} else {
				// Every request other than the changes one counts as the discussion post, and it
				// gets 201 with a created discussion.
				posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				answer = "{\"id\": \"d1\", \"notes\": [{\"id\": 3, \"body\": \"x\", \"updated_at\": "
						+ "\"2024-05-01T10:00:00.000+02:00\", \"author\": {\"username\": \"bot\"}}]}";
				status = 201;
			}
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		try {
			GitLabUtils.MergeRequestSpecificGitLabClient client = new GitLabUtils.MergeRequestSpecificGitLabClient(
					new GitLabClient("http://localhost:" + server.getAddress().getPort(), "token"), "group/app", 7);
			List<IReviewComment> comments = List.of(new Comment(new TextRegionLocation("src/a.c", 0, 10, 3, 3)));
			List<GitLabNote> notes = new GitLabNoteBuilder(client.getMergeRequestWithChanges()).buildNotes(comments);
			client.createMergeRequestDiscussion(notes.get(0));

			assertEquals(1, posted.size());
			JsonNode note = new ObjectMapper().readTree(posted.get(0));
			assertEquals(MergeRequestAnnotationTriggerBase.createInlineCommentMarkdownContent(comments),
					note.get("body").asText());
			JsonNode position = note.get("position");
			assertEquals(List.of("h", "src/a.c", "3", "2"), List.of(position.get("head_sha").asText(),
					position.get("new_path").asText(), position.get("new_line").asText(),
					position.get("old_line").asText()));
		} finally {
			server.stop(0);
		}
	}

	/** A hunk header of a single old line omits its line count; lines before and in the hunk still map to old lines. */
	@Test
	void mapsLinesOfHunkWithSingleOldLine() {
		assertEquals("{1=1, 2=2, 3=3, 4=null}",
				GitLabUtils.buildParallelLineMap("@@ -3 +3,2 @@\n three\n+added\n").toString());
	}

	/** A review comment at a location. */
	private static class Comment implements IReviewComment {

		private final ElementLocation location;

		private Comment(ElementLocation location) {
			this.location = location;
		}

		@Override
		public ETrafficLightColor getAssessment() {
			return ETrafficLightColor.RED;
		}

		@Override
		public ElementLocation getLocation() {
			return location;
		}

		@Override
		public String getText() {
			return "Use a constant";
		}

		@Override
		public String getMarkdownText() {
			return "Use a constant";
		}

		@Override
		public String getMelnevoCommitDetailUrl() {
			return "";
		}
	}
}
