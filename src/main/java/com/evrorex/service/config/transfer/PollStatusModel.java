package com.evrorex.service.config.transfer;

/**
 * The server's reply to a poll status request: "true" in success and the poll as it stands now.
 */
public class PollStatusModel {

    private String success;
    private SLPollModel results;

    public PollStatusModel() {
    }

    public String getSuccess() {
        return success;
    }

    public SLPollModel getResults() {
        return results;
    }
}
