/*
 * Location lookup response carrying prefCode, keyword, coordinates, a count and a list of
 * LocationItemDto through a Parcel. The superclass's data goes first in both directions, then five
 * strings and the typed list in one fixed order shared by the constructor and writeToParcel, so a
 * field added to one must be added at the same spot in the other.
 */
package jp.co.solnevan.mtl.pocketcalendar.model.api.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ApiResponseLocationDto extends ApiResponseDto implements Parcelable {

	/**
	 * Holds the fully qualified class name, built from the class itself.
	 */
	public static String PARAM_NAME = ApiResponseLocationDto.class.getCanonicalName();

	public static final Creator<ApiResponseLocationDto> CREATOR = new Creator<ApiResponseLocationDto>() {

		@Override
		public ApiResponseLocationDto[] newArray(int size) {
			return new ApiResponseLocationDto[size];
		}

		@Override
		public ApiResponseLocationDto createFromParcel(Parcel source) {
			return new ApiResponseLocationDto(source);
		}
	};

	public String prefCode;
	public String keyword;
	public String lat;
	public String lon;
	public String count;
	public ArrayList<LocationItemDto> itemList;

	public ApiResponseLocationDto() {
	}

	public ApiResponseLocationDto(Parcel parcel) {
		super(parcel);
		prefCode = parcel.readString();
		keyword = parcel.readString();
		lat = parcel.readString();
		lon = parcel.readString();
		count = parcel.readString();
		// Each item is rebuilt through LocationItemDto.CREATOR; a null list written by
		// writeTypedList comes back as null, not empty.
		itemList = parcel.createTypedArrayList(LocationItemDto.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(prefCode);
		dest.writeString(keyword);
		dest.writeString(lat);
		dest.writeString(lon);
		dest.writeString(count);
		dest.writeTypedList(itemList);
	}
}
