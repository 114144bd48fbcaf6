/*
 * Builds a clickable, focusable row with an image at the left edge and a text to its right, both
 * vertically centred, over a fixed background drawable.
 */
package com.VelreRel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvidex.R;

public class ImageButtonView extends RelativeLayout {
	ImageView image;
	TextView text;
	public ImageButtonView(Context context, AttributeSet attrs)
	{
		super(context,attrs);
		// Both children are created from the same attributes as the row itself.
		image = new ImageView(context,attrs);
		text = new TextView(context,attrs);
		RelativeLayout.LayoutParams p_img = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		p_img.leftMargin = 30;
		p_img.topMargin = 15;
		p_img.bottomMargin = 15;
		p_img.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		p_img.addRule(RelativeLayout.CENTER_VERTICAL);
		image.setLayoutParams(p_img);
		// The fixed id lets the text's RIGHT_OF rule find the image.
		image.setId(1234);
		this.setBackgroundResource(R.drawable.ic_white_large);
		this.setClickable(true);
		this.setFocusable(true);
		RelativeLayout.LayoutParams p_txt = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		p_txt.addRule(RelativeLayout.CENTER_VERTICAL);
		// Margins are raw pixels, not dip, so the spacing varies with screen density.
		p_txt.leftMargin = 60;
		p_txt.addRule(RelativeLayout.RIGHT_OF, 1234);
		text.setLayoutParams(p_txt);
		this.addView(image);
		this.addView(text);
	}
		/**
		 * This constructor adds no children, so image and text stay null.
		 */
		public ImageButtonView(Context context) {
		super(context);
	}
		void init(final Context context){
	}
}
