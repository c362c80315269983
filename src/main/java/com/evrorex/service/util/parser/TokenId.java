package com.evrorex.service.util.parser;

/**
 * Kinds of tokens in a feed filter such as "region = 'NY' && data.title CONTAINS 'x'".
 * StoryParser compares and switches on these; TokenParser produces them.
 */
public enum TokenId {
    /** Nothing left to read. */
    End,
    /** A word: a field name, an unquoted value or a keyword-free part of a key. */
    Name,
    /** A number. */
    Number,
    /** A value in single or double quotes; its text keeps the quotes. */
    QuotedString,
    /** Any character the filter syntax does not use. */
    Unknown,
    /** "|", an or joiner. */
    Bar,
    /** "||", an or joiner. */
    DoubleBar,
    /** "&", an and joiner. */
    Amphersand,
    /** "&&", an and joiner. */
    DoubleAmphersand,
    /** ".", between the parts of a two-part key such as data.title. */
    Dot,
    /** "=". */
    Equal,
    /** "==". */
    DoubleEqual,
    /** "!=". */
    ExclamationEqual,
    /** Field starts with the value. */
    StartsWith,
    /** Field (or a tagged search field) contains the value. */
    Contains,
    /** One of the story's tagged search fields contains the value. */
    Tagged,
    /** Field matches the value as a regular expression. */
    RegexMatch
}
