/*
 * Request parameters for a GPS-based location lookup: lat, lon and count sit beside the inherited
 * key, so toQueryList picks up all four, and the parcel holds key, then lat, lon and count.
 */
package jp.co.solnevan.mtl.pocketcalendar.model.api.request;

import android.os.Parcel;
import android.os.Parcelable;

public class ApiRequestLocationByGpsDto extends ApiRequestDto implements Parcelable {

	public static final Parcelable.Creator<ApiRequestLocationByGpsDto> CREATOR = new Parcelable.Creator<ApiRequestLocationByGpsDto>() {

		@Override
		public ApiRequestLocationByGpsDto createFromParcel(Parcel in) {
			return new ApiRequestLocationByGpsDto(in);
		}

		@Override
		public ApiRequestLocationByGpsDto[] newArray(int size) {
			return new ApiRequestLocationByGpsDto[size];
		}
	};

	public String lat;
	public String lon;
	public String count;

	public ApiRequestLocationByGpsDto() {
		super();
	}

	/**
	 * super(parcel) must run first because the parent wrote key ahead of these three strings.
	 */
	public ApiRequestLocationByGpsDto(Parcel parcel) {
		super(parcel);
		lat = parcel.readString();
		lon = parcel.readString();
		count = parcel.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(lat);
		dest.writeString(lon);
		dest.writeString(count);
	}
}
