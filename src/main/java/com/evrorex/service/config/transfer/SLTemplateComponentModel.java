package com.evrorex.service.config.transfer;

import com.evrorex.service.config.transfer.enums.SLComponentType;

/**
 * One component of a template's list row: its kind, frame (in a 320-unit wide layout), alignment,
 * colours, images, font and the mustache template of its content (dataField).
 */
public class SLTemplateComponentModel {

    private SLComponentType componentType;
    private String dataField;
    private double frameW;
    private double frameH;
    private Double frameX;
    private Double frameY;
    private AlignX alignX = AlignX.unknown;
    private AlignY alignY = AlignY.unknown;
    private Double cornerRadius;
    private String backgroundColor;
    private String backgroundColorAlpha;
    private String backgroundImage;
    private String selectedBackgroundColor;
    private String selectedBackgroundColorAlpha;
    private String selectedBackgroundImage;
    private String fontName;
    private String fontSize;
    private String fontColor;
    private String selectedFontColor;

    public SLTemplateComponentModel() {
    }

    public SLComponentType getComponentType() {
        return componentType;
    }

    public String getDataField() {
        return dataField;
    }

    public double getFrameW() {
        return frameW;
    }

    public double getFrameH() {
        return frameH;
    }

    public Double getFrameX() {
        return frameX;
    }

    public Double getFrameY() {
        return frameY;
    }

    /**
     * unknown when the config gives no alignment.
     */
    public AlignX getAlignX() {
        return alignX;
    }

    /**
     * unknown when the config gives no alignment.
     */
    public AlignY getAlignY() {
        return alignY;
    }

    public Double getCornerRadius() {
        return cornerRadius;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getBackgroundColorAlpha() {
        return backgroundColorAlpha;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public String getSelectedBackgroundColor() {
        return selectedBackgroundColor;
    }

    public String getSelectedBackgroundColorAlpha() {
        return selectedBackgroundColorAlpha;
    }

    public String getSelectedBackgroundImage() {
        return selectedBackgroundImage;
    }

    public String getFontName() {
        return fontName;
    }

    public String getFontSize() {
        return fontSize;
    }

    public String getFontColor() {
        return fontColor;
    }

    public String getSelectedFontColor() {
        return selectedFontColor;
    }

    /**
     * Horizontal alignment of a label ("alignX").
     */
    public enum AlignX {
        unknown, left, center, right
    }

    /**
     * Vertical alignment of a label ("alignY").
     */
    public enum AlignY {
        unknown, top, middle, bottom
    }
}
