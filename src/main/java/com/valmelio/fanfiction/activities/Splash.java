/*
 * Shows the splash layout for one second and then routes the user. First it tunes the shared
 * Helper settings to the running package. It then rebuilds the local database when the stored
 * version differs from Helper.CURRENT_DB_VERSION. Finally it opens MainActivity when online, or
 * MyReadingsActivity with CONNECTION_STATE set to UNAVAILABLE when not. The package setup must run
 * before the preferences are opened, because it can change Helper.PREF_FILE, which names the file
 * the version is read from.
 */
package com.valmelio.fanfiction.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.valmelio.fanfiction.R;
import com.valmelio.fanfiction.utils.DatabaseHelper;
import com.valmelio.fanfiction.utils.Helper;

public class Splash extends Activity {

	private Context context;
	/**
	 * Delay in milliseconds before the routing runnable runs.
	 */
	private final int SPLASH_DISPLAY_LENGTH = 1000;
	DatabaseHelper db;
	private SharedPreferences shared_preferences;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.splash_scrren);
		this.context = this;

		// Must be set before the checks below, which compare this value against the known
		// packages.
		Helper.APP_PACKAGE = getPackageName();

		// Any package other than com.valmelio.app gets the vertical layout; only the five packages
		// listed also get their own list URL and preference file, and any other package keeps the
		// Helper defaults.
		if (!Helper.APP_PACKAGE.equals("com.valmelio.app")) {
			Helper.IS_VERTICAL = true;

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
			if (Helper.APP_PACKAGE.equals("com.valmelio.fanfiction")) {
				Helper.MOVELLALIST_BASE_URL = "movella/list?group=201211191625010376&";
				Helper.PREF_FILE = "ff_pref.pml";
			}
		}
		
		// Recreate the local database when no version is stored or the stored one is outdated
		shared_preferences = getSharedPreferences(Helper.PREF_FILE, Context.MODE_PRIVATE);
		// A missing key yields the empty default and takes the first branch. Both branches rebuild
		// the database and then store the current version, so the next launch with the same
		// version skips the rebuild.
		String db_version = shared_preferences.getString("DB_VERSION", "");
		if(db_version == null || db_version.isEmpty()) {
			db = new DatabaseHelper(this);
			db.recreateDB();
			shared_preferences.edit().putString("DB_VERSION", Helper.CURRENT_DB_VERSION).commit();
		} else if (!Helper.CURRENT_DB_VERSION.equals(db_version)) {
			db = new DatabaseHelper(this);
			db.recreateDB();
			shared_preferences.edit().putString("DB_VERSION", Helper.CURRENT_DB_VERSION).commit();
		}

		// The Handler is created on the main thread, so the runnable runs there once
		// SPLASH_DISPLAY_LENGTH milliseconds have passed.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (Helper.isOnline(context)) {
					Intent mainIntent = new Intent(Splash.this, MainActivity.class);
					startActivity(mainIntent);
					finish();

				} else {
					Intent intent = new Intent(context, MyReadingsActivity.class);
					// NEW_TASK together with CLEAR_TASK starts the readings screen in a fresh
					// task, which clears the existing task, this splash included.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.putExtra("CONNECTION_STATE", "UNAVAILABLE");
					context.startActivity(intent);
				}
			}
		}, SPLASH_DISPLAY_LENGTH);
	}
}
