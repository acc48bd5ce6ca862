// Stands in for the host server's runtime class: the value conversions the feed code calls.
package coldfusion.runtime;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Cast {
    /**
     * Only these six patterns are tried, strictly and in US locale; the host server's date
     * conversion accepts more forms.
     */
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd",
            "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy", "MMMM d, yyyy"};

    public static int _int(Object value) {
        return (int) _long(value);
    }

    public static long _long(Object value) {
        if (value instanceof Number number)
            return number.longValue();
        try {
            if (value instanceof String text)
                return (long) Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
        }
        throw new NumberConversionException(value);
    }

    public static Date _Date(Object value) {
        if (value instanceof Date date)
            return date;
        if (value instanceof String text) {
            for (String pattern : DATE_PATTERNS) {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                ParsePosition position = new ParsePosition(0);
                Date date = format.parse(text.trim(), position);
                if (date != null && position.getIndex() == text.trim().length())
                    return date;
            }
        }
        throw new IllegalArgumentException("The value " + value + " cannot be converted to a date");
    }

    public static class NumberConversionException extends RuntimeException {
        public NumberConversionException(Object value) {
            super("The value " + value + " cannot be converted to a number");
        }
    }
}
