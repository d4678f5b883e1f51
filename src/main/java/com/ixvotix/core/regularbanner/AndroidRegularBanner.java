/*
 * Base for banner ads that adds a view to, and removes it from, a RelativeLayout held by
 * ServiceRegistry, placing it at the bottom centre. showBanner and hideBanner flip a volatile
 * shown flag on the calling thread and post the layout change to the UI thread through
 * ThreadManager. A repeated call in the same state does nothing. Clicks reach the subclass's
 * nativeOnClick on the game thread.
 */
package com.ixvotix.core.regularbanner;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixvotix.core.ZAdContext;
import com.platform.core.ServiceRegistry;
import com.platform.core.ZLog;
import com.zf3.threads.ThreadManager;

@SuppressWarnings("unused")
public abstract class AndroidRegularBanner
{
	protected final ZAdContext m_context;
	/**
	 * Set before the UI work is posted, so it holds the requested state, which the layout may not
	 * match yet.
	 */
	private volatile boolean m_adIsShown = false;

	public AndroidRegularBanner(final ZAdContext context)
	{
		m_context = context;
	}

	protected void addView(final View view)
	{
		final RelativeLayout view_layout = ServiceRegistry.getInstance().get(RelativeLayout.class);
		if (view_layout == null)
		{
			ZLog.errorMessage("Ads", "Layout is not set.");
		}
		else
		{
			view_layout.addView(view);
		}
	}

	/**
	 * Only clears the flag; any view still in the layout is not removed here.
	 */
	protected void destroyBanner()
	{
		m_adIsShown = false;
	}

	protected RelativeLayout.LayoutParams getLayoutParams()
	{
		final RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// Pins the banner to the parent's bottom edge and centres it horizontally, sized to the ad
		// view's content.
		adViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		adViewParams.alignWithParent = true;

		return adViewParams;
	}

	protected Activity getMainActivity()
	{
		return ServiceRegistry.getInstance().getActivity();
	}

	protected void hideBanner(final View view)
	{
		if (m_adIsShown)
		{
			// The flag is cleared now, while removal happens later on the UI thread and is skipped
			// for a null view.
			m_adIsShown = false;

			runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (view != null)
					{
						removeView(view);
					}
				}
			});
		}
	}

	protected abstract void nativeOnClick();

	protected void onClick()
	{
		runOnGameThread(new Runnable()
		{
			@Override
			public void run()
			{
				nativeOnClick();
			}
		});
	}

	protected void removeView(final View view)
	{
		final RelativeLayout view_layout = ServiceRegistry.getInstance().get(RelativeLayout.class);
		if (view_layout == null)
		{
			ZLog.errorMessage("Ads", "Layout is not set.");
		}
		else
		{
			view_layout.removeView(view);
		}
	}

	protected void runOnGameThread(final Runnable runnable)
	{
		final ThreadManager threadManager = ServiceRegistry.getInstance().get(ThreadManager.class);
		// When no ThreadManager is registered, the runnable is logged and dropped, and
		// runOnUiThread does the same.
		if (threadManager == null)
		{
			ZLog.errorMessage("Ads", "Thread manager is not set.");
			return;
		}

		threadManager.runOnGameThread(runnable);
	}

	protected void runOnUiThread(final Runnable runnable)
	{
		final ThreadManager threadManager = ServiceRegistry.getInstance().get(ThreadManager.class);
		if (threadManager == null)
		{
			ZLog.errorMessage("Ads", "Thread manager is not set.");
			return;
		}

		threadManager.runOnUIThread(runnable);
	}

	protected void showBanner(final View view)
	{
		// Same as the two-argument form with no extra action.
		showBanner(view,null);
	}

	protected void showBanner(final View view, final Runnable extraAction)
	{
		// extraAction runs on the UI thread after the view is added, and not at all for a null
		// view. The flag is still set in that case, so hideBanner must run before another show has
		// any effect.
		if (!m_adIsShown)
		{
			m_adIsShown = true;
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (view != null)
					{
						addView(view);

						if (extraAction != null)
						{
							extraAction.run();
						}
					}

				}
			});
		}
	}
}
