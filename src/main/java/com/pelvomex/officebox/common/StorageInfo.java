/*
 * Holds one StorageItem and a list of them in shared static fields.
 */
package com.pelvomex.officebox.common;

import com.pelvomex.officebox.data.StorageItem;

import java.util.ArrayList;

public class StorageInfo {

    public static StorageItem STORAGE_ITEM;

    public static ArrayList<StorageItem> STORAGE_LIST;
}
