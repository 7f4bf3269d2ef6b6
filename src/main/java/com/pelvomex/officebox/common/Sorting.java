/*
 * Sorts lists of MyListItem and ProjectItem in place with Collections.sort and returns the same
 * list. sortType picks the compared field and descending negates the field comparison. The
 * MyListItem orderings also put type 1 items before type 0 items, in either direction. An unknown
 * sortType leaves the list untouched.
 */
package com.pelvomex.officebox.common;

import com.pelvomex.officebox.data.MyListItem;
import com.pelvomex.officebox.data.ProjectItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Sorting {

    /**
     * sortType 0 compares extensions, 1 names and 2 dates. Example with names ascending: b (type
     * 0), A (type 1), a (type 0) sorts to A, a, b; descending gives A, b, a, since the type
     * grouping is not reversed.
     */
    public static ArrayList<MyListItem> sortData (ArrayList<MyListItem> list, int sortType, boolean descending) {
        // A final copy of the flag, so the anonymous comparators can read it.
        final Boolean reverse = descending;
        switch (sortType) {
            case 0:
                Collections.sort(list, new Comparator<MyListItem>() {
                    @Override
                    public int compare(MyListItem goods1, MyListItem goods2)
                    {
                        // Items of different type never reach the value comparison: type 1 items
                        // sort before type 0 items.
                        if (goods1.getType() == 1) {
                            if (goods2.getType() == 0) {
                                return -1;
                            }
                        }
                        else {
                            if (goods2.getType() == 1) {
                                return 1;
                            }
                            // Two type 0 items compare equal here and are never ordered by
                            // extension; Collections.sort is stable, so they keep their input
                            // order, and only type 1 items are sorted by extension among
                            // themselves.
                            if (goods2.getType() == 0) {
                                return 0;
                            }
                        }

                        String val1 = goods1.getExtension();
                        String val2 = goods2.getExtension();

                        // When descending is false the natural comparison is returned as is,
                        // otherwise it is negated.
                        if (!reverse)
                            return val1.compareToIgnoreCase(val2);
                        else
                            return -val1.compareToIgnoreCase(val2);
                    }
                });
                break;
            case 1:
                Collections.sort(list, new Comparator<MyListItem>() {
                    @Override
                    public int compare(MyListItem goods1, MyListItem goods2)
                    {
                        if (goods1.getType() == 1) {
                            if (goods2.getType() == 0) {
                                return -1;
                            }
                        }
                        else if (goods2.getType() == 1) {
                            return 1;
                        }

                        // Pairs of the same type fall through to this name comparison, which
                        // ignores case and needs non-null names.
                        String val1 = goods1.getName();
                        String val2 = goods2.getName();

                        if (!reverse)
                            return val1.compareToIgnoreCase(val2);
                        else
                            return -val1.compareToIgnoreCase(val2);
                    }
                });
                break;
            case 2:
                Collections.sort(list, new Comparator<MyListItem>() {
                    @Override
                    public int compare(MyListItem goods1, MyListItem goods2)
                    {
                        if (goods1.getType() == 1) {
                            if (goods2.getType() == 0) {
                                return -1;
                            }
                        }
                        else if (goods2.getType() == 1) {
                            return 1;
                        }

                        String val1 = goods1.getDate();
                        String val2 = goods2.getDate();

                        // Dates compare as plain strings, character by character, so the order
                        // matches time order only when every value uses the same zero-padded
                        // layout.
                        if (!reverse)
                            return val1.compareTo(val2);
                        else
                            return -val1.compareTo(val2);
                    }
                });
                break;
        }
        return list;
    }

    /**
     * Same scheme as sortData but without type grouping: sortType 0 orders by name ignoring case,
     * 1 by datetime string, and the values must be non-null.
     */
    public static ArrayList<ProjectItem> sortProject (ArrayList<ProjectItem> list, int sortType, boolean descending) {
        final Boolean reverse = descending;
        switch (sortType) {
            case 0:
                Collections.sort(list, new Comparator<ProjectItem>() {
                    @Override
                    public int compare(ProjectItem goods1, ProjectItem goods2)
                    {
                        String val1 = goods1.getName();
                        String val2 = goods2.getName();

                        if (!reverse)
                            return val1.compareToIgnoreCase(val2);
                        else
                            return -val1.compareToIgnoreCase(val2);
                    }
                });
                break;
            case 1:
                Collections.sort(list, new Comparator<ProjectItem>() {
                    @Override
                    public int compare(ProjectItem goods1, ProjectItem goods2)
                    {
                        // As in sortData, these strings sort chronologically only when they all
                        // share one fixed-width format.
                        String val1 = goods1.getDatetime();
                        String val2 = goods2.getDatetime();

                        if (!reverse)
                            return val1.compareTo(val2);
                        else
                            return -val1.compareTo(val2);
                    }
                });
                break;
        }
        return list;
    }
}
