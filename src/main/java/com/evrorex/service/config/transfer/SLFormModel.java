package com.evrorex.service.config.transfer;

import java.util.List;

/**
 * A form from the config's "forms": its id, key, title and questions.
 */
public class SLFormModel {

    private String formId;
    private String formKey;
    private String title;
    private List<SLSurveyQuestionModel> formQuestions;

    public SLFormModel() {
    }

    public String getFormId() {
        return formId;
    }

    public String getFormKey() {
        return formKey;
    }

    public String getTitle() {
        return title;
    }

    public List<SLSurveyQuestionModel> getFormQuestions() {
        return formQuestions;
    }
}
