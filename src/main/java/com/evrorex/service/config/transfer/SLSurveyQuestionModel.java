/*
 * Data holder for one survey or form question. Id, text, type, the required and disabled flags,
 * the current default and the valid answers have setters and can change after loading. Key,
 * configured default, display filter and extra settings are read-only.
 */
package com.evrorex.service.config.transfer;

import java.util.ArrayList;
import java.util.Map;

/**
 * One question of a survey or form. questionType picks the input (1 to 11, 100); currentDefaultAnswer
 * is the default filled in while the question is shown, defaultAnswer the configured one.
 */
public class SLSurveyQuestionModel {

    private String questionId;
    private String questionKey;
    private String text;
    /**
     * An int field, so it stays 0 when never set.
     */
    private int questionType;
    /**
     * Both flags default to false when not set.
     */
    private boolean required;
    private boolean disabled;
    private String defaultAnswer;
    private String currentDefaultAnswer;
    private String displayFilter;
    /**
     * Null until set; the setter keeps the given list itself, so later changes to that list show
     * here.
     */
    private ArrayList<String> validAnswers;
    /**
     * No setter; the getter returns the stored map, so a caller's edits change this question's
     * settings.
     */
    private Map<String, String> extraSettings;

    public SLSurveyQuestionModel() {
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getQuestionKey() {
        return questionKey;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getQuestionType() {
        return questionType;
    }

    public void setQuestionType(int questionType) {
        this.questionType = questionType;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public String getDefaultAnswer() {
        return defaultAnswer;
    }

    public String getCurrentDefaultAnswer() {
        return currentDefaultAnswer;
    }

    /**
     * Only this default has a setter; defaultAnswer keeps the configured value unchanged.
     */
    public void setCurrentDefaultAnswer(String currentDefaultAnswer) {
        this.currentDefaultAnswer = currentDefaultAnswer;
    }

    public String getDisplayFilter() {
        return displayFilter;
    }

    public ArrayList<String> getValidAnswers() {
        return validAnswers;
    }

    public void setValidAnswers(ArrayList<String> validAnswers) {
        this.validAnswers = validAnswers;
    }

    public Map<String, String> getExtraSettings() {
        return extraSettings;
    }
}
