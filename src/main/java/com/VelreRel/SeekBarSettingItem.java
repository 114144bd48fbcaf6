/*
 * Binds a setting item to the SeekBar in the given row view. When the user lifts a finger from the
 * bar, changeSetting is called. setProgress records the value it sets as the baseline, and restore
 * moves the bar back to that baseline, for example after a change is refused.
 */
package com.VelreRel;

import android.view.View;
import android.widget.SeekBar;

import com.renvidex.R;

public abstract class SeekBarSettingItem extends SettingItem{

    private int mOldProgress = 0;
    private SeekBar mSeekBarView ;
    
    public SeekBarSettingItem(View itemConvertView ,String textTitle)
    {
        mSeekBarView = (SeekBar)itemConvertView.findViewById(R.id.setting_seekbar);
        mSeekBarView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser)
            {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Only the end of a drag triggers a setting change, so moving the thumb calls
                // changeSetting once, not on every step.
                changeSetting();
            }});
    }
    
    public void setMax(int value)
    {
        mSeekBarView.setMax(value);
    }
    
    public int getProgress()
    {
        return mSeekBarView.getProgress();
    }
    
    public void setProgress(int value)
    {
        mSeekBarView.setProgress(value);
        // Progress changed by the user does not touch mOldProgress; only this method sets the
        // baseline that restore returns to.
        mOldProgress = value;
    }
    
    public int getOldProgress()
    {
        return mOldProgress;
    }
    
    @Override
    public void restore()
    {
        mSeekBarView.setProgress(mOldProgress);
    }

}
