/*
 * Parcelable holder for one localized version message. The language code, title and message are
 * written as three strings in that order and read back in the same order by the Parcel
 * constructor.
 */
package jp.co.solnevan.mtl.pocketcalendar.sds.notification;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * バージョン通知用メッセージ情報DTO
 *
 */
public class SDSVersionNotifiedMessagesDto implements Parcelable {
	/** 言語コード */
	public String	language;
	/** ダイアログタイトル */
	public String	title;
	/** ダイアログ表示メッセージ */
	public String	message;

	/**
	 * Parcelable生成(必須実装)
	 */
	@SuppressWarnings("unused")
	public static final Parcelable.Creator<SDSVersionNotifiedMessagesDto> CREATOR = new Parcelable.Creator<SDSVersionNotifiedMessagesDto>() {
		// Used by the framework when it needs a typed array of this class, for example when
		// unparcelling arrays.
		public SDSVersionNotifiedMessagesDto[] newArray(final int size) {
			return new SDSVersionNotifiedMessagesDto[size];
		}

		public SDSVersionNotifiedMessagesDto createFromParcel(final Parcel in) {
			return new SDSVersionNotifiedMessagesDto(in);
		}
	};

	/**
	 * コンストラクタ(Parcelableを生成するために使用されます。)
	 *
	 * @param in
	 */
	public SDSVersionNotifiedMessagesDto(final Parcel in) {
		super();
		// The reads must mirror writeToParcel; swapping two of them would silently put, say, the
		// title into language.
		language = in.readString();
		title = in.readString();
		message = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Parcelとしてデータを書き込みます。<br>
	 * Parcelは書き込みかされた順に読み込まれるのでwriteとreadでの順序を同期すること<br>
	 */
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// writeString keeps null values, so a null field comes back as null after readString.
		dest.writeString(language);
		dest.writeString(title);
		dest.writeString(message);
	}

}
