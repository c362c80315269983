package com.evrorex.service.config.transfer.enums;

/**
 * How a story's detail is shown ("detailType" in a template's options).
 */
public enum SLDetailViewType {
    /** The story's detailWebUrl in a web view. */
    webpage,
    /** The template's detailHtml rendered with the story data. */
    html,
    /** The story images in a flipper. */
    imageviewer,
    /** The story's PDF in the PDF viewer. */
    pdf,
    /** The template's listAction is run instead of a detail view. */
    action,
    /** The story's own "action" value is run instead of a detail view. */
    actionhtml
}
