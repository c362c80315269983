package com.evrorex.ui.framework;

import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.config.transfer.enums.SLViewTransitionOption;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.LogHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One navigation request: which module to show, where (list, detail, popover ...), and the story,
 * keys and extras that go with it. It travels between activities as the "requestInfo" intent
 * extra, so every field is serializable.
 */
public class RequestInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Module module;
    private SLNavigationLocation navLocation = SLNavigationLocation.unknown;
    /**
     * Never null; callers read and write it without checking. Holds e.g. "videoUri", "booth",
     * "notekey", "id", "name" and "scannerRouteId".
     */
    private CompactMap<String, String> extras = new CompactMap<String, String>();
    private String keyName;
    private String keyValue;
    private boolean forceRefresh = false;
    /**
     * -1 means no story was passed with the request.
     */
    private int storyPosition = -1;
    private FeedStoryModel story;
    /**
     * Null means the module's own type applies.
     */
    private SLModuleType overrideModuleType;
    /**
     * Intent flags for the activity that shows the request; 0 keeps the intent's own flags.
     */
    private int flags = 0;
    /**
     * True when the request is shown as a modal window.
     */
    private boolean modal = false;
    private List<SLViewTransitionOption> transitionOptions = new ArrayList<SLViewTransitionOption>();

    public RequestInfo() {
    }

    public RequestInfo(Module module, SLNavigationLocation navLocation) {
        this.module = module;
        this.navLocation = navLocation;
    }

    public RequestInfo(Module module, SLNavigationLocation navLocation, CompactMap<String, String> extras) {
        this(module, navLocation);
        if (extras != null) {
            this.extras = extras;
        }
    }

    public RequestInfo(Module module, SLNavigationLocation navLocation, int storyPosition, FeedStoryModel story) {
        this(module, navLocation);
        this.storyPosition = storyPosition;
        this.story = story;
    }

    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    public SLNavigationLocation getNavLocation() {
        return navLocation;
    }

    public void setNavLocation(SLNavigationLocation navLocation) {
        this.navLocation = navLocation;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public String getKeyValue() {
        return keyValue;
    }

    public void setKeyValue(String keyValue) {
        this.keyValue = keyValue;
    }

    public boolean getForceRefresh() {
        return forceRefresh;
    }

    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    public FeedStoryModel getStory() {
        return story;
    }

    public int getStoryPosition() {
        return storyPosition;
    }

    /**
     * The "videoUri" extra, or null when none was given.
     */
    public String getVideoUri() {
        return extras.get("videoUri");
    }

    public int getFlags() {
        return flags;
    }

    public boolean isModal() {
        return modal;
    }

    public CompactMap<String, String> getExtras() {
        return extras;
    }

    public void setExtraValue(String key, String value) {
        extras.put(key, value);
    }

    /**
     * The override type when one is set, otherwise the module's own type (unknown for a missing or
     * unrecognised type).
     */
    public SLModuleType getModuleType() {
        if (overrideModuleType != null) {
            return overrideModuleType;
        }
        return ConvertHelper.getModuleType(module);
    }

    public void setOverrideModuleType(SLModuleType overrideModuleType) {
        this.overrideModuleType = overrideModuleType;
    }

    public void addTransitionOption(SLViewTransitionOption option) {
        if (!transitionOptions.contains(option)) {
            transitionOptions.add(option);
        }
    }

    public boolean containsTransitionOption(SLViewTransitionOption option) {
        return transitionOptions.contains(option);
    }

    /**
     * Adds the options named in an action parameter, e.g. "pop" or "pop,replace" (a comma or pipe
     * separates names; case does not matter). Names that match no option are logged and skipped.
     */
    public void addTransitionOptionsFromString(String options) {
        if (options == null) {
            return;
        }
        for (String name : options.split("[,|]")) {
            if (name.trim().length() > 0) {
                try {
                    addTransitionOption(SLViewTransitionOption.valueOf(name.trim().toUpperCase(Locale.US)));
                } catch (IllegalArgumentException exception) {
                    LogHelper.logThrowable(exception);
                }
            }
        }
    }

    public List<SLViewTransitionOption> getTransitionOptions() {
        return transitionOptions;
    }
}
