package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for the HTTP loaders' native results: records the body, request id and status. */
public class ShadowURLLoaders {
    @Implements(com.zf.ZURLLoader.class)
    public static class ShadowZURLLoader {
        @Implementation
        protected void nativeAsyncLoadFinished(byte[] data, int asyncrequest, int statusCode) {
            Engine.record("ZURLLoader.nativeAsyncLoadFinished", data, asyncrequest, statusCode);
        }
    }

    @Implements(com.zf.JavaLoader.class)
    public static class ShadowJavaLoader {
        @Implementation
        protected void nativeAsyncLoadFinished(byte[] data, int asyncrequest, int responseCode) {
            Engine.record("JavaLoader.nativeAsyncLoadFinished", data, asyncrequest, responseCode);
        }
    }
}
