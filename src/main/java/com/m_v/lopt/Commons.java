package com.m_v.lopt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Commons {

    static double sqr(double x) {
        x *= x;
        if (Double.isInfinite(x))
            return Double.MAX_VALUE;
        else
            return x;
    }

    public static class ApplicationException extends Exception {
        public ApplicationException(String string) {
            super(string);
        }
    }

    /**
     * Форматирует число в строку с одной значащей цифрой.
     *
     * @param number - число для форматирования
     * @return отформатированная строка
     */
    public static String myFormat(double number) {

        return myFormat(number, 1);
    }

    public static String myFormat(double number, int precision) {


        // %g follows the default locale, which can print a comma as the decimal mark; lower-casing
        // makes the exponent marker always "e".
        String s1 = String.format("%." + precision + "g", number)
                .replace(",", ".")
                .toLowerCase();
        // Only the integer part, 1 to precision fraction digits and a run of trailing zeros (group
        // 1) before an optional exponent at the end can match.
        Pattern PTRN_DIGITS_AFTPT = Pattern.compile("\\d+\\.\\d{1,"+precision+"}?(0++)(e-*\\d+)??$");
        Matcher matcher = PTRN_DIGITS_AFTPT.matcher(s1);
        int st = -1, en = -1;
        boolean mtch = false;
        if (matcher.find()) {
            mtch = true;
            st = matcher.start(1);
            en = matcher.end(1);
        }

        String s = s1;
        // Scientific notation is returned as formatted; only plain numbers are padded.
        if (!s.contains("e")) {
            if (!s.contains(".")) s += ".0";
            s += "0000000000000000000000".substring(0, Math.max(0, precision + 1 - s.length()));

        }

        return s;
    }

}
