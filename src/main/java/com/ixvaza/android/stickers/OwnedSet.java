/*
 * Pairs a sticker set name with an owned flag and makes the pair Parcelable, so lists of them can
 * be sent as Intent extras; writeToParcel and the private Parcel constructor must handle the
 * fields in the same order.
 */
package com.ixvaza.android.stickers;

import android.os.Parcel;
import android.os.Parcelable;

public class OwnedSet implements Parcelable {
	
	public String setName;
	public boolean owned;
	
	
	@Override
	public String toString() {
		return "(" + setName + "," + owned + ")";
	}

	
	// ============================= Parcelable implementation ========================================

	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(setName);
		// The flag is written as a single byte, 1 for true and 0 for false, and any non-zero byte
		// is read back as true.
		dest.writeByte((byte) (owned ? 1 : 0));
	}
	
	public static final Parcelable.Creator<OwnedSet> CREATOR = new Parcelable.Creator<OwnedSet>() {
		
		@Override
		public OwnedSet createFromParcel(Parcel source) {
			return new OwnedSet(source);
		}
		
		@Override
		public OwnedSet[] newArray(int size) {
			return new OwnedSet[size];
		}
	};
	
	
	// =========================== Other Methods ======================================================

	
	public OwnedSet(String n, boolean o) {
		setName = n;
		owned = o;
	}
	
	private OwnedSet(Parcel source) {
		setName = source.readString();
		owned = (source.readByte() != 0);
	}
	
}
