/*
 * Reads device, app and carrier details through the Activity given at construction and returns
 * each one as a string or an int. When a lookup fails, the id and app methods return "UNDEFINED"
 * and the carrier methods return an empty string. getInstalledApps filters the installed package
 * list against a fixed prefix and a caller-supplied list, and always ends the result with this
 * app's own entry.
 */
package com.zf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("all")
public class ZSystemInfo {
	private static final String TAG = "ZSystemInfo";
	
	/**
	 * Every lookup reads from this Activity, so it must be non-null before any method is called.
	 */
	protected Activity activity;
	
	public ZSystemInfo(Activity activity) {
		this.activity = activity;
	}
	
	public String getAndroidId() {
		// A null ANDROID_ID is mapped to "UNDEFINED" rather than passed on.
		String androidId = Settings.Secure.getString(this.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId != null)
			return androidId;
		
		return "UNDEFINED";
	}

	public String getAppName() {
		// Any exception during the lookup, not only a missing package, yields "UNDEFINED".
		try {
		ApplicationInfo applicationInfo = this.activity.getApplicationInfo();
		PackageManager packageManager = this.activity.getPackageManager();
		// getApplicationLabel returns a CharSequence, which may be styled text rather than a String.
		return packageManager.getApplicationLabel(applicationInfo).toString();
		} catch (Exception e) {
			return "UNDEFINED";
		}
	}

	public String getAppVersion() {
		// Only a missing package is caught; if no version name is declared, versionName comes back
		// as null.
		try {
		return this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "UNDEFINED";
		}
	}
	
	public String getBuildNumber() {
		try {
		// The integer version code is returned as its decimal string, so 42 becomes "42".
		int   appVerCode = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0).versionCode;
		return Integer.toString(appVerCode);
		} catch (PackageManager.NameNotFoundException e) {
			return "UNDEFINED";
		}
	}
 
	
	public String getCarrierId() {
		TelephonyManager manager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		
		// getSimOperator gives the SIM's MCC+MNC digits; a missing service or a null value becomes
		// "".
		String carrierId = manager != null ? manager.getSimOperator() : null;
		
		return carrierId == null ? "" : carrierId;
	}
	
    public String getCarrierName() { 
    	TelephonyManager manager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
         String carrierName = manager != null ? manager.getSimOperatorName() : null; 
         
         return carrierName == null ? "" : carrierName; 
     }
    
    /**
     * Example: names = ["a.b"], and the installed packages are this app, "a.b" at version 2 and
     * "x.y". The loop keeps only "a.b:2", and the final step appends this app, giving ["a.b:2",
     * ownPackage + ":1.13.0"].
     */
    public String[] getInstalledApps(ArrayList names)
    {
    	final String packageName = getPackageName();
    	boolean                 acceptPackage = false;
    	
    	List <String>       packs = new ArrayList<String>();
    	final PackageManager    pm = this.activity.getPackageManager();
    	List<PackageInfo> packList = pm.getInstalledPackages(0);
    	
    	for (int i=0; i < packList.size(); i++)
    	{	    		
    		PackageInfo   packInfo = packList.get(i);
    		String installedPackageName = packInfo.packageName;
    		// A package is kept when it starts with the fixed prefix, or failing that when the raw
    		// names list contains it (compared with equals); a null list matches nothing.
    		acceptPackage = installedPackageName.startsWith("com.zaldelix");
    		if (!acceptPackage)
    	    	acceptPackage = (names != null)? names.contains(installedPackageName) : false;
   
    		// This app is skipped here because it is appended after the loop with a fixed version
    		// string; a null versionName would appear as "name:null".
    		if (acceptPackage && !installedPackageName.equals(packageName))
    		if (installedPackageName.length() > 0)
    			packs.add(installedPackageName+":"+packInfo.versionName);
    	}
    	
		// This entry is added whatever the filter matched, so the array is never empty.
		packs.add(packageName+":"+"1.13.0");
		String[] result = new String[packs.size()];
		packs.toArray(result);
		
		return result;
    }

	public int getOSVersionAsInt() {
		return Build.VERSION.SDK_INT;
	}
	
	public String getPackageName()	{
		return this.activity.getPackageName();
	}
	
	public boolean  haveApplicationInstalled(String  packageName) {
		final PackageManager pm = activity.getPackageManager();
		boolean    found = false;		
		
		try {
			
		    // The returned info is discarded; only whether NameNotFoundException is thrown
		    // matters.
		    pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		    found = true;
			    
		} catch (PackageManager.NameNotFoundException e) {
			
			found = false;
		}
		
		return found;
	}
}
