/*
 * Draws a bitmap stretched to the screen width and the layout height, then lets a two-finger pinch
 * zoom it about the fingers' midpoint. setImageResource loads the bitmap and puts the first
 * stretch into the shared matrix. While a second finger is down, onTouchEvent multiplies that same
 * matrix by the change in finger spread. onDraw paints the bitmap through the matrix before the
 * normal image drawing, so every scale stacks on the earlier ones.
 */
package com.me.renvidex.entity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ZoomImageView extends ImageView{
    private Context context;
    private Bitmap bitmap;
    private int status;
    /**
     * Counts the fingers beyond the first. ACTION_DOWN resets it to zero, a pointer going down
     * adds one and a pointer going up subtracts one; zero means no pinch is under way.
     */
    private int count = 0;
    private Matrix matrix = new Matrix();    //获取matrix类
    private float currentDistance;
    /**
     * Holds the finger spread at the previous pinch step and is the divisor for the next zoom
     * ratio.
     */
    private float lastDistance;
    private float zp = 1;
    /**
     * The pinch centre is fixed when the second finger lands and stays put while the fingers move.
     */
    private float midX = 0;
    private float midY = 0;

    public ZoomImageView(Context context) {
        super(context);
        this.context = context;
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setImageMatrix(matrix);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only setImageResource sets this bitmap; setImageBitmap goes straight to the parent and
        // leaves it unchanged.
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, matrix, null);
        }
        super.onDraw(canvas);
    }

    @Override
    public void setImageResource(int resId) {
        // Throws ClassCastException if the resource is not a bitmap drawable.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) context.getResources().getDrawable(resId);
        bitmap = bitmapDrawable.getBitmap();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // The two axes scale separately. For example, a screen 1080 wide and a bitmap 540 wide
        // give 2; a layout height of 600 and a bitmap 400 high give 1.5.
        float scale1 = width / (float) bitmap.getWidth();
        float scale2 = layoutParams.height / (float) bitmap.getHeight();
        Log.i("TAG", "width:" + width);
        Log.i("TAG", "bitmap.getWidth():" + bitmap.getWidth());
        Log.i("TAG", "params.height:" + layoutParams.height);
        Log.i("TAG", "bitmap.getHeight():" + bitmap.getHeight());
        // postScale multiplies onto the existing matrix, so loading a second resource stacks on
        // the first stretch instead of replacing it.
        matrix.postScale(scale1, scale2);
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking strips the pointer-index bits, so the pointer down and up cases match whichever
        // finger moved.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                count = 0;
                Log.i("TAG", "ACTION_DOWN");
                Log.i("TAG", "x0:" + event.getX(0));
                Log.i("TAG", "y0:" + event.getY(0));
                break;
            case MotionEvent.ACTION_UP:
                Log.i("TAG", "ACTION_UP");
                break;
            case MotionEvent.ACTION_POINTER_UP:
                Log.i("TAG", "ACTION_POINTER_UP");
                count--;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                count++;
                Log.i("TAG", "x1:" + event.getX(1));
                Log.i("TAG", "y1:" + event.getY(1));
                Log.i("TAG", "ACTION_POINTER_DOWN");
                // Records the baseline spread and centre from pointers 0 and 1 when the second
                // finger lands.
                lastDistance = (float) calcDistance(event);
                midX = (event.getX(0) + event.getX(1))/2;
                midY = (event.getY(0) + event.getY(1))/2;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves with a single finger leave the image untouched.
                if (count == 0) {
                    break;
                }
                Log.i("TAG", "ACTION_MOVE" + " calcDistance");
                currentDistance = (float) calcDistance(event);
                // For example, a spread that grows from 200 to 250 gives 1.25. Because
                // lastDistance is updated afterwards, the product of these step ratios equals the
                // total spread ratio.
                zp = currentDistance / lastDistance;
                Log.i("TAG", "zp:" + zp);
                Log.i("TAG", "midX:" + midX);
                Log.i("TAG", "midY:" + midY);
                matrix.postScale(zp, zp, midX, midY);
                setImageMatrix(matrix);
                invalidate();
                lastDistance = currentDistance;
                break;
        }
        // Consuming every event keeps the move and up events coming for the rest of the gesture;
        // the view's own handling still sees them, so a tap reaches its click listener.
        super.onTouchEvent(event);
        return true;
    }

    private double calcDistance(MotionEvent event) {
        double zoomedDistance;
        if (count >= 0) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            Log.i("TAG", (Math.sqrt(x * x + y * y)) + "");
            zoomedDistance = Math.sqrt(x * x + y * y);
        } else
            zoomedDistance = lastDistance;
        return zoomedDistance;
    }
}
