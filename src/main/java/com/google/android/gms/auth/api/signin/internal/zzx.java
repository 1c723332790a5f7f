/*
 * Rebuilds a SignInConfiguration from safe-parcel data. It reads field 2 as a String and field 5
 * as a GoogleSignInOptions built by that class's CREATOR, skips other ids, and checks that reading
 * ended at the object's end.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class zzx implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String stringField = null;
        GoogleSignInOptions options = null;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // the low 16 bits of the header hold the field id
            switch (65535 & header) {
                // For example, a header whose low 16 bits are 2 lands here whatever its upper bits
                // hold.
                case 2:
                    stringField = SafeParcelReader.createString(parcel, header);
                    break;
                case 5:
                    // The nested options object is decoded by its own creator, which advances the
                    // parcel past it.
                    options = SafeParcelReader.createParcelable(parcel, header, GoogleSignInOptions.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        SignInConfiguration result = new SignInConfiguration(stringField, options);
        return result;
    }

    @Override
    public final Object[] newArray(int size) {
        // Gives a typed array of the requested length with every element null.
        return new SignInConfiguration[size];
    }
}
