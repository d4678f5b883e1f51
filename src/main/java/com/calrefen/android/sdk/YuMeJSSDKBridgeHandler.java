/*
 * Bridges a JavaScript ad SDK running in a WebView and the native app in both directions. Outbound
 * methods build a JS call string, escape each argument with jsEscape, and hand it to the webView's
 * injectJavascript. Inbound @JavascriptInterface methods log the call and return early when
 * bridgeInterface is null; otherwise they forward to bridgeInterface or perform a device action
 * (phone call, calendar, picture store, browser) and report the outcome back through
 * YuMeJSSDK_NotifyOperationStatus. One 30-second timer guards ad display: ShowAd starts it;
 * StopAd, DeInit, a failed show_ad status or certain ad events cancel it; and its expiry sends
 * StopAd. Browser and calendar dialogs are created lazily, and dismissDialogs clears them when an
 * ad stops or completes or the SDK deinitializes.
 */
package com.calrefen.android.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class YuMeJSSDKBridgeHandler 
{
    /**
     * One logger shared by all instances; every inbound call logs its name and arguments through
     * it.
     */
    static Logger logger = Logger.getInstance();
    /**
     * Target of every outbound call; the constructor rejects null, so the methods use it without
     * checks.
     */
    public final YuMeWebViewHandler webView;
    /**
     * Supplies the Context, which is cast to Activity for dialogs and UI-thread posts, and the BSP
     * used for phone calls; the constructor accepts null here.
     */
    HostContext     hostContext       = null;
    
    /**
     * When null, every inbound JS call except console logging only logs an error and returns.
     */
    private YuMeJSSDKHandlerInterfaceImpl bridgeInterface               = null;
    /**
     * Created on the first calendar request and reset to null by dismissDialogs, so the next
     * request builds a fresh holder.
     */
    private CalendarDialogHolder calendarHolder          = null;
    /**
     * Created by showBrowserDialog on the first URL and reused for later URLs until dismissDialogs
     * drops it.
     */
    BrowserDialog         browserDialog    = null;
    /**
     * User agent for picture downloads, resolved on the first StorePicture call and cached
     * afterwards.
     */
    private String              userAgent               = null;
    /**
     * Non-null exactly while a show-ad timeout is pending.
     */
    private Timer               showAdTimer             = null;

    public YuMeJSSDKBridgeHandler(YuMeWebViewHandler handler,
    		YuMeJSSDKHandlerInterfaceImpl bridgeInterface,
    		HostContext hostContext)
    {
        // Only the handler is required; a null bridgeInterface is accepted and turns inbound calls
        // into logged no-ops.
        if (null == handler) throw new IllegalArgumentException("webView null");
        
        this.webView        = handler;
        this.bridgeInterface     = bridgeInterface;
        this.hostContext		= hostContext;
    }
	
	/*----------------------JavaScript Events from Native App to JSSDK--------------------------*/
    
    // Encodes a value for use inside a single-quoted JavaScript string literal
    private static String jsEscape(String value)
    {
        // Null yields the bare word null, but callers wrap the result in quotes, so JS receives
        // the four-letter string 'null' rather than a null value.
        if (value == null)
            return "null";
        // Sixteen spare chars leave room for a few escapes before the builder has to grow.
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            // Each source char is handled exactly once, so nothing is escaped twice; for example
            // ab'c"d becomes ab\'c\"d.
            switch (c)
            {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"':  sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029' || c == '<' || c == '>')
                        sb.append(String.format("\\u%04x", (int) c));
                    else
                        sb.append(c);
            }
        }
        return sb.toString();
    }
    
    public void YuMeJSSDK_Init(String data) 
    {   
        // Each argument is passed as a single-quoted literal, which is why every value goes
        // through jsEscape first.
        String jsCmd = "YuMeJSSDK_Init('" + jsEscape(data) + "')";
        webView.injectJavascript(jsCmd);
    }
    
    public void YuMeJSSDK_ModifyAdParams(String data) 
    {   
        String jsCmd = "YuMeJSSDK_ModifyAdParams('" + jsEscape(data) + "')";
        webView.injectJavascript(jsCmd);
    }
    
    public void YuMeJSSDK_DeInit()
    {   
    	// The timer is cancelled before the JS call, so a pending timeout cannot send StopAd after
    	// deinit.
    	stopShowAdTimeoutTimer();
    	
        String jsCmd = "YuMeJSSDK_DeInit()";
        webView.injectJavascript(jsCmd);
    }
    
    public void YuMeJSSDK_ShowAd(String adID, String data) 
    {   
    	// The timer starts before injection; if one is already pending, it keeps its original
    	// 30-second deadline.
    	startShowAdTimeoutTimer();
    	
        String jsCmd = "YuMeJSSDK_ShowAd('" + jsEscape(adID) + "', '" + jsEscape(data) +"')";
        webView.injectJavascript(jsCmd);
    }
    
    public void YuMeJSSDK_StopAd()
    {   
    	// Cancelling first means a stop requested by the app is not followed by a second StopAd
    	// from the timeout.
    	stopShowAdTimeoutTimer();
    	
        String jsCmd = "YuMeJSSDK_StopAd()";
        webView.injectJavascript(jsCmd);
    }
    
    public void YuMeJSSDK_SetControlBarToggle(String data) 
    {   
        String jsCmd = "YuMeJSSDK_SetControlBarToggle('" + jsEscape(data) +"')";
        webView.injectJavascript(jsCmd);
    }
    
    public void YuMeJSSDK_HandleEvent(String data)
    {   
        String jsCmd = "YuMeJSSDK_HandleEvent('" + jsEscape(data) +"')";
        webView.injectJavascript(jsCmd);
    }
    
    public void YuMeJSSDK_NotifyOperationStatus(String operation, String status, String data)
    {   
        String jsCmd = "YuMeJSSDK_NotifyOperationStatus('" + jsEscape(operation) + "', '"
                + jsEscape(status) + "', '" + jsEscape(data) + "')";
        webView.injectJavascript(jsCmd);
    }
    
    public void YuMeJSSDK_IsAdAvailable()
    {   
        String jsCmd = "YuMeJSSDK_IsAdAvailable()";
        webView.injectJavascript(jsCmd);
    }
    
    public void YuMeJSSDK_InitAd(String adName, String data1, String data2) 
    {   
        String jsCmd = "YuMeJSSDK_InitAd('" + jsEscape(adName) +"', '" + jsEscape(data1)
                + "', '" + jsEscape(data2) +"')";
        webView.injectJavascript(jsCmd);
    }
    
    public void YuMeJSSDK_SetAutoPrefetchEnabled(String data)
    {   
        // The JS function called here is YuMeJSSDK_SetAutoPrefetch, a different name from this
        // method's.
        String jsCmd = "YuMeJSSDK_SetAutoPrefetch('" + jsEscape(data) +"')";
        webView.injectJavascript(jsCmd);
    }
    
    public void YuMeJSSDK_SetCacheEnabled(String data)
    {   
        String jsCmd = "YuMeJSSDK_SetCacheEnabled('" + jsEscape(data) +"')";
        webView.injectJavascript(jsCmd);
    }
    
    public void YuMeJSSDK_ClearCache()
    {   
        String jsCmd = "YuMeJSSDK_ClearCache()";
        webView.injectJavascript(jsCmd);
    }
    
    public void YuMeJSSDK_PauseDownload()
    {       
        // The JS side uses plural names for these three functions: PauseDownloads, ResumeDownloads
        // and AbortDownloads.
        String jsCmd = "YuMeJSSDK_PauseDownloads()";
        webView.injectJavascript(jsCmd);
    }
    
    public void YuMeJSSDK_ResumeDownload()
    {   
        String jsCmd = "YuMeJSSDK_ResumeDownloads()";
        webView.injectJavascript(jsCmd);
    }
    
    public void YuMeJSSDK_AbortDownload()
    {   
        String jsCmd = "YuMeJSSDK_AbortDownloads()";
        webView.injectJavascript(jsCmd);
    }
    
    public void YuMeJSSDK_GetAssetsComplete(String data)
    {   
        String jsCmd = "YuMeJSSDK_GetAssetsComplete('" + jsEscape(data) +"')";
        webView.injectJavascript(jsCmd);
    }
    
    public void YuMeJSSDK_GetAssetsSizeComplete(String data)
    {   
        String jsCmd = "YuMeJSSDK_GetAssetsSizeComplete('" + jsEscape(data) +"')";
        webView.injectJavascript(jsCmd);
    }
    
    public void YuMeJSSDK_GetAssetFailed(String data1, String data2)
    {   
        String jsCmd = "YuMeJSSDK_GetAssetFailed('" + jsEscape(data1) + "', '" + jsEscape(data2) +"')";
        webView.injectJavascript(jsCmd);
    }
    
    public void YuMeJSSDK_GetAssetSizeFailed(String data1, String data2)
    {   
        String jsCmd = "YuMeJSSDK_GetAssetSizeFailed('" + jsEscape(data1) + "', '" + jsEscape(data2) +"')";
        webView.injectJavascript(jsCmd);
    }
    
    public void YuMeJSSDK_CheckSpaceAvailabilityComplete(String data)
    {   
        String jsCmd = "YuMeJSSDK_CheckSpaceAvailabilityComplete('" + jsEscape(data) +"')";
        webView.injectJavascript(jsCmd);
    }
    
    public void YuMeJSSDK_SetUpdatedReqInfoWithCntxtData(String data1, String data2, String data3)
    {   
        String jsCmd = "YuMeJSSDK_SetUpdatedReqInfoWithCntxtData('" + jsEscape(data1)
                + "', '" + jsEscape(data2) +  "', '" + jsEscape(data3) +"')"; 
        webView.injectJavascript(jsCmd);
    }
    
	/*-------------------JavaScript Events to Native App from JSSDK----------------------*/
    
    @JavascriptInterface
    public void YuMeNL_JSSDKPageLoaded()
    {
        // Like every @JavascriptInterface method here, this runs on the WebView's JavaScript
        // bridge thread, not the UI thread.
        logger.info("YuMeNL_JSSDKPageLoaded Invoked");
        if (null == bridgeInterface)
            logger.error("YuMe SDK Not Initialized");
        else
            bridgeInterface.YuMeJSToNL_JSSDKPageLoaded();
    }
    
    @JavascriptInterface
    public void YuMeNL_NotifyOperationStatus(String operation, String status, String data)
    {
        logger.info("YuMeNL_NotifyOperationStatus invoked: " + operation + ", " + status + ", " + data);
        if (null == bridgeInterface)
            logger.error("YuMe SDK Not Initialized");
        else
        {
        	// Status is compared case-insensitively, so SUCCESS and success both count.
        	boolean isSucceeded = status.equalsIgnoreCase("success");
        	if (isSucceeded)
        	{
        		boolean is_stop_ad = operation.equalsIgnoreCase("stop_ad");
        		boolean is_deinit = operation.equalsIgnoreCase("deinit");
        		// A successful stop_ad or deinit closes any browser or calendar dialog tied to the
        		// ad.
        		if (is_stop_ad || is_deinit)
        		{
        				// Dismiss browser if deinitialized or ad has been stopped.
        				dismissDialogs();
        		}
        	}
        	boolean is_show_ad = operation.equalsIgnoreCase("show_ad");
        	// Only a non-success show_ad cancels the timer; a successful show_ad leaves it running
        	// until an event such as ad_playing arrives through YuMeNL_NotifyEvent.
        	if (!isSucceeded && is_show_ad)
        	{
        		stopShowAdTimeoutTimer();
        	}
        	
            // The call is forwarded after local cleanup, so the listener sees dialogs already
            // closed and the timer already stopped.
            bridgeInterface.YuMeJSToNL_NotifyOperationStatus(operation, status, data);
        }
    }
    
    @JavascriptInterface
    public void YuMeNL_NotifyEvent(String event, String status, String data)
    {
        logger.info("YuMeNL_NotifyEvent invoked: " + event + ", " + status + ", " + data);
        if (null == bridgeInterface)
            logger.error("YuMe SDK Not Initialized");
        else
        {
        	// Decisions use only status; event is just forwarded. Any of these four statuses ends
        	// the show-ad wait, so the timeout is no longer needed.
        	if (status.equalsIgnoreCase("ad_not_ready") ||
            		status.equalsIgnoreCase("ad_playing") ||
            		status.equalsIgnoreCase("ad_completed") ||
            		status.equalsIgnoreCase("ad_stopped"))
            {
        		stopShowAdTimeoutTimer();
            }
        	
        	// Only finished ads (completed or stopped) close dialogs; ad_playing and ad_not_ready
        	// leave them open.
        	if (status.equalsIgnoreCase("ad_completed") ||
            		status.equalsIgnoreCase("ad_stopped"))
            {
        		dismissDialogs();
            }
        	
            bridgeInterface.YuMeJSToNL_NotifyEvent(event, status, data);
        }
    }
    
    @JavascriptInterface
    public void YuMeNL_NotifyAdParams(String data)
    {
        logger.info("YuMeNL_NotifyAdParams Invoked: " + data);
        if (null == bridgeInterface)
            logger.error("YuMe SDK Not Initialized");
        else
            bridgeInterface.YuMeJSToNL_NotifyAdParams(data);
    }
    
    @JavascriptInterface
    public void YuMeNL_MakeCall(String number) 
    {
        logger.info("YuMeNL_MakeCall Invoked: " + number);
        if (null == bridgeInterface)
            logger.error("YuMe SDK Not Initialized");
        else
        {
        	// Is Call supported on device
            boolean isCallOpSupported = false;
            try
            {
                // The BSP reports whether the device can place calls; if the query throws,
                // isCallOpSupported stays false.
                isCallOpSupported = hostContext.getBsp().YuMeBSP_IsCallOperationSupported();
            }
            catch (YuMeBSPException e)
            {
                e.printStackTrace();
                YuMeJSSDK_NotifyOperationStatus("make_call","failed", "");
            }
            
            if (!isCallOpSupported)
            {
                logger.info("Call Action Not Supported by Native SDK");
                YuMeJSSDK_NotifyOperationStatus("make_call","failed", "");
            }
            else if (null != number && null != hostContext)
            {
                try
                {
                    // The number is sent as a tel: URI; for example 12345 becomes tel:12345.
                    String contactTelePrefix = "tel:";
                    number = contactTelePrefix + number;
                    hostContext.getBsp().YuMeBSP_MakeCall(number);
                    
                    // Success here means the BSP accepted the request without throwing.
                    YuMeJSSDK_NotifyOperationStatus("make_call","success", "");
                }
                catch (YuMeBSPException e)
                {
                    logger.info("Dial Call Failed");
                    e.printStackTrace();
                    YuMeJSSDK_NotifyOperationStatus("make_call","failed", "");
                }
            }
        }
    }
    
    @JavascriptInterface
    public void YuMeNL_AddCalendarEvent(String data) 
    {
        logger.info("YuMeNL_AddCalendarEvent Invoked: " + data);
        if (null == bridgeInterface)
            logger.error("YuMe SDK Not Initialized");
        else
        {
            // Configure Calendar Dialog and Show
            if (null == calendarHolder)
                calendarHolder = new CalendarDialogHolder(hostContext.getContext());
            // The local alias keeps the holder the listeners were built with, even if
            // dismissDialogs later nulls the field.
            CalendarDialogHolder holder = calendarHolder;
            // The holder's context is cast to Activity, so hostContext must hold an Activity for
            // the dialog to be built.
            Activity activity = (Activity) holder.context;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // The dialog cannot be cancelled by other means: the user must pick OK, which hands
            // data to CalendarConfirmListener, or Cancel.
            builder.setMessage("Add event(s) to Calendar?").setCancelable(false)
                    .setPositiveButton("OK", new CalendarConfirmListener(holder, data))
                    .setNegativeButton("Cancel", new CalendarCancelListener());
            // The dialog is stored on the holder so dismissDialogs can close it when the ad ends.
            holder.dialog = builder.create();
            holder.dialog.show();
            // Success is reported once the dialog is shown, before the user answers.
            YuMeJSSDK_NotifyOperationStatus("add_calendar_event", "success", "");
        }
    }
    
    @JavascriptInterface
    public void YuMeNL_StorePicture(String data) 
    {
        logger.info("YuMeNL_StorePicture Invoked: " + data);
        if (null == bridgeInterface)
            logger.error("YuMe SDK Not Initialized");
        else
        {
            // Call the image Fetcher method to download and update YuMeJSSDK_NotifyOperationStatus
            if (TextUtils.isEmpty(userAgent))
            {
                // Asked for once and then cached; when the WebView reports no user agent, a
                // YuMeAdWidget/<version> (Android) string is built from the SDK version instead.
                userAgent = bridgeInterface.webView.getSettings().getUserAgentString();
                if (TextUtils.isEmpty(userAgent))
                    userAgent = "YuMeAdWidget/" + hostContext.YuMeSDKBSP_GetVersion() + " (Android)";
            }
            // The fetch result reaches JS through PictureStoreCallback, which receives this
            // handler and the original data.
            ImageRequest.fetch(data, userAgent, new PictureStoreCallback(this, data));
        }
    }
    
    @JavascriptInterface
    public void YuMeNL_AddMRAIDCalendarEvent(String data) throws ParseException 
    {   
        logger.info("YuMeNL_AddMRAIDCalendarEvent Invoked: " + data);
        if (null == bridgeInterface)
            logger.error("YuMe SDK Not Initialized");
        else
        {
            try
            {
                JSONObject calendarParams    = new JSONObject(data);
                // A new formatter is made per call because SimpleDateFormat is not safe to share
                // across threads. The pattern expects hours, minutes and an RFC 822 zone after the
                // T, such as T10:30+0000; a value with seconds fails to parse.
                DateFormat inputDF           = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mmZ" );
                // ACTION_EDIT with the event item MIME type opens the calendar app's event editor
                // prefilled with the extras, leaving the save to the user.
                Intent eventIntent = new Intent(Intent.ACTION_EDIT);
                eventIntent.setType("vnd.android.cursor.item/event");

                // set start time
                if (calendarParams.has("start"))
                {
                    // ParseException is not caught in this method; it leaves through the throws
                    // clause and no status is sent, unlike JSONException below.
                    Date eventDate = inputDF.parse(calendarParams.getString("start"));
                    eventIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, eventDate.getTime());
                }
                // set end time
                if (calendarParams.has("end"))
                {
                    Date eventDate = inputDF.parse(calendarParams.getString("end"));
                    eventIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, eventDate.getTime());
                }
                // set event title
                if (calendarParams.has("description"))
                    eventIntent.putExtra(CalendarContract.Events.TITLE, 
                            calendarParams.getString("description"));
                // set event summary
                if (calendarParams.has("summary")) 
                    eventIntent.putExtra(CalendarContract.Events.DESCRIPTION, 
                            calendarParams.getString("summary"));
                // set event location
                if (calendarParams.has("location"))
                    eventIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, 
                            calendarParams.getString("location"));
                // In the mapping above, JSON description fills the event TITLE and summary fills
                // DESCRIPTION; absent keys are simply left out. The intent is launched on the UI
                // thread through the host Activity, because this method runs on the bridge thread.
                Context hostCtx = hostContext.getContext();
                ((Activity)hostCtx).runOnUiThread(new CalendarIntentLauncher(this, eventIntent, hostCtx));
                // Success is sent once the launch is queued, before CalendarIntentLauncher runs.
                YuMeJSSDK_NotifyOperationStatus("add_mraid_calendar_event","success", "");
            }
            catch (JSONException error)
            {
                logger.error("Parsing Calendar JSON failed with error: " + error.getMessage());
                YuMeJSSDK_NotifyOperationStatus("add_mraid_calendar_event", "failed", "");
                return;
            }
        }
    }
        
    @JavascriptInterface
    public void YuMeNL_OpenUrl(String data)
    {
        // URL handling is posted to the UI thread through OpenUrlRunnable, which requires
        // hostContext's context to be an Activity.
        logger.info("YuMeNL_OpenUrl Invoked: " + data);
        if (null == bridgeInterface)
            logger.error("YuMe SDK Not Initialized");
        else
            ((Activity)hostContext.getContext()).runOnUiThread(new OpenUrlRunnable(this, data));
    }
    
    @JavascriptInterface
    public void YuMeNL_InitiatePrefetch()
    {
        logger.info("YuMeNL_InitiatePrefetch Invoked");
        if (null == bridgeInterface)
            logger.error("YuMe SDK Not Initialized");
        else
            bridgeInterface.YuMeJSToNL_InitiatePrefetch();
    }
    
    @JavascriptInterface
    public void YuMeNL_GetAssets(String data)
    {
        logger.info("YuMeNL_GetAssets Invoked: " + data);
        if (null == bridgeInterface)
            logger.error("YuMe SDK Not Initialized");
        else
            bridgeInterface.YuMeJSToNL_GetAssets(data);
    }
    
    @JavascriptInterface
    public void YuMeNL_GetAssetsSize(String data)
    {
        logger.info("YuMeNL_GetAssetsSize Invoked: " + data);
        if (null == bridgeInterface)
            logger.error("YuMe SDK Not Initialized");
        else
            bridgeInterface.YuMeJSToNL_GetAssetsSize(data);
    }
    
    @JavascriptInterface
    public void YuMeNL_ClearCache()
    {
        logger.info("YuMeNL_ClearCache Invoked");
        if (null == bridgeInterface)
            logger.error("YuMe SDK Not Initialized");
        else
            bridgeInterface.YuMeJSToNL_ClearCache();
    }
    
    @JavascriptInterface
    public void YuMeNL_AbortDownloads()
    {
        logger.info("YuMeNL_AbortDownload Invoked");
        if (null == bridgeInterface)
            logger.error("YuMe SDK Not Initialized");
        else
            bridgeInterface.YuMeJSToNL_AbortDownload();
    }
    
    @JavascriptInterface
    public void YuMeNL_PauseDownloads()
    {
        logger.info("YuMeNL_PauseDownload Invoked");
        if (null == bridgeInterface)
            logger.error("YuMe SDK Not Initialized");
        else
            bridgeInterface.YuMeJSToNL_PauseDownload();
    }
    
    @JavascriptInterface
    public void YuMeNL_ResumeDownloads()
    {
        logger.info("YuMeNL_ResumeDownload Invoked");
        if (null == bridgeInterface)
            logger.error("YuMe SDK Not Initialized");
        else
            bridgeInterface.YuMeJSToNL_ResumeDownload();
    }
    
    @JavascriptInterface
    public void YuMeNL_CheckSpaceAvailability(String data)
    {
        logger.info("YuMeNL_CheckSpaceAvailability Invoked: " + data);
        if (null == bridgeInterface)
            logger.error("YuMe SDK Not Initialized");
        else
            bridgeInterface.YuMeJSToNL_CheckSpaceAvailability(data);
    }
    
    @JavascriptInterface
    public void YuMeNL_SetDownloadStatus(String data)
    {
        logger.info("YuMeNL_SetDownloadStatus Invoked: " + data);
        if (null == bridgeInterface)
            logger.error("YuMe SDK Not Initialized");
        else
            bridgeInterface.YuMeJSToNL_SetDownloadStatus(data);
    }
    
    @JavascriptInterface
    public void YuMeNL_SetAdOrientation(String data)
    {
        logger.info("YuMeNL_SetAdOrientation Invoked: " + data);
        if (null == bridgeInterface)
            logger.error("YuMe SDK Not Initialized");
        else
            bridgeInterface.YuMeJSToNL_SetAdOrientation(data);
    }
    
    @JavascriptInterface
    public void YuMeNL_SetAllDownloadsCompleted(String data)
    {
        logger.info("YuMeNL_SetAllDownloadsCompleted Invoked: " + data);
        if (null == bridgeInterface)
            logger.error("YuMe SDK Not Initialized");
        else
            bridgeInterface.YuMeJSToNL_SetAllDownloadsCompleted(data);
    }
    
    @JavascriptInterface
    public void YuMeNL_SetAdAvailabilityStatus(String data)
    {
        logger.info("YuMeNL_SetAdAvailabilityStatus Invoked: " + data);
        if (null == bridgeInterface)
            logger.error("YuMe SDK Not Initialized");
        else
            bridgeInterface.YuMeJSToNL_SetAdAvailabilityStatus(data);
    }
    
    @JavascriptInterface
    public void YuMeNL_GetUpdatedReqInfoWithCntxtData(String data)
    {
        logger.info("YuMeNL_GetUpdatedReqInfoWithCntxtData Invoked: " + data);
        if (null == bridgeInterface)
            logger.error("YuMe SDK Not Initialized");
        else
            bridgeInterface.YuMeJSToNL_GetUpdatedReqInfoWithCntxtData(data);
    }
    
    @JavascriptInterface
    public void YuMeNL_ConsoleLog(String data)
    {
        // Logs only, even when bridgeInterface is null.
        logger.info("YuMeNL_ConsoleLog Invoked: " + data);
    }
    
    @JavascriptInterface
    public void YuMeNL_PlayVideo()
    {
        logger.info("YuMeNL_PlayVideo Invoked: ");
        if (null == bridgeInterface)
            logger.error("YuMe SDK Not Initialized");
        else
        {
            // Tell JSSDK to resume
        	 String jsCmd = "YuMeJSSDK_PlayVideo()";
             // A JS request to play is sent straight back as YuMeJSSDK_PlayVideo(), without
             // involving bridgeInterface.
             webView.injectJavascript(jsCmd);
        }            
    }
    
    /*--------------------------------Browser and intent helpers----------------------------*/
    
    // Opens the url in the browser dialog, creating the dialog on first use
    static void showBrowserDialog(YuMeJSSDKBridgeHandler handler, String url)
    {
        // The first call creates the dialog with the URL; later calls load the new URL into the
        // existing dialog.
        if (handler.browserDialog == null)
            handler.browserDialog = new BrowserDialog(handler.hostContext.getContext(), url,
                    new BrowserDialogListener(handler));
        else
            handler.browserDialog.loadUrl(url);
        
        // JS is told open_url succeeded only when the dialog is about to appear; loading a new URL
        // into a dialog that is already visible sends no status.
        if (!handler.browserDialog.isShowing())
        {
            try
            {
                handler.YuMeJSSDK_NotifyOperationStatus("open_url", "success", "");
            }
            catch (YuMeJSSDKBridgeHandlerException e)
            {
                // A failed notification is printed, and the dialog is still shown.
                e.printStackTrace();
            }
            handler.browserDialog.show();
        }
    }
    
    // Returns true if some activity can handle the given intent
    static boolean isIntentAvailable(YuMeJSSDKBridgeHandler handler, Intent intent)
    {
        // MATCH_DEFAULT_ONLY limits results to activities that accept CATEGORY_DEFAULT, the ones
        // startActivity can resolve implicitly; a null or empty list gives false.
        List<ResolveInfo> activities = handler.hostContext.getContext().getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return activities != null && !activities.isEmpty();
    }
    
    /*--------------------------------Dismiss existing dialogs----------------------------*/
    
    private void dismissDialogs()
    {
    	// The fields are nulled after dismissing, so the next URL or calendar request builds new
    	// dialogs instead of reusing closed ones.
    	if (browserDialog != null)
        {
        	// Dismiss the Browser dialog
        	if (browserDialog != null && browserDialog.isShowing())
            {
        		browserDialog.dismiss();
            }
        	browserDialog = null;
        }
        
        // Cancel Calendar Dialog if Open
        if (calendarHolder != null)
        {
            // The dialog is dismissed only if showing; a holder without a dialog is still dropped.
            if (calendarHolder.dialog != null && calendarHolder.dialog.isShowing())
            	calendarHolder.dialog.dismiss();
            calendarHolder = null;
        }
    }
    
    /*--------------------------------Time outs to detect failure--------------------------------*/
    
    public void startShowAdTimeoutTimer()
    {
    	// Only the first call arms the timer; repeated ShowAd calls don't extend the deadline.
    	if (showAdTimer == null)
    	{
    		logger.info("YuMeJSSDK_ShowAd(): StartShowAdTimeoutTimer Invoked");
    		
    		// A fresh Timer is made each time because a cancelled java.util.Timer cannot schedule
    		// again; each Timer runs its task on its own background thread.
    		showAdTimer = new Timer();
    		ShowAdTimeoutTask task = new ShowAdTimeoutTask(this);
    		// A one-shot delay of 60*1000/2 = 30000 ms.
    		showAdTimer.schedule(task, 60*1000/2);	// 30 Seconds
    	}
    }
    
    private void stopShowAdTimeoutTimer()
    {
    	if (showAdTimer != null)
    	{
    		logger.info("YuMeJSSDK_ShowAd(): StopShowAdTimeoutTimer Invoked");
    		
    		// cancel discards the pending task and ends the timer thread; nulling the field lets
    		// the next start create a new timer, and repeated stops then do nothing.
    		showAdTimer.cancel();
    		showAdTimer	= null;
    	}
    }
    
    final void onShowAdTimeout()
    {
    	// The timer field is cleared first, so a later ShowAd can arm a new timeout.
    	stopShowAdTimeoutTimer();
    	
    	// Ad has Failed with Timeout
    	logger.error("YuMeJSSDK_ShowAd(): Failed with Timeout");

    	try
		{
			// The timeout is handled by asking JS to stop the ad; StopAd's own
			// stopShowAdTimeoutTimer call then finds nothing to cancel.
			YuMeJSSDK_StopAd();
		} 
    	catch (YuMeJSSDKBridgeHandlerException e)
		{
			e.printStackTrace();
		}
    }
}; // end of class
