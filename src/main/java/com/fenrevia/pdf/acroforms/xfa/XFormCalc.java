/*
 * Formats field values with XFA picture clauses through three static entry points that share no
 * state. Dates and times pass through an int array of year, month, day, hour, minute and second,
 * with -1 for a part that is absent. parseWithPicture or parseCanonical fills that array, isValid
 * checks it with java.time, and format writes it by replacing each date or time clause in the
 * output picture. Numbers are rounded with BigDecimal and then written by walking the num symbols.
 * Text is written by a walk that consumes one value character per placeholder. Only the part of a
 * picture before the first '|' is used.
 */
package com.fenrevia.pdf.acroforms.xfa;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.Month;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Applies XFA picture clauses to field values: date and time pictures such as
 * {@code date{DD.MM.YYYY}}, numeric pictures such as {@code num{z,zz9.99}} and text pictures such
 * as {@code text{999-99-9999}}. A value that does not fit its picture is returned unchanged.
 */
public class XFormCalc {

    /**
     * Group 1 is the category, group 2 an optional locale in parentheses, group 3 an optional
     * style after a dot, and group 4 the body inside the braces. For example,
     * "date(de_DE){DD.MM.YYYY}" gives de_DE and DD.MM.YYYY. "date.short{}" gives the style short
     * with an empty body.
     */
    private static final Pattern DATE_TIME_CLAUSE = Pattern.compile("(date|time)(?:\\(([^)]*)\\))?(?:\\.(\\w+))?\\{([^}]*)}");

    /**
     * This matches a date as YYYY-MM-DD or YYYYMMDD and a time as HH:MM with optional seconds,
     * joined by an optional T. A fraction or time zone is accepted but not captured. Every part is
     * optional, so the pattern also matches an empty string.
     */
    private static final Pattern CANONICAL = Pattern.compile(
        "(?:(\\d{4})-?(\\d{2})-?(\\d{2}))?T?(?:(\\d{2}):?(\\d{2})(?::?(\\d{2}))?(?:\\.\\d+)?(?:Z|[+-]\\d{2}:?\\d{2})?)?");

    /**
     * M appears in both symbol sets: it is the month in a date and the minute in a time.
     */
    private static final String DATE_SYMBOLS = "DJMEY";
    private static final String TIME_SYMBOLS = "hHkKMSA";

    /**
     * Reads value with the input picture (or as a canonical date/time when it does not fit) and
     * writes it with the output picture.
     */
    public static String getFormattedDateTime(final String inputPicture, final String outputPicture, final String value) {
        if (value == null) {
            return null;
        }
        // Only the first alternative of the input picture is tried. If the value does not fit it,
        // the value is read as canonical instead, and it is returned unchanged only when neither
        // reading works.
        int[] fields = parseWithPicture(firstAlternative(inputPicture), value.trim());
        if (fields == null) {
            fields = parseCanonical(value.trim());
        }
        return fields == null ? value : format(outputPicture, fields, value);
    }

    /**
     * Writes a canonical date, time or date-time value (2024-03-05, 14:30:00,
     * 2024-03-05T14:30:00) with the picture.
     */
    public static String getFormattedDateTime(final String outputPicture, final String value) {
        if (value == null) {
            return null;
        }
        final int[] fields = parseCanonical(value.trim());
        return fields == null ? value : format(outputPicture, fields, value);
    }

