/*
 * Input filter that lets an edit through only if the text after the edit parses as a number
 * accepted by the range check. A null return keeps the edit, and an empty string drops the
 * inserted text.
 */
package com.velviria.collisionavoidance;

import android.text.InputFilter;
import android.text.Spanned;

public class TextFilterWithRange implements InputFilter {
    private final double max;
    private final int min;

    /**
     * Bounds given in reverse are swapped, with the old max truncated to an int: (10, 2.5) gives
     * min 2 and max 10.
     */
    TextFilterWithRange(int min, double max) {
        if (min > max) {
            double tmp = max;
            max = min;
            min = (int) tmp;
        }
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String destString = dest.toString();
        String prefix = destString.substring(0, dstart);
        String value = source.toString();
        String suffix = destString.substring(dend);
        String proposed_input = prefix + value + suffix;

        if (proposed_input.equalsIgnoreCase("-") && min < 0)
            return null;

        if (proposed_input.length() > 5)
            return "";

        // A comma is turned into a dot so parseDouble accepts it. Text that still fails to parse,
        // such as "1.2.3", drops the insert.
        proposed_input = proposed_input.replace(",", ".");
        try {
            if (isInRange(Double.parseDouble(proposed_input)))
                return null;
        }
        catch (NumberFormatException nfe) {
            return "";
        }
        return "";
    }

    // Accepts values within the range, or partial entries that are still shorter than the bounds
    private boolean isInRange(double value) {
        if (value >= 0 && value > max)
            return false;

        if (value >= 0 && value >= min)
            return true;

        if (value < 0 && value < min)
            return false;

        if (value < 0 && value <= max)
            return true;

        // Lengths here are those of the double's text form, such as "5.0" for 5. Example: with min
        // 10 and max 99 both lengths are 4, so typing 5 passes because 3 < 4, and 15 can then be
        // completed.
        if (numberOfDigits(min) == numberOfDigits(max)) {
            if (value >= 0)
                return numberOfDigits(value) < numberOfDigits(min);
            return numberOfDigits(value) < numberOfDigits(max);
        }
        return true;
    }

    private int numberOfDigits(double number) {
        return String.valueOf(number).length();
    }
}
