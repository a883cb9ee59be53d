// Stand-in for the page layer's conversions between stored values and the legacy string form and
// native types. Type letters: S text, I integer, D double, N decimal, B true/false, T date-time,
// J Java object, ? unknown.
package com.lanritec.platform.clipboard.utils.internal;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.pegarules.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class TypeUtils {
    private static final String DATE_TIME = "yyyyMMdd'T'HHmmss.SSS 'GMT'";

    private TypeUtils() {
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    /** The type of a scalar: its dictionary type, else the type of its value. */
    public static char getType(ScalarInternal<?> aScalar) {
        if (aScalar == null) {
            return '?';
        }
        Object info = aScalar.getDesignTimeTree().getNodeInfo().getFeatureData(Feature.DICTIONARY);
        if (info instanceof ImmutablePropertyInfo && ((ImmutablePropertyInfo) info).getType() != '?') {
            return ((ImmutablePropertyInfo) info).getType();
        }
        Object value = aScalar.getValue();
        if (value instanceof Integer || value instanceof Long) {
            return 'I';
        } else if (value instanceof Double || value instanceof Float) {
            return 'D';
        } else if (value instanceof BigDecimal || value instanceof java.math.BigDecimal) {
            return 'N';
        } else if (value instanceof Boolean) {
            return 'B';
        } else if (value instanceof Date) {
            return 'T';
        } else if (value instanceof String || value == null) {
            return 'S';
        }
        return 'J';
    }

    /** The legacy string form of a value. */
    public static String anyToPega(char aType, Object aValue) {
        if (aValue instanceof Date) {
            return dateFormat().format((Date) aValue);
        }
        return aValue == null ? "" : aValue.toString();
    }

    /** The value converted to the target type; null when it cannot be read as that type. */
    public static Object getTypeSpecificValueForGet(char aTargetType, Object aValue, char aSourceType) {
        if (aValue == null) {
            return null;
        }
        String text = String.valueOf(anyToPega(aSourceType, aValue)).trim();
        try {
            switch (aTargetType) {
                case 'S':
                    return text;
                case 'I':
                    return aValue instanceof Number ? ((Number) aValue).intValue() : Integer.valueOf(text);
                case 'D':
                    return aValue instanceof Number ? ((Number) aValue).doubleValue() : Double.valueOf(text);
                case 'N':
                    return aValue instanceof BigDecimal ? aValue : new BigDecimal(text);
                case 'B':
                    return aValue instanceof Boolean ? aValue : Boolean.valueOf("true".equalsIgnoreCase(text));
                case 'T':
                    return aValue instanceof Date ? aValue : dateFormat().parse(text);
                default:
                    return aValue;
            }
        } catch (NumberFormatException | ParseException e) {
            return null;
        }
    }

    public static String getTypeName(char aType) {
        switch (aType) {
            case 'S':
                return "Text";
            case 'I':
                return "Integer";
            case 'D':
                return "Double";
            case 'N':
                return "Decimal";
            case 'B':
                return "TrueFalse";
            case 'T':
                return "DateTime";
            case 'J':
                return "JavaObject";
            default:
                return "Unknown";
        }
    }
}
