/*
 * Shows a swipeable tutorial whose slides come from a TutorialConfig. The config is looked up by
 * the tutorial_id extra, falls back to the "launchTutorial" setting, and the activity routes
 * straight home when neither yields slides. onCreate wires a TutorialFlipper pager to an adapter
 * that inflates one card per slide, to a page indicator, and to a page listener that cross-fades
 * backgrounds through applyBackground. Swiping past the last slide or tapping skip routes home
 * with any INTENT_URI extra. The tutorialFinished flag, set by either path, decides whether
 * onDestroy logs a "Cancelled" analytics event.
 */
package com.evrorex.ui.tutorial;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.TutorialConfig;
import com.evrorex.service.config.transfer.TutorialSlide;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.RouteHelper;

public class TutorialActivity extends BaseActivity {

    public static final String TUTORIAL_ID = "tutorial_id";
    public TutorialConfig tutorialConfig;
    public String tutorialId = "";
    /**
     * Set true on completion or skip, so onDestroy does not log a second "Cancelled" event and
     * "Completed" is logged at most once even though onPageScrolled keeps firing.
     */
    private Boolean tutorialFinished = false;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Skipped when no tutorial config was resolved, or when the tutorial was completed or
        // skipped. A config whose slide list is empty still logs here.
        if (tutorialConfig != null && !tutorialFinished) {
            AnalyticsHelper.logEvent(getApplicationContext(), "Tutorial", "Cancelled", getAnalyticsId(tutorialConfig));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No Title:
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.intro_flipper);
        final TutorialFlipper flipper = (TutorialFlipper) findViewById(R.id.intro_flipper);

