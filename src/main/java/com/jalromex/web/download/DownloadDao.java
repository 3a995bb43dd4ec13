/*
 * Keeps one row per package in the app_download SQLite table, recording a download's status,
 * progress and file path. Writes are upserts. saveDownload records progress with status 1 and
 * markDownloaded records completion with status 2. Each updates a matching row or inserts a new
 * one. Every method fetches the database through getDatabase, so it reopens after close.
 */
package com.jalromex.web.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.jalromex.web.util.Utils;

public final class DownloadDao {

	private final int version = 1;

	private DownloadDbHelper helper;

	private SQLiteDatabase database = null;

	/**
	 * An open failure is only logged. database stays null, and getDatabase retries on the next
	 * use.
	 */
	public DownloadDao(final Context context) {
		this.helper = new DownloadDbHelper(this, context, "app_downloaddb.db");
		try {
			this.database = this.helper.getWritableDatabase();
		} catch (final Exception e) {
			e.toString();
			Utils.log();
		}
	}

	/**
	 * Reopens lazily after close or a failed open. If reopening fails too, it returns null and the
	 * caller's query throws.
	 */
	private final SQLiteDatabase getDatabase() {
		if (database == null) {
			try {
				this.database = this.helper.getWritableDatabase();
			} catch (final Exception e) {
				e.toString();
				Utils.log();
			}
		}
		return this.database;
	}

	private final boolean hasPackage(final String package_name) {
		database = getDatabase();
		// String.valueOf turns a null package name into the text "null", so a null argument
		// matches a row stored under that text.
		final Cursor c = database.rawQuery("select * from app_download where package_name = ?", new String[] { String.valueOf(package_name) });
		if (c.moveToNext()) {
			c.close();
			return true;
		} else {
			c.close();
			return false;
		}
	}

	public final void deleteByPackage(final String package_name) {
		database = getDatabase();
		database.execSQL("delete from app_download where package_name=?", new Object[] { String.valueOf(package_name) });
	}

	/**
	 * For an existing row, only completed changes and status returns to 1. The other arguments are
	 * used only when inserting.
	 */
	public final void saveDownload(final String package_name, final String app_name, final String icon, final String url, final int completed, final int total, final String filepath) {
		database = getDatabase();
		String sql = "";
		Object[] args;
		// The existence check and the write are separate statements, not one transaction.
		if (hasPackage(package_name)) {
			sql = "update app_download set status = 1, completed= ? where package_name = ?";
			args = new Object[] { completed, String.valueOf(package_name) };
		} else {
			sql = "insert into app_download (package_name, app_name, icon, url, status, completed, total, filepath)values(?, ?, ?, ?, 1, ?, ?, ?)";
			args = new Object[] { String.valueOf(package_name), String.valueOf(app_name), String.valueOf(icon), String.valueOf(url), completed, total, String.valueOf(filepath) };
		}
		database.execSQL(sql, args);
	}

	public final void markDownloaded(final String package_name, final String app_name, final String icon, final String url, final int total, final String filepath) {
		database = getDatabase();
		String sql = "";
		Object[] args;
		if (hasPackage(package_name)) {
			// completed=total copies the stored total, so the total argument matters only when a
			// new row is inserted.
			sql = "update app_download set status = 2, completed=total where package_name = ?";
			args = new Object[] { String.valueOf(package_name) };
		} else {
			sql = "insert into app_download (package_name, app_name, icon, url, status, completed, total, filepath)values(?, ?, ?, ?, 2, ?, ?, ?)";
			args = new Object[] { String.valueOf(package_name), String.valueOf(app_name), String.valueOf(icon), String.valueOf(url), total, total, String.valueOf(filepath) };
		}
		Utils.log();
		database.execSQL(sql, args);
	}

	/**
	 * Returns null when no row matches. Otherwise it reads columns by position, in the order
	 * onCreate declares them.
	 */
	public final Bundle queryByPackage(final String package_name) {
		database = getDatabase();
		final String sql = "select * from app_download where package_name = ?";
		final Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(package_name) });
		Bundle rs = null;
		if (cursor.moveToNext()) {
			rs = new Bundle();
			rs.putString("package_name", cursor.getString(0));
			rs.putString("app_name", cursor.getString(1));
			rs.putString("icon", cursor.getString(2));
			rs.putString("url", cursor.getString(3));
			rs.putInt("status", cursor.getInt(4));
			rs.putInt("completed", cursor.getInt(5));
			rs.putInt("total", cursor.getInt(6));
			rs.putString("filepath", cursor.getString(7));
		}
		cursor.close();
		return rs;
	}

	/**
	 * Nulling the field makes repeat calls do nothing, and any later query reopens the database.
	 */
	public final void close() {
		if (database != null) {
			database.close();
			database = null;
		}
	}

	@Override
	protected final void finalize() throws Throwable {
		if (database != null) {
			database.close();
			database = null;
		}
		super.finalize();
	}

}
