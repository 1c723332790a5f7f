/*
 * Loader that starts sign-in on each client in the set, then blocks its background thread until
 * every started sign-in calls onComplete or five seconds pass. Each onComplete releases one
 * semaphore permit, and loadInBackground waits for as many permits as there were clients whose
 * maybeSignIn returned true.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.SignInConnectionListener;

import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class zzf extends AsyncTaskLoader<Void> implements SignInConnectionListener {

    public Set<GoogleApiClient> zzcf;
    public Semaphore zzce = new Semaphore(0);

    public zzf(Context context, Set<GoogleApiClient> set) {
        super(context);
        this.zzcf = set;
    }
    @Override
    public final void onStartLoading() {
        // Clears permits left from an earlier load, so old completions don't satisfy the new wait.
        this.zzce.drainPermits();
        onForceLoad();
    }

    @Override
    public final Void loadInBackground() {
        int count = 0;
        for (GoogleApiClient client : this.zzcf) {
            if (client.maybeSignIn(this)) {
                count++;
            }
        }
        try {
            // With count 0 this returns at once. The timeout result is ignored, so the load
            // finishes either way.
            this.zzce.tryAcquire(count, 5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
        return null;
    }

    @Override
    public final void onComplete() {
        this.zzce.release();
    }
}
