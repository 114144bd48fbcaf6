/*
 * Self-rescheduling tick: each run copies the view's getLiveTime into currentTime, logs it, passes
 * it to updateTime and posts timeTicker again.
 */
package com.VelreRel;

import android.util.Log;

final class UpdateTimeRunnable
  implements Runnable
{
  private TimeLineView timeLineView;

  UpdateTimeRunnable(TimeLineView view)
  {
    this.timeLineView = view;
  }

  public final void run()
  {
    // Multiplying and then dividing by 1000L gives getLiveTime's value as a long.
    this.timeLineView.currentTime = this.timeLineView.getLiveTime() * 1000L / 1000L;
    Log.d("TimeLine", "mUpdateTimeHandler => mCurrentTime = " + this.timeLineView.currentTime);
    this.timeLineView.updateTime(this.timeLineView.currentTime);
    // re-schedule every second
    this.timeLineView.timerHandler.postDelayed(this.timeLineView.timeTicker, 1000L);
  }
}