    /**
     * Writes a canonical number such as 1234.5 with a numeric picture; null gives null.
     */
    public static String getFormattedNumeric(final String picture, final String value) {
        if (value == null) {
            return null;
        }
        final BigDecimal number;
        try {
            // A value that BigDecimal cannot read, such as "12a", is returned as given.
            number = new BigDecimal(value.trim());
        } catch (final NumberFormatException e) {
            return value;
        }
        // A num picture whose braces belong to another category gives an empty body, and the value
        // is then left unchanged.
        final String body = clauseBody(firstAlternative(picture), "num");
        if (body.isEmpty()) {
            return value;
        }

        // split the symbols at the radix point
        int radix = -1;
        // The first '.', 'v' or 'V' splits the picture. Only '.' is written to the output, so 'v'
        // places an implied radix.
        for (int i = 0; i < body.length() && radix < 0; i++) {
            final char c = body.charAt(i);
            if (c == '.' || c == 'v' || c == 'V') {
                radix = i;
            }
        }
        final String intSymbols = radix < 0 ? body : body.substring(0, radix);
        final String fracSymbols = radix < 0 ? "" : body.substring(radix + 1);
        final int fracCount = countDigitSymbols(fracSymbols);

        // The absolute value is rounded half-up to as many places as there are fraction digit
        // symbols. For example, 1234.567 with "z,zz9.99" becomes 1234.57, with intDigits "1234"
        // and fracDigits "57".
        final BigDecimal rounded = number.abs().setScale(fracCount, RoundingMode.HALF_UP);
        final String plain = rounded.toPlainString();
        final int dot = plain.indexOf('.');
        String intDigits = dot < 0 ? plain : plain.substring(0, dot);
        final String fracDigits = dot < 0 ? "" : plain.substring(dot + 1);
        // An integer part of zero becomes empty, so z writes nothing for it while 9 writes 0. For
        // example, 0.5 with "zz9.99" gives "0.50".
        if (intDigits.equals("0")) {
            intDigits = "";
        }
        // The sign is taken after rounding, so -0.001 with two fraction digits prints no minus.
        final boolean negative = number.signum() < 0 && rounded.signum() != 0;

        final StringBuilder out = new StringBuilder();
        boolean signShown = false;

        // integer part: digits are given to the digit symbols from the right; a number with more
        // digits than the picture has does not fit it
        final int intCount = countDigitSymbols(intSymbols);
        if (intDigits.length() > intCount) {
            return value;
        }
        // digitIndex starts negative by the number of unused leading digit symbols. For example,
        // 12 with "z,zz9" starts at -2: the first z writes nothing, the comma is dropped because
        // no digit has been written yet, and the result is "12".
        int digitIndex = intDigits.length() - intCount;
        boolean started = false;
        for (int i = 0; i < intSymbols.length(); i++) {
            final char c = intSymbols.charAt(i);
            switch (c) {
                case '9':
                case 'z':
                case 'Z':
                case '8':
                    // A symbol that has a digit writes it. A leading symbol without a digit writes
                    // 0 for 9, a space for Z, and nothing for z or 8. The started flag then
                    // decides whether later commas appear.
                    if (digitIndex >= 0) {
                        out.append(intDigits.charAt(digitIndex));
                        started = true;
                    } else if (c == '9') {
                        out.append('0');
                        started = true;
                    } else if (c == 'Z') {
                        out.append(' ');
                    }
                    digitIndex++;
                    break;
                case ',':
                    if (started) {
                        out.append(',');
                    }
                    break;
                case 's':
                case 'S':
                case '-':
                    signShown = appendSign(out, c, negative);
                    break;
                default:
                    out.append(c);
                    break;
            }
        }

        if (radix >= 0) {
            if (body.charAt(radix) == '.') {
                out.append('.');
            }
            // trailing zeros under z, Z and 8 are dropped (Z leaves a space)
            int keep = fracDigits.length();
            // Trailing zeros are dropped from the right until a non-zero digit or a zero under 9
            // is reached. For example, 1.50 gives "1.5" with ".zz" and "1.50" with ".99".
            while (keep > 0 && fracDigits.charAt(keep - 1) == '0' && !isNineAt(fracSymbols, keep - 1)) {
                keep--;
            }
            int f = 0;
            for (int i = 0; i < fracSymbols.length(); i++) {
                final char c = fracSymbols.charAt(i);
                switch (c) {
                    case '9':
                    case 'z':
                    case 'Z':
                    case '8':
                        if (f < keep) {
                            out.append(fracDigits.charAt(f));
                        } else if (c == 'Z') {
                            out.append(' ');
                        }
                        f++;
                        break;
                    case 's':
                    case 'S':
                    case '-':
                        signShown = appendSign(out, c, negative);
                        break;
                    default:
                        out.append(c);
                        break;
                }
            }
        }

        // A negative number whose picture has no sign symbol gets a leading minus.
        return negative && !signShown ? '-' + out.toString() : out.toString();
    }

