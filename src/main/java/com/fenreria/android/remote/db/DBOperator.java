package com.fenreria.android.remote.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenreria.android.remote.lib.LoggerUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @ClassName: DBOperator
 * @Description: 数据库操作: DBBean.needInitTables 中每张表对应一个 bean, bean 的每个公有字段是一列 TEXT
 */
public class DBOperator extends SQLiteOpenHelper {
	private static final String DB_NAME = "remotecontrol.db";
	private static DBOperator instance = null;
	private LoggerUtils logger = LoggerUtils.getInstance(DBOperator.class);
	private Context context;

	private DBOperator(Context context) {
		super(context, DB_NAME, null, 1);
		this.context = context;
	}

	/**
	 * One instance for the application's context; another application context opens its own.
	 */
	public static synchronized DBOperator GetInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app) {
			instance = new DBOperator(app);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Iterator it = DBBean.needInitTables.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			Class<?> bean;
			try {
				bean = Class.forName((String) entry.getValue());
			} catch (ClassNotFoundException e) {
				// 嵌入库的应用没有这个 bean, 不建表
				logger.debug("no bean for " + entry.getKey());
				continue;
			}
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + entry.getKey() + " (");
			List<Field> fields = columns(bean);
			for (int i = 0; i < fields.size(); i++) {
				sql.append(i == 0 ? "" : ", ").append(fields.get(i).getName()).append(" TEXT");
			}
			db.execSQL(sql.append(")").toString());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 只有第 1 版, 没有可升级的表
	}

	/**
	 * Rows of table whose columns match where, as instances of the table's bean.
	 */
	public List queryBeanList(String table, Map<String, String> where) {
		List list = new ArrayList();
		List<String> args = new ArrayList<String>();
		Cursor cursor = getReadableDatabase().query(table, null, selection(where, args),
				args.toArray(new String[0]), null, null, null);
		try {
			Class<?> bean = Class.forName((String) DBBean.needInitTables.get(table));
			while (cursor.moveToNext()) {
				Object row = bean.newInstance();
				for (Field f : columns(bean)) {
					int index = cursor.getColumnIndex(f.getName());
					if (index >= 0) {
						f.set(row, cursor.getString(index));
					}
				}
				list.add(row);
			}
		} catch (Exception e) {
			logger.error("query " + table + " failed: " + e);
		} finally {
			cursor.close();
		}
		return list;
	}

	public int del(String table, Map<String, String> where) {
		List<String> args = new ArrayList<String>();
		return getWritableDatabase().delete(table, selection(where, args), args.toArray(new String[0]));
	}

	public long insert(String table, Object bean) {
		ContentValues values = new ContentValues();
		try {
			for (Field f : columns(bean.getClass())) {
				values.put(f.getName(), (String) f.get(bean));
			}
		} catch (IllegalAccessException e) {
			logger.error("insert " + table + " failed: " + e);
		}
		return getWritableDatabase().insert(table, null, values);
	}

	/**
	 * Each key ends in its operator ("viewid="): the conditions join with AND and the values
	 * are bound as parameters.
	 */
	private static String selection(Map<String, String> where, List<String> args) {
		if (where == null || where.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : where.entrySet()) {
			sb.append(sb.length() == 0 ? "" : " AND ").append(e.getKey()).append("?");
			args.add(e.getValue());
		}
		return sb.toString();
	}

	private static List<Field> columns(Class<?> bean) {
		List<Field> list = new ArrayList<Field>();
		for (Field f : bean.getFields()) {
			if (!Modifier.isStatic(f.getModifiers())) {
				list.add(f);
			}
		}
		return list;
	}
}
