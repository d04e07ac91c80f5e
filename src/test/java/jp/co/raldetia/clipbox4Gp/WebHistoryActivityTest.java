/*
 * Robolectric tests for the web history screen, fed only through BrowserActivity. The browser's
 * pages are finished through the WebView shadow's clients, and History is then built from the
 * intent that the browser's menu starts. Rows are checked by getTextData, which holds the http
 * address, while a tap opens the https address the page finished at. Edit mode is switched by the
 * edit menu item, and deleteItemShown builds a fresh menu on each call so it reflects the current
 * mode.
 */
package jp.co.raldetia.clipbox4Gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import jp.co.raldetia.clipbox4Gp.util.WebHistoryData;

@RunWith(RobolectricTestRunner.class)
public class WebHistoryActivityTest {
	private WebHistoryActivity history;
	private ListView list;

	@Before
	public void setUp() {
		TestSupport.resetDatabase();
	}

	/**
	 * Finishes each page in the browser as a WebView would, then opens History from the browser's
	 * menu. The shadow's getTitle gives the URL the view was asked for (http), which the browser
	 * stores as the title; the page finishes at its https address, as after a redirect, so a row's
	 * title and URL differ.
	 */
	private void browseThenOpenHistory(String... hosts) {
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
		WebView webView = (WebView) browser.findViewById(R.id.browser_webview);
		ShadowWebView shadow = shadowOf(webView);
		for (String host : hosts) {
			webView.loadUrl("http://" + host + "/");
			shadow.getWebChromeClient().onReceivedTitle(webView, host);
			shadow.getWebViewClient().onPageFinished(webView, "https://" + host + "/");
		}
		shadowOf(browser).clickMenuItem(R.id.menu_history);
		// Building History from the browser's own intent keeps any extras that the browser adds.
		Intent intent = shadowOf(browser).getNextStartedActivity();
		assertEquals(WebHistoryActivity.class.getName(), intent.getComponent().getClassName());
		history = Robolectric.buildActivity(WebHistoryActivity.class, intent).setup().get();
		list = (ListView) history.findViewById(R.id.web_history_list);
	}

	private void assertRows(String... hosts) {
		// Work posted after a delete is run first, so the adapter count is current.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(hosts.length, list.getAdapter().getCount());
		for (int i = 0; i < hosts.length; i++) {
			assertEquals("http://" + hosts[i] + "/",
					((WebHistoryData) list.getAdapter().getItem(i)).getTextData());
		}
	}

	private boolean deleteItemShown() {
		// A new menu on each call means onPrepareOptionsMenu decides visibility for the present
		// mode, not a previous one.
		RoboMenu menu = new RoboMenu(history);
		history.onCreateOptionsMenu(menu);
		history.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.menu_web_history_delete).isVisible();
	}

	private void tap(int position) {
		// The child index doubles as the position, which holds only while the first row is the
		// first child.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	@Test
	public void pagesFinishedInTheBrowserAreListedNewestFirstAndATapLoadsThatUrl() {
		browseThenOpenHistory("a.example", "b.example", "c.example");
		assertEquals(history.getString(R.string.web_history), history.getTitle());
		// The pages were finished in the order a, b, c, so the newest-first order is c, b, a.
		assertRows("c.example", "b.example", "a.example");

		shadowOf(history).clickMenuItem(android.R.id.home);
		Intent home = shadowOf(history).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// Row 1 is b.example; the intent carries its https address, not the http text the row
		// shows.
		tap(1);
		Intent open = shadowOf(history).getNextStartedActivity();
		assertEquals("https://b.example/", open.getStringExtra("key_url"));
		assertTrue(history.isFinishing());
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, open).setup().get();
		assertEquals("https://b.example/",
				shadowOf((WebView) browser.findViewById(R.id.browser_webview)).getLastLoadedUrl());
	}

	@Test
	public void editModeTapsSelectAndDeselectAndDeleteRemovesOnlyTheSelectedRows() {
		browseThenOpenHistory("a.example", "b.example", "c.example");
		assertFalse(deleteItemShown());

		shadowOf(history).clickMenuItem(R.id.menu_web_history_edit);
		assertTrue(deleteItemShown());
		// Tapping 0, then 2, then 0 again leaves only row 2 (a.example) selected, hence the icons
		// edit_off, edit_off, edit_on.
		tap(0);
		tap(2);
		tap(0);
		// In edit mode a tap selects a row and opens nothing.
		assertNull(shadowOf(history).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idle();
		int[] icons = {R.drawable.edit_off, R.drawable.edit_off, R.drawable.edit_on};
		for (int i = 0; i < icons.length; i++) {
			ImageView edit = (ImageView) list.getChildAt(i).findViewById(R.id.edit);
			assertEquals(View.VISIBLE, edit.getVisibility());
			assertEquals(icons[i], shadowOf(edit.getDrawable()).getCreatedFromResId());
		}

		shadowOf(history).clickMenuItem(R.id.menu_web_history_delete);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming deletes only a.example, leaving c and b.
		assertRows("c.example", "b.example");

		// Out of edit mode a tap opens the page again; the rows are gone from the table too.
		shadowOf(history).clickMenuItem(R.id.menu_web_history_edit);
		tap(0);
		assertEquals("https://c.example/",
				shadowOf(history).getNextStartedActivity().getStringExtra("key_url"));
		// A new screen built without the browser's intent reads the table again, which shows the
		// delete was stored.
		history = Robolectric.buildActivity(WebHistoryActivity.class).setup().get();
		list = (ListView) history.findViewById(R.id.web_history_list);
		assertRows("c.example", "b.example");
	}
}
