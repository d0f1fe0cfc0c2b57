package de.obvetec.util.json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * OLNJson
 * The same as a JSONObject, but doesn't quote the keys.
 * 
 * 
 */
public class OLNObject extends JSONObject {

	/**
	 * Wrapper class for unquoted strings. When added as a value, the string is output unquoted to the
	 * ReplacementWriter using toString().
	 * 
	 * 
	 */
	public static class UnquotedString {

		/**
		 * The text is written verbatim, so it must already be valid in the output.
		 */
		private final String value;


		public UnquotedString(String value) {
			this.value = value;
		}


		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return value.toString();
		}
	}


	/**
	 * put
	 * 
	 * @param key
	 * @param value
	 */
	public void put(String key, Object value) {
		// Calls whose value is statically a String, Number, List, WritingString or JSONObject
		// still pick the inherited, more specific overloads.
		map.put(key, value);
	}


	/**
	 * add
	 * 
	 * @param key
	 * @param value
	 */
	public void add(String key, Object value) {
		// With an Object argument, a JSONObject is not merged; together with an existing value it
		// becomes a list.
		if (value == null) {
			return;
		}
		if (contains(key)) {
			Object oldValue = map.get(key);
			if (oldValue instanceof List) {
				( (List)oldValue ).add(value);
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
	 * appendKey
	 * 
	 * @param sb
	 * @param key
	 * @throws IOException
	 */
	@Override
	void appendKey(ReplacementWriter sb, String key) throws IOException {
		// The key is written without quotes. Escaping is off here, so it is written raw.
		sb.append(key);
	}


	/**
	 * appendObjectValue
	 * 
	 * @param sb
	 * @param value
	 * @throws IOException
	 */
	@Override
	void appendObjectValue(ReplacementWriter sb, Object value) throws IOException {
		// Writes other value types, such as UnquotedString, verbatim and without the parent's
		// warning.
		sb.append(value.toString());
	}

}
