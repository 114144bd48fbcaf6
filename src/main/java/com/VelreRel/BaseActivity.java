/*
 * Base activity that gives subclasses modal error, fatal and warning dialogs, centered or bottom
 * toasts, and registration in the application's static activity list. Each dialog helper resolves
 * string resources, stores title and message in one shared Bundle and calls showDialog. The
 * framework then calls onCreateDialog, which reads that Bundle to build the dialog. Show and
 * remove calls catch and log any exception. Toasts are posted through a Handler, so the toast
 * helpers can be called from a background thread.
 */
package com.VelreRel;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.widget.Toast;

import com.renvidex.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class BaseActivity extends FragmentActivity {

	/**
	 * getClass() is evaluated per instance, so the logger is named after the concrete subclass,
	 * not BaseActivity.
	 */
	protected final Logger log = LoggerFactory.getLogger(getClass());
	protected static final int DIALOG_ERROR = 0;
	protected static final int DIALOG_WARNING = 1;

	protected static final int MESSAGE_SHOW_DIALOG = 6;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity,
	 * normally the main thread; the toast helpers post to it.
	 */
	private final Handler handler = new Handler();


	/**
	 * Any exception from showDialog is logged and swallowed, so a dialog failure never reaches the
	 * caller.
	 */
	protected void crashSafeShowDialog(int type) {
		try {
			showDialog(type);
		} catch (Exception e) {
			log.error("Failed to show dialog.", e);
		}
	}

	protected void crashSafeRemoveDialog(int type) {
		try {
			removeDialog(type);
		} catch (Exception e) {
			log.error("Failed to remove dialog.", e);
		}
	}

	/**
	 * Title and message for the next dialog built; each show helper replaces it before calling
	 * showDialog, and onCreateDialog reads it.
	 */
	private Bundle dialogBundle;

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {

		case DIALOG_ERROR:
			// With no bundle yet, for example when showDialog is called directly, the framework
			// default is used instead.
			if (dialogBundle == null)
				return super.onCreateDialog(id);

			CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
			builder.setTitle(dialogBundle.getString("title"));
			builder.setMessage(dialogBundle.getString("message"));
			builder.setPositiveButton(R.string.dialog_button_close,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Removing rather than only dismissing drops the managed dialog, so
							// the next show call for this id runs onCreateDialog again with the
							// new text instead of reusing the cached instance.
							crashSafeRemoveDialog(DIALOG_ERROR);
						}
					});
			// Not cancelable, so the back key does not close it; only the close button does.
			builder.setCancelable(false);
			return builder.create();
			
		case DIALOG_WARNING:
			if (dialogBundle == null)
				return super.onCreateDialog(id);

			CamAlertDialog.Builder builder_warning = new CamAlertDialog.Builder(this);
			builder_warning.setTitle(dialogBundle.getString("title"));
			builder_warning.setMessage(dialogBundle.getString("message"));
			builder_warning.setPositiveButton(R.string.dialog_button_close,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							crashSafeRemoveDialog(DIALOG_WARNING);
						}
					});
			builder_warning.setCancelable(false);
			return builder_warning.create();

		default:
			return super.onCreateDialog(id);
		}
	}

	protected void showErrorDialog(int titleId, int messageId) {
		showErrorDialog(getString(titleId), getString(messageId));
	}

	protected void showErrorDialog(int title, String message) {
		showErrorDialog(getString(title), message);
	}

	protected void showErrorDialog(int title, int message, Object... params) {
		// params fill the format arguments of the message resource, e.g. a resource "Code %1$d"
		// with 5 gives "Code 5".
		showErrorDialog(getString(title), getString(message, params));
	}

	protected void showErrorDialog(String title, int message, Object... params) {
		showErrorDialog(title, getString(message, params));
	}

	protected void showErrorDialog(String title, String message) {
		dialogBundle = new Bundle();
		dialogBundle.putString("title", title);
		dialogBundle.putString("message", message);
		crashSafeShowDialog(DIALOG_ERROR);
	}

	protected void showFatalDialog(int titleId, int messageId) {
		showFatalDialog(getString(titleId), getString(messageId));
	}

	protected void showFatalDialog(int title, String message) {
		showFatalDialog(getString(title), message);
	}

	protected void showFatalDialog(int title, int message, Object... params) {
		showFatalDialog(getString(title), getString(message, params));
	}

	protected void showFatalDialog(String title, int message, Object... params) {
		showFatalDialog(title, getString(message, params));
	}

	protected void showFatalDialog(String title, String message) {
		dialogBundle = new Bundle();
		dialogBundle.putString("title", title);
		dialogBundle.putString("message", message);
		dialogBundle.putBoolean("fatal", true);
		// Fatal dialogs use the DIALOG_ERROR id, so they share one managed dialog slot with error
		// dialogs, and removeFatalDialog removes whichever of the two is showing.
		crashSafeShowDialog(DIALOG_ERROR);
	}

	protected void removeFatalDialog() {
		crashSafeRemoveDialog(DIALOG_ERROR);
	}

	protected void showWarningDialog(int titleId, int messageId) {
		showWarningDialog(getString(titleId), getString(messageId));
	}

	protected void showWarningDialog(int title, String message) {
		showWarningDialog(getString(title), message);
	}

	protected void showWarningDialog(int title, int message, Object... params) {
		showWarningDialog(getString(title), getString(message, params));
	}

	protected void showWarningDialog(String title, int message, Object... params) {
		showWarningDialog(title, getString(message, params));
	}

	protected void showWarningDialog(String title, String message) {
		dialogBundle = new Bundle();
		dialogBundle.putString("title", title);
		dialogBundle.putString("message", message);
		crashSafeShowDialog(DIALOG_WARNING);
	}

	protected void showCenteredToast(final int duration, int resId) {
		showCenteredToast(duration, getString(resId));
	}

	protected void showCenteredToast(final int duration, int resId, Object... args) {
		showCenteredToast(duration, getString(resId, args));
	}

	protected void showCenteredToast(final int duration, CharSequence msg) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				showToast(duration, msg, Gravity.CENTER);
			}
		});
	}

	protected void showBottomToast(final int duration, CharSequence msg) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Bottom edge, horizontally centered, with the zero offsets applied in showToast.
				showToast(duration, msg, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			}
		});
	}

	private void showToast(final int duration, CharSequence msg, int gravity) {
		Toast toast = Toast.makeText(BaseActivity.this, msg, duration);
		toast.setGravity(gravity, 0, 0);
		toast.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registered before super.onCreate and removed in onDestroy, so the list holds each
		// activity from creation until destruction.
		CamApplication.listActivity.add(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		CamApplication.listActivity.remove(this);
		super.onDestroy();
	}

}
