package unnamed;

import java.util.Calendar;

/**
 * A minute allowance with a date, shown in hours.
 */
public final class TimeAllowance {

    public int index;

    public String dateString;

    public int minutes;

    /**
     * Converts minutes to hours, keeping at most four decimals; 90 gives "1.5". Returns null on
     * any failure.
     */
    public final String formatHours() {
        String number = null;
        try {
            main.DecimalNumber sum = main.DecimalNumber.parse(String.valueOf(this.minutes), 10);
            main.DecimalNumber seconds = new main.DecimalNumber(60L);
            sum = sum.divide(seconds);
            number = sum.toString();
            // The non-short-circuit & evaluates both tests; the cut applies only when a point
            // exists and the text has at least five characters.
            if (number.indexOf(".") > 0 & number.length() >= 5) {
                int b = number.indexOf(".");
                b += 5;
                number = number.substring(0, b);
            }
        } catch (Throwable e) {
        }

        return number;
    }

    /**
     * Returns false when the date cannot be parsed.
     */
    public final boolean isBeforeDate() {
        boolean result = false;
        try {
            Calendar now = Calendar.getInstance();
            Calendar dateString = Calendar.getInstance();
            dateString.setTime(main.TextUtil.parseDate(this.dateString));
            result = now.before(dateString);
        } catch (Throwable e) {
        }
        return result;
    }
}
