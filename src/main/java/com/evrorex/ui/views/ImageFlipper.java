package com.evrorex.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.util.LoadImagesAsyncTask;
import com.evrorex.ui.activities.BaseActivity;

import java.util.ArrayList;

/**
 * This class will allow you create a view that allows you to view multiple pictures in a 'flipper' view
 */
public class ImageFlipper extends ViewFlipper {

    /**
     * Neither field is set by the constructor. Both must be set through their setters before
     * navigating or calling addView.
     */
    private BaseActivity baseActivity;
    private FeedInfo feedInfo;

    /**
     * Index into feedInfo.getStories() of the shown story. The flipper keeps a window of at most
     * three views around it.
     */
    private int imagePosition = 0;
    /**
     * Mirrors the flipper's children in the same order. removeView and addView keep the two in
     * step.
     */
    private ArrayList<ImageView> imageViewArrayList = new ArrayList<ImageView>();

    /**
     * Constructs a new ImageFlipper object with the given context and AttributeSet
     *
     * @param context - The context in which the ImageFlipper was constructed in
     * @param attrs   - An attribute set that references a theme for the ImageFlipper layout
     */
    public ImageFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Checks if this is the last image in the flipper
     *
     * @param checkThis - Position of the image
     * @return Whether this is the last image or not
     */
    public boolean lastPosition(int checkThis) {
        // True only at index size - 1. For example, with 5 stories, position 4 is last.
        return checkThis + 1 == feedInfo.getStories().size();
    }

    /**
     * Advances to the next image, loading the one after it and dropping the oldest view
     */
    public void showNextUpdate() {
        // Example with 10 stories: children 2,3,4 showing 3. Moving to 4 appends 5, drops 2, and
        // shows child 1, which is story 4. At the last story nothing is appended, but the first
        // view is still dropped.
        if (!lastPosition(imagePosition)) {
            imagePosition++;
            if (!lastPosition(imagePosition)) {
                addView(baseActivity, imagePosition + 1, false);
            }
            if (getChildCount() > 3 || lastPosition(imagePosition)) {
                removeView(0);
                setDisplayedChild(1);
            }
        }
    }

    @Override
    public void showNext() {
        // Only blocks moving past the last story. imagePosition is changed only by showNextUpdate.
        if (!lastPosition(imagePosition)) {
            super.showNext();
        }
    }

    /**
     * Shows the previous image in the flipper
     */
    public void showPreviousUpdate() {
        // Example: children 3,4,5 showing 4. Moving to 3 prepends 2 and shows child 1 (story 3),
        // then drops 5. At story 0 the last view is dropped and nothing is prepended.
        if (imagePosition > 0) {
            imagePosition--;
            if (imagePosition > 0) {
                addView(baseActivity, imagePosition - 1, true);
                setDisplayedChild(1);
            }
            if (getChildCount() > 3 || imagePosition == 0) {
                removeView(getChildCount() - 1);
            }
        }
    }

    @Override
    public void showPrevious() {
        if (imagePosition > 0) {
            super.showPrevious();
        }
    }

    /**
     * A way to remove a view from the flipper.
     *
     * @param index - Position of the view
     */
    public void removeView(int index) {
        // The index refers to the same position in both the flipper and the list.
        this.removeViewAt(index);
        imageViewArrayList.remove(index);
    }

    /**
     * Adds a view to the flipper and creates a instance of {@link LoadImagesAsyncTask} to attempt to
     * load an image.
     *
     * @param baseActivity - Activity used to create and load the image view
     * @param index        - Index of the image that is wanted to be retrieved
     * @param beginning    - Whether or not that image is located in the beginning of the flipper.
     */
    public void addView(BaseActivity baseActivity, int index, boolean beginning) {
        // index must be valid in the stories list, and each entry is cast to FeedStoryModel.
        String pictureURL = ((FeedStoryModel) feedInfo.getStories().get(index)).getDetailPicUrl();
        ImageView imageView = new ImageView(baseActivity);
        // The image loads asynchronously, so the view is added empty and filled in later.
        new LoadImagesAsyncTask(baseActivity, imageView, 0, 0, true).execute(pictureURL);

        if (beginning) {
            this.addView(imageView, 0);
            imageViewArrayList.add(0, imageView);
        } else {
            this.addView(imageView);
            imageViewArrayList.add(imageView);
        }
    }

    /**
     * Gets the current activity
     *
     * @return The current activity
     */
    public BaseActivity getBaseActivity() {
        return baseActivity;
    }

    /**
     * Sets the new activity for the flipper
     */
    public void setBaseActivity(BaseActivity baseActivity) {
        this.baseActivity = baseActivity;
    }

    /**
     * Gets the feed info
     *
     * @return {@link FeedInfo} object for the feed attached to this flipper
     */
    public FeedInfo getFeedInfo() {
        return feedInfo;
    }

    /**
     * Sets the feed info for this flipper
     */
    public void setFeedInfo(FeedInfo feedInfo) {
        this.feedInfo = feedInfo;
    }

    /**
     * Gets the current position of the current image
     */
    public int getImagePosition() {
        return imagePosition;
    }

    /**
     * Sets the current image position
     */
    public void setImagePosition(int imagePosition) {
        this.imagePosition = imagePosition;
    }

    /**
     * Gets the URL of the currently displayed image
     *
     * @return URL string
     */
    public String getCurrentImageURL() {
        String imageURL = null;
        // Returns null when the position is outside the stories list.
        if (imagePosition >= 0 && imagePosition < feedInfo.getStories().size()) {
            imageURL = ((FeedStoryModel) feedInfo.getStories().get(imagePosition)).getDetailPicUrl();
        }
        return imageURL;
    }

}
