package tech.dranonor.uaicash;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Abre o app web do UaiCash no endereço recebido (com os parâmetros quick_*
 * da sugestão bancária, quando houver).
 *
 * Layout em código Java, como na tela de permissões.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Mantém a navegação dentro do app, sem abrir o navegador externo.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        webView.loadUrl(getIntent().getDataString());
    }
}
