/*
 * Process-wide holder of a Storage instance. zzd creates the single zzo under a class lock on
 * first use and returns that same object on later calls. The constructor loads the saved default
 * account and options once, discarding the results. clear wipes the storage's preferences while
 * holding the storage's lock.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;

public final class zzo {
    public static zzo zzcl = null;
    public Storage zzcm;

    public zzo(Context context) {
        this.zzcm = Storage.getInstance(context);
        this.zzcm.getSavedDefaultGoogleSignInAccount();
        this.zzcm.getSavedDefaultGoogleSignInOptions();
    }

    public static zzo zzd(Context context) {
        zzo manager;
        synchronized (zzo.class) {
            // Using the application context stops the long-lived singleton from keeping a
            // shorter-lived context alive.
            context = context.getApplicationContext();
            Class cls = zzo.class;
            // Locking the same class again is reentrant, so this nested block cannot deadlock.
            synchronized (cls) {
                if (zzcl != null) {
                    manager = zzcl;
                } else {
                    zzo created = new zzo(context);
                    zzcl = created;
                    manager = created;
                }
            }
        }
        return manager;
    }

    public final synchronized void clear() {
        Storage storage = this.zzcm;
        storage.zaak.lock();
        try {
            // apply commits the cleared preferences asynchronously, and the lock is released in
            // finally even if this throws.
            storage.zaal.edit().clear().apply();
        } finally {
            storage.zaak.unlock();
        }
    }
}
