package de.obvetec.util.json;

import de.obvetec.util.ErrorLogger;
import de.obvetec.util.io.StringBuilderWriter;
import de.obvetec.util.io.WritingString;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * JSON object representation
 * 
 * 
 */
public class JSONObject {

	// logger
	private final static ErrorLogger logger = ErrorLogger.getLogger(JSONObject.class);

	/**
	 * Package-visible so that OLNObject and the merge in add can reach it. Being a HashMap, keys
	 * are written in hash order, not insertion order.
	 */
	final Map<String, Object> map = new HashMap<String, Object>(8);

	/**
	 * When set, the output is wrapped as callback([ ... ]).
	 */
	private String callbackMethod;

	/**
	 *
	 * Provides a replacement writer for JSON, properly handling replacement of special characters
	 * within String
	 *
	 */
	static class ReplacementWriter extends Writer {

		/**
		 * Characters are escaped only while doReplace is on, or when they go through
		 * writeReplaced. writeUnchanged always bypasses escaping, which is used for structural
		 * characters.
		 */
		private final Writer writer;
		private boolean doReplace = false;

		/**
		 * Wraps the original writer
		 *
		 * @param writer original writer
		 */
		public ReplacementWriter(Writer writer) {
			this.writer = writer;
		}


		/**
		 * Starts replacing the characters
		 *
		 * @throws IOException underlying writer throwing an IOException
		 */
		public void startReplace() throws IOException {
			doReplace = true;
		}


		/**
		 * Ends replacing the characters
		 *
		 * @throws IOException underlying writer throwing an IOException
		 */
		public void endReplace() throws IOException {
			doReplace = false;
		}


		/*
		 * (non-Javadoc)
		 * 
		 * @see java.io.Writer#write(int)
		 */
		@Override
		public void write(int c) throws IOException {
			if (doReplace) {
				// WritingString output reaches the target through this method and write(char[],
				// int, int) while replacement is on.
				handleReplace((char)c);
			}
			else {
				writer.write(c);
			}
		}


		/**
		 * Writes the single character to the original writer, leaving the character unchanged
		 *
		 * @param c character to write
		 * @throws IOException thrown by original writer
		 */
		public void writeUnchanged(int c) throws IOException {
			writer.write(c);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.io.Writer#write(char[], int, int)
		 */
		@Override
		public void write(char[] cbuf, int off, int len) throws IOException {
			if (doReplace) {
				for (int i = off, end = off + len; i < end; i++) {
					handleReplace(cbuf[i]);
				}
			}
			else {
				writer.write(cbuf, off, len);
			}
		}


		/**
		 * Writes the string replacing the all necessary characters with their JSON replacement
		 *
		 * @param value String value to write
		 * @throws IOException thrown by original writer
		 */
		public void writeReplaced(String value) throws IOException {
			for (int i = 0; i < value.length(); i++) {
				handleReplace(value.charAt(i));
			}
		}


		private void handleReplace(char c) throws IOException {
			switch (c) {
				// A slash is escaped as "\/"; this is a valid JSON escape.
				case '/':
				case '\\':
				case '"':
					writer.write('\\');
					writer.write(c);
					break;
				case '\r':
					writer.write('\\');
					writer.write('r');
					break;
				case '\n':
					writer.write('\\');
					writer.write('n');
					break;
				case '\b':
					writer.write('\\');
					writer.write('b');
					break;
				case '\t':
					writer.write('\\');
					writer.write('t');
					break;
				case '\f':
					writer.write('\\');
					writer.write('f');
					break;
				default:
					// Other control characters are not allowed raw in a JSON string.
					if (c < ' ') {
						writer.write(String.format("\\u%04x", (int)c));
					}
					else {
						writer.write(c);
					}
			}
		}


		/*
		 * (non-Javadoc)
		 * 
		 * @see java.io.Writer#flush()
		 */
		@Override
		public void flush() throws IOException {
			writer.flush();
		}


		/*
		 * (non-Javadoc)
		 * 
		 * @see java.io.Writer#close()
		 */
		@Override
		public void close() throws IOException {
			writer.close();
		}
	}

