package com.ixnodor.agent.app.mobile.events;

/**
 * One fragment lifecycle step, stored under "nest_fragment_tracking"; same record as an activity's.
 */
public class MFragmentController extends MViewController {
	public static final String jsonPropName = "nest_fragment_tracking";
}
