/*
 * Builds, entirely in code, a scrollable screen with a header and three cards. One card opens the
 * system page for notification-listener access. One requests or opens the app's notification
 * permission. One posts a sample suggestion or opens the main screen. refreshStatus rewrites both
 * status lines from the current system state: it runs at the end of onCreate, after the status
 * views exist, and again on every resume, so changes made in system settings show on return. All
 * sizes pass through dp so the layout scales with screen density.
 */
package tech.dranonor.uaicash;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Tela de permissões de leitura de notificações bancárias e alertas.
 *
 * Concentra TODO o layout em código Java (não usa XML de layout).
 */
public class BankPermissionsActivity extends Activity {

    /**
     * Request code sent with the POST_NOTIFICATIONS request.
     */
    private static final int REQ_NOTIF_PERM = 1001;

    /**
     * Built in onCreate and rewritten by refreshStatus, which therefore must not run before
     * onCreate has created them.
     */
    private TextView tvListenerStatus;
    private TextView tvPushStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.parseColor("#F5F7FA"));
        // Stretches the content to at least the viewport height, so short content still fills the
        // screen.
        scroll.setFillViewport(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        root.setPadding(pad, dp(36), pad, dp(32));
        // Every section goes into this one vertical container, since a ScrollView holds a single
        // child.
        scroll.addView(root);

        // ── Cabeçalho ───────────────────────────────────────────────────
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(dp(22), dp(22), dp(22), dp(22));
        GradientDrawable headerBg = new GradientDrawable();
        headerBg.setColor(Color.parseColor("#101B2D"));
        headerBg.setCornerRadius(dp(22));
        // A GradientDrawable gives the header a solid colour with rounded corners without any
        // drawable resource.
        header.setBackground(headerBg);

        TextView label = new TextView(this);
        label.setText("✦ UAICASH ANDROID NATIVO");
        label.setTextColor(Color.parseColor("#C9F98B"));
        label.setTextSize(11);
        label.setTypeface(null, Typeface.BOLD);
        header.addView(label);

        TextView heroTitle = new TextView(this);
        heroTitle.setText("Captura de Bancos e Alertas");
        heroTitle.setTextColor(Color.WHITE);
        heroTitle.setTextSize(24);
        heroTitle.setTypeface(null, Typeface.BOLD);
        heroTitle.setPadding(0, dp(8), 0, dp(8));
        header.addView(heroTitle);

        TextView heroDesc = new TextView(this);
        heroDesc.setText("Leia automaticamente notificações de Nubank, Inter, Itaú, Bradesco, Santander, BB, Caixa, C6, PicPay e Mercado Pago para sugerir ganhos e gastos em 1 toque.");
        heroDesc.setTextColor(Color.parseColor("#BDCBDC"));
        heroDesc.setTextSize(13);
        header.addView(heroDesc);
        // marginParams takes pixels, hence dp(18) for the gap below the header.
        root.addView(header, marginParams(0, 0, 0, dp(18)));

        // ── Card 1: Notification Listener (Bancos) ──────────────────────
        LinearLayout card1 = createCard();
        TextView h1 = createCardTitle("1. Leitura de Notificações Bancárias");
        tvListenerStatus = new TextView(this);
        tvListenerStatus.setTextSize(13);
        tvListenerStatus.setPadding(0, dp(4), 0, dp(12));
        Button btnListener = createActionButton("Ativar leitura de bancos", "#101B2D", "#C9F98B");
        // If no activity handles the listener settings action, startActivity throws, and the toast
        // shows the manual path instead.
        btnListener.setOnClickListener(v -> {
            try {
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(this, "Abra Configurações > Acesso a notificações > UaiCash", Toast.LENGTH_LONG).show();
            }
        });
        card1.addView(h1);
        card1.addView(tvListenerStatus);
        card1.addView(btnListener);
        root.addView(card1, marginParams(0, 0, 0, dp(14)));

        // ── Card 2: Notificações do próprio app ─────────────────────────
        LinearLayout card2 = createCard();
        TextView h2 = createCardTitle("2. Alertas e Lembretes do UaiCash");
        tvPushStatus = new TextView(this);
        tvPushStatus.setTextSize(13);
        tvPushStatus.setPadding(0, dp(4), 0, dp(12));
        Button btnPush = createActionButton("Permitir notificações", "#EDE9FE", "#6D28D9");
        btnPush.setOnClickListener(v -> {
            // POST_NOTIFICATIONS is a runtime permission only from API 33. There it is requested
            // when missing, and otherwise the app's notification settings open. Older versions
            // always go straight to that settings page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS },
                            REQ_NOTIF_PERM);
                } else {
                    // Já concedida: abre as configurações de notificação do app
                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    // If the settings page cannot be opened, the failure is swallowed and nothing
                    // is shown.
                    try { startActivity(intent); } catch (Exception ignore) {}
                }
            } else {
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                try { startActivity(intent); } catch (Exception ignore) {}
            }
        });
        card2.addView(h2);
        card2.addView(tvPushStatus);
        card2.addView(btnPush);
        root.addView(card2, marginParams(0, 0, 0, dp(14)));

        // ── Card 3: Teste de sugestão ───────────────────────────────────
        LinearLayout card3 = createCard();
        TextView h3 = createCardTitle("3. Testar Sugestão Agora");
        TextView d3 = new TextView(this);
        d3.setText("Dispara uma notificação simulada de compra no Nubank (R$ 42,90). "
                + "Ao tocar nela, o UaiCash abre já preenchido para salvar.\n\n"
                + "Dica Android 13+: se a opção de acesso a notificações aparecer bloqueada, "
                + "vá em Configurações > Apps > UaiCash > ⋮ (topo direito) > Permitir configurações restritas.");
        d3.setTextColor(Color.parseColor("#64748B"));
        d3.setTextSize(12);
        d3.setPadding(0, dp(6), 0, dp(12));
        Button btnTest = createActionButton("Simular notificação bancária", "#10B981", "#FFFFFF");
        btnTest.setOnClickListener(v -> {
            // Posts a fixed expense directly, skipping the parser and the service's repeat check,
            // so it works even while listener access is off.
            BankNotificationService.postSuggestionNotification(this,
                new BankNotificationParser.ParsedTransaction(
                    "Nubank", "expense", 42.90, "42,90", "Supermercado (Nubank)"));
            Toast.makeText(this, "Notificação enviada! Veja na barra de status.", Toast.LENGTH_SHORT).show();
        });
        Button btnOpen = createActionButton("Abrir UaiCash →", "#FFFFFF", "#17253B");
        btnOpen.setOnClickListener(v -> {
            // Opens the main screen with only the source parameter. finish then removes this
            // screen from the back stack.
            Intent intent = new Intent(this, MainActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://app.example/index.html?source=android-app"));
            startActivity(intent);
            finish();
        });
        card3.addView(h3);
        card3.addView(d3);
        card3.addView(btnTest, marginParams(0, 0, 0, dp(10)));
        card3.addView(btnOpen);
        root.addView(card3);

        setContentView(scroll);
        refreshStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads both states, for example after the user returns from a settings page opened by
        // the buttons.
        refreshStatus();
    }

    /**
     * Each status line switches text and colour together: green when enabled, amber when not.
     */
    private void refreshStatus() {
        boolean listenerEnabled = isNotificationServiceEnabled();
        tvListenerStatus.setText(listenerEnabled
            ? "✅ Ativo — monitorando notificações de bancos localmente."
            : "⚠️ Desativado — toque abaixo e ative 'UaiCash · Sugestões Bancárias'.");
        tvListenerStatus.setTextColor(Color.parseColor(listenerEnabled ? "#059669" : "#D97706"));

        boolean pushEnabled;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pushEnabled = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
        } else {
            // Below API 33 there is no runtime permission to check, so this status always reads
            // enabled there.
            pushEnabled = true;
        }
        tvPushStatus.setText(pushEnabled
            ? "✅ Ativo — alertas e sugestões de lançamentos liberados."
            : "⚠️ Desativado — permita para receber sugestões em 1 toque.");
        tvPushStatus.setTextColor(Color.parseColor(pushEnabled ? "#059669" : "#D97706"));
    }

    private boolean isNotificationServiceEnabled() {
        // The secure setting lists enabled listeners as flattened component names, and an empty or
        // missing value means none are enabled.
        String flat = Settings.Secure.getString(getContentResolver(),
            "enabled_notification_listeners");
        if (TextUtils.isEmpty(flat)) return false;
        ComponentName component = new ComponentName(this, BankNotificationService.class);
        // Accepts either this service's full component name or just the package name as a
        // substring, so any enabled listener from this package counts as active.
        return flat.contains(component.flattenToString())
            || flat.contains(getPackageName());
    }

    // ── Helpers de UI ───────────────────────────────────────────────────
    private LinearLayout createCard() {
        // White card with rounded corners and a 1 dp border. Callers add children and attach it
        // with marginParams for spacing.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(18), dp(18), dp(18), dp(18));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(18));
        bg.setStroke(dp(1), Color.parseColor("#E2E8F0"));
        card.setBackground(bg);
        return card;
    }

    private TextView createCardTitle(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(Color.parseColor("#17253B"));
        tv.setTextSize(16);
        tv.setTypeface(null, Typeface.BOLD);
        return tv;
    }

    private Button createActionButton(String text, String bgColor, String fgColor) {
        // Each button gets its own GradientDrawable, replacing the platform background. Colours
        // are hex strings, and Color.parseColor throws IllegalArgumentException on a malformed
        // one.
        Button btn = new Button(this);
        btn.setText(text);
        btn.setAllCaps(false);
        btn.setTextColor(Color.parseColor(fgColor));
        btn.setTextSize(14);
        btn.setTypeface(null, Typeface.BOLD);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(dp(16), dp(12), dp(16), dp(12));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor(bgColor));
        bg.setCornerRadius(dp(12));
        bg.setStroke(dp(1), Color.parseColor("#E2E8F0"));
        btn.setBackground(bg);
        return btn;
    }

    private LinearLayout.LayoutParams marginParams(int l, int t, int r, int b) {
        // Full parent width and wrapped height. Margins are raw pixels, so callers pass dp()
        // values.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(l, t, r, b);
        return p;
    }

    private int dp(int v) {
        // Converts density-independent units to pixels, rounding half up: at density 2.75, dp(20)
        // gives 55 and dp(18) gives round(49.5) = 50.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
