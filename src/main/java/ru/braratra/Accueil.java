/*
 * Home screen that offers six restaurant pages and checks the server for a newer build. On
 * creation a worker thread reads a two-line version file. When the first line, read as a number,
 * exceeds the installed versionName, the thread sends a message to mHandler, and mHandler shows a
 * dialog on the UI thread. Accepting calls downloadFile, which builds the URL from the second line
 * and registers broadcast receivers. It then queues the APK with DownloadManager and, once the
 * download completes, checks the file's signature before starting the installer. onDestroy
 * unregisters the receivers only when downloadFile has run.
 */
package ru.braratra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

public class Accueil extends Activity implements View.OnClickListener {
	private Button bVan;
	private Button bBra;
	private Button bMed;
	private Button bLeo;
	private Button bStan;
	private Button bSau;
	/**
	 * APK file name written by the update thread from the second line of the version file. The
	 * dialog reads it to build the download URL and the receiver reads it to build the local path,
	 * so both point at the same name.
	 */
	private String nameAPK;
	/**
	 * Becomes true only once downloadFile registers the receivers, so onDestroy knows there is
	 * something to unregister.
	 */
	private boolean majDone = false;
	/**
	 * Set in onDestroy and read by mHandler, because the update thread can answer after this
	 * activity is gone.
	 */
	private boolean destroyed = false;
	private BroadcastReceiver onComplete;
	private BroadcastReceiver onNotificationClick;
	private URLConnection connection;
	private static final int MENU_PROPOS = 0;
	private Runnable maj;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accueil);

		
		maj = new Runnable() {
			@Override
			public void run() {
				try {
					// The file is expected to hold the server version on its first line and the
					// APK file name on its second.
					URL url = new URL("http://restou.example/ru/version.txt");
					connection = url.openConnection();
					BufferedReader in = new BufferedReader(
							new InputStreamReader(connection.getInputStream()));
					String inputLine = in.readLine();
					nameAPK = in.readLine();
					in.close();
					// Both versions are compared as doubles: server "2.1" against installed "2.0"
					// gives compareTo > 0 and triggers the offer, while equal or lower values do
					// nothing.
					Double versionS = Double.valueOf(inputLine);
					Double versionL = Double.valueOf(getVersion());
					if (versionS.compareTo(versionL) > 0) {
						// The dialog cannot be built on this worker thread, so a message is sent
						// to mHandler, which was created on the main thread.
						Message acceptMsg = Message.obtain();
						acceptMsg.setTarget(mHandler);
						acceptMsg.what = 1;
						acceptMsg.sendToTarget();
					}
				} catch (IOException | NumberFormatException
						| NullPointerException e) {
					e.printStackTrace();
				}
			}
		};
		new Thread(maj).start();

		bVan = (Button) findViewById(R.id.BtnVan);
		bBra = (Button) findViewById(R.id.BtnBra);
		bMed = (Button) findViewById(R.id.BtnMed);
		bLeo = (Button) findViewById(R.id.BtnLeo);
		bStan = (Button) findViewById(R.id.BtnStan);
		bSau = (Button) findViewById(R.id.BtnSau);

		bVan.setOnClickListener(this);
		bBra.setOnClickListener(this);
		bMed.setOnClickListener(this);
		bLeo.setOnClickListener(this);
		bStan.setOnClickListener(this);
		bSau.setOnClickListener(this);

	}

	/**
	 * Maps the tapped button to the path segment that RUActivity appends to its base URL. Any
	 * other view leaves the segment empty.
	 */
	public void onClick(View v) {
		String resto = "";
		if (v == bBra)
			resto = "bra/";
		else if (v == bVan)
			resto = "van/";
		else if (v == bMed)
			resto = "med/";
		else if (v == bLeo)
			resto = "leo/";
		else if (v == bStan)
			resto = "stan/";
		else if (v == bSau)
			resto = "sau/";

		Intent intent = new Intent(this, RUActivity.class);
		intent.putExtra("resto", resto);
		startActivity(intent);
	}

	/**
	 * Shows the update dialog for any message, whatever its what value, unless the activity is
	 * destroyed or finishing.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (destroyed || isFinishing())
				return;
			new AlertDialog.Builder(Accueil.this)
					.setTitle("Mise à jour disponible")
					.setMessage(
							"Une version plus récente est disponible, voulez-vous la télécharger maintenant ?")
					.setPositiveButton("Oui",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									downloadFile("http://restou.example/ru/"
											+ nameAPK);
								}
							})
					.setNegativeButton("Plus tard",
							new DialogInterface.OnClickListener() {
								// "Plus tard" only dismisses the dialog; the check runs again on
								// the next onCreate.
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).show();
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The single menu entry; onOptionsItemSelected does not check the item id.
		menu.add(0, MENU_PROPOS, 0, "A propos");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent(this, Propos.class);
		startActivity(intent);
		return true;
	}

	public void downloadFile(String url) {
		Uri uri = Uri.parse(url);
		// Creates the public Downloads folder if needed, since the request below writes the APK
		// there.
		Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS).mkdirs();
		DownloadManager dl = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

		// Runs on every download-complete broadcast, not only for this request, and rebuilds the
		// same path given to setDestinationInExternalPublicDir.
		onComplete = new BroadcastReceiver() {
			public void onReceive(Context ctxt, Intent intent) {
				// Install APK
				File apk = new File(
						Environment.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_DOWNLOADS).toString()
								+ "/" + nameAPK);
				// A file that fails the check is logged and left uninstalled.
				if (!isSignedLikeThisApp(apk)) {
					Log.e(Accueil.class.getSimpleName(),
							"Downloaded package signature does not match");
					return;
				}
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(Uri.fromFile(apk),
						"application/vnd.android.package-archive");
				startActivity(install);
				// Closes the home screen once the installer has been started.
				finish();
			}
		};

		onNotificationClick = new BroadcastReceiver() {
			public void onReceive(Context ctxt, Intent intent) {
			}
		};

		// Set alongside the registrations so that onDestroy unregisters exactly these two
		// receivers.
		majDone = true;
		registerReceiver(onComplete, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		registerReceiver(onNotificationClick, new IntentFilter(
				DownloadManager.ACTION_NOTIFICATION_CLICKED));

		// Create request for android download manager
		DownloadManager.Request request = new DownloadManager.Request(uri)

		.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
				| DownloadManager.Request.NETWORK_MOBILE)
				.setTitle("RU")
				.setDescription("Mise a jour de RestoU")
				.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nameAPK);
		// add request to download managers queue
		dl.enqueue(request);
	}

	/**
	 * Returns true only when the archive can be parsed, has at least one signature and has this
	 * app's package name. Its signature array must also equal the installed app's, element by
	 * element and in order. A parse failure or a lookup failure returns false.
	 */
	private boolean isSignedLikeThisApp(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName))
			return false;
		try {
			PackageInfo own = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return own.signatures != null
					&& Arrays.equals(own.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Returns the installed versionName; if the lookup fails it logs the error and returns the
	 * initial value.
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

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;
		// unregisterReceiver throws for a receiver that was never registered, so this step runs
		// only after downloadFile.
		if (majDone) {
			unregisterReceiver(onComplete);
			unregisterReceiver(onNotificationClick);
		}
	}
}
