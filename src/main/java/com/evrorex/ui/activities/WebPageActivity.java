/*
 * Opens a link passed in the intent extras inside a JavaScript-enabled WebView, with a header
 * built from an optional module. Links that look like PDFs or Google Docs are handed to
 * PdfDownloadAsyncTask. Other links get the app's WebViewClient and are loaded if they start with
 * "http". The page also gets the app's JavaScript interface. The back key moves back through the
 * WebView's history before falling back to the default handling.
 */
package com.evrorex.ui.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.builders.HeaderBuilder;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.JavaScriptInterface;
import com.evrorex.ui.helpers.WebViewHelper;
import com.evrorex.ui.tasks.PdfDownloadAsyncTask;
import com.evrorex.ui.views.ABWebViewClient;

public class WebPageActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        // get the link
        Bundle bundle = this.getIntent().getExtras();
        // Reads the "urlInfo" and "modulesInfo" extras. With no extras, both are null, no header
        // is built and nothing is loaded.
        String link = bundle != null ? (String) bundle.get("urlInfo") : null;
        final Module module = bundle != null ? (Module) bundle.get("modulesInfo") : null;

        // apply the layout
        setContentView(R.layout.webpage);

        if(module != null){
            final WebPageActivity activity = this;
            // runOnUiThread runs at once when called on the UI thread, as it is here in onCreate.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HeaderBuilder.build(activity, module, SLNavigationLocation.detail, "");
                }
            });
        }

        // apply to the WebView
        WebView webview = (WebView) findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setPluginState(WebSettings.PluginState.ON);
        webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Turning off the cache and clearing it means each opening fetches the page fresh.
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        WebViewHelper.clearCache(webview);

        // handle JavaScript alerts
        webview.setWebChromeClient(new WebChromeClient());

        // check link for end type (.pdf, etc)
        if (link != null) {
            // These are substring tests, so a URL like "file.pdf?x=1" also counts as a PDF.
            if (link.contains("docs.google.com") || link.contains(".pdf")) {
                // download and display the PDF
                PdfDownloadAsyncTask downloadTask = new PdfDownloadAsyncTask(this, link, null, null);
                downloadTask.execute();
            } else {
                webview.setWebViewClient(new ABWebViewClient(WebPageActivity.this, false));
            }

            // expose the JavaScript interface to the page
            final String javascript_interface_name = Session.getInstance().getApplicationContext().getResources().getString(R.string.javascript_interface_name);
            // The interface is added for PDF links as well, not only for pages loaded here.
            webview.addJavascriptInterface(new JavaScriptInterface(WebPageActivity.this, webview), javascript_interface_name);

            // skip PDF links as webview cannot open those
            if (!link.contains("docs.google.com") && !link.contains(".pdf") && link.indexOf("http") == 0) {
                webview.loadUrl(link);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        WebView wv = (WebView) findViewById(R.id.webview);

        // Back moves through the WebView's history while it can. Otherwise the key goes to the
        // default handling.
        if (wv != null && (keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack()) {
            wv.goBack();
            ret = false;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }
}
