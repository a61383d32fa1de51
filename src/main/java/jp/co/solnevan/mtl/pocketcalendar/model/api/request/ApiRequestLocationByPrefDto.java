/*
 * Holds a prefecture code on top of the fields of ApiRequestDto and lets the whole request be
 * written to a Parcel and rebuilt from one through CREATOR.
 */
package jp.co.solnevan.mtl.pocketcalendar.model.api.request;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * pref is public, so toQueryList sends it along with key.
 */
public class ApiRequestLocationByPrefDto extends ApiRequestDto implements Parcelable {

	public static final Parcelable.Creator<ApiRequestLocationByPrefDto> CREATOR = new Parcelable.Creator<ApiRequestLocationByPrefDto>() {

		@Override
		public ApiRequestLocationByPrefDto createFromParcel(Parcel in) {
			return new ApiRequestLocationByPrefDto(in);
		}

		@Override
		public ApiRequestLocationByPrefDto[] newArray(int size) {
			return new ApiRequestLocationByPrefDto[size];
		}
	};

	public String pref;

	public ApiRequestLocationByPrefDto() {
		super();
	}

	public ApiRequestLocationByPrefDto(Parcel parcel) {
		super(parcel);
		// Read only after super(parcel) has consumed the parent's fields, matching the order
		// writeToParcel writes them; moving either side alone would shift every value read.
		pref = parcel.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(pref);
	}
}
