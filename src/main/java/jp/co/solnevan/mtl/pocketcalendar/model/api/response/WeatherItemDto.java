/*
 * Groups three WeatherItemDayDto slots named day, night and tomorrow. Each is written with
 * writeParcelable, which stores its class name ahead of its fields, and the constructor reads them
 * in the same order; since all three share one type, swapping the order would swap the data
 * without any failure.
 */
package jp.co.solnevan.mtl.pocketcalendar.model.api.response;

import android.os.Parcel;
import android.os.Parcelable;

public class WeatherItemDto implements Parcelable {

	public static String PARAM_NAME = WeatherItemDto.class.getCanonicalName();

	public static final Creator<WeatherItemDto> CREATOR = new Creator<WeatherItemDto>() {

		@Override
		public WeatherItemDto[] newArray(int size) {
			return new WeatherItemDto[size];
		}

		@Override
		public WeatherItemDto createFromParcel(Parcel source) {
			return new WeatherItemDto(source);
		}
	};

	public WeatherItemDayDto day;
	public WeatherItemDayDto night;
	public WeatherItemDayDto tomorrow;

	public WeatherItemDto() {
	}

	public WeatherItemDto(Parcel parcel) {
		// A slot written as null comes back as null, so each of the three may be absent after a
		// round trip.
		day = parcel.readParcelable(WeatherItemDayDto.class.getClassLoader());
		night = parcel.readParcelable(WeatherItemDayDto.class.getClassLoader());
		tomorrow = parcel.readParcelable(WeatherItemDayDto.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(day, flags);
		dest.writeParcelable(night, flags);
		dest.writeParcelable(tomorrow, flags);
	}
}
