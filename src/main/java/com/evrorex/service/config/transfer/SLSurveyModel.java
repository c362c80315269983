package com.evrorex.service.config.transfer;

import java.util.List;

/**
 * A survey from the config's "surveys": its id, title, the consent purpose it needs and its
 * questions.
 */
public class SLSurveyModel {

    private String surveyId;
    private String title;
    private String consentPurposeId;
    private List<SLSurveyQuestionModel> surveyQuestions;

    public SLSurveyModel() {
    }

    public String getSurveyId() {
        return surveyId;
    }

    public String getTitle() {
        return title;
    }

    public String getConsentPurposeId() {
        return consentPurposeId;
    }

    public List<SLSurveyQuestionModel> getSurveyQuestions() {
        return surveyQuestions;
    }
}