    /**
     * Writes value into a text picture: 9 a digit, A a letter, O or 0 a letter or digit, X any
     * character, anything else is copied.
     */
    public static String getFormattedText(final String picture, final String value) {
        if (value == null) {
            return null;
        }
        // Each of 9, A, O, 0 and X consumes one value character. For example, "123456789" with
        // "999-99-9999" gives "123-45-6789".
        final String body = clauseBody(firstAlternative(picture), "text");
        if (body.isEmpty()) {
            return value;
        }
        final StringBuilder out = new StringBuilder();
        int v = 0;
        for (int i = 0; i < body.length(); i++) {
            final char c = body.charAt(i);
            // Text between single quotes is copied without the quotes. An unclosed quote copies
            // the rest of the picture.
            if (c == '\'') {
                final int end = body.indexOf('\'', i + 1);
                out.append(body, i + 1, end < 0 ? body.length() : end);
                i = end < 0 ? body.length() : end;
                continue;
            }
            if (c == '9' || c == 'A' || c == 'O' || c == '0' || c == 'X') {
                // A value shorter than the picture's placeholders does not fit it and is returned
                // unchanged.
                if (v >= value.length()) {
                    return value;
                }
                final char d = value.charAt(v++);
                final boolean fits = c == 'X' || (c == '9' ? Character.isDigit(d) : c == 'A' ? Character.isLetter(d) : Character.isLetterOrDigit(d));
                if (!fits) {
                    return value;
                }
                out.append(d);
            } else {
                out.append(c);
            }
        }
        // Value characters left over after the last placeholder also count as a misfit.
        return v == value.length() ? out.toString() : value;
    }

    /**
     * Writes a sign symbol: '-' for a negative number, a space for S otherwise. Always true, as the
     * picture then shows the sign.
     */
    private static boolean appendSign(final StringBuilder out, final char symbol, final boolean negative) {
        if (negative) {
            out.append('-');
        } else if (symbol == 'S') {
            out.append(' ');
        }
        return true;
    }

    /**
     * digitPos counts only digit symbols, so literals and signs are skipped. A position past the
     * last digit symbol gives false.
     */
    private static boolean isNineAt(final String symbols, final int digitPos) {
        int n = 0;
        for (int i = 0; i < symbols.length(); i++) {
            final char c = symbols.charAt(i);
            if (c == '9' || c == 'z' || c == 'Z' || c == '8') {
                if (n == digitPos) {
                    return c == '9';
                }
                n++;
            }
        }
        return false;
    }

    private static int countDigitSymbols(final String symbols) {
        int n = 0;
        for (int i = 0; i < symbols.length(); i++) {
            final char c = symbols.charAt(i);
            if (c == '9' || c == 'z' || c == 'Z' || c == '8') {
                n++;
            }
        }
        return n;
    }

    /**
     * A null picture gives "", which later yields an empty body or no clause.
     */
    private static String firstAlternative(final String picture) {
        if (picture == null) {
            return "";
        }
        final int bar = picture.indexOf('|');
        return (bar < 0 ? picture : picture.substring(0, bar)).trim();
    }

    /**
     * The text inside category{...}, e.g. num{z9} gives z9; a picture without braces is its own
     * body.
     */
    private static String clauseBody(final String picture, final String category) {
        final int open = picture.indexOf('{');
        final int close = picture.lastIndexOf('}');
        // The body runs from the first '{' to the last '}'. A picture with braces but another
        // category gives "", while a picture with no braces is used as it stands.
        if (open >= 0 && close > open && picture.startsWith(category)) {
            return picture.substring(open + 1, close);
        }
        return open >= 0 ? "" : picture;
    }

