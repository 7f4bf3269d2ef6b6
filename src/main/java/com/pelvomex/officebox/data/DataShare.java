package com.pelvomex.officebox.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Wraps the default SharedPreferences to keep one screen width value. The fields stay null until
 * init is called, so call it before storeScreenSize or fetchScreenSize.
 */
public class DataShare {
	Context mContext;
	SharedPreferences mSharedPreferences;
	SharedPreferences.Editor mEditor;
	
	public void init(Context mContext){
		this.mContext=mContext;
		mSharedPreferences=PreferenceManager.getDefaultSharedPreferences(mContext);
		mEditor=mSharedPreferences.edit();
	}

	public void storeScreenSize(int width){
		mEditor.putInt("width", width);
		// commit writes synchronously, so the width is saved when this returns.
		mEditor.commit();
	}
	
	public int fetchScreenSize(){
		
		// Returns 720 when no width has been stored yet.
		return mSharedPreferences.getInt("width", 720);
	}		
	
}
