/*
 * Defines the local SQLite database and shares one helper for it. getInstance builds the helper
 * once, and onCreate makes four tables (stored items, bookmarks, web history and download history)
 * when the database file is first created.
 */
package jp.co.raldetia.clipbox4Gp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ClipboxDBHelper extends SQLiteOpenHelper {

	private static ClipboxDBHelper sSingleton = null;

	/**
	 * Synchronized so that concurrent first calls build only one helper; later calls ignore their
	 * context argument.
	 */
	public synchronized static ClipboxDBHelper getInstance(Context context) {
		if (sSingleton == null) {
			sSingleton = new ClipboxDBHelper(context);
		}
		return sSingleton;
	}

	public ClipboxDBHelper(Context context) {
		super(context, "clipbox.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	    // file_name may be NULL, and SQLite treats NULLs as distinct, so the UNIQUE pair only
	    // blocks a repeat of a named file within one directory.
	    db.execSQL("CREATE TABLE item_info ("
	    		+ "item_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"
	    		+ ", file_name TEXT"
	    		+ ", file_type INTEGER NOT NULL"
	    		+ ", dir_name TEXT NOT NULL"
	    		+ ", thumbnail BLOB"
	    		+ ", extension TEXT"
	    		+ ", size INTEGER"
	    		+ ", is_locked INTEGER"
	    		+ ", is_favorite INTEGER"
	    		+ ", is_protected INTEGER"
	    		+ ", modify_date TEXT"
	    		+ ", playlist_no INTEGER"
	    		+ ", UNIQUE(file_name, dir_name)"
	    		+ ")");
		db.execSQL("CREATE TABLE bookmarks ("
	    		+ "bookmark_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"
	    		+ ", bookmark_title TEXT NOT NULL"
	    		+ ", bookmark_dir TEXT NOT NULL"
	    		+ ", bookmark_url TEXT NOT NULL"
	    		+ ", is_dir INTEGER NOT NULL"
	    		+ ", modify_date TEXT"
	    		+ ")");
		db.execSQL("CREATE TABLE web_historys ("
				+ "web_history_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"
				+ ", web_history_title TEXT NOT NULL"
				+ ", web_history_url TEXT NOT NULL"
				+ ", modify_date TEXT"
				+ ")");
		db.execSQL("CREATE TABLE download_historys ("
				+ "download_history_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"
				+ ", download_history_title TEXT NOT NULL"
				+ ", download_history_url TEXT NOT NULL"
				+ ", download_history_size INTEGER"
				+ ", download_history_path TEXT NOT NULL"
				+ ", modify_date TEXT"
				+ ")");
	}

	/**
	 * Raising the version passed to super makes the framework call this on existing files, but the
	 * body is empty, so existing tables stay unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
