/*
 * One day of the weekly forecast held as nine strings: index, date, dayOfWeek, raw and mapped
 * weather codes, weatherName, high, low and rainprob. The constructor reads them in the exact
 * order writeToParcel writes them, so both must change together.
 */
package jp.co.solnevan.mtl.pocketcalendar.model.api.response;

import android.os.Parcel;
import android.os.Parcelable;

public class WeekItemDto implements Parcelable {

	/**
	 * Canonical class name, built from the class itself.
	 */
	public static String PARAM_NAME = WeekItemDto.class.getCanonicalName();

	public static final Creator<WeekItemDto> CREATOR = new Creator<WeekItemDto>() {

		@Override
		public WeekItemDto[] newArray(int size) {
			return new WeekItemDto[size];
		}

		@Override
		public WeekItemDto createFromParcel(Parcel source) {
			return new WeekItemDto(source);
		}
	};

	public String index;
	public String date;
	public String dayOfWeek;
	public String weatherCodeRaw;
	public String weatherCode;
	public String weatherName;
	public String high;
	public String low;
	public String rainprob;

	public WeekItemDto() {
	}

	/**
	 * Fields written as null come back as null; nothing here fills in defaults.
	 */
	public WeekItemDto(Parcel parcel) {
		index = parcel.readString();
		date = parcel.readString();
		dayOfWeek = parcel.readString();
		weatherCodeRaw = parcel.readString();
		weatherCode = parcel.readString();
		weatherName = parcel.readString();
		high = parcel.readString();
		low = parcel.readString();
		rainprob = parcel.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(index);
		dest.writeString(date);
		dest.writeString(dayOfWeek);
		dest.writeString(weatherCodeRaw);
		dest.writeString(weatherCode);
		dest.writeString(weatherName);
		dest.writeString(high);
		dest.writeString(low);
		dest.writeString(rainprob);
	}
}
