/*
 * Turns a list response into a Group of items. The head is parsed by HeadParser. The items come
 * from the first container present: message.data, else top-level data, else the root object. Every
 * JSONArray value in it is run element by element through the sub-parser. Only the root-object
 * branch reads code, reason and page, and it throws kindroidCredentialsException on code 401.
 */
package com.VelreRel.parser.json;

import android.content.Context;

import com.VelreRel.data.Group;
import com.VelreRel.data.KindroidType;
import com.VelreRel.exception.kindroidCredentialsException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class GroupParser extends AbstractParser<Group<KindroidType>> {

    /**
     * Parses each array element. When null, no items are added.
     */
    private Parser<? extends KindroidType> mSubParser;

    private Context context;

    public GroupParser(Parser<? extends KindroidType> subParser, Context context) {
        mSubParser = subParser;
        this.context = context;
    }

    @Override
    public Group<KindroidType> parse(JSONObject json) throws JSONException, kindroidCredentialsException {
        Group<KindroidType> group = new Group<KindroidType>();
        HeadParser headParser = new HeadParser(context);
        // The head is parsed before any branch, so its exceptions come before item parsing.
        group.setHead(headParser.parse(json));
        if (json.has("message")) {
        	JSONObject message = json.getJSONObject("message");
        	if (message.has("data")) {
        		JSONObject data = message.getJSONObject("data");
        		// Every array-valued key is appended in key-iteration order, so two arrays feed
        		// the same group. ItemCount must be an int.
        		Iterator<String> iter = data.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    Object obj = data.get(key);
                    if (obj instanceof JSONArray) {
                        parse(group, (JSONArray) obj);
                    }
                    if (key.equals("ItemCount")) {
                        group.setItemCount(data.getInt("ItemCount"));
                    }
                }
        	}
        } else if(json.has("data")) {
            JSONObject data = json.getJSONObject("data");
            Iterator<String> iter = data.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object obj = data.get(key);
                if (obj instanceof JSONArray) {
                    parse(group, (JSONArray) obj);
                }
                if (key.equals("ItemCount")) {
                    group.setItemCount(data.getInt("ItemCount"));
                }
            }
        }else {
            // Root-object branch, used only when neither message nor data exists.
            Iterator<String> iter = json.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object obj = json.get(key);
                if (obj instanceof JSONArray) {
                    parse(group, (JSONArray) obj);
                }
                if (key.equals("code")) {
                    group.setCode(json.getInt("code"));
                    // The group's parsed items are discarded when 401 triggers the exception.
                    if (group.getCode() == 401) {
                        throw new kindroidCredentialsException("GroupParser Authentication failed");
                    }
                } else if (key.equals("reason")) {
                    group.setReason(json.getString("reason"));
                } else if (key.equals("page")) {
                    // "page" must be an object holding an int "Page", for example {"Page":2} gives
                    // page 2.
                    group.setPage(json.getJSONObject("page").getInt("Page"));
                }
            }
        } 
        
        return group;
    }

    @Override
    public Group<KindroidType> parse(JSONArray json) throws JSONException, kindroidCredentialsException {
        Group<KindroidType> group = new Group<KindroidType>();
        parse(group, json);
        return group;
    }

    private void parse(Group<KindroidType> group, JSONObject json) throws JSONException, kindroidCredentialsException  {
        if (mSubParser != null) {
            KindroidType item = mSubParser.parse(json);
            group.add(item);
        }
    }

    private void parse(Group<KindroidType> group, JSONArray json) throws JSONException, kindroidCredentialsException  {
        Object obj;
        // Each element must be a JSONArray or JSONObject. Any other value, such as a string, makes
        // the cast throw ClassCastException.
        for (int i = 0, m = json.length(); i < m; i++) {
            obj = json.get(i);
            if (mSubParser != null) {
            	KindroidType item;
                if (obj instanceof JSONArray) {
                    // A nested array goes to the sub-parser's array overload. For sub-parsers that
                    // keep AbstractParser's version, this throws JSONException.
                    item = mSubParser.parse((JSONArray) obj);
                } else {
                    item = mSubParser.parse((JSONObject) obj);
                }
    
                group.add(item);
            } else {
                // With no sub-parser the loop stops at the first element, so the group stays
                // empty.
                break;
            }
        }
    }

}
