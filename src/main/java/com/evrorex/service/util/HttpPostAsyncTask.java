/*
 * Runs one form POST off the UI thread through the shared HttpClientHelper. On completion it
 * passes the text result to the owning activity's callBack under the given tag and the current
 * module, then to the completion handler when one is set.
 */
package com.evrorex.service.util;

import com.evrorex.service.config.BaseHttpAsyncTask;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;

public class HttpPostAsyncTask extends BaseHttpAsyncTask {

    private String url = "";
    private CompactMap<String, String> params =  null;
    private String tag = "";

    public HttpPostAsyncTask(BaseActivity baseActivity, String url, CompactMap<String, String> params, String tag) {
        super(baseActivity);
        this.url = url;
        this.params = params;
        this.tag = tag;
    }

    @Override
    public String getStatusMessage() {
        return ConfigHelper.localize("loading_message");
    }

    @Override
    protected String doInBackground(Object... params) {
        // The varargs are ignored in favour of the constructor's url and params, and a failed
        // request arrives as "" rather than null.
        String result = HttpClientHelper.getInstance().getDataAsStringPost(this.url, this.params);
        if(result == null) result = "";
        return result;
    }

    @Override
    protected void onPostExecute(String data) {
        super.onPostExecute();

        getBaseActivity().callBack(tag, Session.getInstance().getCurrentModule(), data, null);
        if (getCompletionHandler() != null) {
            getCompletionHandler().completed(data);
        }
    }
}
