package com.evrorex.ui.handlers;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.evrorex.service.config.transfer.Module;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.Session;

public class JavaScriptInterface {

	private BaseActivity baseActivity;
	private WebView webView;

	private static final String AUTHORIZED_URL = "about:blank";

	public JavaScriptInterface(BaseActivity baseActivity, WebView webView) {
		this.baseActivity = baseActivity;
		this.webView = webView;

	}

	public static void handleEvroRexUrl(String url, BaseActivity baseActivity, WebView webView) {
		Module module = Session.getInstance().getCurrentModule();
		ActionHandler.getInstance().handleAction(baseActivity, module, url);
	}

	@JavascriptInterface
	public void performAction(final String param) {

		// Bridge methods run on a background thread, and WebView must be used from the UI thread,
		// so the check and the action are posted there.
		baseActivity.runOnUiThread(new Runnable() {

			public void run() {

				String mParam = param;
				// Null, empty or blank parameters are dropped before anything else runs.
				if(mParam == null || mParam.trim().length() < 1) {
					return;
				}

				// actions are only run while the web view shows the authorized page
				if(AUTHORIZED_URL.equals(webView.getUrl())) {

					// special exception for js
					if(mParam.indexOf("javascript:evrorex.performAction('") == 0 && mParam.endsWith("')")) {
						// Strips the wrapper, e.g. "javascript:evrorex.performAction('x')"
						// becomes "x"; every "')" left inside is removed as well.
						mParam = mParam.replace("javascript:evrorex.performAction('", "").replaceAll("(.*?)'\\)", "$1");
					}

					Module module = Session.getInstance().getCurrentModule();
					ActionHandler.getInstance().handleAction(baseActivity, module, mParam);

				}

			}
		});


	}

	@JavascriptInterface
	public String abShowHtml(final String html){
		return html;
	}

}