        // Get intent for launching from URI
        Uri intentUri = null;
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().hasExtra("INTENT_URI")) {
            intentUri = Uri.parse(getIntent().getExtras().getString("INTENT_URI"));
        }
        // Final copy so the anonymous listeners below can capture the URI.
        final Uri finalUri = intentUri;

        // Get intent for launching to tutorial by ID
        if (getIntent() != null && getIntent().hasExtra(TUTORIAL_ID)) {
            tutorialId = getIntent().getExtras().getString(TUTORIAL_ID);
        }

        flipper.setIntentUri(intentUri);
        flipper.setPagination(true);

        // check if something was passed in,
        tutorialConfig = Session.getInstance().getConfig().findTutorial(tutorialId);

        // If tutorialConfig was not passed in or could not be found, then launch launchTutorial from the settings
        if (tutorialConfig == null) {
            // The cast assumes the settings value is a String; any other type throws
            // ClassCastException here.
            tutorialId = (String) Session.getInstance().getConfig().getSettings().getGenericDictionary().get("launchTutorial");
            tutorialConfig = Session.getInstance().getConfig().findTutorial(tutorialId);
        }

        // Everything after this indexes slide 0, so a missing or empty slide list must leave
        // before any view setup.
        if (tutorialConfig == null || tutorialConfig.getSlides() == null || tutorialConfig.getSlides().size() == 0) {
            RouteHelper.routeToHome(TutorialActivity.this, intentUri);
            return;
        }

        final String analyticId = getAnalyticsId(tutorialConfig);
        final TutorialPageIndicator pageIndicator = (TutorialPageIndicator) findViewById(R.id.page_indicatgor);
        pageIndicator.setPageCount(tutorialConfig.getSlides().size());
        pageIndicator.setCurrentPage(0);

        // Mode 0 puts the first background on background_image_new without animating and leaves
        // the cross-fade toggle untouched.
        applyBackground(tutorialConfig, 0, 0);

        // Final copy of the field for capture by the anonymous classes below.
        final TutorialConfig finalTutorialConfig = tutorialConfig;

        flipper.removeAllViewsInLayout();

        AnalyticsHelper.logEvent(getApplicationContext(), "Tutorial", "Initiated", analyticId);

        flipper.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // True only while a drag (scroll state 1) has started on the last slide.
            private boolean flag = false;

            @Override
            public void onPageSelected(int position) {
                pageIndicator.setCurrentPage(position);
                applyBackground(finalTutorialConfig, position, 1);
                AnalyticsHelper.logEvent(TutorialActivity.this.getApplicationContext(), "Tutorial", "Index", analyticId, position);
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                Log.d("onPageScrolled", position + " " + offset + " " + offsetPixels);
                // When a drag starts on the last slide and the user keeps pulling past the end,
                // the pager keeps reporting that last position, so this branch fires. With 4
                // slides that means position 3 with the flag set.
                if (flipper.getCurrentItem() == position && position == finalTutorialConfig.getSlides().size() - 1 && flag) {
                    RouteHelper.routeToHome(TutorialActivity.this, finalUri);
                    if (!tutorialFinished) {
                        tutorialFinished = true;
                        AnalyticsHelper.logEvent(TutorialActivity.this.getApplicationContext(), "Tutorial", "Completed", analyticId);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.d("onPageScrollStateChange", state + "");
                // State 1 is dragging; idle (0) and settling (2) clear the flag, so merely
                // settling onto the last slide never counts as completion. With 5 slides, a drag
                // begun on index 4 sets it.
                flag = ((flipper.getCurrentItem() == finalTutorialConfig.getSlides().size() - 1) && (state == 1));
            }
        });

        flipper.setAdapter(new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is the inflated layout itself, as returned by
                // instantiateItem.
                return view == object;
            }

            @Override
            public int getCount() {
                return finalTutorialConfig.getSlides().size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {

                TutorialSlide slide = finalTutorialConfig.getSlides().get(position);

                RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.intro_flipper_card, container, false);
                ImageView layoutGraphic = (ImageView) layout.findViewById(R.id.layout_graphic);

                Bitmap featuredBitmap = ImageStatic.getInstance().getImage(slide.getFgImage().replace("cache://", "").replace("support://", ""));
                layoutGraphic.setImageBitmap(featuredBitmap);

                TextView textViewTitle = (TextView) layout.findViewById(R.id.textview_title);
                TextView textViewDescription = (TextView) layout.findViewById(R.id.textview_description);

                // Title and description are templates expanded against the generic settings
                // dictionary.
                textViewTitle.setText(TemplateParser.getInstance().parse(slide.getTitle(), Session.getInstance().getConfig().getSettings().getGenericDictionary()));
                textViewDescription.setText(TemplateParser.getInstance().parse(slide.getDescription(), Session.getInstance().getConfig().getSettings().getGenericDictionary()));
                container.addView(layout);

                // The initial page appears without a page change, so its "Index" event is logged
                // here instead; if page 0 is destroyed and rebuilt, it is logged again.
                if (position == 0) {
                    AnalyticsHelper.logEvent(TutorialActivity.this.getApplicationContext(), "Tutorial", "Index", analyticId, position);
                }

                return layout;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Undoes the addView from instantiateItem for pages the pager drops.
                container.removeView((RelativeLayout) object);
            }
        });

        View skipView = findViewById(R.id.text_skip);
        // The skip control is optional in the layout.
        if (skipView != null) {
            skipView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    RouteHelper.routeToHome(TutorialActivity.this, finalUri);
                    // Marking the tutorial finished first keeps onDestroy from logging this
                    // "Cancelled" event a second time.
                    tutorialFinished = true;
                    AnalyticsHelper.logEvent(TutorialActivity.this.getApplicationContext(), "Tutorial", "Cancelled", getAnalyticsId(tutorialConfig));
                }
            });
        }
    }

    /**
     * Picks which of the two background views receives the next animated image; it flips on every
     * animated change.
     */
    private boolean first = true;
    /**
     * Loads the slide's background bitmap and changes nothing if it is null. Any mode other than 0
     * cross-fades over 500 ms; View.animate() requires API 12.
     */
    @TargetApi(12)
    public void applyBackground(TutorialConfig finalTutorialConfig, int position, int mode) {
        TutorialSlide slide = finalTutorialConfig.getSlides().get(position);
        Bitmap bm = ImageStatic.getInstance().getImage(slide.getBgImage().replace("cache://", "").replace("support://", ""));
        if (bm != null) {
            ImageView backgroundImage = (ImageView) findViewById(R.id.background_image);
            ImageView backgroundImageNew = (ImageView) findViewById(R.id.background_image_new);

            if (mode == 0) {
                backgroundImageNew.setImageBitmap(bm);
            } else {
                // Cross-fade between the two background views, alternating which one receives the new image
                if (!first) {
                    backgroundImageNew.setImageBitmap(bm);
                    backgroundImage.animate().alpha(0f).setDuration(500);
                    backgroundImageNew.animate().alpha(1f).setDuration(500);
                } else {
                    backgroundImage.setImageBitmap(bm);
                    backgroundImageNew.animate().alpha(0f).setDuration(500);
                    backgroundImage.animate().alpha(1f).setDuration(500);
                }
                // Trace: first starts true, so the first swipe loads background_image and fades it
                // in while background_image_new fades out. The next swipe loads
                // background_image_new instead.
                first = !first;
            }
        }
    }

    private static String getAnalyticsId(TutorialConfig tutorialConfig) {
        // Yields the identifier alone, or identifier plus "|" plus title when a title is present,
        // e.g. "intro|Welcome".
        return ConvertHelper.isEmpty(tutorialConfig.getTitle()) ? tutorialConfig.getIdentifier() : tutorialConfig.getIdentifier() + "|" + tutorialConfig.getTitle();
    }
}
