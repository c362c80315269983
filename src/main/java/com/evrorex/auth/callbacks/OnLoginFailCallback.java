/*
 * Login failure listener; AuthProvider.doFailCallBack always calls the boolean form.
 */
package com.evrorex.auth.callbacks;

public interface OnLoginFailCallback {
    void callback();
    void callback(boolean networkIssues);
}
