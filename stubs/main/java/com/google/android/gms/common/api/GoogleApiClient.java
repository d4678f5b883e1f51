package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' client (play-services-games is not served; sign-in lives on
 * Google's servers): connecting signs in one stand-in player, on the main thread.
 */
public final class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(com.google.android.gms.common.ConnectionResult result);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Api> apis;
    private final ConnectionCallbacks callbacks;
    private volatile boolean connecting = false;
    private volatile boolean connected = false;

    private GoogleApiClient(List<Api> apis, ConnectionCallbacks callbacks) {
        this.apis = apis;
        this.callbacks = callbacks;
    }

    public boolean hasApi(Api api) {
        return apis.contains(api);
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        mainHandler.post(() -> {
            if (!connecting) {
                return;
            }
            connecting = false;
            connected = true;
            callbacks.onConnected(null);
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public static final class Builder {
        private final List<Api> apis = new ArrayList<>();
        private final ConnectionCallbacks callbacks;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            this.callbacks = callbacks;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(apis, callbacks);
        }
    }
}
