/*
 * Listens for posted notifications, hands those from known banking apps to the parser, and reposts
 * each recognised transaction as this app's own notification. Tapping it opens the main screen
 * with the values prefilled. A static map of suggestion keys and timestamps suppresses repeats
 * within a minute. ensureChannel and postSuggestionNotification are static so other screens can
 * post suggestions too, and posting creates the channel itself first.
 */
package tech.dranonor.uaicash;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serviço de leitura de notificações (NotificationListenerService) que
 * vigia notificações dos principais bancos brasileiros, interpreta o
 * conteúdo localmente e mostra uma sugestão de GANHO ou GASTO para o
 * usuário lançar no UaiCash com 1 toque.
 */
public class BankNotificationService extends NotificationListenerService {

    public static final String CHANNEL_ID = "uaicash_bank_suggestions";
    /**
     * A key is ignored for 60 000 ms after its last accepted suggestion.
     */
    private static final long DEDUP_WINDOW_MS = 60_000L; // evita a mesma sugestão em <60s

    /**
     * Static, so the timestamps are shared by every instance of the service in the process.
     */
    private static final ConcurrentHashMap<String, Long> RECENT = new ConcurrentHashMap<>();

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null) return;
        String packageName = sbn.getPackageName();
        if (packageName == null) return;
        // Ignorar notificações do próprio app
        if (packageName.equals(getPackageName())) return;

        // Package check before any extras are read, and parse repeats it.
        if (BankNotificationParser.getBankName(packageName) == null) return;

        Notification notification = sbn.getNotification();
        if (notification == null || notification.extras == null) return;

        Bundle extras = notification.extras;
        CharSequence titleCs = extras.getCharSequence(Notification.EXTRA_TITLE);
        // Prefere texto expandido quando existir
        CharSequence textCs = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
        // Falls back to the short text when the expanded text is missing or empty.
        if (textCs == null || textCs.length() == 0) {
            textCs = extras.getCharSequence(Notification.EXTRA_TEXT);
        }

        String title = titleCs == null ? "" : titleCs.toString();
        String text = textCs == null ? "" : textCs.toString();

        BankNotificationParser.ParsedTransaction parsed =
            BankNotificationParser.parse(packageName, title, text);
        if (parsed == null) return;

        // The key combines source app, type, displayed amount and description. Two identical
        // alerts 30 s apart share a key, so the second is dropped. One arriving 61 s later is
        // posted and restarts the window.
        String dedupKey = packageName + "|" + parsed.type + "|" + parsed.amountFormatted + "|" + parsed.description;
        long now = System.currentTimeMillis();
        Long last = RECENT.get(dedupKey);
        if (last != null && (now - last) < DEDUP_WINDOW_MS) return;
        RECENT.put(dedupKey, now);

        postSuggestionNotification(this, parsed);
    }

    public static void ensureChannel(Context ctx) {
        // Channels exist only from API 26, so earlier versions return here. Creating a channel
        // whose id already exists does not add a second one, so calling this before every post is
        // fine.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Sugestões de Ganhos e Gastos",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Detecta notificações de bancos e sugere o lançamento em 1 toque no UaiCash.");
        manager.createNotificationChannel(channel);
    }

    public static void postSuggestionNotification(Context ctx,
            BankNotificationParser.ParsedTransaction parsed) {
        ensureChannel(ctx);
        NotificationManager manager =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        // Locale.US forces a point as the decimal separator whatever the device language: 42.9
        // becomes "42.90".
        String amountParam = String.format(Locale.US, "%.2f", parsed.amount);
        // The transaction travels as query parameters on the data URI of an explicit intent to
        // MainActivity. appendQueryParameter encodes spaces and accents in the description.
        Uri deep = Uri.parse("https://app.example/index.html")
            .buildUpon()
            .appendQueryParameter("source", "android-app")
            .appendQueryParameter("quick_type", parsed.type)
            .appendQueryParameter("quick_amount", amountParam)
            .appendQueryParameter("quick_desc", parsed.description)
            .appendQueryParameter("quick_origin", parsed.bankName)
            .build();

        Intent intent = new Intent(ctx, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(deep);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Current time masked to a non-negative int is both the request code and the notification
        // id, so each suggestion gets its own notification and PendingIntent instead of replacing
        // the previous one. Two posts in the same millisecond share one.
        int reqCode = (int) (System.currentTimeMillis() & Integer.MAX_VALUE);
        PendingIntent pendingIntent = PendingIntent.getActivity(
            ctx, reqCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        boolean isIncome = "income".equals(parsed.type);
        String title = (isIncome ? "💰 Entrada" : "💸 Gasto")
            + " (" + parsed.bankName + "): R$ " + parsed.amountFormatted;
        String body = parsed.description + " • Toque para registrar no UaiCash";

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(ctx, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(ctx);
        }
        builder
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent);

        // Before API 26, urgency comes from the deprecated priority setting. From API 26 on, the
        // channel's high importance applies instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            @SuppressWarnings("deprecation")
            Notification n = builder.setPriority(Notification.PRIORITY_HIGH).build();
            manager.notify(reqCode, n);
        } else {
            manager.notify(reqCode, builder.build());
        }
    }
}
