/*
 * Hosts the game's OpenGL ES 2.0 surface and connects the Android activity lifecycle to a
 * ZRenderer and the service objects it needs. The constructor creates each manager, stores it in a
 * ZJNIManager under a string key, and gives that manager to the renderer before rendering starts.
 * Lifecycle, back, menu and interstitial calls are passed to the billing, scorer and analytics
 * objects, and most renderer calls are queued onto the GL thread. The renderer is resumed only
 * while the view is both resumed and window-focused; losing either one pauses it.
 */
package com.zaldelix.ctr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import com.zaldelix.ctr.billing.BillingInterface;
import com.zaldelix.ctr.billing.tapjoy.CtrBillingTapjoy;
import com.zaldelix.ctr.mappicker.MapPicker;
import com.zaldelix.ctr.pushes.ZPushesLocalScheduler;
import com.zaldelix.ctr.scorer.CtrScorer;
import com.zaldelix.ctr.scorer.GoogleScorer;
import com.zaldelix.ctr.scorer.ScoreMigrator;
import com.zaldelix.zframework.ZAnalytics;
import com.zaldelix.zframework.ZJNIManager;
import com.zaldelix.zframework.ZRenderer;
import com.zaldelix.zframework.ZVideoPlayer;
import com.zf.ZPhoneStateListener;
import com.zf.ZPreferences;
import com.zf.ZSoundPlayer;
import com.zf.ZSystemInfo;
import com.zf.ZURLLoader;
import com.zf.youtube.ZYoutube;
import com.zf.yt_player.ZWebPlayer;
import com.zf.zbuild.ZFInit;
import com.platform.core.ZLog;
import com.platform.core.ServiceRegistry;

public class CtrView extends GLSurfaceView implements ZVideoPlayer.PlaybackDelegate{
    private static final String TAG = "CtrView";
    /**
     * Set and cleared only by the surface callbacks below; it is volatile so threads other than
     * the UI thread see the current value.
     */
    public static volatile boolean haveSurface = false;
	private ZRenderer renderer;
	private Activity mainActivity;
	/**
	 * Keys passed to jniManager.put in the constructor; changing a value changes the name under
	 * which that object is registered.
	 */
	public static final String SystemInfoJNIKey = "systemInfo";
	public static final String PreferencesJNIKey = "preferences";
	public static final String LoaderJNIKey = "loader";
	public static final String SaveManagerJNIKey = "saveManager";
	public static final String AnalyticsJNIKey = "analytics";
	public static final String PushLocalSchedulerJNIKey = "pushLocalScheduler";
	public static final String HttpClientJNIKey = "httpClient";
	public static final String AdBannerJNIKey = "adBanner";
	public static final String AdInterstitialJNIKey = "adInterstitial";
	public static final String VideoPlayerJNIKey = "videoPlayer";
	public static final String SoundPlayerJNIKey = "soundPlayer";
	public static final String YoutubeServiceJNIKey = "youtubeService";
	public static final String WebPlayerJNIKey = "webPlayer";
	public static final String BillingManagerJNIKey = "billing";
    /**
     * m_isActive follows onResume/onPause and m_isFocused follows window focus; onActualResume
     * runs only when both become true, in either order.
     */
    private boolean m_isActive = false;
    private boolean m_isFocused = false;
	private CtrSaveManager saveMgr;
	private ZAnalytics analytics;
	private ZVideoPlayer videoMgr;
	private ZYoutube youtubePlayer;
	private BillingInterface billing;
	private ZJNIManager jniManager;
	private ZSystemInfo systemInfo;
	private CtrScorer scorer;
	private CtrScorer scoreloopscorer = null;
	/**
	 * Set on the UI thread and cleared on the GL thread, which is why it is volatile; back and
	 * menu share this flag, so while one event is queued further presses of either are dropped.
	 */
	private volatile boolean backButtonProcessing = false;
	private ZSoundPlayer m_soundPlayer;
	private ZPhoneStateListener m_phoneStateListener;
	/**
	 * Measured in SystemClock.uptimeMillis, the same time base as MotionEvent.getEventTime, so
	 * onTouchEvent can compare the two directly.
	 */
	private long resumeTime;

