/*
 * Measures the navigation bar height as the gap between the display's real height and the height
 * the app's resources report. When the class loads, it reads the qemu.hw.mainkeys system property
 * through reflection into navBarOverride and logs the value.
 */
package com.veltetro.istar.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import com.veltetro.istar.util.Logger;

import java.lang.reflect.Method;

public class NavigationBarHelper {
	private static String navBarOverride = null;

	static{
		// The property is read only on API 19 and up; on earlier versions, or when the hidden
		// SystemProperties call fails, navBarOverride stays null.
		if(Build.VERSION.SDK_INT >= 19){
			try {
				Class<?> clazz = Class.forName("android.os.SystemProperties");
				Method get = clazz.getDeclaredMethod("get", String.class);
				get.setAccessible(true);
				navBarOverride = (String) get.invoke(clazz, "qemu.hw.mainkeys");
			} catch (Throwable throwable) {
				navBarOverride = null;
				Logger.info("system-ui", "init-navigation bar override exc");
			}
		}
		Logger.info("system-ui", "init-navigation bar override = "+navBarOverride );
	}

	private final boolean portrait;

	public NavigationBarHelper(Context context ){
		Configuration config = context.getResources().getConfiguration();
		portrait = config.orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public int getNavigationBarHeight(Activity activity){
		int differenceHeight = 0;
		try {
			int heightPixels = activity.getResources().getDisplayMetrics().heightPixels;
			Display display = activity.getWindowManager().getDefaultDisplay();
			DisplayMetrics displayMetrics = new DisplayMetrics();
			// getRealMetrics is called by reflection, and any failure leaves the result at 0.
			// Example: a real height of 1920 and a visible height of 1794 give 126.
			Class.forName("android.view.Display").getMethod("getRealMetrics",DisplayMetrics.class).invoke(display, displayMetrics);
			differenceHeight =  displayMetrics.heightPixels - heightPixels;
		} catch (Exception e) {
		}
        Logger.debug("system-ui", "navigation getDifferenceHeight="+differenceHeight);
		return differenceHeight;
		
	}

}
