package de.obvetec.util.json;

import de.obvetec.util.Numbers;

import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Very simple stream oriented JSON structure parser
 * 
 */
public class JSONParser {

	private final Reader jsonReader;

	/**
	 * Counts characters taken from the reader, for ParseException offsets. Re-reading a
	 * pushed-back character does not advance it.
	 */
	private int position = 0;

	/**
	 * One character of lookahead; setPushBackChar throws if one is already held.
	 */
	private Character pushBackChar = null;


	/**
	 * 
	 * ParseJSONStructure
	 * 
	 * @param jsonReader
	 * @return the parsed json structure
	 * @throws IOException if parsing does not work
	 * @throws ParseException if 'jsonReader' does not represent a json structure
	 */
	public static Map parseJSONStructure(Reader jsonReader) throws IOException, ParseException {
		JSONParser parser = new JSONParser(jsonReader);
		// The top-level item must be an object. A list, string or number fails the cast with a
		// ClassCastException.
		return (Map)parser.parseItem();
	}


	/**
	 * 
	 * Constructor
	 * 
	 * @param jsonReader
	 */
	public JSONParser(Reader jsonReader) {
		this.jsonReader = jsonReader;
	}


	/**
	 * ParseItem
	 * 
	 * @return Object (String, Number, Boolean, Map, List)
	 * @throws IOException
	 * @throws ParseException
	 */
	private Object parseItem() throws IOException, ParseException {
		char ch = readCharIgnoreWhite();
		if (ch == '{') // map
		{
			Map map = new HashMap();
			parseToMap(map);
			return map;
		}
		if (ch == '"') // string
		{
			return readString();
		}
		if (ch == '[') // list
		{
			List list = new ArrayList();
			parseToList(list);
			return list;
		}
		// A number may start only with a digit or a minus sign.
		if (Character.isDigit(ch) || ch == '-') // number
		{
			return readNumber(ch);
		}
		if (Character.isLetter(ch)) // true, false or null
		{
			StringBuilder builder = new StringBuilder();
			for (; Character.isLetter(ch); ch = readNextChar()) {
				builder.append(ch);
			}
			setPushBackChar(ch);
			String word = builder.toString();
			return word.equals("true") || word.equals("false") ? Boolean.valueOf(word) : null;
		}
		// Any other first character is consumed and yields null, as does any other word.
		return null;
	}


	/**
	 * parseToList
	 * 
	 * @param list
	 * @throws IOException
	 * @throws ParseException
	 */
	private void parseToList(List list) throws IOException, ParseException {
		@SuppressWarnings("unused")
		boolean comma = false;
		char ch;
		// The closing bracket ends the list. jumpComma consumes a separating comma but does not
		// require one.
		while (( ch = readCharIgnoreWhite() ) != ']') {
			if (ch == '\0') {
				throw new ParseException("Missing ']' at the end of a JSON list.", position);
			}
			setPushBackChar(ch);
			list.add(parseItem());
			comma = jumpComma();
		}
	}


	/**
	 * parseToMap
	 * 
	 * @param map
	 * @throws IOException
	 * @throws ParseException
	 */
	private void parseToMap(Map map) throws IOException, ParseException {
		@SuppressWarnings("unused")
		boolean comma = false;
		String key;
		// A null key means the closing brace was read.
		while (( key = readNextKey() ) != null) {
			char ch = readCharIgnoreWhite(); // :
			if (ch != ':') {
				throw new ParseException("Missing ':' behind key in JSON map.", position);
			}
			Object value = parseItem();
			map.put(key, value);
			comma = jumpComma();
		}
	}


	/**
	 * readNextKey
	 * 
	 * @return String
	 * @throws IOException
	 * @throws ParseException
	 */
	private String readNextKey() throws IOException, ParseException {
		char ch = readCharIgnoreWhite();
		switch (ch) {
			case '}': // end map
				return null;
			case '"':
				return readString();
			default:
				throw new ParseException("Invalid JSON map structure", position);
		}
	}


