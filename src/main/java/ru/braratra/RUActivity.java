/*
 * Shows one restaurant's page in a WebView. It loads the base URL with the "resto" segment that
 * Accueil passes, with JavaScript enabled, and its menu opens Propos.
 */
package ru.braratra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class RUActivity extends Activity {

	private WebView webview;
	private Bundle extra;

	private static final int MENU_PROPOS = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Must be started with extras, as Accueil does; getExtras returns null when there are
		// none.
		extra = getIntent().getExtras();
		String resto = extra.getString("resto");

		webview = (WebView) findViewById(R.id.webview);

		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// A plain WebViewClient keeps followed links inside this WebView instead of opening an
		// external browser.
		webview.setWebViewClient(new WebViewClient());

		webview.loadUrl("http://restou.example/ru/" + resto);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_PROPOS, 0, "A propos");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Opens the About screen for any item, without checking its id.
		Intent intent = new Intent(this, Propos.class);
		startActivity(intent);
		return true;
	}
}
