/*
 * Orders AppInfo items with selected ones first, then by app name ignoring case; compare casts
 * both arguments, so every element being sorted must be an AppInfo.
 */
package com.pelnemex.apowerrec.util;

import com.pelnemex.apowerrec.model.AppInfo;

import java.util.Comparator;

public class FileComparator implements Comparator
{

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareItems((AppInfo)lhs, (AppInfo)rhs);
    }

    public int compareItems(AppInfo lhs, AppInfo rhs) {
        if(lhs.isSelected() && !rhs.isSelected())
            return -1;
        if(!lhs.isSelected() && rhs.isSelected())
            return 1;
        return lhs.getAppName().compareToIgnoreCase(rhs.getAppName());
    }
}