	/**
	 * jumpComma
	 * 
	 * @return boolean
	 * @throws IOException
	 */
	private boolean jumpComma() throws IOException {
		char nextChar = readCharIgnoreWhite();
		// Reports whether a comma was consumed. Any other character is pushed back for the
		// caller's loop.
		if (nextChar == ',') {
			return true;
		}
		setPushBackChar(nextChar);
		return false;
	}


	/**
	 * ReadNumber
	 * 
	 * @param firstChar
	 * @return Number
	 * @throws IOException
	 * @throws ParseException
	 */
	private Number readNumber(char firstChar) throws IOException, ParseException {
		StringBuilder builder = new StringBuilder();
		builder.append(firstChar);
		boolean dotFound = false;
		while (true) {
			char ch = readNextChar();
			// Allows one dot only. For example, "1.2.3" throws, while "-12.5," reads -12.5 and
			// pushes back the comma.
			if (ch == '.') // floating number
			{
				if (dotFound) {
					throw new ParseException("Invalid number format (" + builder.toString() + ")", position);
				}
				dotFound = true;
			}
			else if (ch == 'e' || ch == 'E') // exponent, a sign may follow
			{
				builder.append(ch);
				ch = readNextChar();
				if (ch != '+' && ch != '-') {
					setPushBackChar(ch);
					continue;
				}
			}
			else if (!Character.isDigit(ch)) // end of number
			{
				setPushBackChar(ch);
				return Numbers.parseSmallestNumber(builder.toString().trim(), null);
			}
			builder.append(ch);
		}
	}


	/**
	 * ReadString
	 * 
	 * @return String
	 * @throws IOException
	 * @throws ParseException at the end of input before the closing quote
	 */
	private String readString() throws IOException, ParseException {
		StringBuilder builder = new StringBuilder();
		char ch;
		// An escaped quote does not end the string: the check sees the backslash, and unescapeChar
		// then consumes the quote.
		while (( ch = readNextChar() ) != '"') {
			if (ch == '\0') {
				throw new ParseException("Missing '\"' at the end of a JSON string.", position);
			}
			ch = unescapeChar(ch);
			builder.append(ch);
		}
		return builder.toString();
	}


	/**
	 * Return next character of stream. If char is pushed back, this char will be returned.
	 * 
	 * @return char
	 * @throws IOException thrown by Reader
	 */
	private char readNextChar() throws IOException {
		if (pushBackChar != null) {
			Character ch = pushBackChar;
			pushBackChar = null;
			return ch;
		}
		int read = jsonReader.read();
		if (read < 0) {
			// End of input is reported as '\0' without advancing position.
			return '\0';
		}
		++position;
		return (char)read;
	}


	/**
	 * Push char back to next reading.
	 * 
	 * @param ch
	 */
	private void setPushBackChar(char ch) {
		if (pushBackChar != null) {
			throw new IllegalStateException("There is already a puch pack char " + pushBackChar + " at position "
				+ position);
		}
		pushBackChar = ch;
	}


	/**
	 * readUnescapedNextChar
	 * 
	 * @return char
	 * @throws IOException
	 */
	private char readUnescapedNextChar() throws IOException, ParseException {
		return unescapeChar(readNextChar());
	}


	private char unescapeChar(char ch) throws IOException, ParseException {
		if (ch == '\\') {
			ch = readNextChar();
			// Any escape not listed, such as \" or \\, yields the escaped character itself.
			switch (ch) {
				case 'u':
					String hex = new String(new char[] { readNextChar(), readNextChar(), readNextChar(), readNextChar() });
					try {
						return (char)Integer.parseInt(hex, 16);
					}
					catch (NumberFormatException e) {
						throw new ParseException("Invalid unicode escape (" + hex + ")", position);
					}
				case 't':
					return '\t';
				case 'n':
					return '\n';
				case 'r':
					return '\r';
				case 'b':
					return '\b';
				case 'f':
					return '\f';
			}
		}
		return ch;
	}


	/**
	 * readCharIgnoreWhite
	 * 
	 * @return char
	 * @throws IOException
	 */
	private char readCharIgnoreWhite() throws IOException {
		char ch;
		do {
			ch = readNextChar();
		}
		while (Character.isWhitespace(ch));
		return ch;
	}

}
