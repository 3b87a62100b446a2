// 代替 xUtils 的 com.lidroid.xutils.DbUtils（按本应用的调用写成）：
// 基于 android.database.sqlite，每个实体类一张表（表名为简单类名），列为类中声明的非静态字段（列名即字段名），
// 名为 id 的字段是自增主键，插入时不写。
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class DbUtils {

	private static final String DB_NAME = "xUtils.db";
	private static final String ID = "id";

	private final SQLiteDatabase db;

	private DbUtils(SQLiteDatabase db) {
		this.db = db;
	}

	public static DbUtils create(Context context) {
		return new DbUtils(context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null));
	}

	/** 插入一行（每次调用都是新的一行） */
	public void save(Object entity) throws DbException {
		try {
			Class<?> type = entity.getClass();
			createTableIfNotExist(type);
			ContentValues values = new ContentValues();
			for (Field f : columns(type)) {
				if (f.getName().equals(ID)) continue;
				Object v = f.get(entity);
				String name = f.getName();
				if (v == null) values.putNull(name);
				else if (v instanceof Boolean) values.put(name, ((Boolean) v) ? 1 : 0);
				else if (v instanceof Integer || v instanceof Short || v instanceof Byte) values.put(name, ((Number) v).intValue());
				else if (v instanceof Long) values.put(name, (Long) v);
				else if (v instanceof Float || v instanceof Double) values.put(name, ((Number) v).doubleValue());
				else values.put(name, v.toString());
			}
			db.insertOrThrow(quote(tableName(type)), null, values);
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void deleteAll(Class<?> entityType) throws DbException {
		try {
			createTableIfNotExist(entityType);
			db.execSQL("DELETE FROM " + quote(tableName(entityType)));
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	/** 按 Selector 的条件与顺序查出实体；没有时为空列表 */
	public <T> List<T> findAll(Selector<T> selector) throws DbException {
		List<T> list = new ArrayList<T>();
		Cursor c = null;
		try {
			Class<T> type = selector.getEntityType();
			// Creating a missing table here makes the result an empty list, while xUtils returns
			// null when the table does not exist.
			createTableIfNotExist(type);
			List<Field> fields = columns(type);
			Constructor<T> ctor = type.getDeclaredConstructor();
			ctor.setAccessible(true);
			c = db.rawQuery(selector.toString(), selector.getBindArgs());
			while (c.moveToNext()) {
				T entity = ctor.newInstance();
				for (Field f : fields) {
					int i = c.getColumnIndex(f.getName());
					if (i < 0 || c.isNull(i)) continue;
					f.set(entity, read(c, i, f.getType()));
				}
				list.add(entity);
			}
		} catch (Exception e) {
			throw new DbException(e);
		} finally {
			if (c != null) c.close();
		}
		return list;
	}

	private void createTableIfNotExist(Class<?> type) {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(tableName(type))).append(" (");
		boolean first = true;
		for (Field f : columns(type)) {
			if (!first) sql.append(", ");
			first = false;
			sql.append(quote(f.getName())).append(' ');
			sql.append(f.getName().equals(ID) ? "INTEGER PRIMARY KEY AUTOINCREMENT" : sqlType(f.getType()));
		}
		sql.append(')');
		db.execSQL(sql.toString());
	}

	private static String tableName(Class<?> type) {
		// xUtils by default names the table after the full class name with dots replaced by
		// underscores.
		return type.getSimpleName();
	}

	private static String quote(String name) {
		return "`" + name + "`";
	}

	/** 类中声明的非静态字段 */
	private static List<Field> columns(Class<?> type) {
		List<Field> list = new ArrayList<Field>();
		for (Field f : type.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
			f.setAccessible(true);
			list.add(f);
		}
		return list;
	}

	private static String sqlType(Class<?> t) {
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
				|| t == Short.class || t == byte.class || t == Byte.class || t == boolean.class || t == Boolean.class) {
			return "INTEGER";
		}
		if (t == float.class || t == Float.class || t == double.class || t == Double.class) return "REAL";
		return "TEXT";
	}

	private static Object read(Cursor c, int i, Class<?> t) {
		if (t == int.class || t == Integer.class) return c.getInt(i);
		if (t == long.class || t == Long.class) return c.getLong(i);
		if (t == short.class || t == Short.class) return c.getShort(i);
		if (t == byte.class || t == Byte.class) return (byte) c.getInt(i);
		if (t == boolean.class || t == Boolean.class) return c.getInt(i) != 0;
		if (t == float.class || t == Float.class) return c.getFloat(i);
		if (t == double.class || t == Double.class) return c.getDouble(i);
		return c.getString(i);
	}
}
