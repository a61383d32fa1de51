/*
 * Error code and message pair, built directly or rebuilt from a Parcel, where the code is stored
 * before the message.
 */
package jp.co.solnevan.mtl.pocketcalendar.model.api.response;

import android.os.Parcel;
import android.os.Parcelable;

public class ErrorDto implements Parcelable {

	public static final Parcelable.Creator<ErrorDto> CREATOR = new Creator<ErrorDto>() {

		@Override
		public ErrorDto[] newArray(int size) {
			return new ErrorDto[size];
		}

		@Override
		public ErrorDto createFromParcel(Parcel source) {
			return new ErrorDto(source);
		}
	};

	public String errorCode;
	public String message;

	/**
	 * Default constructor
	 */
	public ErrorDto() {
	}

	/**
	 * Takes both strings as given; a null is kept and survives a parcel round trip as null.
	 */
	public ErrorDto(String code,String desc) {
		errorCode = code;
		message = desc;
	}
	
	public ErrorDto(Parcel source) {
		errorCode = source.readString();
		message = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(errorCode);
		dest.writeString(message);
	}
}
