package com.zaldelix.ctr;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import com.zaldelix.ctr.mappicker.MapPicker;
import com.zf.ZResourceLoader;

/**
 * The game's resource loader, beside the map picker of its screen.
 */
public class CtrResourceLoader extends ZResourceLoader {
	/** The loader takes its activity from ServiceRegistry, as ZResourceLoader does. */
	public CtrResourceLoader(Activity activity, GLSurfaceView view, MapPicker mapPicker) {
	}
}
