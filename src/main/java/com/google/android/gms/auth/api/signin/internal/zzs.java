/*
 * Binder stub for the ISignInCallbacks interface. zzc maps transaction codes to handlers: 102
 * reads a Status and passes it to zze, and 103 does the same for zzf. Code 101 reads an account
 * and a Status, then throws UnsupportedOperationException. Unknown codes return false.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public abstract class zzs extends com.google.android.gms.internal.auth_api.zzc implements zzt {
    public zzs() {
        super("com.google.android.gms.auth.api.signin.internal.ISignInCallbacks");
    }

    @Override
    public final boolean zzc(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 101:
                GoogleSignInAccount account = com.google.android.gms.internal.auth_api.zzf.zzc(data, GoogleSignInAccount.CREATOR);
                Status status = com.google.android.gms.internal.auth_api.zzf.zzc(data, Status.CREATOR);
                throw new UnsupportedOperationException();
            case 102:
                zze(com.google.android.gms.internal.auth_api.zzf.zzc(data, Status.CREATOR));
                break;
            case 103:
                zzf(com.google.android.gms.internal.auth_api.zzf.zzc(data, Status.CREATOR));
                break;
            default:
                return false;
        }
        // Reached only for codes 102 and 103. It writes a no-exception marker so the caller sees
        // success.
        reply.writeNoException();
        return true;
    }
}
