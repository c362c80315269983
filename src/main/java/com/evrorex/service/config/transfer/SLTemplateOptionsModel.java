/*
 * Data holder for a template's options, read through getters only. With no setters, values stay as
 * filled, and any field left out is null, or false for disableDetail.
 */
package com.evrorex.service.config.transfer;

import com.evrorex.service.config.transfer.enums.SLDetailViewType;

/**
 * Options of a template. The field values (titleField, identifier, searchField1 ...) are mustache
 * templates parsed against a story's data; detailType says how a story's detail is shown.
 */
public class SLTemplateOptionsModel {

    /**
     * An object reference with no default, so it is null when not set, and a switch on it would
     * then throw NullPointerException.
     */
    private SLDetailViewType detailType;
    private String detailHtml;
    /**
     * Primitive, so false when not set; its getter is getDisableDetail, not isDisableDetail.
     */
    private boolean disableDetail;
    private String titleField;
    private String identifier;
    /**
     * contentType and listAction are plain strings here; no value set on them is checked.
     */
    private String contentType;
    private String listAction;
    private String gridThumbUrl;
    private String detailWebUrl;
    private String detailPicUrl;
    private String detailPicTitle;
    private String detailPicDescription;
    /**
     * Search fields and titles are five numbered slots rather than a list, so a sixth needs its
     * own field and getter.
     */
    private String searchField1;
    private String searchField2;
    private String searchField3;
    private String searchField4;
    private String searchField5;
    private String searchTitle1;
    private String searchTitle2;
    private String searchTitle3;
    private String searchTitle4;
    private String searchTitle5;
    /**
     * Subject and body for sharing, kept as given; nothing in this class fills in story data.
     */
    private String shareAndroidSubject;
    private String shareAndroidBody;
    /**
     * Both stay raw strings, not a boolean or a list; this class does no parsing of them.
     */
    private String requiresAuth;
    private String requiredRoles;
    /**
     * Template-level background, apart from the per-component colours and images in
     * SLTemplateComponentModel.
     */
    private String backgroundColor;
    private String backgroundImage;

    public SLTemplateOptionsModel() {
    }

    public SLDetailViewType getDetailType() {
        return detailType;
    }

    public String getDetailHtml() {
        return detailHtml;
    }

    public boolean getDisableDetail() {
        return disableDetail;
    }

    public String getTitleField() {
        return titleField;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getContentType() {
        return contentType;
    }

    public String getListAction() {
        return listAction;
    }

    public String getGridThumbUrl() {
        return gridThumbUrl;
    }

    public String getDetailWebUrl() {
        return detailWebUrl;
    }

    public String getDetailPicUrl() {
        return detailPicUrl;
    }

    public String getDetailPicTitle() {
        return detailPicTitle;
    }

    public String getDetailPicDescription() {
        return detailPicDescription;
    }

    public String getSearchField1() {
        return searchField1;
    }

    public String getSearchField2() {
        return searchField2;
    }

    public String getSearchField3() {
        return searchField3;
    }

    public String getSearchField4() {
        return searchField4;
    }

    public String getSearchField5() {
        return searchField5;
    }

    public String getSearchTitle1() {
        return searchTitle1;
    }

    public String getSearchTitle2() {
        return searchTitle2;
    }

    public String getSearchTitle3() {
        return searchTitle3;
    }

    public String getSearchTitle4() {
        return searchTitle4;
    }

    public String getSearchTitle5() {
        return searchTitle5;
    }

    public String getShareAndroidSubject() {
        return shareAndroidSubject;
    }

    public String getShareAndroidBody() {
        return shareAndroidBody;
    }

    public String getRequiresAuth() {
        return requiresAuth;
    }

    public String getRequiredRoles() {
        return requiredRoles;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Like every getter here, returns the stored value as is, without copying or defaults.
     */
    public String getBackgroundImage() {
        return backgroundImage;
    }
}
