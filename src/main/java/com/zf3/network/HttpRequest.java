/*
 * Holds a request's settings in final fields set by the constructor, each read back through an
 * accessor of the same name. Nothing is checked or copied: the maps and data array are the
 * caller's own objects, so changes made to them after construction show through.
 */
package com.zf3.network;

import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request as the engine describes it; HttpWorker performs it.
 */
public class HttpRequest
{
    public enum Method { GET, POST }

    private final URL url;
    private final int timeout;
    private final Method method;
    private final boolean ignoreSslErrors;
    private final boolean followRedirects;
    /**
     * Each name maps to a list, so a header or parameter may carry several values.
     */
    private final Map<String, List<String>> headers;
    private final Map<String, List<String>> parameters;
    /**
     * The body as raw bytes, held apart from the parameters.
     */
    private final byte[] data;

    public HttpRequest(URL url, int timeout, Method method, boolean ignoreSslErrors, boolean followRedirects,
                       Map<String, List<String>> headers, Map<String, List<String>> parameters, byte[] data) {
        this.url = url;
        this.timeout = timeout;
        this.method = method;
        this.ignoreSslErrors = ignoreSslErrors;
        this.followRedirects = followRedirects;
        this.headers = headers;
        this.parameters = parameters;
        this.data = data;
    }

    public URL url() { return url; }

    /** In milliseconds, for connecting and for each read. */
    public int timeout() { return timeout; }

    public Method method() { return method; }

    public boolean ignoreSslErrors() { return ignoreSslErrors; }

    public boolean followRedirects() { return followRedirects; }

    public Map<String, List<String>> headers() { return headers; }

    public Map<String, List<String>> parameters() { return parameters; }

    public byte[] data() { return data; }
}
