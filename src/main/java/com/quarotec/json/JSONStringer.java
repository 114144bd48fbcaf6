package com.quarotec.json;

import java.io.StringWriter;

/**
 * A JSONStringer instance can be used to "write" JSON text. It can be used to render an JSONArray or JSONObject or any JSON value. To
 * write an object, call key to add a key and call value to add its value. To write an array, call next to append each of its values.
 * When the JSON object or array is complete, call toString to get the text.
 * <p>
 * The following example writes a JSON object with two keys.
 * 
 * <pre>
 * public String asJSON() {
 * 	JSONStringer stringer = new JSONStringer();
 * 	stringer.object();
 * 	stringer.key(&quot;a&quot;);
 * 	stringer.value(&quot;A&quot;);
 * 	stringer.key(&quot;b&quot;);
 * 	stringer.value(&quot;B&quot;);
 * 	stringer.endObject();
 * 	return stringer.toString();
 * }
 * </pre>
 * 
 * The resulting JSON text looks like <code>{"a":"A","b":"B"}</code>
 */
public class JSONStringer extends JSONWriter {

	/**
	 * Creates a new <code>JSONStringer</code>.
	 */
	public JSONStringer() {
		// Output goes to a StringWriter, so the text can be read back with toString.
		super(new StringWriter());
	}

	/**
	 * Returns the generated JSON text. May only be invoked if the JSON is complete (that is, if all objects / arrays were closed).
	 * 
	 * @return The generated string, or null if the JSON is not complete.
	 */
	@Override
	public String toString() {
		// Only mode 'd' yields the text. Any other mode returns null, so callers must check for
		// null before use.
		return mode == 'd' ? writer.toString() : null;
	}
}
