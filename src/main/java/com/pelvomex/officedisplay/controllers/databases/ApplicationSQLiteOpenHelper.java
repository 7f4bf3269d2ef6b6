/*
 * SQLite helper for AizobanApplication.db at version 4, shared as one lazily created instance; the
 * framework calls onCreate or onUpgrade on open, and each builds its own Cupboard with the four
 * download models to create or upgrade their tables.
 */
package com.pelvomex.officedisplay.controllers.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvomex.officedisplay.MyApplication;
import com.pelvomex.officedisplay.models.downloads.DownloadChapter;
import com.pelvomex.officedisplay.models.downloads.DownloadManga;
import com.pelvomex.officedisplay.models.downloads.DownloadPage;
import com.pelvomex.officedisplay.models.downloads.DownloadQueue;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.CupboardBuilder;

public class ApplicationSQLiteOpenHelper extends SQLiteOpenHelper {

	private static ApplicationSQLiteOpenHelper sInstance;

	public ApplicationSQLiteOpenHelper(Context context) {
		// Raising the version above 4 makes the framework call onUpgrade on the next open.
		super(context, "AizobanApplication.db", null, 4);
	}

	public static synchronized ApplicationSQLiteOpenHelper getInstance() {
		if (sInstance == null) {
			// Uses the Application instance as context, so MyApplication must already be
			// constructed.
			sInstance = new ApplicationSQLiteOpenHelper(MyApplication.getInstance());
		}

		return sInstance;
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		constructCustomCupboard().withDatabase(db).createTables();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// oldVersion and newVersion are not passed on, so every upgrade runs the same Cupboard
		// table upgrade.
		constructCustomCupboard().withDatabase(db).upgradeTables();
	}

	private Cupboard constructCustomCupboard() {
		Cupboard cupboard = new CupboardBuilder().build();
		cupboard.register(DownloadManga.class);
		cupboard.register(DownloadChapter.class);
		cupboard.register(DownloadPage.class);
		cupboard.register(DownloadQueue.class);

		// If you register other model classes then do it here

		return cupboard;
	}

}
