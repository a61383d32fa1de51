/*
 * Hourly forecast: a count string and a list of HourlyItemDto, written to a Parcel as the count
 * followed by the typed list.
 */
package jp.co.solnevan.mtl.pocketcalendar.model.api.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class HourlyDto implements Parcelable {

	public static String PARAM_NAME = HourlyDto.class.getCanonicalName();

	public static final Creator<HourlyDto> CREATOR = new Creator<HourlyDto>() {

		@Override
		public HourlyDto[] newArray(int size) {
			return new HourlyDto[size];
		}

		@Override
		public HourlyDto createFromParcel(Parcel source) {
			return new HourlyDto(source);
		}
	};

	/**
	 * Kept as its own string, separate from itemList's size.
	 */
	public String count;
	public ArrayList<HourlyItemDto> itemList;

	public HourlyDto() {
	}

	public HourlyDto(Parcel parcel) {
		count = parcel.readString();
		// Items are built by HourlyItemDto.CREATOR; a list written as null returns as null.
		itemList = parcel.createTypedArrayList(HourlyItemDto.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(count);
		dest.writeTypedList(itemList);
	}
}
