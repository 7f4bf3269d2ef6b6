/*
 * Exposes one support FragmentManager through a public static field any code can read or replace.
 */
package com.pelvomex.officebox.fragment;

import android.support.v4.app.FragmentManager;

public class FragManger {
	public static FragmentManager _manager;
}
