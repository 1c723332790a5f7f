/*
 * Rebuilds a GoogleSignInOptionsExtensionParcelable from safe-parcel data. Field ids 1 and 2 are
 * read as ints and id 3 as a Bundle, and any other id is skipped. Fields that are absent keep 0 or
 * null.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class zaa implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        // The returned value is the position where this object's payload ends, and the loop reads
        // headers until it reaches it.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int firstInt = 0;
        Bundle bundle = null;
        int secondInt = 0;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // the low 16 bits of the header hold the field id
            switch (0xffff & header)
            {
                case 1:
                    firstInt = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    secondInt = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    bundle = SafeParcelReader.createBundle(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        // Confirms that reading stopped exactly at the end position before the object is built.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Field 2 is passed as the second argument and field 1 as the first, whatever order they
        // were read in.
        GoogleSignInOptionsExtensionParcelable result = new GoogleSignInOptionsExtensionParcelable(firstInt, secondInt, bundle);
        return result;
    }

    @Override
    public final Object[] newArray(int size) {
        return new GoogleSignInOptionsExtensionParcelable[size];
    }
}
