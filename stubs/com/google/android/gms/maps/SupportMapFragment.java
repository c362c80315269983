// Stand-in for Google Maps' SupportMapFragment: play-services-maps 17 extends the androidx
// Fragment, while the code hands this one to the support FragmentManager (a layout names it in a
// <fragment class=...>), and the map itself is drawn by the Play services host program, which is
// not here. Its view is an empty frame; the GoogleMap keeps what the code sets on it.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** The map is handed over on the main thread, once the fragment is attached. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (map == null) {
                    map = new GoogleMap(getContext().getApplicationContext());
                }
                callback.onMapReady(map);
            }
        });
    }
}
