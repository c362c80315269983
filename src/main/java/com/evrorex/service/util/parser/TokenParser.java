package com.evrorex.service.util.parser;

/**
 * Splits a feed filter such as "region = 'NY' && data.title CONTAINS 'x'" into tokens, one at a
 * time. The constructor reads the first token; each NextToken call replaces the current token
 * with the next one, and End (with text "") once the text is used up.
 *
 * <p>Tokens: words (letters, digits, "_" and "-") are Name, or Number when they are digits with
 * an optional decimal part; quoted values ('...' or "...") are QuotedString with the quotes kept;
 * "." "=" "==" "!=" "|" "||" "&" "&&" are Dot, Equal, DoubleEqual, ExclamationEqual, Bar,
 * DoubleBar, Amphersand, DoubleAmphersand; the words STARTSWITH, CONTAINS, TAGGED and MATCHES, in
 * any case, and the single characters "~" "$" "`" "#" that Module.getCompiledFeedFilter puts in
 * their place, are StartsWith, Contains, Tagged and RegexMatch. Whitespace separates tokens and is
 * skipped, also after a token, so textPos reaches textLen right after the last one. Any other
 * character is an Unknown token of its own.</p>
 */
public class TokenParser {

    /** The current token; the same object is refilled by every NextToken call. */
    public Token token = new Token();
    /** Where reading continues. */
    public int textPos = 0;
    public int textLen;

    private final String text;

    public TokenParser(String text) {
        this.text = text == null ? "" : text;
        this.textLen = this.text.length();
        NextToken();
    }

    /**
     * True for the comparison operators and the and/or joiners.
     */
    public static boolean IsOperator(TokenId id) {
        if (id == null) {
            return false;
        }
        switch (id) {
            case Bar:
            case DoubleBar:
            case Amphersand:
            case DoubleAmphersand:
            case Equal:
            case DoubleEqual:
            case ExclamationEqual:
            case StartsWith:
            case Contains:
            case Tagged:
            case RegexMatch:
                return true;
            default:
                return false;
        }
    }

    public void NextToken() {
        skipWhitespace();
        if (textPos >= textLen) {
            set(TokenId.End, textPos);
            return;
        }

        int start = textPos;
        char c = text.charAt(textPos);

        if (isWordChar(c)) {
            while (textPos < textLen && isWordChar(text.charAt(textPos))) {
                textPos++;
            }
            String word = text.substring(start, textPos);
            if (isDigits(word) && textPos + 1 < textLen && text.charAt(textPos) == '.'
                    && Character.isDigit(text.charAt(textPos + 1))) {
                textPos++;
                while (textPos < textLen && Character.isDigit(text.charAt(textPos))) {
                    textPos++;
                }
                set(TokenId.Number, start);
            } else if (isDigits(word)) {
                set(TokenId.Number, start);
            } else {
                set(keyword(word), start);
            }
        } else if (c == '\'' || c == '"') {
            int close = text.indexOf(c, textPos + 1);
            textPos = close < 0 ? textLen : close + 1;
            set(TokenId.QuotedString, start);
        } else {
            textPos++;
            char next = textPos < textLen ? text.charAt(textPos) : 0;
            TokenId id;
            switch (c) {
                case '.':
                    id = TokenId.Dot;
                    break;
                case '=':
                    id = next == '=' ? TokenId.DoubleEqual : TokenId.Equal;
                    break;
                case '!':
                    id = next == '=' ? TokenId.ExclamationEqual : TokenId.Unknown;
                    break;
                case '|':
                    id = next == '|' ? TokenId.DoubleBar : TokenId.Bar;
                    break;
                case '&':
                    id = next == '&' ? TokenId.DoubleAmphersand : TokenId.Amphersand;
                    break;
                case '~':
                    id = TokenId.StartsWith;
                    break;
                case '$':
                    id = TokenId.Contains;
                    break;
                case '#':
                    id = TokenId.RegexMatch;
                    break;
                case '`':
                    id = TokenId.Tagged;
                    break;
                default:
                    id = TokenId.Unknown;
                    break;
            }
            if (id == TokenId.DoubleEqual || id == TokenId.ExclamationEqual
                    || id == TokenId.DoubleBar || id == TokenId.DoubleAmphersand) {
                textPos++;
            }
            set(id, start);
        }
        skipWhitespace();
    }

    private void set(TokenId id, int start) {
        token.id = id;
        token.text = text.substring(start, textPos);
    }

    private void skipWhitespace() {
        while (textPos < textLen && Character.isWhitespace(text.charAt(textPos))) {
            textPos++;
        }
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '-';
    }

    private static boolean isDigits(String word) {
        for (int i = 0; i < word.length(); i++) {
            if (!Character.isDigit(word.charAt(i))) {
                return false;
            }
        }
        return word.length() > 0;
    }

    private static TokenId keyword(String word) {
        if ("STARTSWITH".equalsIgnoreCase(word)) {
            return TokenId.StartsWith;
        } else if ("CONTAINS".equalsIgnoreCase(word)) {
            return TokenId.Contains;
        } else if ("TAGGED".equalsIgnoreCase(word)) {
            return TokenId.Tagged;
        } else if ("MATCHES".equalsIgnoreCase(word)) {
            return TokenId.RegexMatch;
        }
        return TokenId.Name;
    }
}
