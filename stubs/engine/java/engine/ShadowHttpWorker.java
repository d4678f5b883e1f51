package engine;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for com.zf3.network.HttpWorker's native onChunk: records a copy of the bytes. */
@Implements(com.zf3.network.HttpWorker.class)
public class ShadowHttpWorker {
    @Implementation
    protected static void onChunk(long nativeHandle, byte[] data, int bytes) {
        Engine.record("onChunk", nativeHandle, Arrays.copyOf(data, bytes));
    }
}
