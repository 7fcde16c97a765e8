/*
 * Builds BankPermissionsActivity through a Robolectric controller and finds its views by the text
 * they show. Renaming a label on the screen therefore breaks these tests. find and click work as a
 * pair: the click returns the Intent the button started. The tests check the status cards and
 * their refresh on resume. They also check each button: the listener settings or a toast with the
 * manual path, the permission request then app settings, the sample suggestion, and opening
 * MainActivity.
 */
package tech.dranonor.uaicash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J3 a J7: a tela de permissões e os seus botões. */
@RunWith(RobolectricTestRunner.class)
public class BankPermissionsActivityTest {

    /**
     * setup takes the activity through create, start and resume. The controller is kept so that a
     * test can pause and resume it later.
     */
    private final ActivityController<BankPermissionsActivity> controller =
        Robolectric.buildActivity(BankPermissionsActivity.class).setup();
    private final BankPermissionsActivity activity = controller.get();

    /** A primeira view da tela cujo texto contém {@code text}. */
    private TextView find(String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches views whose text contains the given text. It returns null when
        // none match, so click on a missing label throws a NullPointerException.
        return found.isEmpty() ? null : (TextView) found.get(0);
    }

    private Intent click(String button) {
        find(button).performClick();
        // Gives the Intent from the next startActivity call, or null when the click started none.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsCardsWithStatusesReadAgainOnReturn() {
        for (String title : new String[] { "Captura de Bancos e Alertas", "1. Leitura",
                "2. Alertas", "3. Testar Sugestão" }) {
            assertNotNull(title, find(title));
        }
        assertNotNull(find("⚠️ Desativado — toque abaixo"));
        assertNotNull(find("⚠️ Desativado — permita"));

        // Listing the service's component in this secure setting stands for the user granting
        // notification access. The permission grant below stands for allowing alerts.
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners",
            new ComponentName(activity, BankNotificationService.class).flattenToString());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Both statuses only change after this pause and resume, so the screen must read them
        // again on resume and not only on create.
        controller.pause().resume();

        assertNotNull(find("✅ Ativo — monitorando"));
        assertNotNull(find("✅ Ativo — alertas"));
    }

    @Test
    public void enableReadingOpensListenerSettingsOrTellsTheManualPath() {
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
            click("Ativar leitura de bancos").getAction());

        // With activity checking on, starting an Intent that nothing resolves fails. The activity
        // then shows the toast with the manual path instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        click("Ativar leitura de bancos");
        assertEquals("Abra Configurações > Acesso a notificações > UaiCash",
            ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void allowNotificationsAsksFirstThenOpensAppSettings() {
        // Without POST_NOTIFICATIONS, the first click asks for exactly that permission and opens
        // no settings screen.
        click("Permitir notificações");
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS },
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Once the permission is granted, the same button opens this app's notification settings
        // and passes the package name as an extra.
        Intent settings = click("Permitir notificações");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void simulatePostsTheSampleSuggestion() {
        // The button posts a sample suggestion of R$ 42,90 through the same notification path and
        // confirms it with a toast.
        find("Simular notificação bancária").performClick();

        Notification suggestion = shadowOf(activity.getSystemService(NotificationManager.class))
            .getAllNotifications().get(0);
        assertEquals("💸 Gasto (Nubank): R$ 42,90",
            suggestion.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Notificação enviada! Veja na barra de status.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openUaiCashStartsMainActivityAndCloses() {
        // The Intent targets MainActivity with the web address plus source=android-app, and the
        // permissions screen finishes itself.
        Intent open = click("Abrir UaiCash →");
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://app.example/index.html?source=android-app", open.getDataString());
        assertTrue(activity.isFinishing());
    }
}