    /**
     * Year, month, day, hour, minute, second; -1 where the value gives none.
     */
    private static int[] parseCanonical(final String value) {
        final Matcher m = CANONICAL.matcher(value);
        // The empty check is needed because every part of CANONICAL is optional, so "" would
        // match.
        if (value.isEmpty() || !m.matches()) {
            return null;
        }
        final int[] fields = {-1, -1, -1, -1, -1, -1};
        for (int i = 0; i < 6; i++) {
            if (m.group(i + 1) != null) {
                fields[i] = Integer.parseInt(m.group(i + 1));
            }
        }
        // When an hour is given, the pattern also requires minutes, so only missing seconds are
        // filled in here, with 0.
        if (fields[3] >= 0 && fields[5] < 0) {
            fields[5] = 0;
        }
        return isValid(fields) ? fields : null;
    }

    /**
     * java.time throws for impossible values such as 2023-02-30 or 25:00. The date is checked only
     * when a year is set, and the time only when an hour is set.
     */
    private static boolean isValid(final int[] fields) {
        try {
            if (fields[0] >= 0) {
                LocalDate.of(fields[0], fields[1], fields[2]);
            }
            if (fields[3] >= 0) {
                LocalTime.of(fields[3], fields[4], fields[5]);
            }
            return true;
        } catch (final DateTimeException e) {
            return false;
        }
    }

