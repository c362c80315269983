package com.evrorex.service.util;

import android.os.AsyncTask;

/**
 * A task that takes no parameters and hands one untyped result from doInBackground to
 * onPostExecute, for background work written in place as an anonymous class.
 */
public abstract class InlineAsyncTask extends AsyncTask<Void, Void, Object> {
}
