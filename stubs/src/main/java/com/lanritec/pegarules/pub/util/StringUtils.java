// Stand-in for the engine's string utilities.
package com.lanritec.pegarules.pub.util;

public final class StringUtils {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private StringUtils() {
    }

    /** Two lower-case hex digits per byte. */
    public static String toHexString(byte[] aBytes) {
        char[] out = new char[aBytes.length * 2];
        for (int i = 0; i < aBytes.length; i++) {
            out[2 * i] = HEX[(aBytes[i] >> 4) & 0xf];
            out[2 * i + 1] = HEX[aBytes[i] & 0xf];
        }
        return new String(out);
    }

    /** The text with the characters of HTML markup escaped as entities. */
    public static String crossScriptingFilter(String aText) {
        if (aText == null) {
            return "";
        }
        StringBuilder text = new StringBuilder(aText.length());
        for (char c : aText.toCharArray()) {
            switch (c) {
                case '<': text.append("&lt;"); break;
                case '>': text.append("&gt;"); break;
                case '&': text.append("&amp;"); break;
                case '"': text.append("&quot;"); break;
                case '\'': text.append("&#39;"); break;
                default: text.append(c);
            }
        }
        return text.toString();
    }

    /** True for null, empty or white space only. */
    public static boolean isBlank(String aText) {
        return aText == null || aText.trim().isEmpty();
    }

    /** The parts joined, in a builder of at least aCapacity characters. */
    public static String concat(int aCapacity, String... aParts) {
        StringBuilder text = new StringBuilder(aCapacity);
        for (String part : aParts) {
            text.append(part);
        }
        return text.toString();
    }

    public static boolean isNotBlank(String aText) {
        return !isBlank(aText);
    }

    /** The text upper-cased in the locale (null: the root locale); null stays null. */
    public static String toUpperCase(java.util.Locale aLocale, String aText) {
        return aText == null ? null : aText.toUpperCase(aLocale == null ? java.util.Locale.ROOT : aLocale);
    }

    /** The text encoded for a URL (UTF-8, form encoding). */
    public static String encodeURL(String aText) {
        return java.net.URLEncoder.encode(aText, java.nio.charset.StandardCharsets.UTF_8);
    }

    /** True for "true", "t", "yes", "y", "1" and "on" in any case (after trimming); false otherwise. */
    public static boolean interpretBoolean(String aText) {
        if (aText == null) {
            return false;
        }
        switch (aText.trim().toLowerCase(java.util.Locale.ROOT)) {
            case "true": case "t": case "yes": case "y": case "1": case "on":
                return true;
            default:
                return false;
        }
    }
}
