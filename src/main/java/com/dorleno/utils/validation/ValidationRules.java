/*
 * Builds Saripaar Rule objects for TextView input, each an anonymous subclass whose isValid checks
 * the view's text when the validator runs. Every rule except notEqualsRule reads text through
 * getTrimmedText, so surrounding whitespace is ignored, and the two numeric rules share one regex
 * before parsing.
 */
package com.dorleno.utils.validation;

import android.util.Patterns;
import android.widget.TextView;

import com.dorleno.utils.CommonUtils;
import com.mobsandgeeks.saripaar.Rule;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidationRules {

    /**
     * Passes when the trimmed text matches Android's email pattern, its phone pattern, or
     * CommonUtils.isValidName with bounds 1 and 16.
     */
    public static Rule<TextView> emailOrPhoneRule(String msg) {
        return new Rule<TextView>(msg) {

            @Override
            public boolean isValid(TextView view) {
                String text = getTrimmedText(view, true);
                return Patterns.EMAIL_ADDRESS.matcher(text).matches() || Patterns.PHONE.matcher(text).matches() || CommonUtils.isValidName(text, 1, 16);
            }

        };
    }

    public static Rule<TextView> minValueRule(String msg, final double min) {
        return new Rule<TextView>(msg) {

            @Override
            public boolean isValid(TextView view) {
                String text = getTrimmedText(view, true);
                // The regex takes an optional sign, optional integer digits, an optional point
                // followed by at least one digit, and an optional exponent, so "-2.5e3" parses
                // while "3." and "" fail before parseDouble could throw.
                if (null == text || !text.matches("[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?")) {
                    return false;
                }
                // The bound is inclusive: a value equal to min passes.
                return Double.parseDouble(text) >= min;
            }

        };
    }

    public static Rule<TextView> lengthRule(String msg, final int min, final int max) {
        return new Rule<TextView>(msg) {

            @Override
            public boolean isValid(TextView view) {
                String text = getTrimmedText(view, true);
                return CommonUtils.isValidName(text, min, max);
            }

        };
    }

    public static Rule<TextView> notEqualsRule(String msg, final TextView anotherTextView) {
        if (anotherTextView == null) {
            // The other view is checked eagerly, so a null one fails at rule creation rather than
            // during validation.
            throw new IllegalArgumentException("'anotherTextView' cannot be null");
        }
        return new Rule<TextView>(msg) {

            @Override
            public boolean isValid(TextView view) {
                // Compares the raw, untrimmed texts, so "abc" and "abc " count as different.
                return !view.getText().toString().equals(anotherTextView.getText().toString());
            }

        };
    }

    public static Rule<TextView> passwordRule(String msg) {
        return new Rule<TextView>(msg) {

            @Override
            public boolean isValid(TextView view) {
                String text = getTrimmedText(view, true);
                // Needs at least one ASCII letter and one digit anywhere, plus a trimmed length of
                // 8 to 16; "abcd1234" passes and "abcdefgh" fails.
                Matcher letterMatcher = Pattern.compile(".*[a-zA-Z]+.*").matcher(text);
                Matcher digitMatcher = Pattern.compile(".*[0-9]+.*").matcher(text);
                return letterMatcher.matches() && digitMatcher.matches() && text.length() >= 8 && text.length() <= 16;
            }

        };
    }

    public static Rule<TextView> maxValueRule(String msg, final double max) {
        return new Rule<TextView>(msg) {

            @Override
            public boolean isValid(TextView view) {
                String text = getTrimmedText(view, true);
                if (null == text || !text.matches("[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?")) {
                    return false;
                }
                // The bound is inclusive here too.
                return Double.parseDouble(text) <= max;
            }

        };
    }

    /**
     * Returns null for a null view; otherwise the view's text, trimmed when trim is true.
     */
    private static String getTrimmedText(TextView textView, boolean trim) {
        CharSequence text = null;
        if (textView != null) {
            text = textView.getText();
            if (trim) {
                text = text.toString().trim();
            }
        }
        return (text != null) ? text.toString() : null;
    }

    public static Rule<TextView> notEmptyRule(String msg) {
        return new Rule<TextView>(msg) {

            @Override
            public boolean isValid(TextView view) {
                String text = getTrimmedText(view, true);
                return CommonUtils.isValidName(text);
            }

        };
    }

    public static Rule<TextView> mobilePhoneRule(String msg) {
        return new Rule<TextView>(msg) {

            @Override
            public boolean isValid(TextView view) {
                String text = getTrimmedText(view, true);
                // Accepts exactly 11 digits starting with 1 whose second digit is 3, 4, 5, 7 or 8;
                // "12345678901" fails on its second digit.
                Matcher mobileMatcher = Pattern.compile("^1[34578]\\d{9}$").matcher(text);
                return mobileMatcher.matches();
            }

        };
    }
}
