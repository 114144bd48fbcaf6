/*
 * A FrameLayout that plays an HLS stream from a URI on its own SurfaceView through a
 * MiGuPlayerDemo, built with an HlsRendererBuilder when the view is constructed. Callers drive it
 * as setDataSource, prepare, then start, pause and seekTo, and finally release. The playback
 * position is kept in mPlayerPosition across pause and release and applied again on start. When
 * the use_internal_ui attribute is set, it also shows an overlay with a play button, seek bar and
 * time texts. That overlay toggles on taps, and vertical drags change music volume on the right
 * half of the screen and window brightness on the left. One main-thread handler runs the overlay's
 * auto-hide, the fade of the info text and a once-per-second progress refresh.
 */
package com.sellavo.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sellavo.playerlib.R;
import com.sellavo.util.StringUtils;

public class MiGuVideoView extends FrameLayout implements SurfaceHolder.Callback, View.OnClickListener,
		MiGuPlayerDemo.Listener {

	private static final String TAG = "MiGuVideoView";
	private static final boolean DEBUG = true;
	
	/**
	 * Message codes for mHandler: hide the overlay, refresh the progress views and reschedule, and
	 * fade out the volume or brightness info.
	 */
	private static final int FADE_OUT = 1;
	private static final int UPDATE_PROGRESS = 2;
	private static final int FADE_OUT_OVERLAY_INFO = 3;
	private static final int OVERYLAY_INFINITE = -1;

	private static final int OVERYLAY_TIMEOUT_DEFAULT = 5000;

	private static final float MAX_DEFORMATION_PERCENT = 0.01f;

	/**
	 * Values of mTouchAction.
	 */
	private static final int TOUCH_NONE = 0;
	private static final int TOUCH_VOLUME = 1;
	private static final int TOUCH_BRIGHT = 2;

	/**
	 * VideoPlayerDemo to manage player and renderer
	 */
	private MiGuPlayerDemo mPlayer = null;
	private WindowManager mWindowManager = null;
	/**
	 * attached {@link Window} of the hosting activity.
	 */
	private Window mAtachedWindow = null;
	/**
	 * Context of this view
	 */
	private Context mContext;
	private String mDataSourceUri = null;

	/**
	 * Delay before the overlay hides itself; showOverlayTimeout maps a request of 0 to the 5000 ms
	 * default.
	 */
	private int mOverylayTimeout = 0;
	/**
	 * Starts true, so the first showOverlayTimeout call from initView takes the branch that
	 * schedules an auto-hide rather than the one that makes the overlay visible.
	 */
	private boolean mOverlayShowing = true;
	
	/**
	 * Which gesture the current touch has turned into; if it is still TOUCH_NONE at ACTION_UP the
	 * touch counts as a tap.
	 */
	private int mTouchAction = TOUCH_NONE;
	/**
	 * Shorter screen side in pixels, set on the first touch; vertical drags are divided by it, so
	 * a drag of this length is a full-range change.
	 */
	private int mVideoYDisplayRange = -1;
	private float mInitTouchY = -1.0f;
	/**
	 * Raw screen position of the last touch point used for a gesture; -1 means no touch is in
	 * progress, and deltas are then taken as 0.
	 */
	private float mTouchY = -1.0f, mTouchX = -1.0f;
	/**
	 * Held as a float so drags smaller than one volume step add up over several moves instead of
	 * being lost to rounding.
	 */
	private float mVolume;
  	private int mAudioMax;
	/**
	 * Written in onVideoSizeChanged; volatile so a read on any thread sees the latest size.
	 */
	private volatile int mVideoWidth;
	private volatile int mVideoHeight;
	/**
	 * Playback position in ms saved by pause, seekTo and releasePlayer and applied on start; reset
	 * to 0 only when the data source URI changes.
	 */
	private long mPlayerPosition = 0;

	/**
	 * Set when a URI is given or a player is created; prepare works only while it is true, so
	 * repeated prepare calls on the same source do nothing.
	 */
	private boolean mPlayerNeedsPrepare = true;

	private MiGuPlayerDemo.RendererBuilder mRendererBuilder = null;
	
	private EventLogger mPlayerEventLogger;
	
	private SurfaceView mSurfaceView;
	private ViewGroup mInternalUI;
	private MediaController mMediaController;
	
	// views of internal ui
	private ImageView mPlayButton;
	private ImageView mLockButton;

	private View mProgressOverlay;
	private View mVerticalBar;
	private View mVerticalBarProgress;
	private TextView mOverlayTextInfo;
	private TextView mTimeTextView;
	private TextView mDurationTextView;
	private SeekBar mSeekbar;
	
	/**
	 * Read from the use_internal_ui attribute, false by default; when false the overlay views stay
	 * null, clicks are ignored and onTouchEvent returns false so touches pass through.
	 */
	private boolean mUseInternalUI = false;
	
	private AudioManager mAudioManager;
	
	/**
	 * Bound to the main looper so every message handled here touches the views on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper(),
			new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					switch (msg.what) {
					case FADE_OUT:
						hideOverlay(false);
						break;
					case FADE_OUT_OVERLAY_INFO:
						fadeOutOverlayInfo();
						break;
					case UPDATE_PROGRESS:
						int pos = setOverlayProgress();
						Message message = mHandler.obtainMessage(UPDATE_PROGRESS);
						// The next refresh lands on the next whole second of playback: at position
						// 2350 ms the delay is 1000 - 350 = 650 ms, at 0 it is 1000 ms.
						mHandler.sendMessageDelayed(message, 1000 - (pos % 1000));
						break;
					}
					return false;
				}
			});
	
	private final SeekBar.OnSeekBarChangeListener mSeekbarListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromuser) {
			if (!fromuser) {
				// We're not interested in programmatically generated changes to
				// the progress bar's position.
				return;
			}
			// The player seeks first so the progress refresh reads the new position; the time text
			// is then set straight from the dragged value.
			seekTo(progress);
			setOverlayProgress();
			mTimeTextView.setText(StringUtils.msToString(progress));
		}
	};

	public MiGuVideoView(Context context) {
		super(context);
		mContext = context;
		init(null);
	}

	public MiGuVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init(attrs);
	}

	public MiGuVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mContext = context;
		init(attrs);
	}

	public MiGuVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		mContext = context;
		init(attrs);
	}
	/**
	 * Sets the data source URI of this view.
	 */

	public void setDataSource(String uri) {
		Log.d(TAG, "setDataSource: uri = " + uri);
		// A new URI starts from 0, while setting the same URI again keeps the saved position.
		if (mDataSourceUri == null || !mDataSourceUri.equals(uri))
			mPlayerPosition = 0;
		mDataSourceUri = uri;
		// Prepare is requested again even for an unchanged URI.
		mPlayerNeedsPrepare = true;
	}

	private float mVideoRatio = 0;

	public void setVideoRatio(float ratio) {
		// A layout pass is requested only when the ratio really changes; a ratio of 0 or below
		// leaves onMeasure using the given specs unchanged.
		if (Float.compare(mVideoRatio, ratio) != 0){
			mVideoRatio = ratio;
			/// notify View to measure and layout again
			requestLayout();
		}
	}

	/**
	 * Once the video's ratio is known, the view takes the largest size of that ratio that fits
	 * the space it is given.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// With ratio 2.0, a 1000x400 space is too wide (1000 > 800), so width becomes 800; a
		// 600x1000 space keeps its width and height becomes 300; a height of 0 always takes the
		// width-based branch.
		if (mVideoRatio > 0 && width > 0) {
			if (height > 0 && width > height * mVideoRatio)
				width = (int) (height * mVideoRatio);
			else
				height = (int) (width / mVideoRatio);
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public void start(){
	  	if (mPlayer != null) {
	  		// The saved position is applied before playing, so playback resumes where pause or
	  		// release left it.
	  		mPlayer.seekTo(mPlayerPosition);
	  		mPlayer.getPlayerControl().start();
	  	}
	}
	
	public void pause(){
	  	if (mPlayer != null) {
	  		// The position is captured before pausing so start can seek back to it.
	  		mPlayerPosition = mPlayer.getCurrentPosition();
	  		mPlayer.getPlayerControl().pause();
	  	}
	}
	
	public boolean isPlaying(){
	  	return mPlayer == null ? false : mPlayer.getPlayerControl().isPlaying();
	}
	
	public void seekTo(int msec){
	  if (mPlayer != null) {
	  	mPlayer.getPlayerControl().seekTo(msec);
	  	// Stores the position the player reports after the seek, which the controller has already
	  	// clamped to the duration.
	  	mPlayerPosition = mPlayer.getCurrentPosition();
	  }
	}
	
	public int getDuration(){
	  // Gives -1 when there is no player, while the controller itself reports an unknown duration
	  // as 0.
	  return mPlayer == null ? -1 : mPlayer.getPlayerControl().getDuration();
	}
	
	public int getCurrentPosition(){
	  return mPlayer == null ? 0 : mPlayer.getPlayerControl().getCurrentPosition();
	}
	
	public MediaController.MediaPlayerControl getPlayerControl(){
		  return mPlayer != null ? mPlayer.getPlayerControl() : null;
	}
	
	public int getVideoHeight() {
		return mPlayer != null ? mVideoHeight : 0;
	}
	
	public int getVideoWidth() {
		return mPlayer != null ? mVideoWidth : 0;
	}
	
	public void addListener(MiGuPlayerDemo.Listener listener) {
		// Only reaches the current player; a listener added while there is none is dropped.
		if (mPlayer != null)
			mPlayer.addListener(listener);
	}
	
	public void release() {
		releasePlayer();
		// The progress updates re-post themselves, so they end only here.
		mHandler.removeCallbacksAndMessages(null);
	}
	
	public void prepare() {
		if (mPlayer != null && mPlayerNeedsPrepare) {
			// The URI goes to the builder before the player is prepared, since
			// HlsRendererBuilder.buildRenderers reads the URL and content id that setDataSource
			// stores.
			mRendererBuilder.setDataSource(mDataSourceUri);
			mPlayer.prepare();
			mPlayerNeedsPrepare = false;
		}
	}
	
	private void init(AttributeSet attrs) {
		mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);			
		// The context must be an Activity; its window is the one whose brightness the left-side
		// drag changes.
		mAtachedWindow = ((Activity) mContext).getWindow();
		
		initView(attrs);
		initVolume();
		initPlayer();
	}
	
	private void initVolume() {
		mAudioManager =  (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	    mAudioMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}
	
	private void initView(AttributeSet attrs) {
		LayoutInflater.from(mContext).inflate(R.layout.video_player, this);
		
	    mInternalUI = (ViewGroup) findViewById(R.id.internal_ui);
		 
	    mSurfaceView = (SurfaceView) findViewById(R.id.video_player_view);
	    mSurfaceView.getHolder().addCallback(this);
	    
	    if (attrs != null) {
	    	TypedArray ta = mContext.obtainStyledAttributes(attrs,
	    			R.styleable.InternalUI);   	
		    mUseInternalUI = ta.getBoolean(R.styleable.InternalUI_use_internal_ui, false);	    
		    ta.recycle();
	    }

		if (mUseInternalUI) {
		    mInternalUI.setVisibility(View.VISIBLE);
		    
		    mPlayButton = (ImageView) findViewById(R.id.player_overlay_play);
		    mPlayButton.setOnClickListener(this);

		    mProgressOverlay = findViewById(R.id.progress_overlay);
			
		    mTimeTextView = (TextView) findViewById(R.id.player_overlay_time);
		    mDurationTextView = (TextView) findViewById(R.id.player_overlay_duration);
		    
		    mSeekbar = (SeekBar) findViewById(R.id.player_overlay_seekbar);
		    mSeekbar.setOnSeekBarChangeListener(mSeekbarListener);

		    mVerticalBarProgress = findViewById(R.id.verticalbar_progress);
		    mVerticalBar = findViewById(R.id.verticalbar);
		    mOverlayTextInfo = (TextView) findViewById(R.id.player_overlay_textinfo);
		    
		    // Starts the progress refresh loop and, because mOverlayShowing is already true,
		    // schedules the overlay to hide after 5000 ms.
		    showOverlayTimeout(OVERYLAY_TIMEOUT_DEFAULT);		  
		}
	}
		
	private void initPlayerLogger(){
	    mPlayerEventLogger = new EventLogger();  
	    mPlayerEventLogger.startSession();
	}

	private void initPlayer(){
		Log.i(TAG, "MiGuVideoView initPlayer()");
		if (mPlayer == null) {
			initPlayerLogger();	
		    mRendererBuilder = getRendererBuilder();
			mPlayer = new MiGuPlayerDemo(mRendererBuilder);
			// Applies mPlayerPosition to the new player, which is 0 when called from init.
			mPlayer.seekTo(mPlayerPosition);
			
			mPlayer.addListener(this);
			mPlayer.addListener(mPlayerEventLogger);
	        mPlayer.setInfoListener(mPlayerEventLogger);
	        mPlayer.setInternalErrorListener(mPlayerEventLogger);
			mPlayerNeedsPrepare = true;
		}
	}
	
	private void releasePlayer(){
		if (mPlayer != null) {
			// The position is read before release so it survives in mPlayerPosition.
			mPlayerPosition = mPlayer.getCurrentPosition();
			mPlayer.release();
			mPlayer = null;
			mPlayerEventLogger.endSession();
			mPlayerEventLogger = null;
		}		
	}
	
	private MiGuPlayerDemo.RendererBuilder getRendererBuilder() {
	    String userAgent = Util.getUserAgent(mContext);
	    return new HlsRendererBuilder(userAgent);
	 }

	/**
	 * SurfaceHolder.Callback interfaces 
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG, "surfaceCreated()");
		if (mPlayer != null) {
			mPlayer.setSurface(mSurfaceView.getHolder().getSurface());
		}		
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.i(TAG, "surfaceChanged()");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (DEBUG) Log.d(TAG,"surfaceDestroyed");
		if (mPlayer != null) {
			// A SurfaceHolder surface is invalid once this callback returns, so the player is
			// detached from it here through its blocking clear call.
			mPlayer.blockingClearSurface();
		}
	}

	/**
	 * {@link MiGuPlayerDemo.Listener} interface
	 */
	@Override
	public void onStateChanged(boolean playWhenReady, int playbackState) {
	}

	@Override
	public void onError(Exception e) {
	}

	@Override
	public void onVideoSizeChanged(int width, int height,
			float pixelWidthHeightRatio) {
		mVideoWidth = width;
		mVideoHeight = height;
		
		// The display ratio includes the pixel aspect: 1280x720 with pixel ratio 1.0 gives about
		// 1.78; a height of 0 falls back to a ratio of 1 to avoid dividing by zero.
		setVideoRatio(height == 0 ? 1 : (width * pixelWidthHeightRatio) / height);
	}

	@Override
	public void onClick(View v) {
		Log.d(TAG, "onClick");
		if (mUseInternalUI && v.getId() == R.id.player_overlay_play) {
			handlePlayButtonEvent();
		}
	}
	  
	private void handlePlayButtonEvent() {
		if (isPlaying()) {
		  pause();
		  // The icon shows the action the next tap will take: play while paused, pause while
		  // playing.
		  mPlayButton.setImageResource(R.drawable.ic_play_circle);
		} else {
		  start();
		  mPlayButton.setImageResource(R.drawable.ic_pause_circle);
		}
	}
	  
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.d(TAG, "onTouchEvent");
		boolean ret = true;
		if (!mUseInternalUI) 
			ret = false;
		else {
			DisplayMetrics screen = new DisplayMetrics();
			mWindowManager.getDefaultDisplay().getMetrics(screen);

			
			// The shorter side is the same in either orientation, so caching it once is enough.
			if (mVideoYDisplayRange == -1) {
				mVideoYDisplayRange = Math.min(screen.widthPixels, screen.heightPixels);
			}
			
	        float xChanged, yChanged;
	        // Deltas are measured from the last point used for a gesture, not from the previous
	        // event, so small moves that were ignored add up.
	        if (mTouchX != -1 && mTouchY != -1) {
	            xChanged = event.getRawX() - mTouchX;
	            yChanged = event.getRawY() - mTouchY;
	        } else {
	            xChanged = 0f;
	            yChanged = 0f;
	        }
	        // coef is the gradient's move to determine a neutral zone
	        float coef = Math.abs (yChanged / xChanged);
	        float xGesturesize = ((xChanged / screen.xdpi) * 2.54f);
	        float delta_y = Math.max(1f, ((mInitTouchY - event.getRawY()) / screen.ydpi + 0.5f) * 2);
	        
	        // Offset for Mouse Events (Position of the device and not the
	        // mouse pointer)
	        int[] offset = new int[2];
	        getLocationOnScreen(offset);
	        
	        float xTouch = Math.round((event.getRawX() - offset[0]) * mVideoWidth / getWidth());
	        float yTouch = Math.round((event.getRawY() - offset[1]) * mVideoHeight / getHeight());
			
	        switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	        	Log.d(TAG, "Action_Down");
	        	mTouchX = event.getRawX();
	        	mTouchY = event.getRawY();
	        	mInitTouchY = event.getRawY();
	        	// The current system volume is taken at touch start so a drag adjusts from the
	        	// real level.
	        	mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        		mTouchAction = TOUCH_NONE;
	        	break;
	        case MotionEvent.ACTION_MOVE:
	        	// A drag counts as vertical when it moves more than twice as far in y as in x: dx
	        	// 10, dy 30 gives coef 3. A pure vertical move divides by 0 and gives infinity,
	        	// which passes; no movement gives NaN, which fails.
	        	if (coef > 2) {
		            // Moves shorter than 5% of the shorter screen side are ignored without
		            // updating the last point, e.g. under 54 px on a 1080 px side.
		            if(Math.abs(yChanged / mVideoYDisplayRange) < 0.05)                    	
		                return false;
	
		            // update the last touch position
		            mTouchX = event.getRawX();
		            mTouchY = event.getRawY();
		            // The side is chosen from the current raw x against half the screen width:
		            // right half for volume, left half for brightness; hideOverlay(true) hides
		            // without the fade.
		            if (mTouchX > screen.widthPixels / 2) {
		                mTouchAction = TOUCH_VOLUME;
		                doVolumeTouch(yChanged);
		                hideOverlay(true);
		            } else {
		            	mTouchAction = TOUCH_BRIGHT;
		            	doBrightnessTouch(yChanged);
		                hideOverlay(true);
		            }
		        }
	            break;
	        case MotionEvent.ACTION_UP:
	        	Log.d(TAG, "Action_Up");
        		// A touch that never became a volume or brightness gesture toggles the overlay.
        		if (mTouchAction == TOUCH_NONE) {
        			//UI clicked 
        			if (! mOverlayShowing) {
        				// show UI now
        				showOverlay();
        			} else {
        				// hide UI now
                        hideOverlay(true);
        			}
        		}
        		// Clearing the last point makes the next touch start with zero deltas.
        		mTouchY = -1;
        		mTouchX = -1;
	    	     break;
	        }
		}
		return ret;
	}
	
	private void doBrightnessTouch(float yChanged) {
		if (mTouchAction != TOUCH_BRIGHT)
			return;
		// Upward drags have negative yChanged, so the sign flip makes them brighten: with a 1080
		// px range, dy -108 gives +0.1.
		float delta = - yChanged / mVideoYDisplayRange;	
		setBrightness (delta);
	}
	
	private void setBrightness(float delta) {
		//get the screen brightness
		WindowManager.LayoutParams lp = mAtachedWindow.getAttributes();
		// Clamped to 0.01..1; a screenBrightness of -1, the platform's no-override value, plus 0.1
		// gives -0.9 and becomes 0.01.
		float brightness = Math.min(Math.max(lp.screenBrightness + delta, 0.01f), 1);
		setWindowBrightness(brightness);
		// set the progress bar view as well
		brightness = Math.round(brightness*100);
		// Shown as a whole percent, e.g. 0.456 becomes 46%.
		String info = "Brightness" + "\n" + Integer.toString((int)brightness) + "%";
		showInfoVertical(info, 1000, (int)brightness);
	}
	
	private void setWindowBrightness(float brightness) {
		WindowManager.LayoutParams lp = mAtachedWindow.getAttributes();
		lp.screenBrightness = brightness;
		// Set Brightness
		mAtachedWindow.setAttributes(lp);
	}
	
	private void doVolumeTouch(float yChanged) {
		if (mTouchAction != TOUCH_VOLUME)
			return;
		// The drag is scaled to volume steps: with 15 steps and a 1080 px range, dy -108 gives
		// +1.5.
		float delta = - yChanged / mVideoYDisplayRange * mAudioMax;
		
		mVolume += delta;
		// Only the applied value is clamped to 0..mAudioMax; mVolume keeps the unclamped sum, and
		// the int cast below drops the fraction.
		float vol = Math.min(Math.max(mVolume, 0), mAudioMax);

		if(delta != 0f)
			setAudioVolume((int)vol);
	}
	
	private void setAudioVolume(int volume){
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 
                volume, 0);
        // If the volume did not take, set it again with the system volume UI shown.
        int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (volume != currentVolume) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 
                    volume, AudioManager.FLAG_SHOW_UI);
        }
        // Integer percent of the maximum: volume 7 of 15 gives 700 / 15 = 46.
        int newVolume = (volume * 100) / mAudioMax;
        String Info = "Volume" + "\n" + Integer.toString(newVolume) + "%";
        showInfoVertical(Info, 1000, newVolume);		
	}
	  
	private void showInfoVertical(String info, int durationMs, int newVal) {
		// showInfo hides the vertical bar, so it runs first and the bar is made visible again
		// afterwards; the bar's weight is set to the 0..100 value.
		showInfo(info, durationMs);
		LinearLayout.LayoutParams layoutParams = 
			(LinearLayout.LayoutParams)mVerticalBarProgress.getLayoutParams();
		layoutParams.weight = newVal;
		mVerticalBarProgress.setLayoutParams(layoutParams);
		mVerticalBar.setVisibility(View.VISIBLE);
	}
	
	private void showInfo(String info, int durationMs) {
		mVerticalBar.setVisibility(View.GONE);
		mOverlayTextInfo.setVisibility(View.VISIBLE);
		mOverlayTextInfo.setText(info);
		// Removing the pending fade first means each new update restarts the countdown instead of
		// the text vanishing mid-drag.
		mHandler.removeMessages(FADE_OUT_OVERLAY_INFO);
		mHandler.sendEmptyMessageDelayed(FADE_OUT_OVERLAY_INFO, durationMs);
	}
	
	private void fadeOutOverlayInfo() {
		if (mOverlayTextInfo.getVisibility() == View.VISIBLE) {
	        mOverlayTextInfo.startAnimation(AnimationUtils.loadAnimation(
	        		mContext, android.R.anim.fade_out));
	        // INVISIBLE keeps the views' layout space, so showing them again does not shift the
	        // overlay.
	        mOverlayTextInfo.setVisibility(View.INVISIBLE);
		}
		if (mVerticalBar.getVisibility() == View.VISIBLE) {
			 mVerticalBar.startAnimation(AnimationUtils.loadAnimation(
					 mContext, android.R.anim.fade_out));
			 mVerticalBar.setVisibility(View.INVISIBLE);
		}
	}
	
	private void showOverlayTimeout(int timeout){
		// A timeout of 0 selects the default.
		if (timeout != 0) {
			mOverylayTimeout = timeout;
		} else {
			mOverylayTimeout = OVERYLAY_TIMEOUT_DEFAULT; 
		}
		
		mHandler.removeMessages(FADE_OUT);
		mHandler.sendEmptyMessage(UPDATE_PROGRESS);
		// A hidden overlay is shown with no auto-hide scheduled, so it stays until a tap or drag
		// hides it; only an overlay already showing gets a delayed FADE_OUT.
		if (!mOverlayShowing) {
			mProgressOverlay.setVisibility(View.VISIBLE);
			mOverlayShowing = true;
		} else {
			Message msg = mHandler.obtainMessage(FADE_OUT);
			mHandler.sendMessageDelayed(msg, mOverylayTimeout);
		} 	
	}
	
	private void showOverlay(){
		showOverlayTimeout(0);
	}
	
	private void hideOverlay(boolean fromUser) {
    	Log.d(TAG, "hideOverlay");
		if (mOverlayShowing) {
			mHandler.removeMessages(FADE_OUT);
			// Only the timed hide fades out; a hide from a tap or drag is immediate. The progress
			// loop keeps running while hidden.
			if (!fromUser) {
				mProgressOverlay.startAnimation(AnimationUtils.loadAnimation(
						mContext, android.R.anim.fade_out));
			}
			mProgressOverlay.setVisibility(View.INVISIBLE);
			mOverlayShowing = false;
		}
	}
	
	private int setOverlayProgress(){
		int current = getCurrentPosition();
        int duration = getDuration();
        // Without a player getDuration gives -1, so the seek bar max is kept at 0 rather than
        // negative.
        if (duration <= 0) duration = 0;
        mSeekbar.setMax(duration);
        mSeekbar.setProgress(current);
        if (current >= 0)
        	mTimeTextView.setText(StringUtils.msToString(current));
        if (duration >= 0)
        	mDurationTextView.setText(StringUtils.msToString(duration));
        // The position is returned so the UPDATE_PROGRESS handler can time its next refresh.
        return current;
	}

}
