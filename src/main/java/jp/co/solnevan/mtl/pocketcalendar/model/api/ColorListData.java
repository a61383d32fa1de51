/*
 * Reads the color_list table in id order into ColorEntity objects. Each entity gets its stored
 * color code and a display name from the string resource that ColorEntity.MAP_NAME_RES maps to
 * that code.
 */
package jp.co.solnevan.mtl.pocketcalendar.model.api;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.co.solnevan.mtl.pocketcalendar.ds.db.PocketCalendarSQLiteOpenHelper;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.ColorEntity;

public class ColorListData {
	private final String TABLE_NAME = "color_list";
	private Context mContext;
	String[] projection = {"id", "display_name", "color" };

	public ColorListData(Context context) {
		mContext = context;
	}

	/**
	 * カラーリストを取得する。
	 */
	public List<ColorEntity> getColorList() {
		List<ColorEntity> colors = new ArrayList<ColorEntity>();
		SQLiteDatabase db = readableDB();

		Cursor c = db.query(TABLE_NAME, projection, null, null, null, null, "id asc");
		if (c.moveToFirst()) {
			do {
				int id = c.getInt(0);
				c.getInt(1);
				int colorCode = c.getInt(2);
				// The name comes from the resource mapped to the color code, so every stored color
				// code needs an entry in MAP_NAME_RES.
				int nameRes = ColorEntity.MAP_NAME_RES.get(colorCode);
				ColorEntity entity = new ColorEntity(id, colorCode, mContext.getString(nameRes));
				colors.add(entity);
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}
		return colors;
	}

	/**
	 * 読取用のSQLiteDatabaseを開きます。
	 */
	public SQLiteDatabase readableDB() {
		return PocketCalendarSQLiteOpenHelper.openWritableDB(mContext);
	}
}
