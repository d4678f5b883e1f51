/*
 * Gathers device, app and settings data for ad code, and owns the shared ad event bus and a
 * two-thread scheduler. initialize() builds an instance and registers it with ServiceRegistry, and
 * the constructor also wipes the ads_cache folder under the app files directory. Most getters read
 * the Context or Activity from ServiceRegistry on each call, so the registry must already hold
 * them. Targeting, COPPA and location consent come from a registered AndroidAdSettings. When that
 * object is absent, each of those methods logs an error and returns a fixed fallback.
 */
package com.ixvotix.core;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import com.platform.core.ServiceRegistry;
import com.platform.core.ZLog;
import com.zf3.threads.ThreadManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusBuilder;

public class ZAdContext
{
	/**
	 * Seconds that getTargetParametersOnGlThread waits for the game thread before it gives up and
	 * returns an empty map.
	 */
	private static final int s_maxTargetParametersTimeout = 3;

	public enum Orientation
	{
		Portrait,
		Landscape,
		Both
	}

	private final EventBus m_eventBus;
	private final ScheduledExecutorService m_adThreadScheduler;
	private final AdvertisingId m_advertisingId;

	private ZAdContext()
	{
		// Events that have no subscriber are neither logged nor re-posted, so ad code can post
		// events that nothing listens to without noise.
		final EventBusBuilder eventBusBuilder = EventBus.builder();
		eventBusBuilder.logNoSubscriberMessages(false);
		eventBusBuilder.sendNoSubscriberEvent(false);
		m_eventBus = eventBusBuilder.build();
		// Two worker threads serve runOnAdThread and any caller of getAdThreadScheduler.
		m_adThreadScheduler = Executors.newScheduledThreadPool(2);
		m_advertisingId = new AdvertisingId(this);

		// getCacheFileDir creates the folder if it is missing, so when that succeeds this call
		// deletes it again. After construction the folder is gone until the next getCacheFileDir
		// call recreates it empty.
		deleteRecursive(getCacheFileDir());
	}

	/**
	 * Deletes children depth-first, then the item itself, and returns false for null or missing
	 * input. The && short-circuits, so after the first child that fails to delete, the remaining
	 * children and the parent are kept.
	 */
	private static boolean deleteRecursive(final File fileOrDirectory)
	{
		if (fileOrDirectory == null || !fileOrDirectory.exists())
		{
			return false;
		}

		boolean successfullyDeleted = true;

		if (fileOrDirectory.isDirectory())
		{
			final File[] files = fileOrDirectory.listFiles();
			for (final File file : files)
			{
				successfullyDeleted = successfullyDeleted && deleteRecursive(file);
			}
		}

		if (successfullyDeleted)
		{
			return fileOrDirectory.delete();
		}
		else
		{
			return false;
		}
	}

	public static void initialize()
	{
		// Each call builds a new instance, so the cache folder is cleared again every time this
		// runs.
		ServiceRegistry.getInstance().registerInstance(new ZAdContext());
	}

