/*
 * Stand-in for the xUtils library's DbUtils (xUtils is not on Maven Central), on Android's own
 * SQLite: a table per entity class, named after it, with a column for each of its Long, Integer,
 * int, long and String fields; values always go in as bound arguments.
 */
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one instance per database path and opens a new one when the cached database is closed.
 * save and findAll create the table first, so a query before any save gives an empty list. findAll
 * builds each row through the no-argument constructor and leaves a field unset when its column is
 * NULL; reflective and runtime failures come back wrapped in DbException.
 */
public class DbUtils {
	private static final Map<String, DbUtils> dbs = new HashMap<String, DbUtils>();
	private final SQLiteDatabase db;

	private DbUtils(SQLiteDatabase db) {
		this.db = db;
	}

	public static synchronized DbUtils create(Context context, String dbName) {
		String path = context.getDatabasePath(dbName).getPath();
		DbUtils utils = dbs.get(path);
		if (utils == null || !utils.db.isOpen()) {
			context.getDatabasePath(dbName).getParentFile().mkdirs();
			utils = new DbUtils(SQLiteDatabase.openOrCreateDatabase(path, null));
			dbs.put(path, utils);
		}
		return utils;
	}

	private static List<Field> columns(Class<?> type) {
		List<Field> columns = new ArrayList<Field>();
		for (Field f : type.getDeclaredFields()) {
			Class<?> t = f.getType();
			if (!Modifier.isStatic(f.getModifiers()) && (t == String.class || t == Long.class || t == long.class
					|| t == Integer.class || t == int.class)) {
				f.setAccessible(true);
				columns.add(f);
			}
		}
		return columns;
	}

	private void createTable(Class<?> type) {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + type.getSimpleName()
				+ "\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field f : columns(type)) {
			sql.append(", \"").append(f.getName()).append(f.getType() == String.class ? "\" TEXT" : "\" INTEGER");
		}
		db.execSQL(sql.append(')').toString());
	}

	public void save(Object entity) throws DbException {
		try {
			createTable(entity.getClass());
			ContentValues values = new ContentValues();
			for (Field f : columns(entity.getClass())) {
				Object v = f.get(entity);
				if (v instanceof String) {
					values.put(f.getName(), (String) v);
				} else if (v != null) {
					values.put(f.getName(), ((Number) v).longValue());
				}
			}
			db.insertOrThrow('"' + entity.getClass().getSimpleName() + '"', null, values);
		} catch (IllegalAccessException | RuntimeException e) {
			throw new DbException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> findAll(Selector selector) throws DbException {
		Class<?> type = selector.getEntityType();
		try {
			createTable(type);
			List<T> result = new ArrayList<T>();
			try (Cursor c = db.query('"' + type.getSimpleName() + '"', null, selector.getWhere(), selector.getArgs(),
					null, null, selector.getOrderBy())) {
				while (c.moveToNext()) {
					Object entity = type.getDeclaredConstructor().newInstance();
					for (Field f : columns(type)) {
						int i = c.getColumnIndex(f.getName());
						if (c.isNull(i)) {
							continue;
						}
						Class<?> t = f.getType();
						f.set(entity, t == String.class ? c.getString(i)
								: t == Long.class || t == long.class ? (Object) c.getLong(i) : (Object) c.getInt(i));
					}
					result.add((T) entity);
				}
			}
			return result;
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new DbException(e);
		}
	}
}
