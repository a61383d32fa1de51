/*
 * Current weather: updated and today strings, plus an AreaDto and a WeatherItemDto nested as
 * Parcelables. The parcel holds the two strings, then each child with its class name; the
 * constructor reads them back in that order using each child's class loader, and a child written
 * as null returns as null.
 */
package jp.co.solnevan.mtl.pocketcalendar.model.api.response;

import android.os.Parcel;
import android.os.Parcelable;

public class WeatherDto implements Parcelable {

	public static String PARAM_NAME = WeatherDto.class.getCanonicalName();

	public static final Creator<WeatherDto> CREATOR = new Creator<WeatherDto>() {

		@Override
		public WeatherDto[] newArray(int size) {
			return new WeatherDto[size];
		}

		@Override
		public WeatherDto createFromParcel(Parcel source) {
			return new WeatherDto(source);
		}
	};

	public String updated;
	public String today;
	public AreaDto areaDto;
	public WeatherItemDto itemDto;

	public WeatherDto() {
	}

	public WeatherDto(Parcel parcel) {
		updated = parcel.readString();
		today = parcel.readString();
		areaDto = parcel.readParcelable(AreaDto.class.getClassLoader());
		itemDto = parcel.readParcelable(WeatherItemDto.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(updated);
		dest.writeString(today);
		dest.writeParcelable(areaDto, flags);
		dest.writeParcelable(itemDto, flags);
	}
}
