/*
 * Tests the file service's upload path end to end: each upload is a multipart/form-data body built
 * by hand with boundary B and posted with the session token, and the tests then check the JSON
 * reply and what GET /v2/user-data serves afterwards. Replies read as a three-digit status, a
 * space and the body, so substring(4) leaves the JSON. A file is served only once its uploaded
 * bytes reach the declared fileSize, whether it arrives in one upload or is resumed later under
 * its id.
 */
package com.norrelio.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** Files uploaded through the file service, then served by /v2/user-data. */
public class FilesTest extends BootedDevice {
	/**
	 * Mixes CRLF, a bare LF, non-ASCII characters and a line starting with "--" that is not "--B",
	 * so the byte-for-byte check catches line-ending changes, charset errors and a parser that
	 * splits on any dash pair.
	 */
	private static final String DATA = "line one\r\nzwei – drei ✓\n--not a boundary\r\n";

	/** A multipart/form-data upload of the given fields, then one file part. */
	private static String upload(String path, String fields, String file) throws Exception {
		// The file part comes last, and its content ends at the CRLF before "--B--", which belongs
		// to the closing delimiter and not to the file.
		String body = fields + "--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n" + file + "\r\n--B--\r\n";
		return http("POST", path, "multipart/form-data; boundary=B", body, token());
	}

	private static String field(String name, Object value) {
		return "--B\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n";
	}

	/**
	 * fileSize and seek count UTF-8 bytes, not chars: "–" and "✓" take three bytes each, so
	 * size(DATA) is DATA.length() plus 4.
	 */
	private static int size(String text) {
		return text.getBytes(StandardCharsets.UTF_8).length;
	}

	@Test
	public void anUploadedFileIsServedByteForByte() throws Exception {
		String reply = upload("/v2/files/new", field("downloadPath", "/user-data/show/a b.txt")
				+ field("fileSize", size(DATA)) + field("mimeType", "text/plain"), DATA);
		assertEquals(true, new JSONObject(reply.substring(4)).getBoolean("completed"));
		// The path was stored with a literal space and is requested percent-encoded, so the server
		// must decode the URL before looking the file up.
		assertEquals("200 " + DATA, http("GET", "/v2/user-data/show/a%20b.txt", null, null, null));
	}

	@Test
	public void aPartialUploadIsServedOnlyOnceResumedToItsSize() throws Exception {
		// The first 10 chars are "line one\r\n", all ASCII, so seek is 10 bytes as well.
		String head = DATA.substring(0, 10);
		String reply = upload("/v2/files/new", field("downloadPath", "/user-data/part.txt") + field("fileSize", size(DATA)), head);
		JSONObject file = new JSONObject(reply.substring(4));
		assertFalse(file.getBoolean("completed"));
		// While incomplete the file is not served at all: a 404 with an empty body.
		assertEquals("404 ", http("GET", "/v2/user-data/part.txt", null, null, null));
		String id = file.getString("id");
		// resumed at the byte it had, with the rest of the data
		reply = upload("/v2/files/" + id, field("seek", size(head)), DATA.substring(10));
		assertEquals(true, new JSONObject(reply.substring(4)).getBoolean("completed"));
		assertEquals("200 " + DATA, http("GET", "/v2/user-data/part.txt", null, null, null));
		// a path outside /user-data/ is not taken
		assertEquals("400 {\"error\":\"Data field missed\"}",
				upload("/v2/files/new", field("downloadPath", "/etc/x") + field("fileSize", 1), "x"));
	}

	@Test
	public void aPageTokenAloneListsTheFilesAfterIt() throws Exception {
		upload("/v2/files/new", field("downloadPath", "/user-data/1.txt") + field("fileSize", 1), "1");
		upload("/v2/files/new", field("downloadPath", "/user-data/2.txt") + field("fileSize", 1), "2");
		// Only a page token is sent, with no other filter; after two uploads, token 1 yields one
		// item and points on to token 2.
		JSONObject page = new JSONObject(adapi("POST", "/v2/files/find", "{\"pageToken\":1}").substring(4));
		assertEquals(1, page.getJSONArray("items").length());
		assertEquals(2, page.getInt("nextPageToken"));
	}
}
