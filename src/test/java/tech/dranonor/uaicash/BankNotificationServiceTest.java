/*
 * Runs BankNotificationService under Robolectric by handing it StatusBarNotification objects
 * directly, then reads back what it posted through the shadow NotificationManager. post wraps a
 * builder from bank and calls onNotificationPosted, and posted lists the suggestions. The bank
 * notifications themselves are never posted to the manager, so they do not show up in that list.
 * The tests cover the content and tap target of a suggestion, reading of the expanded text, repeat
 * suppression, and the inputs that must give nothing.
 */
package tech.dranonor.uaicash;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1: a captura de notificações de bancos pelo serviço de leitura. */
@RunWith(RobolectricTestRunner.class)
public class BankNotificationServiceTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a freshly set-up service.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final BankNotificationService service =
        Robolectric.setupService(BankNotificationService.class);

    private void post(String pkg, Notification.Builder builder) {
        // Every call uses id 1, a null tag and the current time as post time, so two posts with
        // the same content differ only in that time.
        service.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 0, 0,
            builder.build(), Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    private Notification.Builder bank(String title, String text) {
        // The source channel "banco" differs from the channel the suggestion must use, which is
        // checked below.
        return new Notification.Builder(app, "banco").setContentTitle(title).setContentText(text);
    }

    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void purchaseGivesOneSuggestionThatOpensUaiCashPrefilled() {
        String purchase = "Compra de R$ 12,34 em Padaria Sol.";
        post("com.nu.production", bank("Compra aprovada", purchase));

        assertEquals(1, posted().size());
        Notification suggestion = posted().get(0);
        assertEquals("uaicash_bank_suggestions", suggestion.getChannelId());
        // The title joins the type label, the bank name and the amount in its written form.
        assertEquals("💸 Gasto (Nubank): R$ 12,34",
            suggestion.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Padaria Sol (Nubank) • Toque para registrar no UaiCash",
            suggestion.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // getSavedIntent unwraps the Intent held inside the suggestion's PendingIntent.
        Intent tap = shadowOf(suggestion.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        Uri deep = tap.getData();
        assertEquals("android-app", deep.getQueryParameter("source"));
        assertEquals("expense", deep.getQueryParameter("quick_type"));
        // quick_amount uses a dot as the decimal sign, so "12,34" is sent as "12.34".
        assertEquals("12.34", deep.getQueryParameter("quick_amount"));
        assertEquals("Padaria Sol (Nubank)", deep.getQueryParameter("quick_desc"));
        assertEquals("Nubank", deep.getQueryParameter("quick_origin"));

        // A mesma sugestão dentro de 60 s aparece uma vez só.
        post("com.nu.production", bank("Compra aprovada", purchase));
        assertEquals(1, posted().size());
    }

    @Test
    public void incomeIsReadFromTheExpandedText() {
        // The short text has no amount, and R$ 1.234,56 appears only in the BigTextStyle text, so
        // a suggestion proves that the expanded text is read.
        post("br.com.intermedium", bank("Pix recebido", "Você recebeu um Pix")
            .setStyle(new Notification.BigTextStyle()
                .bigText("Você recebeu R$ 1.234,56 de Maria Souza")));

        Notification suggestion = posted().get(0);
        assertEquals("💰 Entrada (Inter): R$ 1.234,56",
            suggestion.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Uri deep = shadowOf(suggestion.contentIntent).getSavedIntent().getData();
        assertEquals("income", deep.getQueryParameter("quick_type"));
        // The thousands dot is removed and the comma becomes a dot: "1.234,56" gives "1234.56".
        assertEquals("1234.56", deep.getQueryParameter("quick_amount"));
    }

    @Test
    public void ownUnlistedPromotionalAndAmountlessNotificationsGiveNone() {
        // The four posts come in this order: the app's own package, an unlisted package, a listed
        // bank with a coupon offer, and a listed bank with no amount. None of them may give a
        // suggestion.
        post(app.getPackageName(), bank("Compra aprovada", "Compra de R$ 12,34 em Loja"));
        post("com.example.loja", bank("Compra aprovada", "Compra de R$ 12,34 em Loja"));
        post("com.itau", bank("Oferta", "Compra aprovada de R$ 12,34 com cupom"));
        post("com.itau", bank("Compra aprovada", "Compra em Loja"));
        assertEquals(0, posted().size());
    }
}
