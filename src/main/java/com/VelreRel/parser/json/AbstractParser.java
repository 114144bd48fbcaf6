/*
 * Base for the JSON parsers: subclasses supply parse(JSONObject), while parse(JSONArray) always
 * throws JSONException. Only parsers that override it, such as GroupParser, accept arrays.
 */
package com.VelreRel.parser.json;

import com.VelreRel.data.Group;
import com.VelreRel.data.KindroidType;
import com.VelreRel.exception.kindroidCredentialsException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractParser<T extends KindroidType> implements Parser<T> {

    @Override
    public Group<KindroidType> parse(JSONArray json) throws JSONException, kindroidCredentialsException {
        throw new JSONException("Unexpected JSONArray parse type encountered.");
    }

    @Override
    public abstract T parse(JSONObject json) throws JSONException, kindroidCredentialsException;

}
