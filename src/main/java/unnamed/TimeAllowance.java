/*
 * Holds an allowance as an SMS count, minutes and a date string, formatting the minutes as hours
 * and checking whether the present is before the date.
 */
package unnamed;

import java.util.Calendar;

public final class TimeAllowance {

    public int smsLeft;

    public String dateString;

    public int minutes;

    /**
     * Returns null when a failure comes before the text is made, and the untrimmed text when the
     * trimming step throws.
     */
    public final String formatHours() {
        String number = null;
        try {
            main.DecimalNumber hours = main.DecimalNumber.parse(String.valueOf(this.minutes), 10);
            main.DecimalNumber minutesPerHour = new main.DecimalNumber(60L);
            hours = hours.divide(minutesPerHour);
            number = hours.toString();
            // Cuts the text four digits after the point, so a quotient printed as "0.3333333"
            // becomes "0.3333".
            if (number.indexOf(".") > 0 & number.length() >= 5) {
                int end = number.indexOf(".");
                end += 5;
                number = number.substring(0, end);
            }
        } catch (Throwable e) {
        }

        return number;
    }

    /**
     * An unparsable or null date gives false, since every failure is caught and the result keeps
     * its initial value.
     */
    public final boolean isBeforeDate() {
        boolean result = false;
        try {
            Calendar now = Calendar.getInstance();
            Calendar date = Calendar.getInstance();
            date.setTime(main.TextUtil.parseDate(this.dateString));
            result = now.before(date);
        } catch (Throwable e) {
        }
        return result;
    }
}
