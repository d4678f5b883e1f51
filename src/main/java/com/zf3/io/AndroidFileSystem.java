/*
 * Answers file and asset queries with the application context from ServiceRegistry; each method
 * that needs the context returns false or null while no context is set.
 */
package com.zf3.io;

import android.content.Context;
import android.content.res.AssetManager;

import com.platform.core.ServiceRegistry;

import java.io.File;
import java.io.IOException;

public class AndroidFileSystem
{
    
    public boolean assetExists(String filePath) { 
        Context context = ServiceRegistry.getInstance().getContext();
        if (context == null) {
            return false;
        }
        else {
            AssetManager assetManager = context.getAssets();
            boolean hasAsset = true;
            try {
                // Existence is tested by opening the asset and closing the stream at once; any
                // IOException counts as absent.
                assetManager.open(filePath).close();
            }
            catch(IOException ex) {
                hasAsset = false;
            }
            return hasAsset;
        }
    }

    /**
     * Returns the context's AssetManager, typed as Object.
     */
    public Object assetManager() {
        Context context = ServiceRegistry.getInstance().getContext();
        return context == null ? null : context.getAssets();
    }

    @SuppressWarnings({"SameReturnValue", "WeakerAccess", "unused"})
    public String cachesDirectory() {
        Context context = ServiceRegistry.getInstance().getContext();
        return context == null ? null : context.getCacheDir().getAbsolutePath();
    }

    public boolean fileExists(String filePath) {
        // The path is used as given, so a relative path resolves against the process's working
        // directory.
        File file = new File(filePath);
        return file.exists();
    }

    @SuppressWarnings({"SameReturnValue", "unused"})
    public String filesDirectory() {
        Context context = ServiceRegistry.getInstance().getContext();
        return context == null ? null : context.getFilesDir().getAbsolutePath();
    }
}
