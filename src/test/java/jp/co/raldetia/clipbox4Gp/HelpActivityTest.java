/*
 * Checks that HelpActivity loads a help page chosen by the locale into its WebView, and that the
 * page's WebViewClient handles two kinds of link itself. A mailto link starts a mail intent whose
 * body carries device details, and a dlmanager link opens the app-details settings screen of the
 * downloads provider. The test then switches the locale to Japanese and checks that a fresh
 * activity loads a different address.
 */
package jp.co.raldetia.clipbox4Gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
	private static HelpActivity start() {
		// setup() moves the activity through create, start, resume and visible, so the WebView has
		// loaded its page before it is returned.
		return Robolectric.buildActivity(HelpActivity.class).setup().get();
	}

	private static WebView help(HelpActivity a) {
		// The WebView is the view registered under activity_root.
		return (WebView) a.findViewById(R.id.activity_root);
	}

	@Test
	public void helpPageForTheLocaleAndItsLinks() {
		HelpActivity a = start();
		assertEquals("http://help.example/helps/android2?dlmanager=on&lng=en",
				shadowOf(help(a)).getLastLoadedUrl());

		WebViewClient client = shadowOf(help(a)).getWebViewClient();
		// true means the WebView does not load the link itself; the activity starts an intent
		// instead, which the next line reads.
		assertTrue(client.shouldOverrideUrlLoading(help(a), "mailto:support@help.example"));
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@help.example", mail.getDataString());
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains(a.getString(R.string.SupportNecessaryInformation)));
		// The body lists brand and model, OS release, app version and then free space, whose value
		// varies between runs, so only the text up to its label is checked.
		assertTrue(text, text.contains("  " + Build.BRAND + " " + Build.MODEL + "\n  OS: "
				+ Build.VERSION.RELEASE + "\n  Ver: 1.0\n  Free space: "));

		assertTrue(client.shouldOverrideUrlLoading(help(a), "dlmanager:open"));
		Intent details = shadowOf(a).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.android.providers.downloads", details.getDataString());

		// The qualifier change applies to activities built after it, so a new activity is started
		// to see the Japanese address, which has no language parameter.
		RuntimeEnvironment.setQualifiers("ja");
		assertEquals("http://help.example/helps/android2/?dlmanager=on",
				shadowOf(help(start())).getLastLoadedUrl());
	}
}
