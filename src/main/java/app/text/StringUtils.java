package app.text;

import java.util.List;

import kotlin.text.StringsKt;

public final class StringUtils {
    public static CharSequence trim(CharSequence text) {
        return StringsKt.trim(text);
    }

    public static String trimEnd(String text, char trailing) {
        return StringsKt.trimEnd(text, new char[]{trailing});
    }

    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static boolean contains(CharSequence text, CharSequence part) {
        return StringsKt.contains(text, part, false);
    }

    public static boolean containsChar(CharSequence text, char c) {
        return StringsKt.contains(text, c, false);
    }

    public static boolean startsWith(CharSequence text, char c) {
        return StringsKt.startsWith(text, c, false);
    }

    public static boolean startsWith(String text, String prefix) {
        return StringsKt.startsWith(text, prefix, false);
    }

    public static boolean endsWith(CharSequence text, char c) {
        return StringsKt.endsWith(text, c, false);
    }

    public static boolean equalsIgnoreCase(String first, String second) {
        return StringsKt.equals(first, second, true);
    }

    public static int lastIndexOf(CharSequence text, char c) {
        return StringsKt.lastIndexOf(text, c, text.length() - 1, false);
    }

    public static int indexOf(CharSequence text, String part, int start, boolean ignoreCase) {
        return StringsKt.indexOf(text, part, start, ignoreCase);
    }

    // The mask is the default-arguments mask of split: with bit 2 the limit is 0.
    public static List<String> split(CharSequence text, char[] delimiters, int mask) {
        return StringsKt.split(text, delimiters, false, 0);
    }

    public static List<String> splitBy(CharSequence text, String delimiter, int limit) {
        return StringsKt.split(text, new String[]{delimiter}, false, limit);
    }

    public static String take(String text, int count) {
        return StringsKt.take(text, count);
    }

    public static String substringAfter(String text, char delimiter) {
        return StringsKt.substringAfter(text, delimiter, text);
    }

    public static Integer toIntOrNull(String text) {
        return StringsKt.toIntOrNull(text);
    }

    public static Long toLongOrNull(String text) {
        return StringsKt.toLongOrNull(text);
    }
}
