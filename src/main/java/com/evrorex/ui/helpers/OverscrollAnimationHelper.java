/*
 * Adds a vertical bounce-on-over-scroll effect to list, scroll and recycler views through the
 * overscroll decorator library, always with the same three tuning values. Only the AbsListView
 * form keeps its decorator to watch state changes, turning item clicks off while the list bounces.
 * The other forms discard the decorator they build and rely on it binding itself to the view when
 * it is constructed.
 */
package com.evrorex.ui.helpers;

import android.support.v7.widget.RecyclerView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ScrollView;

import com.evrorex.ui.listeners.GenericFeedListListener;

import me.everything.android.ui.overscroll.IOverScrollDecor;
import me.everything.android.ui.overscroll.IOverScrollStateListener;
import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.AbsListViewOverScrollDecorAdapter;
import me.everything.android.ui.overscroll.adapters.IOverScrollDecoratorAdapter;
import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter;
import me.everything.android.ui.overscroll.adapters.ScrollViewOverScrollDecorAdapter;

public class OverscrollAnimationHelper {

    private OverscrollAnimationHelper(){}

    public static void addOverScrollEffect(final AbsListView listView){
        final IOverScrollDecor decor = new VerticalOverScrollBounceEffectDecorator(new AbsListViewOverScrollDecorAdapter(listView), 1f, 1f, 10f);
        decor.setOverScrollStateListener(new IOverScrollStateListener() {

            @Override
            public void onOverScrollStateChange(IOverScrollDecor decor, int oldState, int newState){
                // Item clicks are only allowed while the list is not being over-scrolled.
                switch(newState){
                    // State 0 turns clicks back on, states 1 and 2 turn them off, and any other
                    // state leaves them as they are.
                    case 0:
                        setListListenerEnabled(listView, true);
                        break;
                    case 1:
                    case 2:
                        setListListenerEnabled(listView, false);
                        break;
                }
            }
        });
    }

    public static void addOverScrollEffect(IOverScrollDecoratorAdapter adapter){
        // Accepts any adapter, so view types without an overload here can get the same effect.
        new VerticalOverScrollBounceEffectDecorator(adapter, 1f, 1f, 10f);
    }

    public static void addOverScrollEffect(ScrollView scrollView){
        new VerticalOverScrollBounceEffectDecorator(new ScrollViewOverScrollDecorAdapter(scrollView), 1f, 1f, 10f);
    }

    public static void addOverScrollEffect(RecyclerView recyclerView){
        new VerticalOverScrollBounceEffectDecorator(new RecyclerViewOverScrollDecorAdapter(recyclerView), 1f, 1f, 10f);
    }

    private static void setListListenerEnabled(AbsListView listView, boolean enable){
        // Only a GenericFeedListListener is toggled. A listener of another type, or no listener,
        // is left alone.
        AdapterView.OnItemClickListener listener = listView.getOnItemClickListener();
        if(listener instanceof GenericFeedListListener){
            ((GenericFeedListListener)listener).setEnabled(enable);
        }
    }
}
