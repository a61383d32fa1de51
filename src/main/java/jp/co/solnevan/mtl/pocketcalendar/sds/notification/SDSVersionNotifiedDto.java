/*
 * Parcelable wrapper for a list of SDSVersionNotifiedMessagesDto. writeTypedList writes the list
 * and createTypedArrayList rebuilds it through the element CREATOR, so both sides must use the
 * same element type.
 */
package jp.co.solnevan.mtl.pocketcalendar.sds.notification;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * SDS バージョン通知DTO
 *
 */
public class SDSVersionNotifiedDto implements Parcelable {
	/** メッセージ一覧 */
	public List<SDSVersionNotifiedMessagesDto> messages;

	/**
	 * Parcelable生成(必須実装)
	 */
	@SuppressWarnings("unused")
	public static final Parcelable.Creator<SDSVersionNotifiedDto> CREATOR = new Parcelable.Creator<SDSVersionNotifiedDto>() {
		public SDSVersionNotifiedDto[] newArray(int size) {
			return new SDSVersionNotifiedDto[size];
		}

		public SDSVersionNotifiedDto createFromParcel(Parcel in) {
			return new SDSVersionNotifiedDto(in);
		}
	};

	/**
	 * コンストラクタ(Parcelableを生成するために使用されます。)
	 *
	 * @param in
	 */
	public SDSVersionNotifiedDto(final Parcel in) {
		super();
		// A null list written by writeTypedList is read back as null rather than an empty list.
		messages = in.createTypedArrayList(SDSVersionNotifiedMessagesDto.CREATOR);
	}

	@Override
	public int describeContents() {
		// Holds no file descriptors, so no content flags are reported.
		return 0;
	}

	/**
	 * Parcelとしてデータを書き込みます。<br>
	 * Parcelは書き込みかされた順に読み込まれるのでwriteとreadでの順序を同期すること<br>
	 */
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeTypedList(messages);
	}
}
