/*
 * Maps rows of one SQLite table to instances of a model type, using reflection over fields
 * annotated with Column, Key and Table. The constructor resolves the model class, table name and
 * key column once. Reads go through find or rawQuery into getListFromCursor, and writes go through
 * setContentValues, which builds ContentValues. Each public operation opens a database from the
 * shared SQLiteOpenHelper and closes it in finally. Every exception is logged and swallowed, so
 * callers see an empty list, -1 or no effect instead of an error.
 */
package com.leaf.library.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.leaf.library.db.annotation.Column;
import com.leaf.library.db.annotation.Key;
import com.leaf.library.db.annotation.Table;
import com.leaf.library.util.BeanTools;
import com.leaf.library.util.CommonUtil;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TemplateDAO<T, ID> {
	private String TAG = TemplateDAO.class.getSimpleName();
	/**
	 * Modes for setContentValues: create skips auto-increasing keys, update skips null fields, and
	 * update_with_null writes nulls as empty strings.
	 */
	protected static final String TYPE_CREATE = "create";
	protected static final String TYPE_UPDATE = "update";
	protected static final String TYPE_UPDATE_WITH_NULL = "update_with_null";

	private SQLiteOpenHelper dbHelper;
	private Class<T> clazz;
	private String tableName;
	private String idColumn;

	private static final int BOOLEAN_VALUE_TURE = 1;
	private static final int BOOLEAN_VALUE_FALSE = 0;

	public TemplateDAO(SQLiteOpenHelper dbHelper) {
		this.dbHelper = dbHelper;
		// Reads T from the subclass's generic superclass, so this DAO must be used through a
		// subclass that fixes T, such as new TemplateDAO<User, Long>(helper) {}. A plain instance
		// has no ParameterizedType superclass and the cast fails.
		this.clazz = (Class<T>) ((ParameterizedType) this.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		debug("clazz:" + clazz);
		// clazz.isAnnotationPresent()，判断这个元素上是否有这类型的注解
		if (clazz.isAnnotationPresent(Table.class)) {
			// 使用clazz.getAnnotation方法获得这个元素的注解对象
			Table table = clazz.getAnnotation(Table.class);
			// 得到注解中的每个元素的内容
			this.tableName = table.name();
			debug("tableName:" + tableName);
		}
		Field[] fs = BeanTools.getAllFieldsArr(clazz);
		// If several fields carry Key, the last one scanned wins. Its Column name, or the name
		// derived by CommonUtil.getSplitString when that is empty, becomes idColumn. Reads and
		// writes use the same rule, so key lookups match stored columns.
		for (Field f : fs) {
			if (f.isAnnotationPresent(Key.class)) {
				debug("### get idColumn");
				Column column = f.getAnnotation(Column.class);
				this.idColumn = column.name();
				if (TextUtils.isEmpty(this.idColumn)) {
					this.idColumn = CommonUtil.getSplitString(f.getName());
				}
			}
		}
	}

	/**
	 * 通过ID查询
	 * 
	 * @param id
	 * @return
	 */
	public T get(ID id) {
		debug("get by " + this.idColumn);
		// Binds id.toString() as the only argument and returns the first matching row, or null
		// when none matches or the query fails.
		String where = this.idColumn + " = ?";
		String[] args = { String.valueOf(id.toString()) };

		debug("id:" + id);
		debug("where:" + where);

		List<T> list = find(null, where, args, null, null, null, null);
		if (list != null && list.size() > 0) {
			return list.get(0);
		}
		return null;
	}

	/**
	 * raw query
	 * 
	 * @param sql
	 * @param selectionArgs
	 * @return
	 */
	public List<T> rawQuery(String sql, String[] selectionArgs) {
		// The SQL should select columns named like the model's columns; fields without a matching
		// column are left at their defaults by getListFromCursor.
		List<T> list = new ArrayList<T>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = dbHelper.getReadableDatabase();
			cursor = db.rawQuery(sql, selectionArgs);

			this.getListFromCursor(list, cursor);

		} catch (Exception e) {
			Log.i(TAG, e.getMessage(), e);
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}

		return list;
	}

	public List<T> find() {
		// All rows, all columns, no ordering.
		return find(null, null, null, null, null, null, null);
	}

	/**
	 * Sqlite 的查询,使用android提供的专门API
	 * 
	 * @param columns
	 * @param selection
	 * @param selectionArgs
	 * @param groupBy
	 * @param having
	 * @param orderBy
	 * @param limit
	 * @return
	 */
	public List<T> find(String[] columns, String selection, String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) {
		List<T> list = new ArrayList<T>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = dbHelper.getReadableDatabase();
			// A null columns array selects every column; a narrower projection leaves fields for
			// absent columns at their defaults.
			cursor = db.query(this.tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

			this.getListFromCursor(list, cursor);

		} catch (Exception e) {
			Log.i(TAG, "find:" + e.getMessage(), e);
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}

		return list;
	}

	public SQLiteOpenHelper getDbHelper() {
		return dbHelper;
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * Appends one new T per cursor row, filling each Column field from the same-named column
	 * according to the field's declared type. T needs an accessible no-argument constructor for
	 * newInstance.
	 */
	private void getListFromCursor(List<T> list, Cursor c) throws IllegalAccessException, InstantiationException {

		List<Field> fieldList = BeanTools.getAllFieldsList(this.clazz);
		// Checking isLast first stops after the final row is read, and an empty cursor fails
		// moveToNext at once. With two rows: move to row 0, read, not last, move to row 1, read,
		// now last, stop.
		while (!c.isLast() && c.moveToNext()) {
			T t = clazz.newInstance();
			for (Field field : fieldList) {
				Column column = field.getAnnotation(Column.class);

				if (column == null)
					continue;

				field.setAccessible(true);

				Class<?> fieldClazz = field.getType();
				String columnName = column.name();
				if (TextUtils.isEmpty(columnName)) {
					columnName = CommonUtil.getSplitString(field.getName());
				}
				// Columns missing from the result give index -1 and are skipped, so partial
				// projections still load.
				int index = c.getColumnIndex(columnName);

				if (index < 0) {
					Log.i(TAG, "columnName:" + columnName + " is not exists");
					continue;
				}

				Object v = null;

				if (int.class == fieldClazz || Integer.class == fieldClazz) {

					v = c.getInt(index);

				} else if (String.class == fieldClazz) {

					v = c.getString(index);

				} else if (long.class == fieldClazz || Long.class == fieldClazz) {

					v = c.getLong(index);

				} else if (float.class == fieldClazz || Float.class == fieldClazz) {

					v = c.getFloat(index);

				} else if (short.class == fieldClazz || Short.class == fieldClazz) {

					v = c.getShort(index);

				} else if (double.class == fieldClazz || Double.class == fieldClazz) {

					v = c.getDouble(index);

				} else if (byte[].class == fieldClazz) {

					v = c.getBlob(index);

				} else if (Character.class == fieldClazz) {

					// Only the first character of the stored text is used; null or empty text
					// leaves the field untouched.
					String value = c.getString(index);

					if (value != null && value.length() > 0) {
						field.set(t, value.charAt(0));
					}

					continue;
				} else if (boolean.class == fieldClazz || Boolean.class == fieldClazz) {

					// Booleans are stored as 1 or 0, and only exactly 1 reads back as true, so a
					// stored 2 gives false.
					v = c.getInt(index) == BOOLEAN_VALUE_TURE;

				} else if (Date.class == fieldClazz) {

					// Dates are stored as epoch milliseconds. A value of 0, which SQL NULL also
					// yields, or a negative value leaves the field unset.
					long value = c.getLong(index);

					if (value > 0) {
						v = new Date(value);
						field.set(t, v);
					}

					continue;
				} else if (java.sql.Date.class == fieldClazz) {

					long value = c.getLong(index);

					if (value > 0) {
						v = new java.sql.Date(value);
						field.set(t, v);
					}

					continue;
				} else {
					Log.i(TAG, "列名:" + columnName + "类型不支持:" + fieldClazz);
					continue;
				}

				field.set(t, v);
			}

			list.add(t);
		}
	}

	/**
	 * 插入数据
	 * 
	 * @param t
	 * @return
	 */
	public int insert(T t) {
		debug("inset####################");
		SQLiteDatabase db = null;
		// Stays -1 if an exception is thrown; otherwise it holds the row id from
		// SQLiteDatabase.insert, which is itself -1 on failure, narrowed to int.
		int result = -1;
		try {
			db = this.dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();

			// Create mode drops null fields and any Key with autoIncrease, so SQLite assigns the
			// id.
			setContentValues(t, values, TYPE_CREATE);

			result = (int) db.insert(this.tableName, null, values);
		} catch (Exception e) {
			Log.i(TAG, "insert:" + e.getMessage(), e);
		} finally {
			if (db != null)
				db.close();
		}

		return result;
	}

	/**
	 * 删除一个
	 * 
	 * @param id
	 */
	public void delete(ID id) {
		SQLiteDatabase db = null;
		try {
			db = this.dbHelper.getWritableDatabase();
			String where = this.idColumn + " = ?";
			// Matches by the key's text, the same binding get uses.
			String[] args = { String.valueOf(id.toString()) };

			debug("delelte where " + where + " " + args);
			db.delete(this.tableName, where, args);

		} catch (Exception e) {
			Log.i(TAG, "delelte all:" + e.getMessage(), e);
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * 删除全部
	 */
	public void deleteAll() {
		SQLiteDatabase db = null;
		try {
			db = this.dbHelper.getWritableDatabase();

			debug("delelte all");

			// A null where clause deletes every row of the table but keeps the table itself.
			db.delete(this.tableName, null, null);

		} catch (Exception e) {
			Log.i(TAG, "delelte all:" + e.getMessage(), e);
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * 更新数据
	 * 
	 * @param t
	 */
	public void update(T t) {

		debug("update by " + this.idColumn);

		SQLiteDatabase db = null;
		try {
			db = this.dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			setContentValues(t, values, TYPE_UPDATE);
			String where = this.idColumn + " = ?";
			// The key travels inside values from setContentValues. It is pulled out as the where
			// argument and removed so the update does not rewrite it. If the key field is null it
			// never enters values, so toString throws and the update is skipped with only a log
			// line.
			Object id = values.get(this.idColumn);
			values.remove(this.idColumn);

			debug("id:" + id);
			debug("where:" + where);

			String[] ids = { id.toString() };
			db.update(this.tableName, values, where, ids);
		} catch (Exception e) {
			Log.i(TAG, "update:" + e.getMessage(), e);
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * update方法与updateWithNull区别在于，当某个属性的值为null时，update方法在这种情况下会无视这个属性，但是updateWithNull不会无视，而是将这个字段的值设置为空字符串
	 * @param t
	 */
	public void updateWithNull(T t) {

		debug("update by " + this.idColumn);

		SQLiteDatabase db = null;
		try {
			db = this.dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			// Unlike update, null fields are written as empty strings here, so this clears columns
			// instead of leaving them as they were.
			setContentValues(t, values, TYPE_UPDATE_WITH_NULL);
			String where = this.idColumn + " = ?";
			Object id = values.get(this.idColumn);
			values.remove(this.idColumn);

			debug("id:" + id);
			debug("where:" + where);

			String[] ids = { id.toString() };
			db.update(this.tableName, values, where, ids);
		} catch (Exception e) {
			Log.d(TAG, "updateWithNull:" + e.getMessage(), e);
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * Copies each Column field of t into values under its column name, applying the mode's null
	 * and key rules. Booleans become 1 or 0, dates their epoch milliseconds and byte arrays blobs.
	 * Everything else, numbers included, is stored as its toString text, and a null reaching the
	 * last branch becomes an empty string.
	 */
	private void setContentValues(T t, ContentValues values, String type) throws IllegalAccessException {
		for (Field field : BeanTools.getAllFieldsArr(this.clazz)) {
			Column column = field.getAnnotation(Column.class);

			if (column == null)
				continue;

			field.setAccessible(true);
			Object v = field.get(t);
			if (v == null && !TYPE_UPDATE_WITH_NULL.equals(type)) {
				continue;
			}
			Key key = field.getAnnotation(Key.class);
			if (TYPE_CREATE.equals(type) && key != null && key.autoIncrease()) {
				continue;
			}

			String name = column.name();
			if (TextUtils.isEmpty(name)) {
				name = CommonUtil.getSplitString(field.getName());
			}

			if (Boolean.class.isInstance(v)) {

				if ((Boolean) v) {
					values.put(name, BOOLEAN_VALUE_TURE);
				} else {
					values.put(name, BOOLEAN_VALUE_FALSE);
				}

			} else if (Date.class.isInstance(v)) {
				values.put(name, ((Date) v).getTime());
			} else if (java.sql.Date.class.isInstance(v)) {
				values.put(name, ((java.sql.Date) v).getTime());
			} else if (byte[].class.isInstance(v)) {
				values.put(name, (byte[]) v);
			} else {
				values.put(name, v == null ? "" : v.toString());
			}
		}
	}

	/**
	 * Logs at info level and ignores null.
	 */
	private void debug(Object info) {
		if (info != null) {
			Log.i(TAG, info.toString());
		}
	}
}
