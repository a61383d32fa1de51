package jp.co.solnevan.mtl.pocketcalendar.model.api.response;

import android.os.Parcel;
import android.os.Parcelable;

public class ApiResponseDto extends BaseDto implements Parcelable {

	public ApiResponseDto() {
	}

	/**
	 * Reads in the order writeToParcel writes.
	 */
	public ApiResponseDto(Parcel parcel) {
		result = parcel.createBooleanArray()[0];
		error = parcel.readParcelable(ErrorDto.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeBooleanArray(new boolean[] { result });
		dest.writeParcelable(error, flags);
	}
}
