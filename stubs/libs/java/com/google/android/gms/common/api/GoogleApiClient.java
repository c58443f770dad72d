// Stand-in for Google Play services' GoogleApiClient: connecting answers on the main thread. It fails with
// SIGN_IN_REQUIRED and the sign-in screen as its resolution until the user has signed in there (Games.player,
// set by a run completing that screen), after which it connects.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.List;

/**
 * Connecting ignores the APIs, scopes and context given, and succeeds only if Games.player is set
 * when the posted attempt runs.
 */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final GoogleApiClient client;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            client = new GoogleApiClient(callbacks, failedListener);
        }

        public Builder addApi(Api api) {
            client.apis.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            client.scopes.add(scope);
            return this;
        }

        /**
         * Returns the one client made with the Builder, so every build call gives the same object;
         * Google Play services builds a new one.
         */
        public GoogleApiClient build() {
            return client;
        }
    }

    public final List<Api> apis = new ArrayList<>();
    public final List<Scope> scopes = new ArrayList<>();
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    public void connect() {
        if (connecting || connected) {
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // A disconnect in the meantime cancels the attempt.
                if (!connecting) {
                    return;
                }
                connecting = false;
                if (Games.player == null) {
                    Intent signIn = new Intent("com.google.android.gms.SIGN_IN").setPackage("com.google.android.gms");
                    failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, signIn));
                } else {
                    connected = true;
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
