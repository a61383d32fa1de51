/*
 * Weather response bundling weather, week and hourly children, each its own Parcelable, after the
 * superclass's parcel data. writeToParcel stores each child with its class name, and the
 * constructor reads them back in the same order.
 */
package jp.co.solnevan.mtl.pocketcalendar.model.api.response;

import android.os.Parcel;
import android.os.Parcelable;

public class ApiResponseWeatherDto extends ApiResponseDto implements Parcelable {

	public static String PARAM_NAME = ApiResponseWeatherDto.class.getCanonicalName();

	public static final Creator<ApiResponseWeatherDto> CREATOR = new Creator<ApiResponseWeatherDto>() {

		@Override
		public ApiResponseWeatherDto[] newArray(int size) {
			return new ApiResponseWeatherDto[size];
		}

		@Override
		public ApiResponseWeatherDto createFromParcel(Parcel source) {
			return new ApiResponseWeatherDto(source);
		}
	};

	public WeatherDto weather;
	public WeekDto week;
	public HourlyDto hourly;

	public ApiResponseWeatherDto() {
	}

	public ApiResponseWeatherDto(Parcel parcel) {
		super(parcel);
		// Each child is resolved through its own class loader; a child written as null comes back
		// as null, so each of the three may be absent.
		weather = parcel.readParcelable(WeatherDto.class.getClassLoader());
		week = parcel.readParcelable(WeekDto.class.getClassLoader());
		hourly = parcel.readParcelable(HourlyDto.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(weather, flags);
		dest.writeParcelable(week, flags);
		dest.writeParcelable(hourly, flags);
	}
}
