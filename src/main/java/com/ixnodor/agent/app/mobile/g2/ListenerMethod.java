package com.ixnodor.agent.app.mobile.g2;

import java.util.HashMap;
import java.util.Map;

/**
 * Listener interfaces the agent records, by internal name (as the rewritten code passes it), with
 * the code ViewHelper.getCurrentView uses to find the view among the callback's arguments.
 */
public class ListenerMethod {
	public static Map<String, Integer> eventInterfaces = new HashMap<String, Integer>();

	static {
		// the view is argument 0
		eventInterfaces.put("android/view/View$OnClickListener", 1);
		eventInterfaces.put("android/view/View$OnLongClickListener", 2);
		eventInterfaces.put("android/view/View$OnTouchListener", 3);
		eventInterfaces.put("android/view/View$OnKeyListener", 4);
		// the view is argument 1 (argument 0 is the AdapterView)
		eventInterfaces.put("android/widget/AdapterView$OnItemClickListener", 5);
		eventInterfaces.put("android/widget/AdapterView$OnItemLongClickListener", 6);
		eventInterfaces.put("android/widget/AdapterView$OnItemSelectedListener", 7);
		eventInterfaces.put("android/widget/CompoundButton$OnCheckedChangeListener", 8);
		// dialogs: no view
		eventInterfaces.put("android/content/DialogInterface$OnClickListener", 9);
		eventInterfaces.put("android/content/DialogInterface$OnMultiChoiceClickListener", 10);
		eventInterfaces.put("android/widget/SeekBar$OnSeekBarChangeListener", 11);
		// the checked child of the RadioGroup
		eventInterfaces.put("android/widget/RadioGroup$OnCheckedChangeListener", 12);
		eventInterfaces.put("android/widget/ExpandableListView$OnChildClickListener", 13);
		eventInterfaces.put("android/widget/ExpandableListView$OnGroupClickListener", 14);
		eventInterfaces.put("android/widget/RatingBar$OnRatingBarChangeListener", 15);
		eventInterfaces.put("android/widget/TextView$OnEditorActionListener", 16);
		eventInterfaces.put("android/view/View$OnFocusChangeListener", 17);
	}
}
