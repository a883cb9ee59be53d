// Stand-in for the engine's presence query clause: an identifier that the query string names, the
// category and attribute it tests, the operation and the value.
package com.lanritec.pegarules.pub.presence;

public class PresenceQueryClause {
    private final Character identifier;
    private final String category;
    private final String attributeName;
    private final String attributeValue;
    private final OperationType operation;
    private final boolean negated;

    public PresenceQueryClause(char aIdentifier, String aCategory, String aAttributeName, OperationType aOperation, String aAttributeValue,
            boolean aNegated) {
        identifier = aIdentifier;
        category = aCategory;
        attributeName = aAttributeName;
        operation = aOperation;
        attributeValue = aAttributeValue;
        negated = aNegated;
    }

    public Character getQueryClauseIdentifier() {
        return identifier;
    }

    public String getAttributeCategory() {
        return category;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getAttributeValue() {
        return attributeValue;
    }

    /** The operation; a negated equals compares for inequality. */
    public OperationType getOperation() {
        return negated && operation == OperationType.EQUALS ? OperationType.NOT_EQUALS : operation;
    }

    public static final class Builder {
        private Builder() {
        }

        public static PresenceQueryClause createEqualsClause(char aIdentifier, String aCategory, String aAttributeName, String aValue,
                boolean aNegated) {
            return new PresenceQueryClause(aIdentifier, aCategory, aAttributeName, OperationType.EQUALS, aValue, aNegated);
        }
    }
}
