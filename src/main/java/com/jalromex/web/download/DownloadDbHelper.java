/*
 * Creates the app_download table when the database is first opened at schema version 1. onUpgrade
 * does nothing, so raising the version keeps the existing table as is.
 */
package com.jalromex.web.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalromex.web.util.Utils;

final class DownloadDbHelper extends SQLiteOpenHelper {

	final DownloadDao dao;

	public DownloadDbHelper(final DownloadDao dao, final Context context, final String name) {
		super(context, name, null, 1);
		this.dao = dao;
	}

	@Override
	public final void onCreate(final SQLiteDatabase db) {
		final StringBuilder sb = new StringBuilder(1024);
		sb.append("CREATE TABLE IF NOT EXISTS app_download (");
		// SQLite treats these declared sizes only as type hints and does not cut off longer
		// values.
		sb.append("package_name varchar(32) not null default '',");
		sb.append("app_name varchar(32) not null default '',");
		sb.append("icon varchar(32) not null default '',");
		sb.append("url varchar(32) not null default '',");
		sb.append("status int(1) not null default 0,");
		sb.append("completed int (11) not null default 0,");
		// Under the column's integer affinity, the quoted '0' default is stored as the integer 0.
		sb.append("total int(11) not null default '0',");
		sb.append("filepath varchar(128) not null default '')");
		sb.toString();
		Utils.log();
		db.execSQL(sb.toString());
	}

	@Override
	public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
	}
}
