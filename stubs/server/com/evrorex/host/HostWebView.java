// The host's web view: Robolectric's WebView shadow, which has no page renderer, so a web view has no
// size, capturePicture gives no picture and the content has no height. Here a web view measures to
// the size its parent offers, a capture records what the view draws at that size, and the content is
// as high as the view at a scale of 1 (the camera viewer's REC captures its frames so).
package com.evrorex.host;

import android.graphics.Picture;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(WebView.class)
public class HostWebView extends ShadowWebView {

    @RealObject
    private WebView view;

    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ReflectionHelpers.callInstanceMethod(View.class, view, "setMeasuredDimension",
                ClassParameter.from(int.class, View.getDefaultSize(0, widthMeasureSpec)),
                ClassParameter.from(int.class, View.getDefaultSize(0, heightMeasureSpec)));
    }

    @Implementation
    protected Picture capturePicture() {
        Picture picture = new Picture();
        view.draw(picture.beginRecording(view.getMeasuredWidth(), view.getMeasuredHeight()));
        picture.endRecording();
        return picture;
    }

    @Implementation
    protected int getContentHeight() {
        return view.getMeasuredHeight();
    }

    @Implementation
    protected float getScale() {
        return 1f;
    }
}
