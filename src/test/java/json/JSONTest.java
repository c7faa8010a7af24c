/*
 * Round-trips values through JSONObject, JSONArray and JSONParser, covering the cases where
 * writing or reading could change them: numeric-looking strings, negative numbers, trailing
 * backslashes, nulls and quotes inside arrays.
 */
package json;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Values written by JSONObject and JSONArray and read back, as the debug adapter does with its messages. */
class JSONTest {

	@Test
	void aStringThatLooksLikeANumberReadsBackUnchanged() {
		final JSONObject object = new JSONObject();
		// Stored as a string, "42" must not come back as a number.
		object.put("value", "42");
		assertEquals("42", object.getString("value"));
	}

	@Test
	void aNegativeNumberParses() {
		final JSONObject object = new JSONObject();
		// The minus sign has to be accepted as the start of a number when the text is read back.
		object.put("column", -1);
		assertEquals(-1, JSONParser.parse(object.toString()).getInt("column"));
	}

	@Test
	void aStringEndingInABackslashParses() {
		final JSONObject object = new JSONObject();
		// The escaped backslash comes just before the closing quote, so the parser must not read
		// it as escaping the quote; the following "name" field checks this.
		object.put("path", "C:\\");
		object.put("name", "a");
		final JSONObject parsed = JSONParser.parse(object.toString());
		assertEquals("C:\\", parsed.getString("path"));
		assertEquals("a", parsed.getString("name"));
	}

	@Test
	void aNullInAnArrayKeepsTheArrayReadable() {
		// The null still counts as an element, so the size is 2.
		assertEquals(2, JSONParser.parse("{\"lines\":[null,2]}").getArray("lines").size());
	}

	@Test
	void aStringWithQuotesInAnArrayReadsBack() {
		final JSONArray array = new JSONArray();
		array.add("say \"hi\"");
		// wrap("filters") puts the array into an object under that key, which allows it to be
		// parsed.
		assertEquals("say \"hi\"", JSONParser.parse(array.wrap("filters").toString()).getArray("filters").get(0));
	}
}
