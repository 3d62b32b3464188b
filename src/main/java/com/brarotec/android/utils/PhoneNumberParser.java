package com.brarotec.android.utils;

import app.util.PhoneUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Works out which international numbers a typed number can be. A '+' or "00" number, or one that
 * starts with 0 (national), has one reading; other numbers of up to 10 digits can be national
 * (the home country's code added) or already international, when their leading digits are a
 * calling code. parse / countMatches fill matchCount, countryCode, candidateLabels and
 * candidateNumbers (digits without '+').
 */
public class PhoneNumberParser {

    public int matchCount = 0;
    public String countryCode = "";
    public String[] candidateLabels = new String[0];
    public String[] candidateNumbers = new String[0];

    public int countMatches(String number, String homeCountryCode) {
        return parse(number, homeCountryCode);
    }

    /** Returns matchCount. */
    public int parse(String number, String homeCountryCode) {
        List<String> labels = new ArrayList<String>();
        List<String> numbers = new ArrayList<String>();
        String trimmed = (number == null) ? "" : number.trim();
        String digits = PhoneUtils.cleanNumber(trimmed, false, true);
        String home = PhoneUtils.cleanNumber((homeCountryCode == null) ? "" : homeCountryCode, true, true);
        countryCode = home;
        if (digits.length() > 0) {
            String national = PhoneUtils.normalizeNumber(trimmed, home);
            numbers.add(national);
            labels.add(label(national));
            boolean ambiguous = !trimmed.startsWith("+") && !digits.startsWith("0") && digits.length() <= 10
                    && digits.length() >= 8;
            if (ambiguous) {
                PhoneUtils.Country country = countryOf(digits);
                if (country != null && !digits.equals(national)) {
                    numbers.add(digits);
                    labels.add(label(digits));
                }
            }
        }
        matchCount = numbers.size();
        candidateLabels = labels.toArray(new String[0]);
        candidateNumbers = numbers.toArray(new String[0]);
        return matchCount;
    }

    /** The country whose calling code (1 to 3 digits, longest first) starts the digits. */
    private static PhoneUtils.Country countryOf(String digits) {
        for (int len = 3; len >= 1; len--) {
            if (digits.length() > len) {
                int code = Integer.parseInt(digits.substring(0, len));
                for (PhoneUtils.Country c : PhoneUtils.COUNTRIES) {
                    if (c.code == code) {
                        return c;
                    }
                }
            }
        }
        return null;
    }

    private static String label(String digits) {
        PhoneUtils.Country country = countryOf(digits);
        return "+" + digits + ((country != null) ? " (" + country.name + ")" : "");
    }
}
