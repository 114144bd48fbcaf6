/*
 * Themed alert dialog and a builder that fills an inflated layout with a title, message, up to
 * three buttons and an optional custom view. Builder setters only store values. create() builds
 * the dialog, applies those values to views looked up by id, hides missing parts and picks colors
 * from the error flag. Each button click runs its listener, if any, and then dismisses the dialog.
 * show() builds the dialog and also shows it when the context is an Activity that is not
 * finishing.
 */
package com.VelreRel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvidex.R;

public class CamAlertDialog extends Dialog {

	private Context mContext;

	/**
	 * When isFullscreen is true the context is cast to Activity, so a non-Activity context throws
	 * ClassCastException.
	 */
	public CamAlertDialog(Context context, int theme, boolean isFullscreen) {
		super(context, theme);
		mContext = context;
		if (isFullscreen) {
			setOwnerActivity((Activity) context);
		}
	}
	
	public CamAlertDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}

	public CamAlertDialog(Context context) {
		super(context);
		mContext = context;
	}

	public static class Builder {
		private String mPositivieBtnText, mNegativieBtnText, mNeutralBtnText;
		private Context mContext;
		private View mContentView;
		private String mTitle;
		private String mMessage;
		private boolean mIsError = false;
		private DialogInterface.OnClickListener mPositiveBtnListener, mNegativeBtnListener,
				mNeutralBtnListener;
		private boolean mCancelable = true;
		private boolean mIsFullscreen = false;

		/**
		 * The layout is inflated immediately, so setView can add to it before create;
		 * replaceContentView swaps it out entirely.
		 */
		public Builder(Context context) {
			mContext = context;
			mContentView = LayoutInflater.from(mContext).inflate(
					R.layout.dialog_alert_general, null);
		}

		public boolean isIsFullscreen() {
			return mIsFullscreen;
		}

		/**
		 * Not chainable, and read only in create, so it must be set before create is called.
		 */
		public void setIsFullscreen(boolean mIsFullscreen) {
			this.mIsFullscreen = mIsFullscreen;
		}

		/**
		 * The error flag switches title text and separator to red and gives the positive button
		 * the error background.
		 */
		public Builder setIsError(boolean isError) {
			mIsError = isError;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.mCancelable = cancelable;
			return this;
		}

		public Builder setMessage(String message) {
			this.mMessage = message;
			return this;
		}

		public Builder setMessage(int message) {
			this.mMessage = mContext.getString(message);
			return this;
		}

		public Builder setTitle(String title) {
			this.mTitle = title;
			return this;
		}

		public Builder setTitle(int title) {
			this.mTitle = mContext.getString(title);
			return this;
		}

		public Builder setPositiveButton(int positiveBtnText,
				DialogInterface.OnClickListener listener) {
			mPositivieBtnText = mContext.getString(positiveBtnText);
			mPositiveBtnListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveBtnText,
				DialogInterface.OnClickListener listener) {
			mPositivieBtnText = positiveBtnText;
			mPositiveBtnListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeBtnText,
				DialogInterface.OnClickListener listener) {
			mNegativieBtnText = mContext.getString(negativeBtnText);
			mNegativeBtnListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negtiveBtnText,
				DialogInterface.OnClickListener listener) {
			mNegativieBtnText = negtiveBtnText;
			mNegativeBtnListener = listener;
			return this;
		}
		
		public Builder setNeutralButton(int neutralBtnText,
				DialogInterface.OnClickListener listener) {
			mNeutralBtnText = mContext.getString(neutralBtnText);
			mNeutralBtnListener = listener;
			return this;
		}

		public Builder setNeutralButton(String neutralBtnText,
				DialogInterface.OnClickListener listener) {
			mNeutralBtnText = neutralBtnText;
			mNeutralBtnListener = listener;
			return this;
		}

		/**
		 * Adds into the custom_view container of the current content view; a later
		 * replaceContentView discards the added view.
		 */
		public Builder setView(View view) {
			((ViewGroup) this.mContentView.findViewById(R.id.custom_view))
					.addView(view);
			return this;
		}

		/**
		 * The replacement must contain every id create looks up (title bar, title, separator,
		 * message, the three buttons and their wrapper layouts), since create uses them without
		 * null checks.
		 */
		public Builder replaceContentView(View contentView) {
			this.mContentView = contentView;
			return this;
		};

		public CamAlertDialog create() {
			final CamAlertDialog dialog = new CamAlertDialog(mContext,
					R.style.Dialog_General, mIsFullscreen);

			dialog.setContentView(mContentView);
			dialog.setCancelable(mCancelable);
			// Touching outside never closes the dialog; when cancelable, the back key still does.
			dialog.setCanceledOnTouchOutside(false);
			final View titleBar = (View) mContentView
					.findViewById(R.id.title_bar);
			final TextView titleText = (TextView) mContentView
					.findViewById(R.id.title);
			final View titleSeparator = (View) mContentView
					.findViewById(R.id.title_separator);

			// Opaque ARGB colors: green for normal dialogs, red when mIsError is set.
			int colorGreen = 0xff7ccb21;
			int colorRed = 0xffd11f30;

			int curColor = colorGreen;
			if (mIsError) {
				curColor = colorRed;
			}
			titleText.setTextColor(curColor);
			titleSeparator.setBackgroundColor(curColor);

			// A null title hides the whole title bar view.
			if (mTitle != null) {
				titleBar.setVisibility(View.VISIBLE);
				titleText.setText(mTitle);
			} else {
				titleBar.setVisibility(View.GONE);
			}

			if (mMessage != null) {
				mContentView.findViewById(R.id.message).setVisibility(
						View.VISIBLE);
				final TextView tv = (TextView) mContentView
						.findViewById(R.id.message);
				tv.setText(mMessage);
			} else {
				mContentView.findViewById(R.id.message).setVisibility(View.GONE);
			}
			final Button positiveBtn = (Button) mContentView
					.findViewById(R.id.positive_btn);
			final Button Neutral_btn = (Button) mContentView
					.findViewById(R.id.Neutral_btn);
			final Button negativeBtn = (Button) mContentView
					.findViewById(R.id.negative_btn);
			final LinearLayout layout_positive_btn = (LinearLayout) mContentView
					.findViewById(R.id.layout_positive_btn);
			final LinearLayout layout_Neutral_btn = (LinearLayout) mContentView
					.findViewById(R.id.layout_Neutral_btn);
			final LinearLayout layout_negative_btn = (LinearLayout) mContentView
					.findViewById(R.id.layout_negative_btn);

			if (mIsError) {
				positiveBtn
						.setBackgroundResource(R.drawable.btn_dialog_error_positive);
			} else {
				positiveBtn.setBackgroundResource(R.drawable.btn_dialog_positive);
			}

			if (mPositivieBtnText != null) {
				positiveBtn.setVisibility(View.VISIBLE);
				positiveBtn.setText(mPositivieBtnText);
				// The listener runs before dismiss, and the dialog is dismissed even without a
				// listener.
				positiveBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (mPositiveBtnListener != null)
							mPositiveBtnListener.onClick(dialog,
									DialogInterface.BUTTON_POSITIVE);
						dialog.dismiss();
					}
				});
			} else {
				// Hiding the wrapper layout rather than only the button removes the button's slot
				// from the row.
				layout_positive_btn.setVisibility(View.GONE);
			}
			
			
			if (mNeutralBtnText != null) {
				Neutral_btn.setVisibility(View.VISIBLE);
				Neutral_btn.setText(mNeutralBtnText);
				Neutral_btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (mNeutralBtnListener != null)
							mNeutralBtnListener.onClick(dialog,
									DialogInterface.BUTTON_NEGATIVE);
						dialog.dismiss();
					}
				});
			} else {
				layout_Neutral_btn.setVisibility(View.GONE);
			}

			if (mNegativieBtnText != null) {
				negativeBtn.setVisibility(View.VISIBLE);
				negativeBtn.setText(mNegativieBtnText);


				negativeBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (mNegativeBtnListener != null)
							mNegativeBtnListener.onClick(dialog,
									DialogInterface.BUTTON_NEGATIVE);
						dialog.dismiss();
					}
				});
			} else {
				layout_negative_btn.setVisibility(View.GONE);
			}
			// 14 dp of spacing between buttons: to the right of positive when positive and
			// negative both show, and on both sides of neutral when all three show.
			if (mPositivieBtnText != null && mNegativieBtnText != null){
				layout_positive_btn.setPadding(0, 0, convertDpToPixel(mContext, 14), 0);
			}
			if (mPositivieBtnText != null &&  mNeutralBtnText != null && mNegativieBtnText != null){
				layout_Neutral_btn.setPadding(convertDpToPixel(mContext, 14), 0, convertDpToPixel(mContext, 14), 0);
			}
		
			
			return dialog;
		}

		public CamAlertDialog show() {
			CamAlertDialog dialog = create();
			// Shown only for an Activity context that is not finishing; otherwise the dialog is
			// still built and returned unshown.
			if (mContext instanceof Activity) {
				if (!((Activity) mContext).isFinishing()) {
					dialog.show();
				}
			}
			return dialog;
		}
		private int convertDpToPixel(Context ctx,float dp){
			Resources resources = ctx.getResources();
			DisplayMetrics metrics = resources.getDisplayMetrics();
			// Scales by densityDpi/160 and truncates: 14 dp gives 42 px at 480 dpi and 18 px at
			// 213 dpi (18.6375 truncated).
			float px = dp * (metrics.densityDpi / 160f);
			return (int) px;
		}
	}
}
