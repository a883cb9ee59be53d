package com.lanritec.platform.presence.query;

import com.lanritec.platform.presence.InvalidPresenceQueryException;

import java.util.List;

/**
 * Classifies the tokens of a presence query and checks their order: clause identifiers (one
 * letter or digit) joined by AND / OR, each optionally after NOT, grouped by balanced parentheses.
 */
public final class PresenceQueryValidator {
    private static final PresenceQueryValidator INSTANCE = new PresenceQueryValidator();

    public enum Token {
        VAR, AND, OR, NOT, OPEN, CLOSE
    }

    private PresenceQueryValidator() {
    }

    public static PresenceQueryValidator getInstance() {
        return INSTANCE;
    }

    /** The kind of the token; a token of no kind is refused. */
    public Token classifyToken(String aToken) {
        switch (aToken.toUpperCase()) {
            case "AND":
                return Token.AND;
            case "OR":
                return Token.OR;
            case "NOT":
                return Token.NOT;
            case "(":
                return Token.OPEN;
            case ")":
                return Token.CLOSE;
            default:
                if (aToken.length() == 1 && Character.isLetterOrDigit(aToken.charAt(0))) {
                    return Token.VAR;
                }
                throw new InvalidPresenceQueryException("Invalid token in presence query: " + aToken);
        }
    }

    /** Refuses a token list out of order or with unbalanced parentheses. */
    public void validate(List<String> aTokens) {
        int depth = 0;
        boolean expectOperand = true;
        for (String token : aTokens) {
            Token kind = classifyToken(token);
            boolean ok;
            switch (kind) {
                case VAR:
                    ok = expectOperand;
                    expectOperand = false;
                    break;
                case NOT:
                    ok = expectOperand;
                    break;
                case OPEN:
                    ok = expectOperand;
                    depth++;
                    break;
                case CLOSE:
                    ok = !expectOperand && --depth >= 0;
                    break;
                default:
                    ok = !expectOperand;
                    expectOperand = true;
                    break;
            }
            if (!ok) {
                throw new InvalidPresenceQueryException("Invalid presence query at token " + token + ": " + aTokens);
            }
        }
        if (depth != 0 || (expectOperand && !aTokens.isEmpty())) {
            throw new InvalidPresenceQueryException("Incomplete presence query: " + aTokens);
        }
    }
}
