/*
 * Plays one video from the app's raw resources full screen and then finishes with a result telling
 * the caller how it ended. The intent supplies the file path, a mute flag and the orientation.
 * onCreate registers this activity as the VideoView's completion, prepared, error and touch
 * listener, so each of those outcomes ends it. Only natural completion returns RESULT_OK.
 */
package com.zaldelix.zframework;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.VideoView;

import com.zaldelix.ctrexperiments.ads.R;
import com.platform.core.ZLog;

//-------------------------------------------------------------------------------------------------
//-------------------------------------------------------------------------------------------------
public class ZVideoActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, View.OnTouchListener {

  //-------------------------------------------------------------------------------------------------
  private VideoView m_videoView;
  private boolean m_isMuted;

  //-------------------------------------------------------------------------------------------------
  //
  // activity
  //
  
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // requestWindowFeature must come before setContentView below, or Android throws.
    getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    View videoViewLayout = View.inflate(this, R.layout.video_view, null);
    m_videoView = videoViewLayout.findViewById(R.id.video_player);
    m_videoView.setOnCompletionListener(this);
    m_videoView.setOnTouchListener(this);
    m_videoView.setOnPreparedListener(this);
    m_videoView.setOnErrorListener(this);
    m_videoView.requestFocus();
    setContentView(videoViewLayout);

    // The mute flag takes effect later in onPrepared, once a MediaPlayer exists.
    m_isMuted = getIntent().getBooleanExtra("mute", false);
    String path = getIntent().getStringExtra("path");
    String name = path.substring(0, path.lastIndexOf('.'));
    // Defaults to portrait when the extra is absent.
    boolean portrait = getIntent().getBooleanExtra("portrait", true);
    Uri uri = Uri.parse("android.resource://" + getPackageName() + "/raw/" + name);
    
    m_videoView.setVideoURI(uri);
    m_videoView.start();

    setRequestedOrientation(portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
  }
  
  //-------------------------------------------------------------------------------------------------
  @Override public void onResume() {
    // Restarts playback whenever the activity returns; onPause pauses it, and onDestroy releases
    // it through stopPlayback.
    m_videoView.start();
    super.onResume();
  }

  //-------------------------------------------------------------------------------------------------
  @Override public void onPause() {
    m_videoView.pause();
    super.onPause();
  }

  //-------------------------------------------------------------------------------------------------
  @Override public void onDestroy() {
    m_videoView.stopPlayback();
    super.onDestroy();
  }

  //-------------------------------------------------------------------------------------------------
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
    case KeyEvent.KEYCODE_BACK:
      // Back skips the video with RESULT_CANCELED; other keys get the default handling.
      setResult(RESULT_CANCELED);
      finish();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  //-------------------------------------------------------------------------------------------------
  //
  // MediaPlayer.OnCompletionListener
  //
  
  @Override public void onCompletion(MediaPlayer mediaPlayer) {
    setResult(RESULT_OK);
    finish();
  }

  //-------------------------------------------------------------------------------------------------
  //
  // MediaPlayer.OnPreparedListener
  //
  
  @Override public void onPrepared(MediaPlayer mediaPlayer) {
    if (m_isMuted) {
      // Zero on both channels silences the audio while the video keeps playing.
      mediaPlayer.setVolume(0.f, 0.f);
    }
  }
  
  //-------------------------------------------------------------------------------------------------
  //
  // MediaPlayer.OnErrorListener
  // 
  
  @Override public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
    ZLog.info("VideoPlayer", "Video decoding error. Maybe codec not found. Code: " + what + ", Extra: " + extra);
    setResult(RESULT_CANCELED);
    finish();
        
    // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion
    // and the result stays RESULT_CANCELED.
    return true;
  }
  
  //-------------------------------------------------------------------------------------------------
  //
  // OnTouchListener
  //
  
  @Override public boolean onTouch(View v, MotionEvent event) {
    // Any touch event on the video skips it, and the first one delivered already finishes the
    // activity.
    setResult(RESULT_CANCELED);
    finish();
    return true;
  }
  
}
