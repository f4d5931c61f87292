/*
 * Robolectric tests that walk the app's screens without a device: the home activity Accueil, the
 * restaurant page RUActivity and the about screen Propos. Each test builds an activity, triggers a
 * click or menu choice, and takes the intent that the activity started from its shadow with
 * getNextStartedActivity. It then builds the next activity from that same intent, so the whole
 * chain from the tap to the loaded page is checked. The three arrays below are read by the same
 * index.
 */
package ru.braratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private static final int[] BUTTONS = { R.id.BtnBra, R.id.BtnLeo,
			R.id.BtnMed, R.id.BtnSau, R.id.BtnStan, R.id.BtnVan };
	private static final String[] LABELS = { "Brabois", "Léopold",
			"Médreville", "Saurupt", "Stanislas", "Vandœuvre" };
	private static final String[] CODES = { "bra/", "leo/", "med/", "sau/",
			"stan/", "van/" };

	@Test
	public void homeShowsTitleAndSixRestaurants() {
		Accueil home = Robolectric.buildActivity(Accueil.class).setup().get();
		assertEquals("Les menus des restaurants universitaires",
				((TextView) home.findViewById(R.id.TitreAccueil)).getText()
						.toString());
		for (int i = 0; i < BUTTONS.length; i++)
			assertEquals(LABELS[i], ((Button) home.findViewById(BUTTONS[i]))
					.getText().toString());
	}

	@Test
	public void eachButtonOpensItsRestaurantMenuPage() {
		Accueil home = Robolectric.buildActivity(Accueil.class).setup().get();
		for (int i = 0; i < BUTTONS.length; i++) {
			home.findViewById(BUTTONS[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each pass of the loop sees
			// only the intent from its own click.
			Intent intent = shadowOf(home).getNextStartedActivity();
			assertEquals(RUActivity.class.getName(), intent.getComponent()
					.getClassName());
			// The page is built from the captured intent, so whatever extras the button put in it
			// reach RUActivity unchanged.
			RUActivity page = Robolectric.buildActivity(RUActivity.class,
					intent).setup().get();
			WebView webview = (WebView) page.findViewById(R.id.webview);
			assertEquals("http://restou.example/ru/" + CODES[i],
					shadowOf(webview).getLastLoadedUrl());
			assertTrue(webview.getSettings().getJavaScriptEnabled());
		}
	}

	@Test
	public void aboutFromBothMenusShowsVersionInItalics() {
		// The page screen is given a "resto" extra of "bra/", the same code as the Brabois entry
		// in CODES.
		Intent page = new Intent().putExtra("resto", "bra/");
		Activity[] screens = {
				Robolectric.buildActivity(Accueil.class).setup().get(),
				Robolectric.buildActivity(RUActivity.class, page).setup()
						.get() };
		for (Activity screen : screens) {
			// RoboMenu is an in-memory Menu that onCreateOptionsMenu fills, so its first item can
			// be read and selected directly.
			Menu menu = new RoboMenu(screen);
			screen.onCreateOptionsMenu(menu);
			assertEquals("A propos", menu.getItem(0).getTitle().toString());
			// FEATURE_OPTIONS_PANEL is the feature id that the framework passes for an
			// options-menu choice, so this reaches the activity's item handler as a real tap
			// would.
			screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
					menu.getItem(0));
			Intent intent = shadowOf(screen).getNextStartedActivity();
			assertEquals(Propos.class.getName(), intent.getComponent()
					.getClassName());
			Propos about = Robolectric.buildActivity(Propos.class, intent)
					.setup().get();
			TextView version = (TextView) about.findViewById(R.id.version);
			assertEquals("Version de l'application : 1.0", version.getText()
					.toString());
			assertEquals(Typeface.ITALIC, version.getTypeface().getStyle());
		}
	}
}
