/*
 * Bridges calls from page script in a web view into the app: action strings go to the shared
 * ActionHandler with the session's current module, and confirm prompts become native dialogs. The
 * script-facing methods are called on a thread other than the UI thread, so each one posts its UI
 * work to the activity with runOnUiThread. performAction acts only while the web view shows the
 * authorized blank page, and confirm holds the calling script thread until the dialog gives an
 * answer.
 */
package com.evrorex.ui.handlers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.evrorex.service.config.transfer.Module;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class JavaScriptInterface {

	private BaseActivity baseActivity;
	private WebView webView;

	private static final String AUTHORIZED_URL = "about:blank";

	public JavaScriptInterface(BaseActivity baseActivity, WebView webView) {
		this.baseActivity = baseActivity;
		this.webView = webView;

	}

	/**
	 * Passes the URL straight to the action handler with the session's current module, without the
	 * page check that performAction applies.
	 */
	public static void handleEvroRexUrl(String url, BaseActivity baseActivity, WebView webView) {
		Module module = Session.getInstance().getCurrentModule();
		ActionHandler.getInstance().handleAction(baseActivity, module, url);
	}

	/**
	 * The check on the web view's URL is done inside the posted runnable, because the web view has
	 * to be read on the UI thread.
	 */
	@JavascriptInterface
	public void performAction(final String param) {

		baseActivity.runOnUiThread(new Runnable() {

			public void run() {

				String mParam = param;
				// Null, empty or all-whitespace params are dropped before any action runs.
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

					// The module is read inside the runnable, so it is the session's module when
					// the UI thread runs the action, not when the script made the call.
					Module module = Session.getInstance().getCurrentModule();
					ActionHandler.getInstance().handleAction(baseActivity, module, mParam);

				}

			}
		});


	}

	/**
	 * ActionHandler.updateHTMLEvents rewrites a page's javascript:confirm( into evrorex.confirm(:
	 * the message is asked in a dialog, and the page gets the choice, true for OK.
	 */
	@JavascriptInterface
	public boolean confirm(final String message) {
		// offer never blocks, so an answer that finds the queue already full is dropped rather
		// than stalling the UI thread.
		final BlockingQueue<Boolean> choice = new ArrayBlockingQueue<Boolean>(1);
		baseActivity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(baseActivity)
						.setMessage(message)
						.setPositiveButton(ConfigHelper.localize("button_ok_message"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								choice.offer(true);
							}
						})
						.setNegativeButton(ConfigHelper.localize("button_cancel_message"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								choice.offer(false);
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								choice.offer(false);
							}
						})
						.show();
			}
		});
		// take blocks the script's thread, not the UI thread, which must stay free to show the
		// dialog and run its listeners; an interrupt while waiting is treated as cancel.
		try {
			return choice.take();
		} catch (InterruptedException e) {
			return false;
		}
	}

	@JavascriptInterface
	public String abShowHtml(final String html){
		return html;
	}

}