	private boolean permissionGranted(final String permission)
	{
		final Context context = ServiceRegistry.getInstance().getContext();
		// Runtime permission check against the Context held by ServiceRegistry.
		return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public final EventBus getAdEventBus()
	{
		return m_eventBus;
	}

	public ScheduledExecutorService getAdThreadScheduler()
	{
		return m_adThreadScheduler;
	}

	public String getAdvertisingId()
	{
		return m_advertisingId.get();
	}

	public String getAppVersion()
	{
		final Context context = ServiceRegistry.getInstance().getContext();
		final PackageManager packageManager = context.getPackageManager();
		final String packageName = context.getPackageName();

		try
		{
			// Flag 0 asks only for the base PackageInfo. If the app's own package is not found,
			// the method returns an empty string.
			final PackageInfo p = packageManager.getPackageInfo(packageName, 0);

			return p.versionName;
		}
		catch (final PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Returns filesDir/ads_cache and creates a single directory level with mkdir when it is
	 * missing. It returns null if creation fails, so callers must handle null.
	 */
	public final File getCacheFileDir()
	{
		final Context context = ServiceRegistry.getInstance().getContext();
		final File file = new File(context.getFilesDir() + "/ads_cache");

		if (!file.exists())
		{
			if (file.mkdir())
			{
				return file;
			}
			else
			{
				ZLog.debugMessage("Ads", "Can't create directory.");
				return null;
			}
		}

		return file;
	}

	public Location getCurrentGeoLocation()
	{
		// A location is returned only when a location permission is granted and the settings allow
		// it; see isLocationAllowed.
		if (!isLocationAllowed())
		{
			return null;
		}

		final ServiceRegistry services = ServiceRegistry.getInstance();
		final Context context = services.getContext();
		final LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

		if (locationManager != null)
		{
			// Uses the network provider's last cached fix, which is null if that provider has
			// none. Any exception, such as a permission revoked in the meantime, yields null.
			try
			{
				//noinspection MissingPermission
				return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			catch (final Exception e)
			{
				ZLog.warning("Ads", "Geolocation permission is not granted.");
				return null;
			}
		}

		return null;
	}

	@SuppressWarnings("WeakerAccess")
	@SuppressLint("SwitchIntDef")
	public Orientation getPreferredDeviceOrientation()
	{
		final Activity activity = ServiceRegistry.getInstance().getActivity();
		final PackageManager pm = activity.getPackageManager();

		try
		{
			// Reads the screenOrientation declared for the current activity's component.
			final int orientation = pm.getActivityInfo(activity.getComponentName(), 0 ).screenOrientation;

			// The four landscape constants and the four portrait constants map to their enum
			// value. Anything else, such as unspecified or plain sensor, becomes Both.
			switch (orientation) {
				case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
				case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
					return Orientation.Landscape;
				case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
				case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
					return Orientation.Portrait;
				default:
					return Orientation.Both;
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			return Orientation.Both;
		}
	}

	public int getScreenWidthInDip()
	{
		final Activity mainActivity = ServiceRegistry.getInstance().getActivity();
		if (mainActivity != null)
		{
			// Pixels divided by density, truncated by the int cast: 1080 px at density 2.625 gives
			// 411.43, returned as 411. A missing activity returns 0.
			return (int)(mainActivity.getResources().getDisplayMetrics().widthPixels / mainActivity.getResources().getDisplayMetrics().density);
		}

		return 0;
	}

	public Map<String, String> getTargetParameters()
	{
		AndroidAdSettings androidAdSettings = ServiceRegistry.getInstance().get(AndroidAdSettings.class);
		if (androidAdSettings != null)
		{
			return androidAdSettings.nativeGetTargetParameters();
		}
		else
		{
			ZLog.errorMessage("Ads", "`getTargetParameters` was called before C++ plugin initialization.");
			return new HashMap<>();
		}
	}

	@SuppressWarnings("WeakerAccess")
	public Map<String, String> getTargetParametersOnGlThread()
	{
		// Wraps getTargetParameters so that the native settings call runs on the game thread while
		// the calling thread blocks for the result.
		final FutureTask<Map<String, String>> futureTask = new FutureTask(new Callable<Map<String, String >>()
		{
			@Override
			public Map<String, String> call()
			{
				return getTargetParameters();
			}
		});

		// With no ThreadManager the task is never started, so the get below waits the full timeout
		// and then returns an empty map.
		final ThreadManager threadManager = ServiceRegistry.getInstance().get(ThreadManager.class);
		if (threadManager != null)
		{
			threadManager.runOnGameThread(futureTask);
		}

		try
		{
			// A timeout, an interruption or an exception thrown by getTargetParameters all fall
			// back to an empty map.
			return futureTask.get(s_maxTargetParametersTimeout, TimeUnit.SECONDS);
		}
		catch (Exception error)
		{
			error.printStackTrace();
			return new HashMap<>();
		}
	}

	public boolean hasInternetConnection()
	{
		final Activity activity = ServiceRegistry.getInstance().getActivity();
		final ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the presence of an active network is tested; its connection state is not checked.
		final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		return activeNetwork != null;
	}

	public boolean isCoppaRestricted()
	{
		AndroidAdSettings androidAdSettings = ServiceRegistry.getInstance().get(AndroidAdSettings.class);
		if (androidAdSettings != null)
		{
			return androidAdSettings.nativeIsCoppaRestricted();
		}
		else
		{
			ZLog.errorMessage("Ads", "`isCoppaRestricted` was called before C++ plugin initialization.");
			// Without settings, the user is treated as COPPA-restricted.
			return true;
		}
	}

	public boolean isDebug()
	{
		return true;
	}

	public boolean isLocationAllowed()
	{
		// Either the coarse or the fine permission is enough. With neither, the settings are not
		// consulted.
		if (!permissionGranted(ACCESS_COARSE_LOCATION) && !permissionGranted(ACCESS_FINE_LOCATION))
		{
			return false;
		}

		AndroidAdSettings androidAdSettings = ServiceRegistry.getInstance().get(AndroidAdSettings.class);
		if (androidAdSettings != null)
		{
			return androidAdSettings.nativeIsLocationAllowed();
		}
		else
		{
			ZLog.errorMessage("Ads", "`isLocationAllowed` was called before C++ plugin initialization.");
			return false;
		}
	}

	public boolean isTablet()
	{
		final Activity mainActivity = ServiceRegistry.getInstance().getActivity();
		if (mainActivity != null)
		{
			final DisplayMetrics metrics = mainActivity.getResources().getDisplayMetrics();
			final float widthDpi = metrics.xdpi;
			final float heightDpi = metrics.ydpi;
			// Physical size comes from the x and y dpi. At 400 dpi, 1080x1920 px is 2.7x4.8 in, a
			// diagonal of about 5.5, so not a tablet. At 240 dpi, 1200x1920 px is 5x8 in, a
			// diagonal of about 9.4, so a tablet.
			final float widthInches = metrics.widthPixels / widthDpi;
			final float heightInches = metrics.heightPixels / heightDpi;
			final double diagonalInches = Math.sqrt(widthInches * widthInches + heightInches * heightInches);

			// A tablet needs both a width of at least 600 px and a diagonal above 6.5 inches, and
			// the width is checked first.
			if (metrics.widthPixels < 600)
			{
				return false;
			}

			if (diagonalInches > 6.5)
			{
				return true;
			}
		}

		return false;
	}

	public void runOnAdThread(final Runnable runnable)
	{
		// Zero delay: the runnable starts as soon as one of the two pool threads is free.
		m_adThreadScheduler.schedule(runnable, 0, TimeUnit.SECONDS);
	}
}
