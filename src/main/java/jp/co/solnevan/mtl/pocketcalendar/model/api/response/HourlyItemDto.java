/*
 * One hour of forecast data kept entirely as strings: date, dayOfWeek, hour, timelevel, raw and
 * mapped weather codes, weatherName, temperature, rain, humidity and wind. The constructor reads
 * the eleven strings in exactly the order writeToParcel writes them, so a new field must take the
 * same position in both or every later field shifts.
 */
package jp.co.solnevan.mtl.pocketcalendar.model.api.response;

import android.os.Parcel;
import android.os.Parcelable;

public class HourlyItemDto implements Parcelable {

	/**
	 * Holds the canonical class name, built from the class itself, so it follows a rename or
	 * package move.
	 */
	public static String PARAM_NAME = HourlyItemDto.class.getCanonicalName();

	public static final Creator<HourlyItemDto> CREATOR = new Creator<HourlyItemDto>() {

		@Override
		public HourlyItemDto[] newArray(int size) {
			return new HourlyItemDto[size];
		}

		@Override
		public HourlyItemDto createFromParcel(Parcel source) {
			return new HourlyItemDto(source);
		}
	};

	public String date;
	public String dayOfWeek;
	public String hour;
	public String timelevel;
	public String weatherCodeRaw;
	public String weatherCode;
	public String weatherName;
	public String temperature;
	public String rain;
	public String humidity;
	public String wind;

	public HourlyItemDto() {
	}

	/**
	 * readString returns null where null was written, so unset fields survive the round trip as
	 * null.
	 */
	public HourlyItemDto(Parcel parcel) {
		date = parcel.readString();
		dayOfWeek = parcel.readString();
		hour = parcel.readString();
		timelevel = parcel.readString();
		weatherCodeRaw = parcel.readString();
		weatherCode = parcel.readString();
		weatherName = parcel.readString();
		temperature = parcel.readString();
		rain = parcel.readString();
		humidity = parcel.readString();
		wind = parcel.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(date);
		dest.writeString(dayOfWeek);
		dest.writeString(hour);
		dest.writeString(timelevel);
		dest.writeString(weatherCodeRaw);
		dest.writeString(weatherCode);
		dest.writeString(weatherName);
		dest.writeString(temperature);
		dest.writeString(rain);
		dest.writeString(humidity);
		dest.writeString(wind);
	}
}
