/*
 * Runs ZURLLoader and JavaLoader against two local servers, one HTTP and one HTTPS, checking
 * redirects, form and raw posts, basic auth and async replies. setUp registers a plain activity, a
 * GLSurfaceView with an empty renderer and a ThreadManager in ServiceRegistry; async results are
 * read from Engine's record and must arrive on a thread named GLThread. The servers are started in
 * setUp and stopped in tearDown, where the registry is also reset.
 */
package com.zf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.platform.core.ServiceRegistry;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zf3.threads.ThreadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class URLLoadersTest {
    private HttpServer server;
    private HttpsServer secure;
    /**
     * Filled by the /post handler on a server thread and read once the loader call has returned;
     * only the latest post's type and body are kept.
     */
    private final Map<String, String> received = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // setRenderer starts the view's GL thread, where async results are expected; the empty
        // callbacks draw nothing.
        GLSurfaceView view = new GLSurfaceView(activity);
        view.setRenderer(new GLSurfaceView.Renderer() {
            @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) { }
            @Override public void onSurfaceChanged(GL10 gl, int width, int height) { }
            @Override public void onDrawFrame(GL10 gl) { }
        });
        ServiceRegistry.getInstance().setActivity(activity);
        ServiceRegistry.getInstance().registerWithClass(GLSurfaceView.class, view);
        ServiceRegistry.getInstance().registerInstance(new ThreadManager());

        // Port 0 lets the system choose a free port; url and secureUrl read it back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /old answers 302 with a relative Location and no body (-1), so a loader that follows
        // redirects returns the /new body.
        server.createContext("/old", exchange -> {
            exchange.getResponseHeaders().add("Location", "/new");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/new", exchange -> reply(exchange, 200, "moved here"));
        // /tls redirects from the plain server to the HTTPS server's /safe, a change of scheme the
        // loaders must follow.
        server.createContext("/tls", exchange -> {
            exchange.getResponseHeaders().add("Location", secureUrl("/safe"));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        // Records Content-Type and the UTF-8 body before answering posted.
        server.createContext("/post", exchange -> {
            received.put("type", exchange.getRequestHeaders().getFirst("Content-Type"));
            received.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply(exchange, 200, "posted");
        });
        server.start();

        // One PKCS12 store from the test resources is both the server's key and the client's
        // trust, so the local certificate is accepted.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/local.p12")) {
            keys.load(in, "testpass".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "testpass".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // Sets the default for every later HttpsURLConnection in this JVM, not only the ones made
        // here.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(context));
        secure.createContext("/private", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Only an exact match of the fixed Authorization value gets 200 and secret; any other
            // value gets 401 and denied.
            boolean ok = "Basic dXNlcjpwdw==".equals(auth);
            reply(exchange, ok ? 200 : 401, ok ? "secret" : "denied");
        });
        secure.createContext("/safe", exchange -> reply(exchange, 200, "secure here"));
        secure.start();
    }

    /**
     * Status and exact byte length go first, since the headers must be sent before the body is
     * written.
     */
    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @After
    public void tearDown() {
        server.stop(0);
        secure.stop(0);
        ServiceRegistry.getInstance().reset();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String secureUrl(String path) {
        return "https://127.0.0.1:" + secure.getAddress().getPort() + path;
    }

    /**
     * Polls up to 100 times, idling the main looper and sleeping 50 ms, about five seconds, until
     * count calls are recorded; the exact count is then asserted, so an extra call fails too, and
     * the newest call is returned.
     */
    private static Engine.Call awaitEngine(String name, int count) throws InterruptedException {
        for (int i = 0; i < 100 && Engine.calls(name).size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(count, Engine.calls(name).size());
        return Engine.last(name);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void zurlLoaderGetsPostsAndAnswersTheEngineOnTheGameThread() throws InterruptedException {
        ZURLLoader loader = new ZURLLoader();
        int[] status = new int[1];
        // /old is followed to /new, giving moved here, and the status array's single slot receives
        // 200.
        assertArrayEquals(bytes("moved here"), loader.loadURLWithStatusCode(url("/old"), status));
        assertEquals(200, status[0]);
        // The form value is encoded with the space as %20, not +, giving a=x%20y.
        assertArrayEquals(bytes("posted"), loader.postUrlWithParamsAndStatusCode(url("/post"),
                Collections.singletonMap("a", "x y"), status));
        assertEquals("a=x%20y", received.get("body"));
        loader.postUrlWithDataAndStatusCode(url("/post"), bytes("raw"), status);
        assertEquals("raw", received.get("body"));
        ZURLLoader.sendPostRequest(url("/post"), "text/plain", bytes("sent"));
        assertEquals("sent", received.get("body"));
        assertEquals("text/plain", received.get("type"));
        assertArrayEquals(bytes("secure here"), loader.loadURLWithStatusCode(url("/tls"), status));
        assertEquals(200, status[0]);

        // The async load reports through ZURLLoader.nativeAsyncLoadFinished as body, request id 41
        // and status 200.
        loader.loadURLAsync(url("/old"), 41);
        Engine.Call call = awaitEngine("ZURLLoader.nativeAsyncLoadFinished", 1);
        assertArrayEquals(bytes("moved here"), (byte[]) call.arg(0));
        assertEquals(41, call.arg(1));
        assertEquals(200, call.arg(2));
        assertTrue(call.thread.startsWith("GLThread"));
        loader.postUrlWithParamsAsync(url("/post"), Collections.singletonMap("b", "2"), 42);
        // Waiting for 2 calls returns the second, whose id must be 42.
        assertEquals(42, awaitEngine("ZURLLoader.nativeAsyncLoadFinished", 2).arg(1));
        assertEquals("b=2", received.get("body"));

        assertArrayEquals(bytes("secret"), loader.loadAuthURLWithStatusCode(secureUrl("/private"), "user", "pw", status));
        // A wrong password returns null and leaves 401 in the status slot.
        assertNull(loader.loadAuthURLWithStatusCode(secureUrl("/private"), "user", "no", status));
        assertEquals(401, status[0]);
    }

    @Test
    public void javaLoaderGetsPostsAndAnswersTheEngineOnTheGameThread() throws InterruptedException {
        JavaLoader loader = new JavaLoader();
        int[] status = new int[1];
        // JavaLoader is held to the same redirect, encoding, raw-post and HTTPS-redirect results
        // as ZURLLoader.
        assertArrayEquals(bytes("moved here"), loader.loadURLWithStatusCode(url("/old"), status));
        assertArrayEquals(bytes("posted"), loader.postUrlWithParamsAndStatusCode(url("/post"),
                Collections.singletonMap("a", "x y"), status));
        assertEquals("a=x%20y", received.get("body"));
        loader.postUrlWithDataAndStatusCode(url("/post"), bytes("raw"), status);
        assertEquals("raw", received.get("body"));
        assertArrayEquals(bytes("secure here"), loader.loadURLWithStatusCode(url("/tls"), status));
        assertEquals(200, status[0]);

        // Its async results come through JavaLoader.nativeAsyncLoadFinished: id 7 with the posted
        // body, then id 8 for the load.
        loader.postUrlWithDataAsync(url("/post"), bytes("async"), 7);
        Engine.Call call = awaitEngine("JavaLoader.nativeAsyncLoadFinished", 1);
        assertArrayEquals(bytes("posted"), (byte[]) call.arg(0));
        assertEquals(7, call.arg(1));
        assertEquals(200, call.arg(2));
        assertTrue(call.thread.startsWith("GLThread"));
        loader.loadURLAsync(url("/new"), 8);
        assertEquals(8, awaitEngine("JavaLoader.nativeAsyncLoadFinished", 2).arg(1));

        assertArrayEquals(bytes("secret"), loader.loadAuthURLWithStatusCode(secureUrl("/private"), "user", "pw", status));
        assertEquals(200, status[0]);
    }
}
