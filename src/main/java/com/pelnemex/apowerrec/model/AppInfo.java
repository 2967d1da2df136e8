/*
 * Holds an app's display name, package name, icon and a selection flag; both strings start empty
 * rather than null.
 */
package com.pelnemex.apowerrec.model;

import android.graphics.drawable.Drawable;
import android.util.Log;

public class AppInfo {
	private String appName = "";
	private String packageName = "";
	private Drawable icon;
    private boolean selected = false;

	public boolean isSelected() {
		return selected;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

    @Override
    public String toString() {
		// Logs both names to Logcat as a side effect, then returns Object's default form (class
		// name and hash) rather than the names.
		Log.i("AppInfo", "AppName:" + appName + " PackageName:" + packageName);
        return super.toString();
    }
}
