/*
 * Records the installed package name in Helper's static settings when the application starts, and
 * has every package except the main one run as a vertical build; four known vertical packages also
 * get their own movella list query prefix and preferences file.
 */
package com.valmelio.fanfiction.utils;

import android.app.Application;

public class MovApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Helper.APP_PACKAGE = getPackageName();
		if (!Helper.APP_PACKAGE.equals("com.valmelio.app")){
			
			Helper.IS_VERTICAL = true;
			
			
				// A vertical package not matched below keeps the default list URL and preferences
				// file. Each group prefix ends in "&", just as the default ends in "?", so more
				// query parameters can be appended directly.
				if (Helper.APP_PACKAGE.equals("com.valmelio.onedirection")) {
					Helper.MOVELLALIST_BASE_URL = "movella/list?group=201206271704067645&";
					Helper.PREF_FILE = "onedir_pref.pml";
				}
				
				if (Helper.APP_PACKAGE.equals("com.valmelio.hpapp")) {
					Helper.MOVELLALIST_BASE_URL = "movella/list?group=201303251232450341&";
					Helper.PREF_FILE = "hp_pref.pml";
				}
				
				if (Helper.APP_PACKAGE.equals("com.valmelio.harrystyles")) {
					Helper.MOVELLALIST_BASE_URL = "movella/list?group=201304271556212876&";
					Helper.PREF_FILE = "hs_pref.pml";
				}
				
				if (Helper.APP_PACKAGE.equals("com.valmelio.jbapp")) {
					Helper.MOVELLALIST_BASE_URL = "movella/list?group=201207282242269291&";
					Helper.PREF_FILE = "jb_pref.pml";
				}
				
		
			
		}
	}
	
	
}
