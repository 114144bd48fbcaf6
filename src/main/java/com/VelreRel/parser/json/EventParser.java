/*
 * Copies an event's capitalised fields into an Event when present. Missing keys leave the
 * defaults, and type-mismatched values throw JSONException.
 */
package com.VelreRel.parser.json;

import com.VelreRel.data.Event;
import org.json.JSONException;
import org.json.JSONObject;

public class EventParser extends AbstractParser<Event> {


	@Override
	public Event parse(JSONObject json) throws JSONException {
		Event event = new Event();
		if(json.has("Id")){
			event.setId(json.getString("Id"));
		}
		if(json.has("Type")){
			event.setType(json.getInt("Type"));
		}
		if(json.has("Createtime")){
			event.setCreatetime(json.getLong("Createtime"));
		}
		if(json.has("Uid")){
			event.setUid(json.getString("Uid"));
		}
		if(json.has("Title")){
			event.setTitle(json.getString("Title"));
		}
		if(json.has("Description")){
			event.setDescription(json.getString("Description"));
		}
		if(json.has("City")){
			event.setCity(json.getString("City"));
		}
		// The Photo string is handed to setBitmap as is.
		if(json.has("Photo")){
			event.setBitmap(json.getString("Photo"));
		}
		// Createtime is read a second time and stored as the timestamp as well.
		if(json.has("Createtime")){
			event.setTimestemp(json.getLong("Createtime"));
		}
		return event;
	}

}
