/*
 * Lists the consents the user has granted as rows with switched-on toggles, and removes a consent
 * when its toggle is turned off. The singleton's build queues creation of the settings fragment on
 * the activity's handler. The static executeChatBuilder then wires up that fragment's inflated
 * view. It binds a ConsentSettingsAdapter to the sticky-header list and keeps an empty-list
 * message in step with ConsentHelper, both at setup and after each revocation the adapter reports
 * through its listener. The adapter works from a snapshot array of consent keys, which it
 * refreshes from ConsentHelper after each removal.
 */
package com.evrorex.ui.builders;

import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;

import com.evrorex.R;
import com.evrorex.consent.ConsentHelper;
import com.evrorex.consent.ConsentModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.adapters.CategorizedAdapter;
import com.evrorex.ui.fragments.ConsentSettingsDetailFragment;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.FragmentHelper;
import com.evrorex.ui.helpers.OverscrollAnimationHelper;
import com.evrorex.ui.views.ABSwitchCompat;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Builder for the consent settings screen, listing granted consents and letting the user revoke them.
 */

public class ConsentSettingsBuilder {
    private static ConsentSettingsBuilder instance = new ConsentSettingsBuilder();

    // private constructor
    private ConsentSettingsBuilder() {
    }

    public static ConsentSettingsBuilder getInstance() {
        return instance;
    }

    /**
     * Fragment creation is queued on the activity's handler, and the fragment is added as the
     * navigation fragment with R.layout.consent_settings.
     */
    public void build(final BaseActivity baseActivity, final RequestInfo requestInfo) {
        baseActivity.getHandler().post(new Runnable() {
            @Override
            public void run() {

                ConsentSettingsDetailFragment detailFragment = new ConsentSettingsDetailFragment();
                detailFragment.init(requestInfo.getModule(), requestInfo.getNavLocation(), R.layout.consent_settings);

                FragmentHelper.addNavigationFragment(baseActivity, detailFragment);
            }
        });
    }

    /**
     * The fragment's view must already exist, because both the list and the empty-state text are
     * looked up in it. Overscroll is applied to the list wrapped inside the sticky-header view.
     */
    public static void executeChatBuilder(final BaseActivity baseActivity, ConsentSettingsDetailFragment consentFrag) {
        StickyListHeadersListView lv = consentFrag.getView().findViewById(R.id.consents_list_view);
        OverscrollAnimationHelper.addOverScrollEffect(lv.getWrappedList());

        final AppCompatTextView emptySettingsTextView = consentFrag.getView().findViewById(R.id.emptyListTextview);
        // ListView adapter
        ConsentSettingsAdapter consentSettingsAdapter = new ConsentSettingsAdapter(baseActivity, consentFrag.getModule(), consentFrag);
        // Emptiness is rechecked after every revocation, so the message appears as soon as the
        // last consent is removed.
        consentSettingsAdapter.setConsentSettingsAdapterListener(new ConsentSettingsAdapter.ConsentSettingsAdapterListener() {
            @Override
            public void consentRevoked() {
                updateEmptySettingsTextView(emptySettingsTextView);
            }
        });
        lv.setAdapter(consentSettingsAdapter);

        // Also run once at setup, so an initially empty consent set shows the message straight
        // away.
        updateEmptySettingsTextView(emptySettingsTextView);
    }

    /**
     * Visibility follows ConsentHelper's live set rather than the adapter's snapshot. When
     * consents exist, INVISIBLE hides the text while keeping its space.
     */
    private static void updateEmptySettingsTextView(AppCompatTextView emptySettingsTextView) {
        if (ConsentHelper.getConsents().isEmpty()) {
            emptySettingsTextView.setVisibility(View.VISIBLE);
            emptySettingsTextView.setText(ConfigHelper.localize("consent_settings_empty"));
        } else {
            emptySettingsTextView.setVisibility(View.INVISIBLE);
        }
    }

    private static class ConsentSettingsAdapter extends CategorizedAdapter {
        /**
         * Snapshot of consent keys; row positions index into it, and reload replaces it after each
         * removal.
         */
        String[] consents;
        private ConsentSettingsAdapterListener consentSettingsAdapterListener;

