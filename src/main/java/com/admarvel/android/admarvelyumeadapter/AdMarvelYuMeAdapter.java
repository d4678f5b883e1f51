package com.admarvel.android.admarvelyumeadapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelAdapter;
import com.admarvel.android.ads.AdMarvelAdapterListener;
import com.admarvel.android.ads.AdMarvelInterstitialAdapterListener;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelXMLElement;
import com.admarvel.android.ads.AdMarvelXMLReader;
import com.admarvel.android.util.Logging;
import com.calrefen.android.sdk.YuMeAdBlockType;
import com.calrefen.android.sdk.YuMeAdParams;
import com.calrefen.android.sdk.YuMeException;
import com.calrefen.android.sdk.YuMeSDKInterface;
import com.calrefen.android.sdk.YuMeSDKInterfaceImpl;
import com.calrefen.android.sdk.YuMeSdkUsageMode;
import com.calrefen.android.sdk.YuMeStorageMode;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AdMarvelYuMeAdapter extends AdMarvelAdapter {

    private static final String preferencesName = "admarvel_preferences";
    private WeakReference activityRef;
    private InternalYuMeInterstitialListener interstitialListener;
	private FrameLayout adLayout;
	/**
	 * Both keys hold "domainId|serverUrl" strings in the private preferences file.
	 */
	private static final String serverInitParamsKey = "yume_server_init_params";
	private static final String clientInitParamsKey = "yume_client_init_params";
	private boolean backKeyPressed = false;
	
	String domainId;
	String serverUrl;
	private String adBlockType;
	private String adTimeout;
	private String videoTimeout;
	private String sdkUsageMode;
	private String storageMode;
	private String storageSize;
	private String orientation;
	
	/**
	 * Shared across adapter instances. A single SDK instance and init mode serve every adapter in
	 * the process.
	 */
	private static YuMeSDKInterface yumeSdk = null;
	static boolean clientInitDone = false;
	static boolean serverInitDone = false;
	/**
	 * Written by calculateStatusBarAndTitleBarHeight each time an interstitial is displayed.
	 */
	public static int statusBarAndTitleBarHeight = 0;
	
    @Override
    public String getAdapterVersion() {
        return AdapterVersion.VERSION;
    }

    @Override
    public String getAdnetworkSDKVersionInfo() {
    	
    	return "admarvel_version: " + AdapterVersion.VERSION + "; yume_sdk_version: " + getAdNetworkSDKVersion() + "; date: " + getAdNetworkSDKDate();

    }

    private String getAdNetworkSDKDate() {
        return "2015-08-17";
    }

    
    /**
     * The SDK is created on demand so the version can be read before init. Returns null if the SDK
     * throws.
     */
    @Override
    public String getAdNetworkSDKVersion() {
        String version = null;
        try {
            if (yumeSdk == null) {
                yumeSdk = new YuMeSDKInterfaceImpl();
            }
            version = yumeSdk.YuMeSDK_GetVersion();
        }
        catch (YuMeException e) {
            Logging.log("YuMe Adapter : " + e.getMessage());
        }
        catch (Exception e) {

        }
        return version;
    }

    @Override
    public void initialize(Activity a, Map contextMap) {
    	Logging.log("YuMe Adapter : initialize");
    	activityRef = new WeakReference(a);
    	
		boolean isServerInitParamsExist = false;
		try {
			SharedPreferences adMarvelPrefs = getAdMarvelPreferences(a);
			String initParams = null;
			YuMeAdParams yAdParams = new YuMeAdParams();
			
	        if (contextMap != null && contextMap.containsKey(AdMarvelUtils.SDKAdNetwork.YUME)) {
	        	initParams = (String) contextMap.get(AdMarvelUtils.SDKAdNetwork.YUME);	    
	        	
	        	String[] serverParams = initParams.split("\\|");
		        
		        if (serverParams.length == 2 || serverParams.length == 3) {
		        	initParams = serverParams[0] + "|" + serverParams[1];
			        this.domainId = serverParams[0]; 
					this.serverUrl = serverParams[1];	
					yAdParams.domainId = domainId;
					yAdParams.adServerUrl = serverUrl;		        	
		        	
					if (serverParams.length == 3) {
						setAdParamValues(serverParams[2]);
					}
					setAdParams(yAdParams);
		        	// Stores the client entry when it is missing or differs.
		        	updateIfDifferClientInitParams(adMarvelPrefs, initParams);	
		        	
				    if (canInitilizewithServerInitParams(adMarvelPrefs)) {	
					    // Stored server params override domainId and serverUrl, but the options
					    // parsed from the third field stay applied.
					    serverParams = adMarvelPrefs.getString(serverInitParamsKey, null).split("\\|");
					    initParams = serverParams[0] + "|" + serverParams[1];
					    this.domainId = serverParams[0]; 
						this.serverUrl = serverParams[1];	
						yAdParams.domainId = domainId;
						yAdParams.adServerUrl = serverUrl;
				        setAdParams(yAdParams);	
						// This makes initializer record server mode rather than client mode.
						isServerInitParamsExist = true;
				    }				    
		        }		        
	        } 
	        
	        // condition : when server init params exists 
	        else {	        
				// With no client entry, the stored server params are used. If none are stored, the
				// SDK is not initialized here.
				initParams = adMarvelPrefs.getString(serverInitParamsKey, null);
				if (initParams != null) {
					String[] serverParams = initParams.split("\\|");
					// A stored value with fewer than two fields throws here, and the catch below
					// logs it.
					initParams = serverParams[0] + "|" + serverParams[1];
					this.domainId = serverParams[0]; 
					this.serverUrl = serverParams[1];
					yAdParams.domainId = domainId;
					yAdParams.adServerUrl = serverUrl;
					setAdParams(yAdParams);
					isServerInitParamsExist = true;
				}
	        }
	        if (a != null && initParams != null) {
	        	initializer(yAdParams, a, isServerInitParamsExist);
	        }						
		} catch (Exception ex) {
            Logging.log(Log.getStackTraceString(ex));
        }	             
    }
    
	 /**
	  * Reconciles server-supplied init params ("domainId|serverUrl") with the current SDK state.
	  * It returns false when this call re-initialized the SDK and true when it did not. With a
	  * null context there are no preferences, so nothing happens and it returns true.
	  */
	 final boolean initializeHandler(String initParams,
				Context context) {
		
		boolean clientOverriding = false; 
		
		SharedPreferences adMarvelPrefs = getAdMarvelPreferences(context);	
		if (adMarvelPrefs != null) {
			
			// In server mode the SDK is re-initialized only when the stored server params are
			// missing or differ. Equal params leave the SDK untouched.
			if(serverInitDone){
				String storedServerParams = adMarvelPrefs.getString(serverInitParamsKey, null);
				if (storedServerParams == null || !initParams.equals(storedServerParams)) {
					storeServerInitParams(adMarvelPrefs, initParams);						
					YuMeAdParams yAdParams = new YuMeAdParams();
					setAdParams(yAdParams);
					// The new params take domainId and serverUrl from the fields, not from
					// initParams. setAdParams does not touch these two fields, so the order of
					// these steps does not matter.
					yAdParams.domainId = this.domainId;
					yAdParams.adServerUrl = this.serverUrl;				
					initializer(yAdParams, context, true);	
					clientOverriding = true;
				}
			}
			
			else if (clientInitDone) {
				// In client mode the new server params are compared with the stored client params.
				// On a mismatch the SDK is re-initialized. On a match the params are only stored
				// and the mode is marked as server, without calling the SDK again.
				String storedClientInitParams = adMarvelPrefs.getString(clientInitParamsKey, null);	
				if (storedClientInitParams == null || !initParams.equals(storedClientInitParams)) {
					storeServerInitParams(adMarvelPrefs, initParams);						
					YuMeAdParams yAdParams = new YuMeAdParams();
					setAdParams(yAdParams);
					yAdParams.domainId = this.domainId;
					yAdParams.adServerUrl = this.serverUrl;				
					// initializer records server mode only when YuMeSDK_Init succeeds.
					initializer(yAdParams, context, true);	
					clientOverriding = true;
				} else {
					storeServerInitParams(adMarvelPrefs, initParams);
					serverInitDone = true;
				}
			} 
			
			else if(!clientInitDone && !serverInitDone) {	
				storeServerInitParams(adMarvelPrefs, initParams);						
				YuMeAdParams yAdParams = new YuMeAdParams();
				setAdParams(yAdParams);
				yAdParams.domainId = this.domainId;
				yAdParams.adServerUrl = this.serverUrl;				
				initializer(yAdParams, context, true);	
				clientOverriding = true;				
			}
			
		}		
		return (!clientOverriding);	
	}    
    
	/*
	 * stores the server init params to the shared preferences
	 * @param prefs - sharedpreferences
	 * @param serverInitParams - server init params to store
	 */
	private void storeServerInitParams(SharedPreferences prefs, String serverInitParams) {
		if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	// commit writes synchronously, so the value is visible to the next read in this
	    	// process.
	    	editor.putString(serverInitParamsKey, serverInitParams);	
	        editor.commit();		        
		}
	}	
	
	/**
	 * stores the client init params when none are stored yet or the stored ones differ
	 * from the new client init params retrieved
	 * @param prefs - sharedpreferences
	 * @param clientInitParams - client init params which are updated with sharedpreferences
	 */
	private void updateIfDifferClientInitParams(SharedPreferences prefs, String clientInitParams) {
		if (prefs != null) {
			String storedClientInitParams = prefs.getString(clientInitParamsKey, null);			
            if ((storedClientInitParams == null) || (!storedClientInitParams.equals(clientInitParams))) {
    	        SharedPreferences.Editor editor = prefs.edit();	            
    	        editor.putString(clientInitParamsKey, clientInitParams);
                editor.commit();
            }			
		}
	}
    
    @Override
    public void create(Activity activity) {

    }

    /**
     * The context must be an Activity. Otherwise the cast throws, the exception is printed, and
     * both flags stay as they were. The listener is created once and stays bound to this adapter.
     * The SDK instance is static and shared by all adapters.
     */
    private void initializer(YuMeAdParams adParams, Context context, boolean isUsedForInit) {
    	boolean isInitReturned = false;
		try {
	    	Activity activity = (Activity) context;
	        if (adParams != null && activity  != null) {
	            if (interstitialListener == null) {
	                interstitialListener = new InternalYuMeInterstitialListener(this, activity);
	                interstitialListener.updateActivityContext(activity);
	            }
	            
	            if (yumeSdk == null) {
	                yumeSdk = new YuMeSDKInterfaceImpl();
	                Logging.log("YuMe adapter: YuMe SDK instantiated...");
	            }

	            isInitReturned = yumeSdk.YuMeSDK_Init(adParams, interstitialListener);
	            Logging.log("Initializing YuMe:" + isInitReturned + "; appId: " + adParams.domainId);  	
                
	        }	        
	        // The flags change only when init succeeds, and they are kept mutually exclusive:
	        // server mode when isUsedForInit is true, client mode otherwise.
	        if (isInitReturned) {
	        	if (isUsedForInit) {
	        		serverInitDone = true;
	    			clientInitDone = false;
	        	} else {
	        		serverInitDone = false;
	        		clientInitDone = true;
	        	}
	        }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }
    
    private SharedPreferences getAdMarvelPreferences(Context context) {
    	SharedPreferences preferences= null;    	
        if (context != null) {
        	preferences= context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        }
    	return preferences;
    }    
    
    /**
     * Parses "key:value,key:value". Keys match case-insensitively and unknown keys are ignored. An
     * entry without exactly one colon is dropped, including a value that itself contains ':'. For
     * a duplicate key, the last one wins. For example, "adTimeout:10,storagemode:internal" sets
     * adTimeout "10" and storageMode "internal". Fields whose keys are absent keep their earlier
     * values.
     */
    private void setAdParamValues(String params) {		
    	Logging.log("YuMe Adapter : setadParams");
		 if(params != null && params.length() > 0) {
			 String[] paramsMap = params.split(",");
			 Map yumeParams = new HashMap();
			 for(int i = 0;  i < paramsMap.length; i++) {
				String[] mapEntry = paramsMap[i].split(":");
				if(mapEntry.length == 2 && mapEntry[0] != null &&  mapEntry[1] != null) {					
					yumeParams.put(mapEntry[0], mapEntry[1]);
				}					
			 }
			 Iterator iterator = yumeParams.entrySet().iterator();
			 while (iterator.hasNext()) {
		        Map.Entry entry = (Map.Entry) iterator.next();
		        Logging.log("Parsing entry :" + (String)entry.getKey() + " : " + (String)entry.getValue());
		        if(((String)entry.getKey()).equalsIgnoreCase("storageSize")) {
		        	storageSize = (String)entry.getValue();		        	
		        } else if(((String)entry.getKey()).equalsIgnoreCase("adTimeout")) {
		        	adTimeout = (String)entry.getValue();		        	
		        } else if(((String)entry.getKey()).equalsIgnoreCase("videoTimeout")) {
		        	videoTimeout = (String)entry.getValue();		        	
		        }  else if(((String)entry.getKey()).equalsIgnoreCase("adblocktype")) {
		        	adBlockType = (String)entry.getValue();		        	
		        } else if(((String)entry.getKey()).equalsIgnoreCase("sdkusagemode")) {
		        	sdkUsageMode = (String)entry.getValue();		        	
		        } else if(((String)entry.getKey()).equalsIgnoreCase("storagemode")) {
		        	storageMode = (String)entry.getValue();		        	
		        }
		        iterator.remove(); 
			 }			 
		 }
    }
    
    /**
     * Copies the string options onto the SDK params. Empty or null options leave the params
     * unchanged. Numbers that fail to parse are printed and skipped.
     */
    final void setAdParams(YuMeAdParams adParams) {
    	Logging.log("YuMe Adapter: setAdParams");
    	if(adParams != null) {    		
    		// set storage size
    		if(storageSize != null && storageSize.length() > 0) {
    			try {
    				adParams.storageSize = Float.parseFloat(storageSize);
    			} catch (Exception ex) {
    				ex.printStackTrace();
    			}
    			
    		}
    		// set ad timeout; accept if between 4 to 60
    		if(adTimeout != null && adTimeout.length() > 0) {
    			try {
    				int timeout = Integer.parseInt(adTimeout);
    				// Out-of-range values are dropped silently. For example, 3 is rejected here,
    				// while the same 3 is accepted as a video timeout below.
    				if(timeout >= 4 && timeout <= 60) {
    					adParams.adTimeout = timeout;
    				}    				
    			} catch (Exception ex) {
    				ex.printStackTrace();
    			}    			
    		}
    		// set video timeout; accept if between 3 to 60
    		if(videoTimeout != null && videoTimeout.length() > 0) {
    			try {
    				int timeout = Integer.parseInt(videoTimeout);
    				if(timeout >= 3 && timeout <= 60) {
    					adParams.videoTimeout = timeout;
    				}    				
    			} catch (Exception ex) {
    				ex.printStackTrace();
    			}    			
    		}    		
    		if(adBlockType != null && adBlockType.length() > 0) {
    			if(adBlockType.equalsIgnoreCase("preroll")) {
    				adParams.eAdBlockType = YuMeAdBlockType.PREROLL;
    			} else if(adBlockType.equalsIgnoreCase("postroll")) {
    				adParams.eAdBlockType = YuMeAdBlockType.POSTROLL;
    			} else if(adBlockType.equalsIgnoreCase("midroll")) {
    				adParams.eAdBlockType = YuMeAdBlockType.MIDROLL;
    			} else if(adBlockType.equalsIgnoreCase("none")) {
    				adParams.eAdBlockType = YuMeAdBlockType.NONE;
    			} else {
    				adParams.eAdBlockType = YuMeAdBlockType.PREROLL;
    			}
    		}
    		if(sdkUsageMode != null && sdkUsageMode.length() > 0) {
    			if(sdkUsageMode.equalsIgnoreCase("prefetch")) {
    				adParams.eSdkUsageMode = YuMeSdkUsageMode.PREFETCH_MODE;
    			} else if(sdkUsageMode.equalsIgnoreCase("streaming")) {
    				adParams.eSdkUsageMode = YuMeSdkUsageMode.STREAMING_MODE;
    			} else if(sdkUsageMode.equalsIgnoreCase("none")) {
    				adParams.eSdkUsageMode = YuMeSdkUsageMode.NONE;
    			} else {
    				adParams.eSdkUsageMode = YuMeSdkUsageMode.PREFETCH_MODE;
    			}
    		}
    		if(storageMode != null && storageMode.length() > 0) {
    			if(storageMode.equalsIgnoreCase("internal")) {
    				adParams.eStorageMode = YuMeStorageMode.INTERNAL_STORAGE;
    			} else if(storageMode.equalsIgnoreCase("external")) {
    				adParams.eStorageMode = YuMeStorageMode.EXTERNAL_STORAGE;
    			} else if(storageMode.equalsIgnoreCase("none")) {
    				adParams.eStorageMode = YuMeStorageMode.NONE;
    			}
    		}
    	}
    }
      
    /**
     * Returns false only when preferences exist and hold no server entry. A null prefs yields
     * true.
     */
    private boolean canInitilizewithServerInitParams(SharedPreferences prefs){
    	boolean canInit = true;
		if (prefs != null) {	
			String existingInitParams = prefs.getString(serverInitParamsKey, null);
			if(existingInitParams == null) {
				canInit = false;
			}
		}
		return canInit;
    }
    
    @Override
    public void start(Activity activity, View notificationView) {

    }

    @Override
    public void stop(Activity activity, View notificationView) {

    }

    @Override
    public void destroy(View notificationView) {

    }

    @Override
    public void pause(Activity activity, View notificationView) {
    	// The running ad is not stopped during back-key handling. A null SDK throws, and the
    	// exception is only logged.
    	if(!backKeyPressed) {
            try 
            {  
                //Stops any running ad
                yumeSdk.YuMeSDK_StopAd();
               
            } 
            catch (YuMeException e) {
                Logging.log(e.getMessage());     
            }
            catch (Exception ex ) {
                Logging.log(ex.getMessage());
            }    		
    	}
    	
    }

    @Override
    public void resume(Activity activity, View notificationView) {
    
    }

    @Override
    protected View requestNewAd(AdMarvelAdapterListener adMarvelAdapterListener, Context context, AdMarvelAd adMarvelAd, Map map, int width, int height) {

        return null;
    }

    @Override
    public void handleNotice() {

    }

    @Override
    public void handleImpression() {

    }

    @Override
    public void handleClick() {

    }

    /**
     * With an Activity context, the request task is handed to runOnUiThread. On the UI thread it
     * runs at once. On another thread it is queued, and the availability check below runs before
     * it.
     */
    @Override
    protected void requestIntersitialNewAd(AdMarvelInterstitialAdapterListener adMarvelInterstitialAdapterListener, Context context, AdMarvelAd adMarvelAd,
            Map map, int width, int height) {
    	Logging.log("YuMe Adapter : requestIntersitialNewAd");
    	
    	if(context != null && context instanceof Activity) {
    		Activity activity = (Activity) context;
    		if(activity != null && adMarvelAd != null && adMarvelAd.getAppId() != null) {
    			activity.runOnUiThread(new RequestInterstitialTask(this, adMarvelAd, activity, adMarvelInterstitialAdapterListener));
    		}
    	} else if (!clientInitDone && !serverInitDone) {
        	Logging.log("YuMe : requestIntersitialNewAd - Activity context not found.");
        	adMarvelInterstitialAdapterListener.onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.YUME, adMarvelAd.getAppId(), 205, AdMarvelUtils
                    .getErrorReason(205), adMarvelAd);
            Logging.log("YuMe Adapter : onFailedToReceiveInterstitialAd");    		
    	}    	
    	
        if (adMarvelAd != null) {
            if (interstitialListener != null) {
                interstitialListener.updateListener(adMarvelInterstitialAdapterListener, adMarvelAd, context);
            }
            
            // Any exception here is reported as error 205, including a null SDK or listener.
            try {
	            if(yumeSdk.YuMeSDK_IsAdAvailable()) {
	            	interstitialListener.onReceiveAd();
	            } else {
	            	adMarvelInterstitialAdapterListener.onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.YUME, adMarvelAd.getAppId(), 205, AdMarvelUtils
	                        .getErrorReason(205), adMarvelAd);
	                Logging.log("YuMe Adapter : Ad is not ready");
	            }
            } catch(Exception e) {
            	Logging.log(e.getMessage());
            	adMarvelInterstitialAdapterListener.onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.YUME, adMarvelAd.getAppId(), 205, AdMarvelUtils
                        .getErrorReason(205), adMarvelAd);
                Logging.log("YuMe Adapter : Ad is not ready");            	            	
            }
        }
        

    }

    @Override
    public Object requestNativeAd(AdMarvelAdapterListener adMarvelAdapterListener, Object adapterConfig) {

        return null;
    }

    /**
     * Returns true only when the SDK reports an ad and ShowAd does not throw. Without network the
     * interstitial is closed, through the listener if there is one or by finishing the activity
     * otherwise.
     */
    @Override
    protected boolean displayInterstitial(Activity activity, String style, boolean newActivity) {

        Logging.log("YuMe SDK Adapter - displayInterstitial");    
        if (activity != null) {
            if (interstitialListener != null) {
                interstitialListener.updateActivityContext(activity);
            }

            if (!AdMarvelUtils.isNetworkAvailable(activity)) {
                Logging.log("YuMe SDK Adapter - closing ad due to internet unavailability");
                
                if (interstitialListener != null) {
                    interstitialListener.closeInterstitial();
                }
                else {
                    activity.finish();
                }
                
                return false;
            }
            
            ViewGroup contentView = (ViewGroup) activity.getWindow().findViewById(android.R.id.content);
            
            FrameLayout previousLayout = adLayout;
            adLayout = new FrameLayout(activity);
            // This needs the window's android.R.id.content view to exist.
            calculateStatusBarAndTitleBarHeight(activity);
        	
        	if (contentView != null) { 
        		contentView.removeView(previousLayout);
        		// addView gives the new layout default params, so the resize below sets it to the
        		// display size instead of the 1000x1000 fallback.
        		contentView.addView(adLayout);
        	}
        	
        	//Resizing AdLayout
        	resizeAdLayout(activity);     	
        	
        	//Show Ad 
            try {
            	if(yumeSdk != null && yumeSdk.YuMeSDK_IsAdAvailable()) {
            		yumeSdk.YuMeSDK_ShowAd(adLayout);
	            	// The forced orientation is applied after the ad is shown, and the layout is
	            	// resized again to follow it.
	            	if (orientation != null) {
	    				if (orientation.equalsIgnoreCase("Portrait")) {
	    					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	    					
	    					resizeAdLayout(activity);	    					
	    				} else if (orientation.equalsIgnoreCase("Landscape")) {
	    					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);	    					
	    					resizeAdLayout(activity);	    					
	    				} 
	    			}
            		return true;
            	} 
            } catch (Exception ex) {
            	Logging.log(ex.getMessage());
            }
        }
        
        return false;
    }

    /**
     * Every option field is replaced from the network tag's attributes on each load. A missing or
     * empty domainid or serverurl marks the ad as error 306. The actual load runs on the activity
     * saved by initialize. If that activity has been collected, nothing is loaded.
     */
    @Override
    protected AdMarvelAd loadAd(AdMarvelAd adMarvelAd, AdMarvelXMLReader xmlReader) {

    	    	
        Logging.log("YuMe SDK Adapter - loadAd");

        // Read the appId and serverurl from AdNetwork Tag of the XML.                
        AdMarvelXMLElement adMarvelXMLElement = xmlReader.getParsedXMLData();
        this.domainId = (String)adMarvelXMLElement.getAttributes().get("domainid");
        this.serverUrl = (String)adMarvelXMLElement.getAttributes().get("serverurl");
		this.adBlockType =  (String)adMarvelXMLElement.getAttributes().get("adblocktype");
		this.adTimeout = (String)adMarvelXMLElement.getAttributes().get("adtimeout");
		this.videoTimeout = (String)adMarvelXMLElement.getAttributes().get("videotimeout");
		this.sdkUsageMode = (String)adMarvelXMLElement.getAttributes().get("sdkusagemode");
		this.storageMode = (String)adMarvelXMLElement.getAttributes().get("storagemode");
		this.storageSize = (String)adMarvelXMLElement.getAttributes().get("storagesize");
		this.orientation = (String) adMarvelXMLElement.getAttributes().get("orientation");
		
        if (domainId != null && domainId.length() > 0 && serverUrl != null && serverUrl.length() > 0) {
            // The YuMe domain id serves as the AdMarvel app id.
            adMarvelAd.setAppId(domainId);  
        
            Activity activity = null;
            if(activityRef != null) {
            	activity = (Activity) activityRef.get();	            	
            }  
            
            if (activity != null) {
            	activity.runOnUiThread(new LoadAdTask(this, activity));	    	
	    	} else if (!clientInitDone && !serverInitDone) {
	        	Logging.log("YuMe : Load Ad - Activity context not found.");
	    	}
        } else {
            
            adMarvelAd.setAdType(AdMarvelAd.AdType.ERROR);
            adMarvelAd.setErrorCode(306);
            adMarvelAd.setErrorReason("Missing SDK YuMe AppId");
        }
        
        return adMarvelAd;
    }

    @Override
    public int getAdAvailablityStatus(String appId, Context context) {
      
        return getAdAvailablityStatus();
    }

    @Override
    public void handleConfigChanges(Activity activity, Configuration newConfig) {
    	Logging.log("YuMe Adapter - handleConfigChanges");
        
		// A forced orientation is re-requested on every config change. Otherwise the layout is
		// resized only for portrait and landscape.
		if (orientation != null && orientation.equalsIgnoreCase("Portrait") && activity != null) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			resizeAdLayout(activity);			
		} else if (orientation != null && orientation.equalsIgnoreCase("Landscape") && activity != null){				    
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			resizeAdLayout(activity);  
		} else if(newConfig != null) {		
	        switch (newConfig.orientation) {
	        case Configuration.ORIENTATION_LANDSCAPE:
	        	Logging.log("Yume Adapter : handleConfigChanges : ORIENTATION_LANDSCAPE");	        	
	        	resizeAdLayout(activity);		        	
	            break;
	        case Configuration.ORIENTATION_PORTRAIT:
	        	Logging.log("Yume Adapter : handleConfigChanges : ORIENTATION_PORTRAIT");	        	
	        	resizeAdLayout(activity);
	            break;        	   
	        case Configuration.ORIENTATION_SQUARE:
	        	Logging.log("Yume Adapter : handleConfigChanges : ORIENTATION_SQUARE");	            
	            break;        	   
	        case Configuration.ORIENTATION_UNDEFINED:
	        	Logging.log("Yume Adapter : handleConfigChanges : ORIENTATION_UNDEFINED");	            
	            break;               
	        default:
	            break;        	
	        }
		}
		
    }

    @Override
    public Object loadNativeAd(Object nativeObject, AdMarvelXMLReader xmlReader) {
        
        return null;
    }

    @Override
    protected void forceCloseFullScreenAd(Activity activity) {

    }

    @Override
    protected void cleanupView(View contentView) {
       

    }

    // 0 = ad available, 1 = not initialized, 2 = no fill
    @Override
    public int getAdAvailablityStatus() {

        int status = 2;
        if(!clientInitDone && !serverInitDone) {
        	status = 1;
        } else {
	        try {
	            if(yumeSdk.YuMeSDK_IsAdAvailable()) {
	                status = 0;
	            }
	        } 
	        catch (Exception ex) {
	            // An SDK exception counts as no fill (2), not as uninitialized.
	            status = 2;
	            Logging.log(ex.getMessage());
	        }
        }
        
        return status;
    }

    @Override
    public void handleBackKeyPressed(Activity activity) {
    	// backKeyPressed is cleared only when YuMeSDK_BackKeyPressed returns without throwing.
    	// While it is set, pause does not stop the ad.
    	backKeyPressed = true;
        try 
        {  
            yumeSdk.YuMeSDK_BackKeyPressed();
            backKeyPressed = false;
        } 
        catch (YuMeException e) {
            Logging.log(e.getMessage());     
        }
        catch (Exception ex ) {
            Logging.log(ex.getMessage());
        }
    }

    @Override
    public void setUserId(String userId) {

    }

    @Override
    public void registerViewForInteraction(View adContainer) {

    }

    @Override
    public void unregisterView() {

    }

    @Override
    public void notifyAddedToListView(View nativeAd) {

    }

    // Resizes the ad layout to the display size
    void resizeAdLayout(Activity activity) {
		if (activity != null) {
			Display display = activity.getWindowManager().getDefaultDisplay();
			DisplayMetrics metrics = new android.util.DisplayMetrics();
			display.getMetrics(metrics);
			int width = metrics.widthPixels;
			int height = metrics.heightPixels;
			if (adLayout != null) {
				ViewGroup.LayoutParams layoutParams = adLayout.getLayoutParams();
				if (layoutParams == null) {
					layoutParams = new FrameLayout.LayoutParams(1000, 1000);
				} else {
					layoutParams.width = width;
					layoutParams.height = height;
				}
				adLayout.setLayoutParams(layoutParams);
				
				Logging.log("YuME adapter: resizeAdLayout: Resizing FLayout: Width: " + adLayout.getLayoutParams().width + ", Height: " +
						adLayout.getLayoutParams().height);
			}
		}
	}
    
    /**
     * Derives the bar heights from the visible frame and the content top. For example, with frame
     * top 50, content top 146 and frame bottom equal to the display height, title = 96 and total =
     * 146. With content top 0, the total is 0.
     */
    private void calculateStatusBarAndTitleBarHeight(Activity activity) {
		Rect rectgle = new Rect();
		Window window = activity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
		int statusBarHeight = rectgle.top;
		int contentViewTop = window.findViewById(android.R.id.content).getTop();
		int titleBarHeight = 0;

		if(contentViewTop > 0) {
			titleBarHeight = contentViewTop - statusBarHeight;
		} else {
			titleBarHeight = 0;
		}
		
		if(contentViewTop == 0) {
			statusBarHeight = 0;
		}
		
		WindowManager manager = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		
		// When the frame ends above the display bottom, the gap (for example 1920 - 1800 = 120)
		// counts as the status bar, and only the title bar goes into the total.
		if(rectgle.bottom < display.getHeight()) {
			statusBarHeight = display.getHeight() - rectgle.bottom;
			statusBarAndTitleBarHeight = titleBarHeight;
		} else {
			statusBarAndTitleBarHeight = statusBarHeight + titleBarHeight;
		}
		
		Logging.log("YuMe adapter: Status Bar Height: " + statusBarHeight + ", Title Bar Height: " + titleBarHeight);
		Logging.log("YuMe adapter: Status Bar & Title Bar Height: " + statusBarAndTitleBarHeight);
    }

}
