/*
 * Forecast for one period kept as strings: date, dayOfWeek, raw and mapped weather codes,
 * weatherName, high, low, rainprob, synopHigh, synopLow, cloth, umbrella, umbrella0_12,
 * umbrella12_18 and uv. The constructor reads the fifteen strings in exactly the order
 * writeToParcel writes them, so any insertion or reordering must be made in both.
 */
package jp.co.solnevan.mtl.pocketcalendar.model.api.response;

import android.os.Parcel;
import android.os.Parcelable;

public class WeatherItemDayDto implements Parcelable {

	/**
	 * Canonical class name, built from the class itself.
	 */
	public static String PARAM_NAME = WeatherItemDayDto.class.getCanonicalName();

	public static final Creator<WeatherItemDayDto> CREATOR = new Creator<WeatherItemDayDto>() {

		@Override
		public WeatherItemDayDto[] newArray(int size) {
			return new WeatherItemDayDto[size];
		}

		@Override
		public WeatherItemDayDto createFromParcel(Parcel source) {
			return new WeatherItemDayDto(source);
		}
	};

	public String date;
	public String dayOfWeek;
	public String weatherCodeRaw;
	public String weatherCode;
	public String weatherName;
	public String high;
	public String low;
	public String rainprob;
	public String synopHigh;
	public String synopLow;
	public String cloth;
	public String umbrella;
	public String umbrella0_12;
	public String umbrella12_18;
	public String uv;

	public WeatherItemDayDto() {
	}

	/**
	 * Order matters: if a string were written after low but read after rainprob, rainprob would
	 * receive the new value and the new field would receive rainprob, with no error raised.
	 */
	public WeatherItemDayDto(Parcel parcel) {
		date = parcel.readString();
		dayOfWeek = parcel.readString();
		weatherCodeRaw = parcel.readString();
		weatherCode = parcel.readString();
		weatherName = parcel.readString();
		high = parcel.readString();
		low = parcel.readString();
		rainprob = parcel.readString();
		synopHigh = parcel.readString();
		synopLow = parcel.readString();
		cloth = parcel.readString();
		umbrella = parcel.readString();
		umbrella0_12 = parcel.readString();
		umbrella12_18 = parcel.readString();
		uv = parcel.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(date);
		dest.writeString(dayOfWeek);
		dest.writeString(weatherCodeRaw);
		dest.writeString(weatherCode);
		dest.writeString(weatherName);
		dest.writeString(high);
		dest.writeString(low);
		dest.writeString(rainprob);
		dest.writeString(synopHigh);
		dest.writeString(synopLow);
		dest.writeString(cloth);
		dest.writeString(umbrella);
		dest.writeString(umbrella0_12);
		dest.writeString(umbrella12_18);
		dest.writeString(uv);
	}
}
