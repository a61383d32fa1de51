/*
 * One location candidate: an is_japan flag, metsCode, name, prefecture code and name, and
 * coordinates as strings. The flag passes through the parcel inside a one-element boolean array,
 * followed by six strings in a fixed order shared by the constructor and writeToParcel.
 */
package jp.co.solnevan.mtl.pocketcalendar.model.api.response;

import android.os.Parcel;
import android.os.Parcelable;

public class LocationItemDto implements Parcelable {

	public static String PARAM_NAME = LocationItemDto.class.getCanonicalName();

	public static final Creator<LocationItemDto> CREATOR = new Creator<LocationItemDto>() {

		@Override
		public LocationItemDto[] newArray(int size) {
			return new LocationItemDto[size];
		}

		@Override
		public LocationItemDto createFromParcel(Parcel source) {
			return new LocationItemDto(source);
		}
	};

	/**
	 * Scratch array of length one used by both parcel directions; readBooleanArray needs the
	 * stored length to equal this array's length.
	 */
	private boolean[] mIsJapanArray = new boolean[1];
	public boolean is_japan;
	public String metsCode;
	public String name;
	public String prefCode;
	public String prefName;
	public String lat;
	public String lon;

	public LocationItemDto() {
	}

	public LocationItemDto(Parcel parcel) {
		parcel.readBooleanArray(mIsJapanArray);
		is_japan = mIsJapanArray[0];
		metsCode = parcel.readString();
		name = parcel.readString();
		prefCode = parcel.readString();
		prefName = parcel.readString();
		lat = parcel.readString();
		lon = parcel.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The current flag is copied in just before writing, so changes to is_japan since the last
		// write are picked up.
		mIsJapanArray[0] = is_japan;
		dest.writeBooleanArray(mIsJapanArray);
		dest.writeString(metsCode);
		dest.writeString(name);
		dest.writeString(prefCode);
		dest.writeString(prefName);
		dest.writeString(lat);
		dest.writeString(lon);
	}
}
