/*
 * About screen that shows the installed versionName in italics under a French label.
 */
package ru.braratra;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public class Propos extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apropos);
		TextView vers = (TextView) findViewById(R.id.version);
		vers.setText("Version de l'application : " + getVersion());
		vers.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
	}

	/**
	 * Reads this package's versionName from PackageManager; if the lookup fails it logs the error
	 * and keeps the initial value.
	 */
	private String getVersion() {
		String version = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			Log.e(this.getClass().getSimpleName(), "Name not found", e1);
		}
		return version;
	}
}