	/**
	 * setCallback
	 * 
	 * @param callback
	 */
	public void setCallback(String callback) {
		callbackMethod = callback;
	}


	/**
	 * put
	 * 
	 * @param key
	 * @param value
	 */
	public void put(String key, String value) {
		map.put(key, value);
	}


	/**
	 * put
	 * 
	 * @param key
	 * @param value
	 */
	public void put(String key, WritingString value) {
		map.put(key, value);
	}


	/**
	 * put
	 * 
	 * @param key
	 * @param value
	 */
	public void put(String key, Number value) {
		map.put(key, value);
	}


	/**
	 * put
	 *
	 * @param key
	 * @param value JSONObject as value for key
	 */
	public void put(String key, JSONObject value) {
		map.put(key, value);
	}


	/**
	 * put
	 * 
	 * @param key
	 * @param value
	 */
	public void put(String key, List value) {
		map.put(key, value);
	}


	/**
	 * get
	 * 
	 * @return Object
	 */
	public Object get(String key) {
		return map.get(key);
	}


	/**
	 * Add a json object as a sub-object to the given key. If the key already holds a list, the value is appended; a
	 * string value is replaced by a list of both values; a json object value is merged with the given one.
	 *
	 * @param key
	 * @param value
	 */
	public void add(String key, JSONObject value) {
		// Null values are ignored, so the key stays absent or unchanged.
		if (value == null) {
			return;
		}
		if (contains(key)) {
			// Only List, String and JSONObject values are handled. A Number already under the key
			// is left as it is, and only an error is logged.
			Object oldValue = map.get(key);
			// The stored list is changed in place. A list given to put is stored by reference, so
			// the caller's list grows too.
			if (oldValue instanceof List) {
				((List)oldValue).add(value);
			}
			else if (oldValue instanceof String) {
				List newList = new ArrayList(2);
				newList.add(oldValue);
				newList.add(value);
				map.put(key, newList);
			}
			else if (oldValue instanceof JSONObject) {
				((JSONObject)oldValue).map.putAll(value.map);
			}
			else {
				logger.error("undefined type in map", new Exception());
			}
		}
		else {
			// Copies the entries so that later changes to value's map do not show here. The copy
			// is shallow: nested values are shared.
			JSONObject newValue = new JSONObject();
			newValue.map.putAll(value.map);
			map.put(key, newValue);
		}
	}


	/**
	 * add
	 * 
	 * @param key
	 * @param value
	 */
	public void add(String key, Number value) {
		if (value == null) {
			return;
		}
		if (contains(key)) {
			Object oldValue = map.get(key);
			if (oldValue instanceof List) {
				((List)oldValue).add(value);
			}
			else {
				// A single existing value of any type becomes a two-element list. For example,
				// "a":1 followed by add("a", 2) gives "a":[1,2].
				List newList = new ArrayList(2);
				newList.add(oldValue);
				newList.add(value);
				map.put(key, newList);
			}
		}
		else {
			put(key, value);
		}
	}


	/**
	 * Add a new value to a given key
	 * 
	 * @param key
	 * @param value
	 */
	public void add(String key, String value) {
		if (value == null) {
			return;
		}
		if (contains(key)) {
			Object oldValue = map.get(key);
			if (oldValue instanceof List) {
				((List)oldValue).add(value);
			}
			else {
				List newList = new ArrayList(2);
				newList.add(oldValue);
				newList.add(value);
				map.put(key, newList);
			}
		}
		else {
			put(key, value);
		}
	}


	/**
	 * Add a json object holding the given sub key and sub value as a sub-object to the given key.
	 * 
	 * @param key
	 * @param subKey
	 * @param subValue
	 */
	public void add(String key, String subKey, String subValue) {
		// Goes through add(String, JSONObject), so repeated calls with the same key merge into one
		// object. For example, ("k","a","1") then ("k","b","2") gives "k":{"a":"1","b":"2"}.
		JSONObject subJson = new JSONObject();
		subJson.put(subKey, subValue);
		add(key, subJson);
	}


