/*
 * Opens the database for the given model classes. On first creation it hands every class to
 * TableHelper to build tables. On a version change it drops those tables and rebuilds them, so no
 * data is migrated across versions.
 */
package com.leaf.library.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.leaf.library.db.util.TableHelper;

public class SmartDBHelper extends SQLiteOpenHelper {
	private Class<?>[] modelClasses;

	public SmartDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, Class<?>[] modelClasses) {
		super(context, name, factory, version);
		this.modelClasses = modelClasses;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		TableHelper.createTablesByClasses(db, modelClasses);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		TableHelper.dropTablesByClasses(db, modelClasses);
		onCreate(db);
	}

}
