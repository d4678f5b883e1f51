/*
 * Shadows AssetManager's native descriptor open so openFd opens src/test/assets/<name>, relative
 * to the working directory, read-only.
 */
package com.zf;

import android.content.res.AssetManager;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Robolectric opens no descriptor on an asset inside the resource APK; this opens the test's own
 * asset file for AssetManager.openFd, as a device opens an uncompressed asset.
 */
@Implements(AssetManager.class)
public class FileAssets extends ShadowArscAssetManager14 {
    @Implementation
    protected static ParcelFileDescriptor nativeOpenAssetFd(long ptr, String name, long[] outOffsets) throws IOException {
        File file = new File("src/test/assets", name);
        // outOffsets holds the start, 0, and the length; a missing file has length 0.
        outOffsets[0] = 0;
        outOffsets[1] = file.length();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
