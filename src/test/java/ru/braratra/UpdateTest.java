/*
 * Robolectric tests of the update check that Accueil runs at startup, and of the download and
 * install that follow a "Oui" answer. Before each test a RestouServer serves a fresh temporary
 * folder, and the JVM's HTTP proxy properties send the app's requests for restou.example to it.
 * publish writes the ru/version.txt that the check reads. startHome waits for the check's
 * background thread and then runs what it posted to the main looper. After that, the tests inspect
 * the latest AlertDialog, the shadow DownloadManager and any intents started.
 */
package ru.braratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import restou.RestouServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	/**
	 * Each test gets a new, empty site root, which JUnit deletes afterwards, so a version.txt from
	 * one test never leaks into another.
	 */
	@Rule
	public TemporaryFolder site = new TemporaryFolder();
	private HttpServer server;

	@Before
	public void startStandIn() throws Exception {
		// Port 0 lets the OS choose a free port; the real port is read back from the server's
		// address for the proxy setting.
		server = RestouServer.start(0, site.getRoot().toPath());
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort",
				String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stopStandIn() {
		// The proxy properties are cleared before the server stops, so later tests in the same JVM
		// are not routed to a closed port.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	private void publish(String version) throws Exception {
		Path ru = Files.createDirectories(site.getRoot().toPath().resolve("ru"));
		// publish("2.0") writes "2.0\nru-2.0.apk\n": the version on the first line and the package
		// file name on the second. The download URL .../ru/ru-2.0.apk and the local file
		// ru-2.0.apk checked below both come from that name.
		Files.write(ru.resolve("version.txt"),
				(version + "\nru-" + version + ".apk\n").getBytes("UTF-8"));
	}

	/** Starts Accueil, waits for its update check's thread, then runs what it posted. */
	private ActivityController<Accueil> startHome() throws Exception {
		// Live threads are recorded before setup so that the threads the activity starts can be
		// told apart from those already running.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		ActivityController<Accueil> home = Robolectric.buildActivity(
				Accueil.class).setup();
		// Only new threads carrying the default "Thread-" name are joined, for at most 10 seconds
		// each; a thread that has already ended returns at once.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (!before.contains(thread) && thread.getName().startsWith("Thread-"))
				thread.join(10000);
		// Idling runs whatever the check posted back to the main thread, such as showing the
		// dialog, before the caller looks for it.
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	@Test
	public void updateCheckOffersOnlyANewerVersion() throws Exception {
		// The about screen reports version 1.0, so 2.0 counts as newer and a dialog is expected.
		publish("2.0");
		Accueil home = startHome().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Mise à jour disponible", shadowOf(dialog).getTitle());
		assertEquals("Oui", dialog.getButton(AlertDialog.BUTTON_POSITIVE)
				.getText().toString());
		assertEquals("Plus tard", dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
				.getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// "Plus tard" must queue nothing, so the download query finds zero rows.
		assertEquals(0, ((DownloadManager) home.getSystemService(
				Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query())
				.getCount());

		// The reset clears the remembered dialog, so the next null checks see only dialogs from
		// later starts.
		ShadowAlertDialog.reset();
		publish("1.0");
		startHome();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Version "1.2.3" is checked on the background thread, where an exception would not fail
		// the test. A temporary default handler records any such exception in crash[0] instead.
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		publish("1.2.3");
		startHome();
		// The previous handler is restored before asserting, so a failing assert does not leave
		// the recording handler installed.
		Thread.setDefaultUncaughtExceptionHandler(was);
		assertNull(crash[0]);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// With no version.txt the server answers 404. There must be no dialog, and the home
		// buttons must still open pages.
		Files.delete(site.getRoot().toPath().resolve("ru/version.txt"));
		home = startHome().get();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		home.findViewById(R.id.BtnBra).performClick();
		assertEquals(RUActivity.class.getName(), shadowOf(home)
				.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void ouiDownloadsAndInstallsOnlyAPackageSignedLikeTheApp()
			throws Exception {
		publish("2.0");
		ActivityController<Accueil> controller = startHome();
		Accueil home = controller.get();
		ShadowAlertDialog.getLatestAlertDialog()
				.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Cursor queued = ((DownloadManager) home
				.getSystemService(Context.DOWNLOAD_SERVICE))
				.query(new DownloadManager.Query());
		assertEquals(1, queued.getCount());
		queued.moveToFirst();
		assertEquals("http://restou.example/ru/ru-2.0.apk", queued
				.getString(queued.getColumnIndex(DownloadManager.COLUMN_URI)));
		File apk = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS), "ru-2.0.apk");
		assertEquals(Uri.fromFile(apk).toString(), queued.getString(queued
				.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));

		// The installed app is given signature "0101" and the downloaded archive "0202". Because
		// they differ, the completion broadcast below must neither start an install nor finish the
		// activity.
		shadowOf(home.getPackageManager()).getInternalMutablePackageInfo(
				home.getPackageName()).signatures = new Signature[] { new Signature(
				"0101") };
		PackageInfo archive = new PackageInfo();
		archive.packageName = home.getPackageName();
		archive.signatures = new Signature[] { new Signature("0202") };
		shadowOf(home.getPackageManager()).setPackageArchiveInfo(
				apk.getPath(), archive);
		// The broadcast goes to the receiver that Accueil registered; idling the looper delivers
		// it before the checks.
		home.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(home).getNextStartedActivity());
		assertFalse(home.isFinishing());

		// Once the archive's signature matches the app's, the same broadcast must start an
		// install. The install is an ACTION_VIEW of the file URI with the package-archive MIME
		// type, after which Accueil finishes.
		archive.signatures = new Signature[] { new Signature("0101") };
		home.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive",
				install.getType());
		assertTrue(home.isFinishing());

		// Tearing the activity down must unregister exactly two receivers, so the count after
		// destroy is the count before it minus two.
		int receivers = shadowOf(RuntimeEnvironment.getApplication())
				.getRegisteredReceivers().size();
		controller.pause().stop().destroy();
		assertEquals(receivers - 2, shadowOf(RuntimeEnvironment.getApplication())
				.getRegisteredReceivers().size());
	}
}
