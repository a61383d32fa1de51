/*
 * Result of a backup export task: a success flag, a dialog id and a file path, carried through a
 * Parcel in that order.
 */
package jp.co.solnevan.mtl.pocketcalendar.model.api.response;

import android.os.Parcel;
import android.os.Parcelable;

public class BackupExportTaskResultDto implements Parcelable {

	public static final Parcelable.Creator<BackupExportTaskResultDto> CREATOR = new Parcelable.Creator<BackupExportTaskResultDto>() {
		public BackupExportTaskResultDto createFromParcel(Parcel in) {
			return new BackupExportTaskResultDto(in);
		}

		public BackupExportTaskResultDto[] newArray(int size) {
			return new BackupExportTaskResultDto[size];
		}
	};

	public boolean result;
	public int dialog_id;
	public String file_path;

	public BackupExportTaskResultDto() {
	}

	public BackupExportTaskResultDto(Parcel parcel) {
		// The flag travels as a one-element boolean array, so a length precedes the value; reading
		// and writing must both use the array form to stay aligned.
		result = parcel.createBooleanArray()[0];
		dialog_id = parcel.readInt();
		file_path = parcel.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeBooleanArray(new boolean[] { result });
		dest.writeInt(dialog_id);
		dest.writeString(file_path);
	}
}
