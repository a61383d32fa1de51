/*
 * Weekly forecast: a count string and a list of WeekItemDto, stored in a Parcel as the count
 * followed by the typed list.
 */
package jp.co.solnevan.mtl.pocketcalendar.model.api.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class WeekDto implements Parcelable {

	public static String PARAM_NAME = WeekDto.class.getCanonicalName();

	public static final Creator<WeekDto> CREATOR = new Creator<WeekDto>() {

		@Override
		public WeekDto[] newArray(int size) {
			return new WeekDto[size];
		}

		@Override
		public WeekDto createFromParcel(Parcel source) {
			return new WeekDto(source);
		}
	};

	public String count;
	public ArrayList<WeekItemDto> itemList;

	public WeekDto() {
	}

	public WeekDto(Parcel parcel) {
		count = parcel.readString();
		// Each item is rebuilt through WeekItemDto.CREATOR; writeTypedList marks a null list so it
		// returns as null, not empty.
		itemList = parcel.createTypedArrayList(WeekItemDto.CREATOR);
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
