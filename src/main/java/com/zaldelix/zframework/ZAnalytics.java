/*
 * Sends analytics events for an activity, mainly through Flurry. The constructor initialises the
 * Flurry wrapper with the activity. logEventFlurry writes the event and its parameters to the
 * debug log, then hands the Flurry call to the UI thread. The session hooks and logEventMixpanel
 * have empty bodies. The helpers either show an event in a dialog or turn its parameters into a
 * JSONObject.
 */
package com.zaldelix.zframework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.flurry.analytics.FlurryAgentWrapper;
import com.flurry.android.FlurryAgent;
import com.zf.ZSystemInfo;
import com.platform.core.ZLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ZAnalytics {

  private static final String TAG = "ZAnalytics";

  /**
   * This activity supplies the UI thread for posting calls and the context for dialogs.
   */
  protected Activity app;

  private ZSystemInfo systemInfo;

  public ZAnalytics(Activity app, ZSystemInfo systemInfo) {
    this.app = app;

    FlurryAgentWrapper flurryWrapper = FlurryAgentWrapper.getInstance();
    flurryWrapper.init(app, "YOUR_FLURRY_API_KEY", false, "Flurry_Mopub_Android", "6.2.0");
  }

  public void onStartSession() {
  }

  public void onEndSession() {
  }

  public void onDestroy() {
  }

  /**
   * params must not be null: iterating it happens first, so a null map throws before anything is
   * posted.
   */
  public void logEventFlurry(final String eventName, final Map<String, String> params) {
    ZLog.debug(TAG, "FLURRY EVENT: " + eventName);
    for (Map.Entry<String, String> entry : params.entrySet()) {
      ZLog.debug(TAG, "\t PARAMS: " + entry.getKey() + " => " + entry.getValue());
    }

    app.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // An exception from Flurry is printed and swallowed here, so it never reaches the UI
        // thread's caller.
        try {
          FlurryAgent.logEvent(eventName, params);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  public void logEventMixpanel(String eventName, Map<String, String> properties) {
  }

  private void showAnalyticsPopup(String title, String eventName,
      Map<String, String> params) {

    DialogInterface.OnClickListener closeDialogListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    };

    // The message is the event name followed by one "key: value" line per entry, for example "buy"
    // with {item=sword} becomes "buy\nitem: sword".
    StringBuilder sb = new StringBuilder(eventName);
    for (Map.Entry<String, String> entry : params.entrySet()) {
      sb.append("\n").append(entry.getKey()).append(": ").append(entry.getValue());
    }

    new AlertDialog.Builder(app)
        .setTitle("Analytics: " + title)
        .setMessage(sb.toString())
        .setNeutralButton("OK", closeDialogListener)
        .show();
  }

  /**
   * An empty map yields an empty object. If any put throws JSONException, for example on a null
   * key, the whole result is null rather than a partial object.
   */
  protected JSONObject convertToJSONObject(Map<String, String> params) {

    JSONObject json = new JSONObject();
    try {
      for (Map.Entry<String, String> entry : params.entrySet()) {
        json.put(entry.getKey(), entry.getValue());
      }
    } catch (JSONException e) {
      return null;
    }

    return json;
  }

}
