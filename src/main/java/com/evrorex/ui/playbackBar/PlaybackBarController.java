/*
 * Builds and drives an audio playback bar from the "audioplayer" button set in the loaded config,
 * falling back to six built-in buttons when no such set exists. Each button is an ImageButton that
 * stores its action, button type, image names and colours as view tags, and those tags are the
 * only per-button state the listeners and syncBar read. syncBar, which is static and can be called
 * from any thread, posts to the main thread to redraw the buttons from the current media state and
 * then slides the bar in or out. onAttachedToWindow must run first, because it publishes the
 * static self reference and fills the static button list that syncBar walks.
 */
package com.evrorex.ui.playbackBar;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evrorex.R;
import com.evrorex.service.config.transfer.ButtonInfo;
import com.evrorex.service.config.transfer.ButtonSet;
import com.evrorex.service.mediaplayer.MediaPlaybackController;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.ActionHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlaybackBarController extends LinearLayout {
    private static final String AUDIO_EXIT = "evrorex://audioexit";
    private static final String AUDIO_PREVIOUS = "evrorex://audioprev";
    private static final String AUDIO_PLAY = "evrorex://audioplay";
    private static final String AUDIO_PAUSE = "evrorex://audiopause";
    private static final String AUDIO_PLAY_PAUSE = "evrorex://audioplaypause";
    private static final String AUDIO_NEXT = "evrorex://audionext";
    private static final String AUDIO_FAST = "evrorex://audiofast";

    /**
     * Keys under which each button's settings are stored with View.setTag(int, Object); each key
     * is the hashCode of a fixed string, so every button uses the same key for the same setting.
     */
    private static final int BUTTON_TOGGLED_KEY = "toggled".hashCode();
    private static final int IMAGE_TOGGLE_KEY = "toggle_image".hashCode();
    private static final int IMAGE_TOGGLE_COLOR_KEY = "toggle_image_color".hashCode();
    private static final int IMAGE_HIGHLIGHT_COLOR_KEY = "toggle_highlight_color".hashCode();
    private static final int IMAGE_BASE_KEY = "base_image".hashCode();
    private static final int IMAGE_BASE_COLOR_KEY = "base_highlight".hashCode();
    private static final int ACTION_TAG_KEY = "action_type".hashCode();
    private static final int ACTION_KEY = "action".hashCode();

    /**
     * Weak reference to the most recently attached bar, set in onAttachedToWindow; syncBar and
     * createButtons do nothing while it is unset or cleared.
     */
    private static WeakReference<PlaybackBarController> self;

    /**
     * Buttons of the current bar, cleared and refilled by createButtons; weak references let a
     * detached bar's views be collected, and every reader skips entries that are already cleared.
     */
    private static ArrayList<WeakReference<ImageButton>> buttons = new ArrayList<>();
    /**
     * Built-in buttons used when no "audioplayer" button set is configured; PLAY_PAUSE is not
     * among them.
     */
    private static List<ButtonInfo> buttonDefaults = new ArrayList<>();

    private boolean showing = true;
    private ValueAnimator hideAnimator;

    static {
        buttonDefaults.add(getDefaultButtonInfo(AUDIO_EXIT));
        buttonDefaults.add(getDefaultButtonInfo(AUDIO_PREVIOUS));
        buttonDefaults.add(getDefaultButtonInfo(AUDIO_PLAY));
        buttonDefaults.add(getDefaultButtonInfo(AUDIO_PAUSE));
        buttonDefaults.add(getDefaultButtonInfo(AUDIO_NEXT));
        buttonDefaults.add(getDefaultButtonInfo(AUDIO_FAST));
    }

    public PlaybackBarController(Context context) {
        super(context);
    }

    public PlaybackBarController(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PlaybackBarController(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Builds a ButtonInfo with only an action and white normal and highlight colours; with no
     * image name set, getImageWithName falls back to the platform icon for that action.
     */
    private static ButtonInfo getDefaultButtonInfo(String action) {
        ButtonInfo infoBase = new ButtonInfo();
        infoBase.setAction(action);
        infoBase.setHighlightedImageColor("#ffffff");
        infoBase.setNormalImageColor("#ffffff");
        return infoBase;
    }

    public static void syncBar() {
        syncBar(false);
    }

    /**
     * The media queue state is read on the calling thread before posting, while speed and play
     * state are read later on the main thread. With fast true, show or hide runs with a zero
     * duration, so the bar jumps to its final position.
     */
    public static void syncBar(boolean fast) {
        final boolean fin = fast;
        PlaybackBarController temp = null;
        if(self != null) {
            temp = self.get();
        }
        final PlaybackBarController bar = temp;

        if(bar != null) {
            final boolean queued = MediaPlaybackController.queued();
            final PlaybackBarController controller = bar;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for(WeakReference<ImageButton> butW : buttons) {
                        ImageButton button = butW.get();
                        if(button != null) {
                            // The stored ButtonType picks how the button is redrawn; types without
                            // a case, such as EXIT, PAUSE, PLAY_PAUSE and UNKNOWN, go to the
                            // default branch.
                            switch ((ButtonType) button.getTag(ACTION_TAG_KEY)) {
                                case FASTER:
                                    // At normal speed the base image is shown; at any other speed
                                    // the toggled image is used if one is configured, otherwise
                                    // the base image.
                                    boolean exit = MediaPlaybackController.getSpeedState() == MediaPlaybackController.SpeedState.NORMAL;
                                    String url1 = (exit || button.getTag(IMAGE_TOGGLE_KEY) == null) ? (String)button.getTag(IMAGE_BASE_KEY) : (String)button.getTag(IMAGE_TOGGLE_KEY);
                                    String color1 = (exit || button.getTag(IMAGE_TOGGLE_COLOR_KEY) == null) ? (String)button.getTag(IMAGE_BASE_COLOR_KEY) : (String)button.getTag(IMAGE_TOGGLE_COLOR_KEY);
                                    button.setImageDrawable(controller.getImageWithName(url1, (ButtonType) button.getTag(ACTION_TAG_KEY), color1));
                                    break;
                                case PREVIOUS:
                                case NEXT:
                                    // Previous and next only make sense with a queue, so they are
                                    // removed from the layout (GONE, not INVISIBLE) when nothing
                                    // is queued, and the remaining weighted cells widen to fill
                                    // the row.
                                    button.setVisibility(queued ? VISIBLE : GONE);
                                    break;
                                case PLAY:
                                    // The toggled image, usually a pause icon, is shown while
                                    // playing; in any other state, or without a toggled image, the
                                    // base image is shown.
                                    boolean playing = MediaPlaybackController.state() == MediaPlaybackController.MediaState.PLAYING;
                                    String url = (playing && button.getTag(IMAGE_TOGGLE_KEY) != null) ? (String)button.getTag(IMAGE_TOGGLE_KEY) : (String)button.getTag(IMAGE_BASE_KEY);
                                    String color = (playing && button.getTag(IMAGE_TOGGLE_COLOR_KEY) != null) ? (String)button.getTag(IMAGE_TOGGLE_COLOR_KEY) : (String)button.getTag(IMAGE_BASE_COLOR_KEY);
                                    button.setImageDrawable(controller.getImageWithName(url, (ButtonType) button.getTag(ACTION_TAG_KEY), color));
                                    break;
                                default:
                                    // Generic buttons follow the tag that playerActionListner
                                    // flips on each click: while that tag is set the base image
                                    // and colour are shown, otherwise the toggled ones if
                                    // configured.
                                    boolean imageToggle = button.getTag(BUTTON_TOGGLED_KEY) != null;
                                    String preUrl = (imageToggle || button.getTag(IMAGE_TOGGLE_KEY) == null) ? (String)button.getTag(IMAGE_BASE_KEY) : (String)button.getTag(IMAGE_TOGGLE_KEY);
                                    String preColor = (imageToggle || button.getTag(IMAGE_TOGGLE_COLOR_KEY) == null) ? (String)button.getTag(IMAGE_BASE_COLOR_KEY) : (String)button.getTag(IMAGE_TOGGLE_COLOR_KEY);
                                    button.setImageDrawable(controller.getImageWithName(preUrl, (ButtonType) button.getTag(ACTION_TAG_KEY), preColor));
                                    break;
                            }
                        }
                    }

                    // Only STOPPED hides the bar; any other media state shows it.
                    if (MediaPlaybackController.state() == MediaPlaybackController.MediaState.STOPPED) {
                        controller.hide(fin);
                    } else {
                        controller.show(fin);
                    }
                }
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // self must be set before buildButtons, because createButtons looks up the bar through
        // self rather than this. setClick runs after it because it attaches listeners only to
        // buttons already in the static list, and syncBar(true) then applies the current media
        // state with no animation.
        self = new WeakReference<>(this);
        buildButtons();
        setClick();

        syncBar(true);
    }

    /**
     * Returns the first button set named "audioplayer" among the configured sets, or null when the
     * config is not loaded yet or has no such set; null makes buildButtons use the defaults.
     */
    private static ButtonSet getButtonConfig() {
        if(Session.getInstance().isConfigAlreadyLoaded()) {
            CompactMap<String,ButtonSet> settings = Session.getInstance().getConfig().getSettings().getButtonSettings();
            for(ButtonSet set : settings.values()) {
                if(set.getName().equals("audioplayer")) {
                    return set;
                }
            }
        }

        return null;
    }

    private void buildButtons() {
        ButtonSet config = getButtonConfig();
        if(config != null) {
            List<ButtonInfo> btns = config.getButtonConfiguration();
            // Sorts the configured buttons in place by ascending position, so a button with
            // position 1 comes left of one with position 3; the defaults keep their insertion
            // order.
            Collections.sort(btns, new Comparator<ButtonInfo>() {
                @Override
                public int compare(ButtonInfo obj1, ButtonInfo obj2) {
                    return obj1.getPosition() - obj2.getPosition();
                }
            });
            createButtons(btns);
        } else {
            createButtons(buttonDefaults);
        }
    }

    @SuppressLint("RtlHardcoded")
    private void createButtons(Collection<ButtonInfo> buttonInfos) {
        PlaybackBarController temp = null;
        if(self != null) {
            temp = self.get();
        }
        PlaybackBarController bar = temp;

        if(bar != null) {
            LinearLayout buttonContainer = (LinearLayout) bar.findViewById(R.id.playback_button_container);
            LinearLayout buttonColorContainer = (LinearLayout) bar.findViewById(R.id.playback_button_container_color);

            if (buttonContainer != null && buttonColorContainer != null) {
                // The bar and its colour strip are tinted from the logo bar colour, the bar
                // lightened by 0.2 and the strip by 0.1.
                int baseColor = ConvertHelper.hexToDecimal(Session.getInstance().getConfig().getSettings().getLogoBarColor());
                bar.setBackgroundColor(ConvertHelper.lighterColor(baseColor, 0.2f));
                buttonColorContainer.setBackgroundColor(ConvertHelper.lighterColor(baseColor, 0.1f));

                // Clearing the static list and the container first keeps a rebuild from adding a
                // second row of buttons or leaving stale references for syncBar.
                buttons.clear();
                buttonContainer.removeAllViews();
                // Zero width with weight 1.0 gives every button cell an equal share of the row;
                // the same params object is given to every cell.
                LinearLayout.LayoutParams paramsC = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
                for (ButtonInfo buttonInfo : buttonInfos) {
                    // The fast-forward button is left out below Android M (API 23).
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && AUDIO_FAST.equals(buttonInfo.getAction())) {
                        continue;
                    }
                    ImageButton view = createButton(buttonInfo);

                    int gravity = Gravity.CENTER;

                    // "left" and "right" align the button inside its cell; any other value,
                    // including null, keeps it centred.
                    if ("left".equals(buttonInfo.getAlign())) {
                        gravity = Gravity.LEFT;
                    }

                    if ("right".equals(buttonInfo.getAlign())) {
                        gravity = Gravity.RIGHT;
                    }

                    RelativeLayout container = new RelativeLayout(Session.getInstance().getApplicationContext());
                    container.setGravity(gravity);
                    container.setLayoutParams(paramsC);
                    container.addView(view);
                    buttonContainer.addView(container);

                    buttons.add(new WeakReference<>(view));
                }
            }
        }
    }

    /**
     * Loads the named icon and scales it to 30dp high (60 pixels at density 2.0). When there is no
     * name or no icon, it uses the platform image for the action. Either way the image is tinted
     * with the hex colour using SRC_IN, so the colour replaces the icon's own colours while its
     * transparency is kept.
     */
    private Drawable getImageWithName(String name, ButtonType action, String color) {
        Bitmap buttonImage = null;

        if(name != null) {
            buttonImage = ImageStatic.getInstance().getOptimizedIcon(name, getContext());
        }

        Drawable returnDraw;
        if (buttonImage != null) {
            int scaledHeightDp = 30;
            int scaledHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scaledHeightDp, getResources().getDisplayMetrics());
            BitmapDrawable buttonDrawable = new BitmapDrawable(getResources(), ImageStatic.scaleBitmap(buttonImage, scaledHeight, false));
            buttonDrawable.setColorFilter(ConvertHelper.hexToDecimal(color), PorterDuff.Mode.SRC_IN);
            returnDraw = buttonDrawable;
        } else {
            Drawable image = getDefaultImage(action);
            image.setColorFilter(ConvertHelper.hexToDecimal(color), PorterDuff.Mode.SRC_IN);
            returnDraw = image;
        }

        return returnDraw;
    }

    /**
     * Stores everything the listeners and syncBar need as tags. The base colour defaults to white.
     * The toggled and highlight colours default to the base colour, so a button without them keeps
     * one colour. The toggled image name may stay null, which the sync code treats as no toggled
     * image.
     */
    private ImageButton createButton(ButtonInfo info) {
        ImageButton button = new ImageButton(Session.getInstance().getApplicationContext());

        button.setTag(ACTION_KEY, info.getAction());
        button.setTag(ACTION_TAG_KEY, ButtonType.cast(info.getAction()));
        button.setTag(IMAGE_BASE_KEY, info.getNormalImageName());
        button.setTag(IMAGE_BASE_COLOR_KEY, (info.getNormalImageColor() != null) ? info.getNormalImageColor() : "#ffffff");
        button.setTag(IMAGE_TOGGLE_KEY, info.getToggledImageName());
        button.setTag(IMAGE_TOGGLE_COLOR_KEY, (info.getToggledImageColor() != null) ? info.getToggledImageColor() : button.getTag(IMAGE_BASE_COLOR_KEY));
        button.setTag(IMAGE_HIGHLIGHT_COLOR_KEY, (info.getHighlightedImageColor() != null) ? info.getHighlightedImageColor() : button.getTag(IMAGE_BASE_COLOR_KEY));

        button.setImageDrawable(getImageWithName(info.getNormalImageName(), (ButtonType) button.getTag(ACTION_TAG_KEY), info.getNormalImageColor()));
        // A background colour of 0 is fully transparent, so only the tinted icon shows.
        button.setBackgroundColor(0); //Transparent

        return button;
    }

    /**
     * Maps each button type to a platform drawable; PLAY_PAUSE has no case and keeps btn_default.
     */
    private Drawable getDefaultImage(ButtonType action) {
        int default_image = android.R.drawable.btn_default;
        switch(action) {
            case PREVIOUS:
                default_image = android.R.drawable.ic_media_previous;
                break;
            case NEXT:
                default_image = android.R.drawable.ic_media_next;
                break;
            case PLAY:
                default_image = android.R.drawable.ic_media_play;
                break;
            case FASTER:
                default_image = android.R.drawable.ic_media_ff;
                break;
            case EXIT:
                default_image = android.R.drawable.ic_menu_close_clear_cancel;
                break;
            case PAUSE:
                default_image = android.R.drawable.ic_media_pause;
                break;
            case UNKNOWN:
                default_image = android.R.drawable.btn_plus;
                break;
        }

        return getResources().getDrawable(default_image);
    }

    /**
     * Tints the pressed button with its highlight colour on ACTION_DOWN. On ACTION_UP it restores
     * the base or toggled colour, reading the toggled tag before the click listener flips it.
     * Other events, such as ACTION_CANCEL, leave the tint unchanged. Returning false lets the
     * button's own handling, including the click, still run.
     */
    @SuppressLint("ClickableViewAccessibility")
    final View.OnTouchListener controlTouchListner = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            String color = null;
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    color = (String) v.getTag(IMAGE_HIGHLIGHT_COLOR_KEY);
                    break;
                case MotionEvent.ACTION_UP:
                    if(v.getTag(BUTTON_TOGGLED_KEY) == null) {
                        color = (String) v.getTag(IMAGE_BASE_COLOR_KEY);
                    } else {
                        color = (String) v.getTag(IMAGE_TOGGLE_COLOR_KEY);
                    }
                    break;
            }

            if(color != null) {
                ((ImageButton)v).getDrawable().setColorFilter(ConvertHelper.hexToDecimal(color), PorterDuff.Mode.SRC_IN);
            }

            return false;
        }
    };

    final View.OnClickListener playerActionListner = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Known audio actions go to the media controller; UNKNOWN passes the raw action string
            // from the button's tags to the general action handler for the current module.
            switch ((ButtonType) v.getTag(ACTION_TAG_KEY)) {
                case PREVIOUS:
                    MediaPlaybackController.rewind();
                    break;
                case NEXT:
                    MediaPlaybackController.forward();
                    break;
                case PLAY_PAUSE:
                case PLAY:
                    MediaPlaybackController.togglePlayback(null);
                    break;
                case FASTER:
                    MediaPlaybackController.speedup();
                    break;
                case EXIT:
                    MediaPlaybackController.stop();
                    break;
                case PAUSE:
                    MediaPlaybackController.pause();
                    break;
                case UNKNOWN:
                    ActionHandler.getInstance().handleAction(ABApplication.getMainActivity(),
                            Session.getInstance().getCurrentModule(), (String) v.getTag(ACTION_KEY));
                    break;
            }

            // Every click flips the toggled tag between null and true, whatever the action; the
            // default branch of syncBar and the touch listener read it to pick images and colours.
            v.setTag(BUTTON_TOGGLED_KEY, v.getTag(BUTTON_TOGGLED_KEY) != null ? null : true);
        }
    };

    private void setClick() {
        for(WeakReference<ImageButton> button : buttons) {
            ImageButton buttonView = button.get();
            if(buttonView != null) {
                buttonView.setOnClickListener(playerActionListner);
                buttonView.setOnTouchListener(controlTouchListner);
            }
        }
    }

    public void show() {
        show(false);
    }

    /**
     * Runs only when the animation container exists and the bar is hidden. It moves the container
     * down by the bar's height and animates it back to 0 over 500 ms, or at once when fast is
     * true.
     */
    public void show(boolean fast) {
        final boolean fin = fast;

        LinearLayout parent = (LinearLayout)getRootView().findViewById(R.id.animationContainer);
        if(parent != null && !showing) {
            showing = true;
            // A running hide is cancelled before the bar is made visible, since cancelling also
            // calls onAnimationEnd, which sets GONE; done in this order, the end callback cannot
            // hide the bar again.
            if (hideAnimator != null) {
                hideAnimator.cancel();
            }
            setVisibility(VISIBLE);
            parent.setTranslationY(this.getHeight());
            parent.animate().translationY(0);
            parent.animate().setDuration(fin ? 0 : 500);
            parent.animate().start();
        }
    }

    /**
     * Runs only when both containers exist and the bar is showing; the showing flag keeps repeated
     * calls from restarting the animation. The animator is kept in hideAnimator so a later show
     * can cancel it.
     */
    public void hide(boolean fast) {
        final boolean fin = fast;

        final LinearLayout parent = (LinearLayout)getRootView().findViewById(R.id.animationContainer);
        LinearLayout content_container = (LinearLayout)getRootView().findViewById(R.id.content_container);
        if(parent != null && content_container != null && showing) {
            showing = false;
            ValueAnimator animator = ObjectAnimator.ofFloat(parent, "translationY", this.getHeight());
            hideAnimator = animator;
            animator.setDuration(fin ? 0 : 500);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Once the container has slid down by the bar's height, the bar is removed
                    // from the layout and the container's offset is reset to 0, so the rest of the
                    // content is not left shifted.
                    setVisibility(GONE);
                    parent.setTranslationY(0);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        }
    }

    /**
     * Links each button type to its action string; cast does a linear search over the values, and
     * any string that matches no key, null included, becomes UNKNOWN.
     */
    public enum ButtonType {
        EXIT(AUDIO_EXIT), PLAY(AUDIO_PLAY), PAUSE(AUDIO_PAUSE), PLAY_PAUSE(AUDIO_PLAY_PAUSE), PREVIOUS(AUDIO_PREVIOUS), NEXT(AUDIO_NEXT),
        FASTER(AUDIO_FAST), UNKNOWN("na");

        private String key;

        ButtonType(String key) {
            this.key = key;
        }

        public static ButtonType cast(String key) {
            for(ButtonType type : ButtonType.values()) {
                if(type.key.equals(key)) {
                    return type;
                }
            }

            return UNKNOWN;
        }
    }
}
