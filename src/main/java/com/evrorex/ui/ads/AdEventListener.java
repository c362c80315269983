package com.evrorex.ui.ads;

import com.evrorex.service.util.CompactMap;
import com.evrorex.ui.activities.BaseActivity;

/**
 * Receives the events of an ad zone. The extras hold the zone, provider, providerId, title and
 * unitId of the unit shown, and on an action also its action URL.
 */
public interface AdEventListener {

    void onLoad(BaseActivity baseActivity, CompactMap<String, String> extras, boolean showCloseButton);

    void onFailure(BaseActivity baseActivity, CompactMap<String, String> extras);

    void onClose(BaseActivity baseActivity, CompactMap<String, String> extras);

    void onAction(BaseActivity baseActivity, CompactMap<String, String> extras);
}