    /**
     * Splits a date or time picture body into symbol runs (DD, YYYY, ...) and literal text.
     */
    private static List<String> tokenize(final String body, final String symbols) {
        // Literal tokens are marked with a leading quote so they can be told apart from symbol
        // runs. For example, "DD.MM.YYYY" gives DD, '., MM, '., YYYY.
        final List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < body.length()) {
            final char c = body.charAt(i);
            if (c == '\'') {
                final int end = body.indexOf('\'', i + 1);
                tokens.add('\'' + body.substring(i + 1, end < 0 ? body.length() : end));
                i = end < 0 ? body.length() : end + 1;
            } else if (symbols.indexOf(c) >= 0) {
                int j = i;
                while (j < body.length() && body.charAt(j) == c) {
                    j++;
                }
                tokens.add(body.substring(i, j));
                i = j;
            } else {
                tokens.add('\'' + String.valueOf(c));
                i++;
            }
        }
        return tokens;
    }

    /**
     * Text outside the clauses is kept as it stands. If a clause needs a date or time that the
     * value lacks, the whole original value is returned. A picture with no clause is read as a
     * date body in Locale.US.
     */
    private static String format(final String picture, final int[] fields, final String value) {
        final String pic = firstAlternative(picture);
        final Matcher m = DATE_TIME_CLAUSE.matcher(pic);
        final StringBuilder out = new StringBuilder();
        int last = 0;
        boolean found = false;
        while (m.find()) {
            found = true;
            out.append(pic, last, m.start());
            final boolean isDate = m.group(1).equals("date");
            if (isDate ? fields[0] < 0 : fields[3] < 0) {
                return value;
            }
            // Locale tags use '_' in pictures, so de_DE becomes the language tag de-DE; without a
            // locale, US is used.
            final Locale locale = m.group(2) == null ? Locale.US : Locale.forLanguageTag(m.group(2).replace('_', '-'));
            if (m.group(4).isEmpty()) {
                out.append(formatLocalized(isDate, m.group(3), locale, fields));
            } else {
                out.append(formatBody(m.group(4), isDate, locale, fields));
            }
            last = m.end();
        }
        if (!found) {
            return fields[0] < 0 ? value : formatBody(pic, true, Locale.US, fields);
        }
        out.append(pic.substring(last));
        return out.toString();
    }

    /**
     * The style name is matched case-insensitively, and MEDIUM is the default. A FULL or LONG time
     * is lowered to MEDIUM because those java.time patterns need a time zone, which a LocalTime
     * lacks.
     */
    private static String formatLocalized(final boolean isDate, final String style, final Locale locale, final int[] fields) {
        FormatStyle formatStyle = FormatStyle.MEDIUM;
        if (style != null) {
            for (final FormatStyle fs : FormatStyle.values()) {
                if (fs.name().equalsIgnoreCase(style)) {
                    formatStyle = fs;
                }
            }
        }
        if (isDate) {
            return DateTimeFormatter.ofLocalizedDate(formatStyle).withLocale(locale).format(LocalDate.of(fields[0], fields[1], fields[2]));
        }
        return DateTimeFormatter.ofLocalizedTime(formatStyle == FormatStyle.FULL || formatStyle == FormatStyle.LONG ? FormatStyle.MEDIUM : formatStyle)
            .withLocale(locale).format(LocalTime.of(fields[3], fields[4], fields[5]));
    }

    private static String formatBody(final String body, final boolean isDate, final Locale locale, final int[] f) {
        final StringBuilder out = new StringBuilder();
        for (final String t : tokenize(body, isDate ? DATE_SYMBOLS : TIME_SYMBOLS)) {
            if (t.charAt(0) == '\'') {
                out.append(t, 1, t.length());
                continue;
            }
            final int n = t.length();
            switch (t.charAt(0)) {
                case 'D':
                    out.append(pad(f[2], n));
                    break;
                case 'J':
                    out.append(pad(LocalDate.of(f[0], f[1], f[2]).getDayOfYear(), n));
                    break;
                case 'M':
                    if (!isDate) {
                        out.append(pad(f[4], n));
                    } else if (n >= 3) {
                        // MMM writes the short month name and MMMM or longer writes the full name,
                        // both in the picture's locale.
                        out.append(LocalDate.of(f[0], f[1], f[2]).getMonth().getDisplayName(n == 3 ? TextStyle.SHORT : TextStyle.FULL, locale));
                    } else {
                        out.append(pad(f[1], n));
                    }
                    break;
                case 'Y':
                    // YY writes the last two digits, so 2024 gives 24. Three or more Y's write at
                    // least four digits.
                    out.append(n <= 2 ? pad(f[0] % 100, 2) : pad(f[0], 4));
                    break;
                case 'E':
                    final DayOfWeek dow = LocalDate.of(f[0], f[1], f[2]).getDayOfWeek();
                    // E and EE write a weekday number that counts from Sunday as 1, so Monday
                    // gives 2. Three E's write the short name and four or more the full name.
                    out.append(n >= 3 ? dow.getDisplayName(n == 3 ? TextStyle.SHORT : TextStyle.FULL, locale) : String.valueOf(dow.getValue() % 7 + 1));
                    break;
                case 'h':
                    // h gives 1 to 12 (0 becomes 12 and 13 becomes 1), k gives 1 to 24, and K
                    // gives 0 to 11.
                    out.append(pad(f[3] % 12 == 0 ? 12 : f[3] % 12, n));
                    break;
                case 'H':
                    out.append(pad(f[3], n));
                    break;
                case 'k':
                    out.append(pad(f[3] == 0 ? 24 : f[3], n));
                    break;
                case 'K':
                    out.append(pad(f[3] % 12, n));
                    break;
                case 'S':
                    out.append(pad(f[5], n));
                    break;
                case 'A':
                    out.append(f[3] < 12 ? "AM" : "PM");
                    break;
                default:
                    out.append(t);
                    break;
            }
        }
        return out.toString();
    }

    private static String pad(final int v, final int width) {
        final String s = String.valueOf(v);
        // Values are zero-padded on the left and never cut, so pad(2024, 2) stays 2024.
        return s.length() >= width ? s : "0".repeat(width - s.length()) + s;
    }

    /**
     * Reads value with a date or time picture; null when it does not fit.
     */
    private static int[] parseWithPicture(final String picture, final String value) {
        final Matcher m = DATE_TIME_CLAUSE.matcher(picture);
        final String body;
        final boolean isDate;
        // When there is no clause, the whole picture is read as a date body.
        if (m.find()) {
            body = m.group(4);
            isDate = m.group(1).equals("date");
        } else {
            body = picture;
            isDate = true;
        }
        if (body.isEmpty()) {
            return null;
        }
        final int[] f = {-1, -1, -1, -1, -1, -1};
        int pos = 0;
        // pm stays null when the picture has no A symbol, so the hour is then used as read.
        Boolean pm = null;
        for (final String t : tokenize(body, isDate ? DATE_SYMBOLS : TIME_SYMBOLS)) {
            if (t.charAt(0) == '\'') {
                final String literal = t.substring(1);
                if (!value.startsWith(literal, pos)) {
                    return null;
                }
                pos += literal.length();
                continue;
            }
            final char c = t.charAt(0);
            final int n = t.length();
            if (c == 'A') {
                // A reads two characters: "PM" sets pm, and any other two characters are taken as
                // AM.
                pm = value.startsWith("PM", pos);
                pos += 2;
                continue;
            }
            // Weekday names are skipped, and a month name is matched against English month names
            // by prefix. "Mar" or "march" gives 3, while a prefix shorter than three letters gives
            // no month and the value does not fit.
            if ((c == 'M' && isDate && n >= 3) || c == 'E') {
                int end = pos;
                while (end < value.length() && Character.isLetter(value.charAt(end))) {
                    end++;
                }
                if (c == 'M') {
                    final String name = value.substring(pos, end).toLowerCase(Locale.ROOT);
                    for (int month = 1; month <= 12 && f[1] < 0; month++) {
                        final String full = Month.of(month).getDisplayName(TextStyle.FULL, Locale.US).toLowerCase(Locale.ROOT);
                        if (name.length() >= 3 && full.startsWith(name)) {
                            f[1] = month;
                        }
                    }
                    if (f[1] < 0) {
                        return null;
                    }
                }
                pos = end;
                continue;
            }
            // numeric symbols: a single letter takes one or two digits, longer runs that many
            final int max = n == 1 ? 2 : n;
            int end = pos;
            while (end < value.length() && end - pos < max && Character.isDigit(value.charAt(end))) {
                end++;
            }
            if (end == pos || (n > 1 && end - pos != n)) {
                return null;
            }
            final int number = Integer.parseInt(value.substring(pos, end));
            pos = end;
            switch (c) {
                case 'D':
                    f[2] = number;
                    break;
                case 'M':
                    f[isDate ? 1 : 4] = number;
                    break;
                case 'Y':
                    // Two-digit years pivot at 30: 24 gives 2024 and 75 gives 1975.
                    f[0] = n <= 2 ? (number < 30 ? 2000 + number : 1900 + number) : number;
                    break;
                case 'h':
                case 'H':
                case 'k':
                case 'K':
                    f[3] = number;
                    break;
                case 'S':
                    f[5] = number;
                    break;
                default:
                    break;
            }
        }
        // Unread characters at the end mean the value does not fit the picture.
        if (pos != value.length()) {
            return null;
        }
        if (!isDate) {
            // With an A symbol, 12 AM becomes 0, 12 PM becomes 12, and 3 PM becomes 15.
            if (pm != null && f[3] == 12) {
                f[3] = 0;
            }
            if (pm != null && pm) {
                f[3] += 12;
            }
            // A time picture without minutes or seconds sets them to 0, so that isValid can build
            // a LocalTime.
            f[4] = Math.max(f[4], 0);
            f[5] = Math.max(f[5], 0);
        }
        return isValid(f) ? f : null;
    }
}
