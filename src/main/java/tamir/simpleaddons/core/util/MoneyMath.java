package tamir.simpleaddons.core.util;

import java.util.Locale;

/** Money arithmetic that saturates instead of overflowing. */
public final class MoneyMath {

    private MoneyMath() {
    }

    public static long add(long a, long b) {
        long r = a + b;
        // Overflow only when both signs agree and the result's sign differs.
        if (((a ^ r) & (b ^ r)) < 0) return a < 0 ? Long.MIN_VALUE : Long.MAX_VALUE;
        return r;
    }

    public static long sub(long a, long b) {
        long r = a - b;
        if (((a ^ b) & (a ^ r)) < 0) return a < 0 ? Long.MIN_VALUE : Long.MAX_VALUE;
        return r;
    }

    public static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    /** NaN gives {@code min}. */
    public static double clamp(double value, double min, double max) {
        if (Double.isNaN(value)) return min;
        return Math.max(min, Math.min(max, value));
    }

    /** NaN or not positive gives 0; too large for a long gives Long.MAX_VALUE. */
    public static long roundNonNegative(double value) {
        if (Double.isNaN(value) || value <= 0) return 0L;
        if (value >= (double) Long.MAX_VALUE) return Long.MAX_VALUE;
        return Math.round(value);
    }

    /** Short money text such as "$950", "$1.2K" or "$3.4M". */
    public static String compact(long amount, String symbol) {
        String sign = amount < 0 ? "-" : "";
        double abs = Math.abs((double) amount);
        String[] units = {"", "K", "M", "B", "T", "Q"};
        int unit = 0;
        while (abs >= 1000 && unit < units.length - 1) {
            abs /= 1000;
            unit++;
        }
        String number = unit == 0 ? String.valueOf((long) abs) : String.format(Locale.ROOT, "%.1f", abs);
        if (number.endsWith(".0")) number = number.substring(0, number.length() - 2);
        return sign + symbol + number + units[unit];
    }
}