	/**
	 * contains
	 * 
	 * @param key
	 * @return boolean
	 */
	public boolean contains(String key) {
		return map.containsKey(key);
	}


	/**
	 * isEmpty
	 * 
	 * @return boolean
	 */
	public boolean isEmpty() {
		return map.isEmpty();
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilderWriter writer = new StringBuilderWriter();
		toWriter(writer);
		return writer.toString();
	}


	/**
	 *
	 * Writes the JSON representation defined by the current object into the writer object, with special handling for
	 * WritingString
	 *
	 * @param writer writer receiving the JSON representation
	 */
	public void toWriter(Writer writer) {
		// Wraps only when needed, so a caller's ReplacementWriter is reused as is.
		if (!( writer instanceof ReplacementWriter )) {
			writer = new ReplacementWriter(writer);
		}
		try {
			if (callbackMethod != null) {
				// With a callback the result is cb([{...}]), with the object inside a one-element
				// array.
				writer.append(callbackMethod).append("([");
			}
			// A depth of -1 selects compact output with no newlines or indentation.
			toString((ReplacementWriter)writer, -1);
			if (callbackMethod != null) {
				writer.append("])");
			}
		}
		catch (IOException e) {
			// Write errors are only logged, so the writer may hold partial output.
			logger.error(e.getMessage(), e);
		}
	}


	/**
	 * Creates a formatted string representation of the json object
	 * 
	 * @return the formatted string
	 */
	public String toFormattedString() {
		StringBuilder sb = new StringBuilder();
		ReplacementWriter writer = new ReplacementWriter(new StringBuilderWriter(sb));
		try {
			// Depth 0 starts indented output at two spaces per level.
			toString(writer, 0);
		}
		catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
		return sb.toString();
	}


	/**
	 * Creates a string representation of the json object
	 * 
	 * @param sb writer to write json string to
	 * @param depth the indentation depth (will be incremented)
	 * @throws IOException if writing into stringbuilder does not work
	 */
	private void toString(ReplacementWriter sb, int depth) throws IOException {
		sb.writeUnchanged('{');

		// Formatted depth goes up by one per level; compact -1 stays -1.
		depth = incDepth(depth);

		int count = 0;
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			if (count > 0) {
				sb.writeUnchanged(',');
			}

			appendIndent(sb, depth);

			appendKey(sb, entry.getKey());
			sb.writeUnchanged(':');
			appendValue(entry.getValue(), sb, depth);
			count++;
		}

		// if not empty and not a compact format
		if (count > 0 && depth >= 0) {
			appendIndent(sb, depth - 1);
		}

		sb.writeUnchanged('}');
	}


	void appendKey(ReplacementWriter sb, String key) throws IOException {
		sb.writeUnchanged('"');
		sb.writeReplaced(key);
		sb.writeUnchanged('"');
	}


	/**
	 * @param sb
	 * @param depth
	 * @throws IOException
	 */
	private void appendIndent(ReplacementWriter sb, int depth) throws IOException {
		if (depth >= 0) {
			sb.writeUnchanged('\n');
			// Writes depth pairs of spaces; for example, depth 2 gives four spaces.
			for (int i = depth; i-- > 0;) {
				sb.write("  ");
			}
		}
	}


	/**
	 * Increments the depth and returns the new depth. If the current depth is -1 (or lower), i.e. meaning "compact
	 * format", the given depth will be returned.
	 * 
	 * @param depth the current depth
	 * @return incremented depth
	 */
	private int incDepth(int depth) {
		// For example, 0 becomes 1, 3 becomes 4, and -1 stays -1.
		return depth < 0 ? depth : depth + 1;
	}


