/*
 * Holds request parameters as public fields, turns them into a name=value query string by
 * reflection, and carries the key field through an Android Parcel. toQueryString joins the pairs
 * that toQueryList builds from every public non-static field of the runtime class. A subclass's
 * fields join the query with no extra code, but its parcel code must call super first so key stays
 * at the head.
 */
package jp.co.solnevan.mtl.pocketcalendar.model.api.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

public class ApiRequestDto implements Parcelable {

	public static final Parcelable.Creator<ApiRequestDto> CREATOR = new Parcelable.Creator<ApiRequestDto>() {
		@Override
		public ApiRequestDto createFromParcel(Parcel in) {
			return new ApiRequestDto(in);
		}

		@Override
		public ApiRequestDto[] newArray(int size) {
			return new ApiRequestDto[size];
		}
	};

	public String key;

	public ApiRequestDto() {
		// 何もしない
	}

	public ApiRequestDto(Parcel parcel) {
		// Read first to match writeToParcel, so subclasses that call super(parcel) before their
		// own reads stay aligned.
		this.key = parcel.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.key);
	}

	/**
	 * Values are placed as they are, e.g. key=k and lat=35.6 give "key=k&lat=35.6" (order follows
	 * getFields); with no pairs the result is "".
	 */
	public String toQueryString() {
		ArrayList<String> query = new ArrayList<String>();

		ArrayList<NameValuePair> queryList = toQueryList();
		for (NameValuePair nv : queryList) {
			query.add(nv.getName() + "=" + nv.getValue());
		}

		return TextUtils.join("&", query);
	}

	public ArrayList<NameValuePair> toQueryList() {
		ArrayList<NameValuePair> query = new ArrayList<NameValuePair>();

		Class<?> clazz = this.getClass();
		// getFields returns only public fields, inherited ones included, so key comes along in
		// subclasses; Java leaves the array's order unspecified.
		Field f[] = clazz.getFields();
		for (Field field : f) {
			// A field whose value can't be read is left out and the loop goes on.
			try {
				int mod = field.getModifiers();
				Object valObj = field.get(this);
				// CREATOR is public too, so getFields returns it, and it is dropped here with any
				// other static.
				if (Modifier.isStatic(mod)) {
					continue;
				}

				if (valObj == null) {
					continue;
				}

				String name = field.getName();
				String value;
				if (field.getType().equals(String.class)) {
					value = (String)valObj;
				} else if (field.getType().equals(ArrayList.class)) {
					// Only a field declared exactly as ArrayList matches; each element is cast to
					// String, so ["a","b"] becomes "a,b".
					ArrayList<String> list = new ArrayList<String>();
					for (Object object : ((ArrayList<?>) valObj)) {
						list.add((String) object);
					}
					value = TextUtils.join(",", list);
				} else {
					// A primitive int is boxed and never null, so 0 becomes "0" and is sent.
					value = String.valueOf(valObj);
				}

				// Empty strings, including an empty list joined to "", are left out.
				if (!TextUtils.isEmpty(value)) {
					query.add(new NameValuePair(name, value));
				}
			} catch (IllegalArgumentException ex) {
			} catch (IllegalAccessException ex) {
			}
		}

		return query;
	}

	/**
	 * Its constructor turns a null name or value into "", so the getters never return null.
	 */
	private class NameValuePair {
		private String name;
		private String value;

		public NameValuePair(String name, String value) {
			if (value == null) {
				value = "";
			}
			if (name == null) {
				name = "";
			}
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}
	}
}
