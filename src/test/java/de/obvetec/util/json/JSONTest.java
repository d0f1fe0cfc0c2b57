/*
 * Builds JSONObject and OLNObject values, writes them as text, and reads text back through
 * JSONParser. The tests check escapes, how add turns repeated keys into lists or nested objects,
 * and JSONP callbacks. They also check writing to an HTTP response body and header, the number
 * types the parser chooses, and the ParseException for broken input.
 */
package de.obvetec.util.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import de.obvetec.j2ee.TestWebApp;
import de.obvetec.util.io.WritingString;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

public class JSONTest {

	/**
	 * Parses one JSON object from the text into a Map.
	 */
	private static Map<?, ?> parse(String json) throws Exception {
		return JSONParser.parseJSONStructure(new StringReader(json));
	}

	@Test
	public void builtObjectParsesBack() throws Exception {
		JSONObject json = new JSONObject();
		// A quote, backslash, slash, newline and tab must survive writing and parsing.
		json.put("s", "a \"b\" \\ c/d\n\t");
		json.put("n", -12);
		json.put("list", new ArrayList<Object>(Arrays.asList("x", 2.5)));
		json.add("sub", "k", "v");
		Map<String, Object> sub = new HashMap<String, Object>();
		sub.put("k", "v");
		Map<String, Object> expected = new HashMap<String, Object>();
		expected.put("s", "a \"b\" \\ c/d\n\t");
		expected.put("n", -12);
		expected.put("list", Arrays.asList("x", 2.5));
		expected.put("sub", sub);
		// Compact and indented output parse to the same map, so formatting adds only whitespace.
		assertEquals(expected, parse(json.toString()));
		assertEquals(expected, parse(json.toFormattedString()));
	}

	@Test
	public void addTurnsValuesIntoListsAndMergesObjects() throws Exception {
		JSONObject json = new JSONObject();
		json.put("a", "x");
		// add on a key that holds one value makes a list: "x", then "y", then 3 give ["x","y",3].
		json.add("a", "y");
		json.add("a", 3);
		// add with a sub-key builds a nested object, and the second call adds k2 to that same
		// object.
		json.add("o", "k1", "1");
		json.add("o", "k2", "2");
		// Adding null stores nothing, so the key stays absent.
		json.add("none", (String) null);
		assertEquals("{\"a\":[\"x\",\"y\",3]}", subset(json, "a"));
		assertEquals("{\n  \"o\":{\n    \"k1\":\"1\",\n    \"k2\":\"2\"\n  }\n}", wrap("o", (JSONObject) json.get("o")).toFormattedString());
		assertEquals(false, json.contains("none"));
	}

	private static String subset(JSONObject json, String key) {
		JSONObject result = new JSONObject();
		// The cast only holds because add has turned the value into a list.
		result.put(key, (List<?>) json.get(key));
		return result.toString();
	}

	private static JSONObject wrap(String key, JSONObject value) {
		JSONObject result = new JSONObject();
		result.put(key, value);
		return result;
	}

	@Test
	public void escapingCallbackAndWritingStrings() throws Exception {
		JSONObject json = new JSONObject();
		// The callback writes the value, which is then escaped like a plain string.
		json.put("w", new WritingString() {
			public void writeTo(Writer out) throws IOException {
				out.write("say \"hi\"\r\n</b>");
			}
		});
		json.setCallback("cb");
		// With a callback, the object is wrapped in an array inside cb(...). \r and \n become
		// escapes, and "</" is written as "<\/".
		assertEquals("cb([{\"w\":\"say \\\"hi\\\"\\r\\n<\\/b>\"}])", json.toString());

		OLNObject oln = new OLNObject();
		// UnquotedString is written without quotes, and add turns f into a list with it and "x".
		// Keys are also written without quotes here.
		oln.put("f", new OLNObject.UnquotedString("function() {}"));
		oln.add("f", "x");
		assertEquals("{f:[function() {},\"x\"]}", oln.toString());
	}

	@Test
	public void writesToResponseBodyAndHeader() throws Exception {
		TestWebApp webApp = new TestWebApp("src/test/webapp");
		webApp.context.addServlet(new ServletHolder(new HttpServlet() {
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
				JSONObject json = new JSONObject();
				// A non-ASCII char checks the UTF-8 encoding named in writeToResponse.
				json.put("city", "K\u00f6ln");
				JSONObject header = new JSONObject();
				header.put("n", 1);
				// The header is written before the body, because headers can no longer change once
				// the response is committed.
				header.writeToResponseHeader(response);
				json.writeToResponse(response, "UTF-8");
			}
		}), "/json");
		webApp.start();
		try {
			HttpURLConnection connection = webApp.request("/ctx/json");
			assertEquals("{\"city\":\"K\u00f6ln\"}", TestWebApp.body(connection));
			// Compared in lower case because the case of the charset name may vary.
			assertEquals("text/x-json;charset=utf-8", connection.getContentType().toLowerCase());
			assertEquals("no-cache", connection.getHeaderField("Cache-Control"));
			assertEquals("{\"n\":1}", connection.getHeaderField("X-JSON"));
		} finally {
			webApp.stop();
		}
	}

	@Test
	public void parsesNumbersAndNestedStructures() throws Exception {
		Map<?, ?> map = parse("{ \"i\" : 1, \"l\": 12345678901, \"b\": 123456789012345678901, \"d\": -0.5,"
				+ " \"nested\": {\"list\": [[], {\"e\": \"\\\"\\\\\\/\\b\\f\\u00e4\"}]}, \"x\": [1.5e3, 2E-1, true, false, null] }");
		// A number that fits an int gives Integer. 12345678901 is above 2147483647 and gives Long,
		// a larger value gives BigInteger, and a fraction gives Double.
		assertEquals(1, map.get("i"));
		assertEquals(12345678901L, map.get("l"));
		assertEquals(new BigInteger("123456789012345678901"), map.get("b"));
		assertEquals(-0.5, map.get("d"));
		List<?> list = (List<?>) ((Map<?, ?>) map.get("nested")).get("list");
		assertEquals(new ArrayList<Object>(), list.get(0));
		assertEquals("\"\\/\b\f\u00e4", ((Map<?, ?>) list.get(1)).get("e"));
		// 1.5e3 and 2E-1 give 1500.0 and 0.2. true, false and null become Booleans and null.
		assertEquals(Arrays.asList(1500.0, 0.2, true, false, null), map.get("x"));
	}

	/**
	 * Fails the test if parsing any broken input does not finish within 10 seconds.
	 */
	@Test(timeout = 10000)
	public void brokenStructuresAreParseExceptions() throws Exception {
		// The inputs are an unquoted key, a number with two points, an unclosed string and an
		// unclosed list.
		for (String broken : new String[] { "{a:1}", "{\"a\":1.2.3}", "{\"a\":\"open", "{\"a\":[1" }) {
			try {
				parse(broken);
				fail("parsed " + broken);
			} catch (ParseException expected) {
				// broken structure
			}
		}
		try {
			parse("{\"a\" {}}");
			fail("parsed a key without ':'");
		} catch (ParseException expected) {
			// The exact message is checked as well as the exception type.
			assertEquals("Missing ':' behind key in JSON map.", expected.getMessage());
		}
	}
}
