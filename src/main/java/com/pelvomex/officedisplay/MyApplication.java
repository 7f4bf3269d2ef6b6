/*
 * Application subclass that keeps the running instance in a static field, registers the four
 * download models with the global Cupboard when the class loads, and in onCreate sets DEBUG from
 * the installed package's debuggable flag; the role strings are plain shared constants.
 */
package com.pelvomex.officedisplay;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDexApplication;

import com.pelvomex.officedisplay.models.downloads.DownloadChapter;
import com.pelvomex.officedisplay.models.downloads.DownloadManga;
import com.pelvomex.officedisplay.models.downloads.DownloadPage;
import com.pelvomex.officedisplay.models.downloads.DownloadQueue;

import nl.qbusict.cupboard.CupboardFactory;

public class MyApplication extends MultiDexApplication {

	private static MyApplication sInstance;
	public static boolean DEBUG = false;
	public static String Owner = "owner",
						Admin = "admin",
						Editor = "editor",
						Viewer = "viewer";

	public MyApplication() {
		// Set in the constructor, so getInstance returns this object even before onCreate runs,
		// and returns null only if no instance has been constructed yet.
		sInstance = this;
	}

	static {
		CupboardFactory.cupboard().register(DownloadManga.class);
		CupboardFactory.cupboard().register(DownloadChapter.class);
		CupboardFactory.cupboard().register(DownloadPage.class);
		CupboardFactory.cupboard().register(DownloadQueue.class);

		// If you register other model classes then do it here

	}

	@Override
	public void onCreate() {
		super.onCreate();

		DEBUG = isDebuggable(this);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);

	}

	private boolean isDebuggable(Context ctx) {
		boolean debuggable = false;

		PackageManager pm = ctx.getPackageManager();
		try {
			ApplicationInfo appinfo = pm.getApplicationInfo(ctx.getPackageName(), 0);
			// FLAG_DEBUGGABLE is a single bit, so a nonzero AND result means the bit is set and
			// debuggable becomes true.
			debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
		} catch (PackageManager.NameNotFoundException e) {
			/* debuggable variable will remain false */
		}

		return debuggable;
	}

	public static synchronized MyApplication getInstance() {
		return sInstance;
	}

}
