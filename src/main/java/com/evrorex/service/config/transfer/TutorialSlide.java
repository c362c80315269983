package com.evrorex.service.config.transfer;

/**
 * One slide of a tutorial: title, description and background and foreground image names.
 */
public class TutorialSlide {

    private String title;
    private String description;
    private String bgImage;
    private String fgImage;

    public TutorialSlide() {
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getBgImage() {
        return bgImage;
    }

    public String getFgImage() {
        return fgImage;
    }
}
