package com.evrorex.service.config.transfer;

import java.util.List;

/**
 * A poll from the config's "polls": ids, question, answer type and answers, and its start and stop
 * times in seconds since 1970 (0 when not set).
 */
public class SLPollModel {

    private String pollId;
    private String pollCode;
    private String questionText;
    private int answerType;
    private List<SLPollAnswerModel> pollAnswers;
    private int startTime;
    private int stopTime;

    public SLPollModel() {
    }

    public String getPollId() {
        return pollId;
    }

    public String getPollCode() {
        return pollCode;
    }

    public String getQuestionText() {
        return questionText;
    }

    public int getAnswerType() {
        return answerType;
    }

    public List<SLPollAnswerModel> getPollAnswers() {
        return pollAnswers;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getStopTime() {
        return stopTime;
    }
}
