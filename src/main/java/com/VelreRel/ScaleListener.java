/*
 * Pinch-zoom handler for a TimeLineView: each scale event multiplies the view's zoomScale, clamps
 * it to 0.9–1.5, turns it into a scale level using TimeLineView.zoomScales, applies that level and
 * redraws.
 */
package com.VelreRel;

import android.view.ScaleGestureDetector;

final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
{
  private TimeLineView timeLineView;

  private ScaleListener(TimeLineView view)
  {
    super();
    this.timeLineView = view;
  }

  /**
   * The byte argument is ignored and only forwards to the private constructor.
   */
  ScaleListener(TimeLineView view, byte flag)
  {
    this(view);
  }

  @Override
  public final boolean onScale(ScaleGestureDetector detector)
  {
    this.timeLineView.zoomScale *= detector.getScaleFactor();
    // Level 2 stays when zoomScale is below neither zoomScales[1] nor zoomScales[2].
    this.timeLineView.scaleLevel = 2;
    if (this.timeLineView.zoomScale >= 1.5F)
      this.timeLineView.zoomScale = 1.5F;
    if (this.timeLineView.zoomScale <= 0.9F)
      this.timeLineView.zoomScale = 0.9F;
    // pick the first level whose upper bound exceeds the current zoom
    for (int i = 0; i < 2; i++)
    {
      if (this.timeLineView.zoomScale < TimeLineView.zoomScales[(i + 1)])
      {
        this.timeLineView.scaleLevel = i;
        break;
      }
    }
    this.timeLineView.setScaleLevel(this.timeLineView.scaleLevel);
    this.timeLineView.invalidate();
    // Returning true marks the event handled, so the detector restarts its factor from this point.
    return true;
  }
}
