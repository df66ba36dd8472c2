/*
 * Opens a private database file by name through the Context and deletes rows matching a list of
 * values. The database is opened and closed on each call.
 */
package com.sylaza.mobile.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * 应用数据库目录下一个数据库文件的基本操作
 */
public class BasicDao {

	protected Context context;
	protected String dbName;

	public BasicDao(Context context, String dbName) {
		this.context = context;
		this.dbName = dbName;
	}

	protected SQLiteDatabase openDatabase() {
		return context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
	}

	/**
	 * 删除column等于values中任一值的记录
	 * @return 删除的记录数
	 */
	public int delete(String table, String column, String[] values) {
		// Adds one placeholder per value; for example, three values give "column in (?,?,?)". The
		// table and column names are inserted as raw text.
		StringBuilder where = new StringBuilder(column).append(" in (");
		// An empty values array produces "in ()".
		for (int i = 0; i < values.length; i++) {
			where.append(i == 0 ? "?" : ",?");
		}
		where.append(")");
		SQLiteDatabase db = openDatabase();
		try {
			return db.delete(table, where.toString(), values);
		} finally {
			// Closing in finally releases the database even when the delete throws.
			db.close();
		}
	}
}
