package com.evrorex.service.util.parser;

/**
 * One token read by TokenParser: its kind and the text it was read from. StoryParser keeps copies
 * made with clone(), because the parser reuses its current token.
 */
public class Token implements Cloneable {

    public TokenId id;
    public String text;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
