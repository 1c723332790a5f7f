/*
 * Status call that, when executed, casts the client to zzh and calls zze on its service. It passes
 * a zzm built from this call together with the client's zzcg. On failure the Status itself serves
 * as the result.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class zzn extends zzp<Status> {
    public zzn(GoogleApiClient googleApiClient) {
        super(googleApiClient);
    }

    @Override
    public final Result createFailedResult(Status status) {
        return status;
    }

    @Override
    public final void doExecute(Api.AnyClient anyClient) throws RemoteException {
        zzh signInClient = (zzh) anyClient;
        ((zzv) signInClient.getService()).zze(new zzm(this), signInClient.zzcg);
    }
}
