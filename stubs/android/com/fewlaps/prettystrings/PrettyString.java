// Small replacement for Fewlaps' PrettyStrings (not served on Maven Central): makes all-caps or mixed-case texts from the API read as sentences.
package com.fewlaps.prettystrings;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrettyString {
    private static final Pattern WORD = Pattern.compile("\\S+");
    // Roman numerals up to XXXIX, as they number things in names ("Asuntos propios II").
    private static final Pattern ROMAN = Pattern.compile("(?=[IVX])X{0,3}(IX|IV|V?I{0,3})");

    /** "  JUST A sample " gives "Just a sample"; null stays null. */
    public String capitalizeFirstChar(String text) {
        if (text == null) {
            return null;
        }
        String lower = text.trim().toLowerCase(Locale.getDefault());
        if (lower.isEmpty()) {
            return lower;
        }
        return lower.substring(0, 1).toUpperCase(Locale.getDefault()) + lower.substring(1);
    }

    /** As capitalizeFirstChar, but words that are Roman numerals are written in capitals. */
    public String capitalizeFirstCharIgnoringRomanNumerals(String text) {
        String pretty = capitalizeFirstChar(text);
        if (pretty == null) {
            return null;
        }
        StringBuffer out = new StringBuffer();
        Matcher m = WORD.matcher(pretty);
        while (m.find()) {
            String upper = m.group().toUpperCase(Locale.ROOT);
            m.appendReplacement(out, Matcher.quoteReplacement(ROMAN.matcher(upper).matches() ? upper : m.group()));
        }
        m.appendTail(out);
        return out.toString();
    }
}
