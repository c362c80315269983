package com.evrorex.service.config.transfer;

import java.util.List;

/**
 * A tutorial from the config's "tutorials": its identifier, title and slides.
 */
public class TutorialConfig {

    private String identifier;
    private String title;
    private List<TutorialSlide> slides;

    public TutorialConfig() {
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getTitle() {
        return title;
    }

    public List<TutorialSlide> getSlides() {
        return slides;
    }
}
