/*
 * Shows a form's results as HTML. build only triggers the detail pane, and
 * executeFormDetailBuilder then fills the WebView found either in the given fragment view or in
 * the activity. The module's template detail HTML is parsed against the current form results and
 * loaded with the app's internal directory as the file base URL. The progress listener is told
 * when the page finishes, and the header is built on the UI thread.
 */
package com.evrorex.ui.builders;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.FormResults;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.FragmentHelper;
import com.evrorex.ui.helpers.SurveyHelper;
import com.evrorex.ui.helpers.WebViewHelper;
import com.evrorex.ui.views.ABWebViewClient;

public class FormBuilder {
	private static FormBuilder instance = new FormBuilder();
	
	private FormBuilder() {
		
	}
	
	public static FormBuilder getInstance() {
        return instance;
    }

	public void build(BaseActivity baseActivity, RequestInfo requestInfo) {
		FragmentHelper.triggerDetail(baseActivity);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public static void executeFormDetailBuilder(final BaseActivity baseActivity,
			View fragmentView, RequestInfo requestInfo, final OnEndProgressCallBackListener endProgressCallBackListener) {
		// Views
		View v;
		// A null fragmentView means the views are looked up in the activity itself, both here and
		// for the WebView below.
		if (fragmentView == null){
			v = baseActivity.findViewById(R.id.background);
		} else {
			v = fragmentView.findViewById(R.id.background);
		}
		
		if (v != null){ 
					v.setLayerType(View.LAYER_TYPE_NONE, null);
					ModuleBuilder.drawBackground(v, baseActivity); 
	
		}

		final Module module = requestInfo.getModule();
		WebView webView;
		if (fragmentView == null){
			webView = (WebView) baseActivity.findViewById(R.id.webview);
		} else {
			webView = (WebView) fragmentView.findViewById(R.id.webview);
		}
		// The WebView must exist in whichever view is searched; it is used without a null check.
		webView.getSettings().setDatabaseEnabled(false);
		// Transparent html background
		webView.setBackgroundColor(Color.TRANSPARENT);
		
		// WebView callback
		 webView.setWebChromeClient(new WebChromeClient() {
			    @Override
			    public void onProgressChanged(WebView view, int newProgress) {
			    	         
			    }
			 });
		webView.setLayerType(View.LAYER_TYPE_NONE, null);
				
		// The listener is notified only after the superclass has handled the finished page, and
		// the call is skipped when no listener is given.
		webView.setWebViewClient(new ABWebViewClient(baseActivity, true) {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (endProgressCallBackListener != null){
					endProgressCallBackListener.onProgressEnd() ;
				}
			}
		});
		
		// Plug-in support
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		
		// With caching off and the cache cleared, every load renders the latest form results.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		WebViewHelper.clearCache(webView);
		
		// HTML Template
		String viewData = "";
		
		// Get Data
		FormResults results = SurveyHelper.getFormFeedDataResults();
		
		// Get Template associated with Module
		SLTemplateModel template = Session.getInstance().getConfig().getTemplates().get(module.getTemplateId());
		// If the module has no template, viewData stays empty and a blank page is loaded.
		// onPageFinished still fires, so the progress listener is still told the load ended.
		if (template != null){
			viewData =  TemplateParser.getInstance().parse(template.getOptions().getDetailHtml(), results);
		} 
		final String directoryPath = IOHelper.getInternalDirectory();
		String path = "file://" + directoryPath;
		
	    webView.loadDataWithBaseURL(path, viewData, "text/html", "UTF-8", null);
	    webView.invalidate();
		
		// The header is built on the UI thread because this method may be called from elsewhere;
		// it uses the detail navigation location.
		baseActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				HeaderBuilder.build(baseActivity, module, SLNavigationLocation.detail,
						module.getTabTitle());
			}
		});
	}

	
}
