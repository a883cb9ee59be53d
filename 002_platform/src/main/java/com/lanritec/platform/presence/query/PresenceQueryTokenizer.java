package com.lanritec.platform.presence.query;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a presence query such as "(A OR B) AND NOT C" into its tokens and has the validator check
 * them; an empty query has no tokens.
 */
public final class PresenceQueryTokenizer {
    private static final Pattern TOKEN = Pattern.compile("\\(|\\)|[^\\s()]+");

    private PresenceQueryTokenizer() {
    }

    public static List<String> tokenizeExpression(String aExpression) {
        List<String> tokens = new ArrayList<>();
        if (aExpression != null) {
            Matcher matcher = TOKEN.matcher(aExpression);
            while (matcher.find()) {
                tokens.add(matcher.group());
            }
        }
        PresenceQueryValidator.getInstance().validate(tokens);
        return tokens;
    }
}