    public CtrView(Activity context, MapPicker address_picker, ZPreferences preferences, RelativeLayout root)
    {
        super(context);
        // GLSurfaceView requires the client version to be set before setRenderer is called at the
        // end of the constructor.
        setEGLContextClientVersion(2);
        ZLog.warning(TAG, "Constructor");
    	mainActivity = context;
        //Storing context at registry
        ServiceRegistry.getInstance().setActivity(context);
        ServiceRegistry.getInstance().registerWithClass(GLSurfaceView.class, this);
        ServiceRegistry.getInstance().registerWithClass(RelativeLayout.class, root);
    	//Initializing default classes
    	ZFInit.initActivity();
    	//Initializing managers
        jniManager = new ZJNIManager();
        systemInfo = new ZSystemInfo(context);
        jniManager.put(SystemInfoJNIKey, systemInfo);	        
        analytics = new ZAnalytics(context, systemInfo); 
        jniManager.put(PreferencesJNIKey, ZPreferences.instance);
        jniManager.put(AnalyticsJNIKey, analytics);
        CtrResourceLoader loaderMgr = new CtrResourceLoader(context, this, address_picker);
        jniManager.put(LoaderJNIKey, loaderMgr);
        ZPushesLocalScheduler pushScheduler = new ZPushesLocalScheduler(context);
        jniManager.put(PushLocalSchedulerJNIKey, pushScheduler);
        ZURLLoader httpclient = new ZURLLoader();
        jniManager.put(HttpClientJNIKey, httpclient);
        m_soundPlayer = new ZSoundPlayer(context.getAssets());
        jniManager.put(SoundPlayerJNIKey, m_soundPlayer);
        m_phoneStateListener = new ZPhoneStateListener(this, m_soundPlayer);
        // Any failure to get the telephony service or register the listener is swallowed, so
        // construction continues without call-state events.
        try
        {
            TelephonyManager tmanager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            tmanager.listen(m_phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        catch (Exception e)
        {
        }
        saveMgr = new CtrSaveManager(context, this);
        jniManager.put(SaveManagerJNIKey, saveMgr);
        videoMgr = new ZVideoPlayer(context, this, this);
        jniManager.put(VideoPlayerJNIKey, videoMgr);
        youtubePlayer = new ZYoutube(context, this);
        jniManager.put(YoutubeServiceJNIKey, youtubePlayer);
        ZWebPlayer webPlayer = new ZWebPlayer(context, this);
        jniManager.put(WebPlayerJNIKey, webPlayer);
        billing = new CtrBillingTapjoy(context, this);
        jniManager.put(BillingManagerJNIKey, billing);

        // Several lifecycle methods below cast scorer to GoogleScorer, so replacing this with
        // another CtrScorer type would make those casts fail.
        scorer = new GoogleScorer(mainActivity, this);
        new ScoreMigrator(scoreloopscorer, scorer);
        nativeInitScorer(scorer);

        // setPreserveEGLContextOnPause exists only from API 11, so older devices skip it and may
        // lose the GL context on pause.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            try{
            	setPreserveEGLContextOnPause(true);
            }catch(Exception e){
            	e.printStackTrace();
            }
        renderer = new ZRenderer(this);        
        // The manager must be attached before setRenderer starts the GL thread, because the
        // renderer's callbacks may read it from then on.
        renderer.jniManager = jniManager;
        setRenderer(renderer);
    }
    
    private void onActualPause() {
        // queueEvent runs the call on the GL thread, where the renderer's GL state must be
        // touched.
        queueEvent(new Runnable() {
            public void run() {
                renderer.onPause();
            }
        });
    }
    private void onActualResume() {
        queueEvent(new Runnable() {
            public void run() {
                renderer.onResume();
            }
        });
    }

    public void finishJobs(){
    	// Called from onPause only when the activity is finishing, so stored preferences are
    	// flushed before the process may end.
    	ZPreferences.instance.flush();
    }
    public void surfaceCreated(SurfaceHolder holder){
        super.surfaceCreated(holder);
        haveSurface = true;
    }

    public void surfaceDestroyed(SurfaceHolder holder){
        super.surfaceDestroyed(holder);
        haveSurface = false;
    }
    
    public native void nativeInitScorer(CtrScorer scorer); 
    
    /**
     * Result codes go to every listener; each one presumably ignores request codes it did not
     * start.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(scorer != null) {
            ((GoogleScorer)scorer).onActivityResult(requestCode, resultCode, data);
        }
        if(videoMgr!=null)videoMgr.handleActivityResult(requestCode, resultCode, data);
        if(youtubePlayer!=null)youtubePlayer.handleActivityResult(requestCode, resultCode, data);
    }
    
    public void onBackPressed(){
    	if (backButtonProcessing){
    		return;
    	}
    	backButtonProcessing = true;
    	queueEvent(new Runnable(){
        	public void run(){
        		// A false return means the renderer did not handle back, so the activity closes;
        		// the flag is cleared only after this runs, which allows one queued back event at
        		// a time.
        		if (!renderer.onBackPressed()){
            		mainActivity.finish();
            	}
        		backButtonProcessing = false;
        	}
        });
    }
    
    public void onCreate(){
        ZLog.debugMessage(TAG, "onCreate");
        if (scorer != null) {
            ((GoogleScorer)scorer).onCreate();
        }
    }

    public void onDestroy(){
        ZLog.debugMessage(TAG, "onDestroy");
        saveMgr.backupSync();
        // A one-element array serves as both lock and completion flag, because the anonymous
        // Runnable can capture only a final reference.
        final boolean[] finished = new boolean[1];
        queueEvent(new Runnable()
        {
        	public void run()
        	{
                synchronized (finished)
                {
                	renderer.onDestroy();
                	finished[0] = true;
                    finished.notify();
                }
        	}
         });    
        if(billing!=null)
        	billing.onDestroy();
        if(analytics!=null)
        	analytics.onDestroy();
        // Registry reset and the billing and analytics shutdown run on the UI thread while the GL
        // thread is still handling renderer.onDestroy.
        ServiceRegistry.getInstance().reset();
        synchronized (finished) {
            // The loop repeats the check after every wake-up, including spurious ones, and an
            // interrupt is ignored, so onDestroy does not return until renderer.onDestroy has
            // finished.
            while( !finished[0] ) {
            	try {
            		finished.wait();
            	}
            	catch(InterruptedException e) {
            	}
            }
        }
    }

    public void onInterstitialHide(){
    	// Resumes the renderer directly, without checking m_isActive or m_isFocused.
    	onActualResume();
    }
    public void onInterstitialShow(){
        // Pauses only the renderer and leaves both state flags unchanged, so a later focus or
        // resume change can restart it.
        queueEvent(new Runnable() {
            public void run() {
            	renderer.onPause();
            }
         });
    }
    
    public void onMenuPressed(){
    	if (backButtonProcessing){
    		return;
    	}
    	backButtonProcessing = true;
    	queueEvent(new Runnable(){
        	public void run(){
                // Unlike back, the menu result is not checked; the shared flag is cleared once the
                // renderer returns.
                renderer.onMenuPressed();
        		backButtonProcessing = false;
        	}
        });
    }

    @Override
    public void onPause(){
        ZLog.debugMessage(TAG, "onPause");
        if(billing!=null)
        	billing.onPause();
        if (scorer != null) {
            scorer.onPause();
        }
        m_isActive = false;
        // If the window was not focused, the focus loss has already paused the renderer, so
        // pausing is skipped to avoid a second pause.
        if (m_isFocused) {
            onActualPause();
        }
        // isFinishing separates a real exit from a temporary pause; only an exit flushes
        // preferences.
        if (mainActivity.isFinishing())
        {
        	ZLog.debugMessage(TAG, "isFinishing");        
        	finishJobs();
        }
        super.onPause();
    }
    
    @Override
    public void onPlaybackFinished() {
        // Runs on the thread that the video player uses for its callback, not through queueEvent.
        renderer.onPlaybackFinished();
    }
    
    @Override
    public void onPlaybackStarted() {
        renderer.onPlaybackStarted();
    }
    
    public void onPrePause(){
        ZLog.debugMessage(TAG, "onPrePause");
    	// Called straight on the caller's thread, before any queued pause.
    	renderer.onPrePause();
    }

    @Override
    public void onResume(){
        ZLog.debugMessage(TAG, "onResume");
        // The GL thread is resumed before any renderer resume event is queued.
        super.onResume();
        if(billing!=null)
        	billing.onResume();
        if (scorer != null) {
            scorer.onResume();
        }
        m_isActive = true;
        if (m_isFocused) {
            onActualResume();
        }

        // Touches queued before this moment are dropped by onTouchEvent.
        resumeTime = SystemClock.uptimeMillis();
    }
    
    public void onStart(){
        ZLog.debugMessage(TAG, "onStart");
        if(billing!=null)
        	billing.onStart();
        if(scorer != null) {
            ((GoogleScorer)scorer).onStart();
        }
        if(analytics!=null)
        	analytics.onStartSession();
    }
    
    public void onStop(){
        ZLog.debugMessage(TAG, "onStop");
        if(scorer != null) {
            ((GoogleScorer)scorer).onStop();
        }
        if(analytics!=null)
        	analytics.onEndSession();
    }

    @Override
	public boolean onTouchEvent(final MotionEvent event)
	{
        // events older than the last resume are discarded
        if (event.getEventTime() < resumeTime) {
            // Example: resume at 5000 ms and a touch stamped 4990 ms returns true here, so the
            // stale event is consumed and never reaches the renderer.
            return true;
        }

        return renderer.onTouchEvent(event);
	}

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Focus changes take effect only while the view is active; when inactive, only the flag is
        // stored, and onResume acts on it later.
        m_isFocused = hasWindowFocus;
        if (m_isActive) {
            if (m_isFocused) {
                onActualResume();
            } else {
                onActualPause();
            }
        }
    }
}
