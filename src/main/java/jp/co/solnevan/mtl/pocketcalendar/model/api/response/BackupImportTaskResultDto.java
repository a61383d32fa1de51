package jp.co.solnevan.mtl.pocketcalendar.model.api.response;

import android.os.Parcel;
import android.os.Parcelable;

public class BackupImportTaskResultDto implements Parcelable {

	public static final Parcelable.Creator<BackupImportTaskResultDto> CREATOR = new Parcelable.Creator<BackupImportTaskResultDto>() {
		public BackupImportTaskResultDto createFromParcel(Parcel in) {
			return new BackupImportTaskResultDto(in);
		}

		public BackupImportTaskResultDto[] newArray(int size) {
			return new BackupImportTaskResultDto[size];
		}
	};

	public boolean result;
	public int dialog_id;
	/** The CSV row being read, for the error message. */
	public int csv_row;

	public BackupImportTaskResultDto() {
	}

	public BackupImportTaskResultDto(Parcel parcel) {
		result = parcel.createBooleanArray()[0];
		dialog_id = parcel.readInt();
		csv_row = parcel.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeBooleanArray(new boolean[] { result });
		dest.writeInt(dialog_id);
		dest.writeInt(csv_row);
	}
}
