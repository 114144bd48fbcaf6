/*
 * Runnable that, when run, passes TimeLineView.access$11900 of its view into that view's
 * updateTimeByCoord.
 */
package com.VelreRel;

final class CoordUpdateRunnable
  implements Runnable
{
  private TimeLineView timeLineView;

  CoordUpdateRunnable(TimeLineView view)
  {
    this.timeLineView = view;
  }

  public final void run()
  {
    this.timeLineView.updateTimeByCoord(TimeLineView.access$11900(this.timeLineView));
  }
}
