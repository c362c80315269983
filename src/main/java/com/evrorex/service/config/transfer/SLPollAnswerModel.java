/*
 * Data holder for one poll answer: its id and display text, with getters and no setters.
 */
package com.evrorex.service.config.transfer;

/**
 * One answer of a poll.
 */
public class SLPollAnswerModel {

    private String answerId;
    private String text;

    public SLPollAnswerModel() {
    }

    public String getAnswerId() {
        return answerId;
    }

    public String getText() {
        return text;
    }
}
