/*
 * Serializable description of a configured button. It holds image names and colours for the
 * normal, highlighted and toggled states, the action, alignment, location, style, prompt title,
 * device string, position and a list of ActionItemInfo items. Besides its accessors it offers two
 * checks: whether the button is complete and placed at a given location, and whether ActionHandler
 * supports its action.
 */
package com.evrorex.service.config.transfer;

import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.handlers.ActionHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ButtonInfo implements Serializable {

    /**
     * Fixed serial version, so serialized buttons keep loading while the fields stay compatible.
     */
    private static final long serialVersionUID = -1265023701959055229L;
    private String title;
    private String normalImageName;
    private String normalImageColor;
    private String highlightedImageColor;
    private String toggledImageName;
    private String toggledImageColor;
    private String action;
    private String align;
    private String location;
    private String style;
    private List<ActionItemInfo> items;
    private String promptTitle;
    private String devices;
    private int position;


    public ButtonInfo() {
        // The items list starts empty rather than null; setItems may replace it with any list.
        items = new ArrayList<ActionItemInfo>();
    }


    public int getPosition() {
        return position;
    }


    public void setPosition(int position) {
        this.position = position;
    }


    public String getDevices() {
        return devices;
    }


    public void setDevices(String devices) {
        this.devices = devices;
    }


    public String getPromptTitle() {
        return promptTitle;
    }


    public void setPromptTitle(String promptTitle) {
        this.promptTitle = promptTitle;
    }


    public List<ActionItemInfo> getItems() {
        return items;
    }


    public void setItems(List<ActionItemInfo> items) {
        this.items = items;
    }


    public String getToggledImageColor() {
        return toggledImageColor;
    }


    public void setToggledImageColor(String toggledImageColor) {
        this.toggledImageColor = toggledImageColor;
    }


    public String getStyle() {
        return style;
    }


    public void setStyle(String style) {
        this.style = style;
    }


    public String getLocation() {
        return location;
    }


    public void setLocation(String location) {
        this.location = location;
    }


    public String getAlign() {
        return align;
    }


    public void setAlign(String align) {
        this.align = align;
    }


    public String getAction() {
        return action;
    }


    public void setAction(String action) {
        this.action = action;
    }


    public String getNormalImageName() {
        return normalImageName;
    }


    public void setNormalImageName(String normalImageName) {
        this.normalImageName = normalImageName;
    }


    public String getNormalImageColor() {
        return normalImageColor;
    }


    public void setNormalImageColor(String normalImageColor) {
        this.normalImageColor = normalImageColor;
    }


    public String getHighlightedImageColor() {
        return highlightedImageColor;
    }


    public void setHighlightedImageColor(String highlightedImageColor) {
        this.highlightedImageColor = highlightedImageColor;
    }


    public String getToggledImageName() {
        return toggledImageName;
    }


    public void setToggledImageName(String toggledImageName) {
        this.toggledImageName = toggledImageName;
    }


    public String getTitle() {
        return title;
    }


    public void setTitle(String title) {
        this.title = title;
    }


    /**
     * All four strings must pass ConvertHelper.isEmpty and the locations must match ignoring case,
     * so "detailToolBar" matches "DETAILTOOLBAR", but a button with no normal image name or no
     * action never matches any location.
     */
    public boolean isButtonValidForLocation(String location) {
        return (!ConvertHelper.isEmpty(normalImageName) && !ConvertHelper.isEmpty(this.location) && !ConvertHelper.isEmpty(action) && !ConvertHelper.isEmpty(location) && this.location.equalsIgnoreCase(location));
    }


    /**
     * The answer depends on the action names the ActionHandler singleton supports.
     */
    public boolean hasSupportedAction() {
        return ActionHandler.getInstance().isSupported(this.getAction());
    }

    /**
     * Named placements; isButtonValidForLocation compares plain strings, not these constants.
     */
    public static enum ButtonLocation {
        detailNavBar, detailToolBar, listToolBar, listNavBar, search
    }


}
