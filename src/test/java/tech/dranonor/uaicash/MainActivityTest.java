/*
 * Follows a suggestion from posting to the open app. postSuggestionNotification is called with a
 * ready ParsedTransaction, bypassing the parser. The tap Intent is unwrapped from the
 * notification's PendingIntent and used to launch MainActivity.
 */
package tech.dranonor.uaicash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J8: o UaiCash aberto pelo toque na sugestão, já preenchido. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void tapOnSuggestionLoadsItsAddressInTheWebView() {
        Application app = RuntimeEnvironment.getApplication();
        // The constructor takes the bank, type, amount, written amount and description, in that
        // order.
        BankNotificationService.postSuggestionNotification(app,
            new BankNotificationParser.ParsedTransaction(
                "Nubank", "expense", 42.90, "42,90", "Supermercado (Nubank)"));
        Notification suggestion = shadowOf(app.getSystemService(NotificationManager.class))
            .getAllNotifications().get(0);
        Intent tap = shadowOf(suggestion.contentIntent).getSavedIntent();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        // MainActivity sets the WebView as its content view, so it is the first child of
        // android.R.id.content.
        WebView webView = (WebView) content.getChildAt(0);
        // The page loaded must be exactly the data string of the tap Intent, quick_* parameters
        // included.
        assertEquals(tap.getDataString(), shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }
}
