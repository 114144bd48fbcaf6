package com.ixnodor.agent.app.mobile.events;

import java.util.ArrayList;
import java.util.List;

/**
 * The upload document: the app's access key, the device id, the new-user and tracking flags, and
 * one array per table of the stored rows, which are already JSON-like text.
 */
public class MBasic extends EventBase {
	public String access;
	public int is_new;
	public boolean is_tracking;
	public List<String> requests = new ArrayList<String>();
	public List<String> sessions = new ArrayList<String>();
	public List<String> thread_breakdowns = new ArrayList<String>();
	public List<String> viewController = new ArrayList<String>();
	public List<String> fragment = new ArrayList<String>();
	public List<String> startups = new ArrayList<String>();
	public List<String> events = new ArrayList<String>();
	public List<String> interaction = new ArrayList<String>();

	@Override
	public String toString() {
		StringBuilder ff = new StringBuilder("{");
		ff.append(q).append("access").append(q).append(":").append(q).append(access).append(q).append(",");
		ff.append(q).append("uid").append(q).append(":").append(q).append(MobileDispatcher.uid).append(q).append(",");
		ff.append(q).append("is_new").append(q).append(":").append(is_new).append(",");
		ff.append(q).append("is_tracking").append(q).append(":").append(is_tracking).append(",");
		array(ff, MRequest.jsonPropName, requests).append(",");
		array(ff, MSession.jsonPropName, sessions).append(",");
		array(ff, MThreadBreakdown.jsonPropName, thread_breakdowns).append(",");
		array(ff, MViewController.jsonPropName, viewController).append(",");
		array(ff, MFragmentController.jsonPropName, fragment).append(",");
		array(ff, MStartup.jsonPropName, startups).append(",");
		array(ff, MUserEvent.jsonPropName, events).append(",");
		array(ff, MInteractionEvent.jsonPropName, interaction);
		ff.append("}");
		return ff.toString();
	}

	private static StringBuilder array(StringBuilder ff, String name, List<String> rows) {
		ff.append(q).append(name).append(q).append(":[");
		for (int i = 0; i < rows.size(); i++) {
			if (i > 0) {
				ff.append(",");
			}
			ff.append(rows.get(i));
		}
		return ff.append("]");
	}
}
