package com.evrorex.service.util.parser;

/**
 * A single feed filter condition, "key op value", as read by StoryParser.getSimpleFilter, with
 * the filter text it came from.
 */
public class StoryFilter {

    private String key;
    private Token op;
    private String val;
    private String text;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Token getOp() {
        return op;
    }

    public void setOp(Token op) {
        this.op = op;
    }

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
