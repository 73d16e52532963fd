/*
 * Shared numeric helpers: a square that caps overflow at Double.MAX_VALUE, a checked exception
 * carrying a message, and %g-based number formatting normalized to dot decimals.
 */
package com.m_v.lopt;

class Commons {

    static double sqr(double x) {
        x *= x;
        // An overflowing square, e.g. 1e200*1e200, returns MAX_VALUE rather than infinity.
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


        // A locale comma separator becomes a dot, and an exponent letter is lowercased.
        String s = String.format("%." + precision + "g", number)
                .replace(",", ".")
                .toLowerCase();

        if (!s.contains("e")) {
            // For example, 5 at precision 1 prints "5" and becomes "5.0".
            if (!s.contains(".")) s += ".0";
            s += "0000000000000000000000".substring(0, Math.max(0, precision + 1 - s.length()));

        }

        return s;
    }

}