	/**
	 * @param value
	 * @param sb
	 * @param depth
	 */
	private void appendValue(Object value, ReplacementWriter sb, int depth) throws IOException {
		if (value instanceof JSONObject) {
			((JSONObject)value).toString(sb, depth);
		}
		else if (value instanceof String) {
			appendString(sb, (String)value);
		}
		else if (value instanceof WritingString) {
			appendString(sb, (WritingString)value);
		}
		else if (value instanceof Number) {
			appendNumber(sb, (Number)value);
		}
		else if (value instanceof List) {
			appendList(sb, (List)value, depth);
		}
		else {
			// Any other type is written unquoted through its toString, with a warning. OLNObject
			// drops the warning.
			appendObjectValue(sb, value);
		}
	}


	void appendObjectValue(ReplacementWriter sb, Object value) throws IOException {
		logger.warn("unsupported value type " + value.getClass());
		sb.write(value.toString());
	}


	/**
	 * @param sb
	 * @param list
	 * @param depth
	 */
	private void appendList(ReplacementWriter sb, List list, int depth) throws IOException {
		sb.writeUnchanged('[');

		depth = incDepth(depth);

		int count = 0;
		for (Object element : list) {
			if (count > 0) {
				sb.writeUnchanged(',');
			}

			appendIndent(sb, depth);
			appendValue(element, sb, depth);

			count++;
		}
		// if not empty and not a compact format
		if (count > 0 && depth >= 0) {
			appendIndent(sb, depth - 1);
		}

		sb.writeUnchanged(']');
	}


	/**
	 * Writes a string into the writer, properly replacing necessary characters
	 *
	 * @param sb string builder writer for result
	 * @param value value to write
	 * @throws IOException underlying writer throws an IOException
	 */
	private void appendString(ReplacementWriter sb, String value) throws IOException {
		sb.writeUnchanged('"');
		sb.writeReplaced(value);
		sb.writeUnchanged('"');
	}


	/**
	 * Appends the writing string into writer, properly replacing necessary characters
	 *
	 * @param writer writer to use
	 * @param value value to write
	 * @throws IOException underlying writer throws an IOException
	 */
	private void appendString(ReplacementWriter writer, WritingString value) throws IOException {
		writer.writeUnchanged('"');
		// Escaping is on only while the WritingString writes itself, so the surrounding quotes
		// stay raw.
		writer.startReplace();
		value.writeTo(writer);
		writer.endReplace();
		writer.writeUnchanged('"');
	}


	/**
	 * @param sb
	 * @param value
	 */
	private void appendNumber(ReplacementWriter sb, Number value) throws IOException {
		sb.write(String.valueOf(value));
	}


	/**
	 * Writes this JSONObject to a HttpServletResponse
	 * 
	 * @param response
	 * @throws IOException
	 */
	public void writeToResponse(HttpServletResponse response) throws IOException {
		writeToResponse(response, null);
	}


	/**
	 * Writes this JSONObject to a HttpServletResponse
	 * 
	 * @param response
	 * @param encoding
	 * @throws IOException
	 */
	public void writeToResponse(HttpServletResponse response, String encoding) throws IOException {
		// These headers keep clients and proxies from caching the response.
		response.setHeader("expires", "-1441");
		response.setHeader("pragma", "no-cache");
		response.setHeader("cache-control", "no-cache");
		response.setContentType("text/x-json");
		// The encoding must be set before getWriter is called, or it has no effect on the writer.
		if (encoding != null) {
			response.setCharacterEncoding(encoding);
		}
		PrintWriter out = response.getWriter();
		toWriter(out);
		// Closing the response writer ends the body; nothing more can be written to it.
		out.close();
	}

	/**
	 * @param response http servlet response to write json object to header
	 */
	public void writeToResponseHeader(HttpServletResponse response) {
		// Uses toString, so the header value is compact and includes the callback wrapper if one
		// is set.
		response.setHeader("X-JSON", toString());
	}


	/**
	 * Writes an empty JSON string into the response's writer
	 *
	 * @param response
	 * @param encoding
	 * @throws IOException
	 */
	public static void writeEmptyToResponse(HttpServletResponse response, String encoding) throws IOException {
		response.setContentType("text/x-json");
		if (encoding != null) {
			response.setCharacterEncoding(encoding);
		}
		PrintWriter out = response.getWriter();
		out.append("{}");
		out.close();
	}

}
