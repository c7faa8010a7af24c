package json;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Values written by JSONObject and JSONArray and read back, as the debug adapter does with its messages. */
class JSONTest {

	@Test
	void aStringThatLooksLikeANumberReadsBackUnchanged() {
		final JSONObject object = new JSONObject();
		object.put("value", "42");
		assertEquals("42", object.getString("value"));
	}

	@Test
	void aStringWithQuotesInAnArrayReadsBack() {
		final JSONArray array = new JSONArray();
		array.add("say \"hi\"");
		assertEquals("say \"hi\"", JSONParser.parse(array.wrap("filters").toString()).getArray("filters").get(0));
	}
}
