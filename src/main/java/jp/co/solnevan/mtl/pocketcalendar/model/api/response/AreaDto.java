package jp.co.solnevan.mtl.pocketcalendar.model.api.response;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The area a weather answer is for.
 */
public class AreaDto implements Parcelable {

	public static final Creator<AreaDto> CREATOR = new Creator<AreaDto>() {

		@Override
		public AreaDto[] newArray(int size) {
			return new AreaDto[size];
		}

		@Override
		public AreaDto createFromParcel(Parcel source) {
			return new AreaDto(source);
		}
	};

	public String code;
	public String name;
	public String districtCode;
	public String tempDistrictCode;

	public AreaDto() {
	}

	public AreaDto(Parcel parcel) {
		code = parcel.readString();
		name = parcel.readString();
		districtCode = parcel.readString();
		tempDistrictCode = parcel.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(code);
		dest.writeString(name);
		dest.writeString(districtCode);
		dest.writeString(tempDistrictCode);
	}
}
