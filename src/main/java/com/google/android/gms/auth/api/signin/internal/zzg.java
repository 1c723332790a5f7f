/*
 * Performs a global sign-out. It clears the stored sign-in data held by the zzo singleton and
 * calls maybeSignOut on every client in GoogleApiClient.zacj. Then, if a GoogleApiManager instance
 * exists, it increments that instance's zail counter and posts message 10 to its handler.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.GoogleApiManager;
import com.google.android.gms.common.logging.Logger;

import java.util.Set;

public final class zzg {
    public static Logger zzcb = new Logger("GoogleSignInCommon");

    public static void zzc(Context context) {
        zzo.zzd(context).clear();
        Set<GoogleApiClient> clients;
        synchronized (GoogleApiClient.zacj) {
            clients = GoogleApiClient.zacj;
        }
        for (GoogleApiClient client : clients) {
            client.maybeSignOut();
        }
        synchronized (GoogleApiManager.lock) {
            if (GoogleApiManager.zaig != null) {
                GoogleApiManager manager = GoogleApiManager.zaig;
                manager.zail.incrementAndGet();
                // Putting the message at the front of the queue means it is handled before any
                // messages already waiting.
                manager.handler.sendMessageAtFrontOfQueue(manager.handler.obtainMessage(10));
            }
        }
    }
}
