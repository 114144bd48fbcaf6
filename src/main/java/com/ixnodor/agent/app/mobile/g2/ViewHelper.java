/*
 * Captures a Base64 screenshot of the window containing a view, with the view outlined in red, and
 * finds the view involved in a listener callback. getCurrentView looks the listener name up in
 * ListenerMethod.eventInterfaces and uses the returned code to pick which callback argument holds
 * the View; getScreenImage and getViewId build on it. Every method absorbs exceptions and returns
 * "" or null instead.
 */
package com.ixnodor.agent.app.mobile.g2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.view.View;
import android.widget.RadioGroup;

import com.ixnodor.agent.app.util.BitmapUtil;

import java.util.List;

public class ViewHelper {

	/**
	 * Created lazily on the first capture and shared by all later calls.
	 */
	private static Paint paint = null;

	public static String getScreenImage(View v) {

		try {
			String result = "";
			View rootView = v.getRootView();
			// Building the root view's drawing cache yields a bitmap of the whole window; it can
			// be null, in which case "" is returned.
			rootView.setDrawingCacheEnabled(true);
			rootView.buildDrawingCache();
			Bitmap bitmap = rootView.getDrawingCache();
			if (bitmap != null) {
				// show red area in bitmap
				int[] location = new int[2];
				// The outline is four 5-pixel red lines drawn onto the cached bitmap itself from
				// the view's screen position and size; for example, a 200x80 view at (40, 300)
				// gets a box from (40, 300) to (240, 380).
				v.getLocationOnScreen(location);
				int x = location[0];
				int y = location[1];
				int viewW = v.getWidth();
				int viewH = v.getHeight();
				Canvas canvas = new Canvas(bitmap);
				if (paint == null) {
					paint = new Paint();
					paint.setColor(Color.RED);
					paint.setStrokeWidth(5);
					paint.setAntiAlias(true);
				}
				canvas.drawLine(x, y, x + viewW, y, paint); // 上
				canvas.drawLine(x, y, x, y + viewH, paint); // 左
				canvas.drawLine(x + viewW, y, x + viewW, y + viewH, paint); // 右
				canvas.drawLine(x, y + viewH, x + viewW, y + viewH, paint); // 下

				result = BitmapUtil.bitmapToBase64(bitmap);

				// Released only after encoding, because the bitmap belongs to the drawing cache.
				rootView.destroyDrawingCache();
			}
			return result;

		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	// 获取view将外界输入参数传递给ViewHelper
	public static String getScreenImage(List<Object> eventInfo, String listener) {
		// Returns "" when no view can be found for this listener.
		String result = "";
		try {
			View v = getCurrentView(eventInfo, listener);
			if (v != null) {
				result = getScreenImage(v);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = "";
		}

		return result;
	}

	public static String getViewId(List<Object> eventInfo, String listener) {
		String viewId = "";

		try {
			View v = getCurrentView(eventInfo, listener);
			// The numeric id is returned as a decimal string, so a view without an id gives "-1"
			// (View.NO_ID).
			if (v != null)
				viewId = v.getId() + "";

		} catch (Exception e) {
		}

		return viewId;
	}

	public static View getCurrentView(List<Object> eventInfo, String listener) {
		View v = null;
		try {
			if (ListenerMethod.eventInterfaces.containsKey(listener)) {

				// The code selects the argument index holding the View: 1–4, 8, 11 and 15–17 use
				// index 0; 5–7, 13 and 14 use index 1; 9, 10 and unlisted codes give null.
				switch (ListenerMethod.eventInterfaces.get(listener).intValue()) {
				case 1:
				case 2:
				case 3:
				case 4:
					v = (View) eventInfo.get(0);
					break;
				case 5:
				case 6:
				case 7:
					v = (View) eventInfo.get(1);
					break;
				case 8:
					v = (View) eventInfo.get(0);
					break;
				case 9:
					v = null;
					break;
				case 10:
					v = null;

					break;
				case 11:
					v = (View) eventInfo.get(0);

					break;
				case 12:
					// Here index 0 is the RadioGroup and index 1 the checked child's id; the child
					// with the matching id is the view, and if none matches the result stays null.
					RadioGroup group = (RadioGroup) eventInfo.get(0);
					int count = group.getChildCount();
					int id = (Integer) eventInfo.get(1);
					for (int i = 0; i < count; i++) {

						if (group.getChildAt(i).getId() == id) {
							v = group.getChildAt(i);
							break;
						}
					}

					break;
				case 13:
				case 14:
					v = (View) eventInfo.get(1);
					break;
				case 15:
					v = (View) eventInfo.get(0);
					break;
				case 16:
					v = (View) eventInfo.get(0);
					break;
				case 17:
					v = (View) eventInfo.get(0);
					break;
				default:
					break;

				}
			}

			return v;

		} catch (Exception e) {
			// A wrong argument type or a list that is too short ends here, so callers see null
			// just as for an unknown listener.
			return null;
		}
	}
}