        ConsentSettingsAdapter(BaseActivity context, Module detailModule, GenericDetailFragment fragment) {
            super(context, detailModule, fragment);
            consents = ConsentHelper.getConsents().toArray(new String[0]);
        }

        @Override
        public boolean isCategoriesEnabled() {
            return true;
        }

        @Override
        protected boolean shouldCacheViews() {
            return false;
        }

        @Override
        public View getCategoryView(View convertView, int categoryPosition) {
            // The category header is a bare View, so no heading is visible above the rows.
            return new View(baseActivity);
        }

        @Override
        public int itemsInSection(int index) {
            return consents.length;
        }

        @Override
        public int getCount() {
            // Reports one more than the consent count, while itemsInSection reports the count
            // itself. For example, 3 consents give a getCount of 4 and a section of 3.
            return consents.length + 1;
        }

        @Override
        public View getListItemView(View convertView, final int itemPosition, int categoryPosition) {
            View v;
            Holder mViewHolder;
            // A recycled row is recognised by its Holder tag. Rows without a tag get a freshly
            // inflated layout and a new Holder. convertView is dereferenced here, so it must not
            // be null.
            if (convertView.getTag() == null) {
                v = LayoutInflater.from(baseActivity).inflate(R.layout.consent_setting_row, null);
                mViewHolder = new Holder(v);
                v.setTag(mViewHolder);
            } else {
                v = convertView;
                mViewHolder = (Holder) convertView.getTag();
            }

            // itemPosition indexes the snapshot directly, so it must lie between 0 and
            // consents.length - 1.
            final String consentItem = consents[itemPosition];
            final ConsentModel consentDetails = ConsentHelper.getConsentDetails(consentItem);
            final View finalV = v;
            final Holder finalMViewHolder = mViewHolder;
            mViewHolder.getmTextView().setText(consentDetails.getName());
            // Every listed consent is granted, so the switch starts checked. On a recycled row the
            // previous listener is still attached at this point, but it ignores a checked state.
            mViewHolder.getmSwitch().setChecked(true);

            mViewHolder.getmSwitch().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Turning a switch off plays the slide-out animation on the row; the consent
                    // is removed only when the animation ends.
                    if (!isChecked) {
                        Animation anim = AnimationUtils.loadAnimation(baseActivity, R.anim.slide_left_out);

                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The switch is reset to checked with its drawables jumped to the
                                // end state, so the reused row shows on without an animated
                                // toggle. This re-check fires the listener with true, which does
                                // nothing.
                                finalMViewHolder.getmSwitch().setChecked(true);
                                finalMViewHolder.getmSwitch().jumpDrawablesToCurrentState();
                                // Removal, snapshot refresh and notification come before the
                                // callback, so the empty-state check sees the updated set.
                                ConsentHelper.removeConsent(consentItem);
                                reload();
                                if (consentSettingsAdapterListener != null) {
                                    consentSettingsAdapterListener.consentRevoked();
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        finalV.startAnimation(anim);
                    }
                }
            });
            return v;
        }

        private void reload() {
            consents = ConsentHelper.getConsents().toArray(new String[0]);
            notifyDataSetChanged();
        }

        ConsentSettingsAdapterListener getConsentSettingsAdapterListener() {
            return consentSettingsAdapterListener;
        }

        void setConsentSettingsAdapterListener(ConsentSettingsAdapterListener consentSettingsAdapterListener) {
            this.consentSettingsAdapterListener = consentSettingsAdapterListener;
        }

        /**
         * Implemented in executeChatBuilder to refresh the empty-list message.
         */
        interface ConsentSettingsAdapterListener {
            void consentRevoked();
        }

        /**
         * Caches each row's title and switch lookups so recycled rows skip findViewById.
         */
        private static class Holder {
            private AppCompatTextView mTextView;
            private ABSwitchCompat mSwitch;

            Holder(View view) {
                mTextView = view.findViewById(R.id.consent_title);
                mSwitch = view.findViewById(R.id.consent_switch);
            }

            AppCompatTextView getmTextView() {
                return mTextView;
            }

            SwitchCompat getmSwitch() {
                return mSwitch;
            }
        }
    }

}
