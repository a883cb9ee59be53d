// Stand-in for the page layer's value types, each with its legacy mode letter.
package com.lanritec.platform.clipboard.types;

public enum ValueType {
    SCALAR('s'),
    PAGE('S'),
    PAGELIST('L'),
    SCALARLIST('l'),
    UNKNOWN('?');

    private final char mode;

    ValueType(char aMode) {
        mode = aMode;
    }

    public char getMode() {
        return mode;
    }

    /** The value type of a legacy mode: pages and page groups, page lists, scalar lists, scalars. */
    public static ValueType getType(char aMode) {
        switch (aMode) {
            case 'S':
            case 'G':
            case 'g':
            case 'O':
                return PAGE;
            case 'L':
                return PAGELIST;
            case 'l':
            case 'o':
                return SCALARLIST;
            case 's':
            case 'J':
                return SCALAR;
            default:
                return UNKNOWN;
        }
    }
}
