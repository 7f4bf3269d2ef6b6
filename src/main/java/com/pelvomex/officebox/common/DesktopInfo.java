package com.pelvomex.officebox.common;

import com.pelvomex.officebox.data.DesktopItem;

import java.util.ArrayList;

/**
 * Static holders shared across the process, null until assigned: the desktops of the last
 * desktop listing, and the one the user opened.
 */
public class DesktopInfo {

    public static DesktopItem DESKTOP_ITEM;

    public static ArrayList<DesktopItem> DESKTOP_LIST;
}
