/*
 * Holds a decimal as a long mantissa times ten to a long exponent, and adds, subtracts and divides
 * such values into new instances. Operands are aligned to one exponent by scaling mantissas by
 * ten, with maxScale bounding how far a mantissa is scaled up. normalize strips trailing zeros in
 * place after divide and parse, and before toString prints, so printing also rewrites the object.
 */
package main;

public final class DecimalNumber {

    public DecimalNumber() {
        // Below maxScale a mantissa can be multiplied by ten without leaving the long range; a
        // larger one makes the other operand lose a digit instead.
        maxScale = 92233720368547758L;
        exponent = 0L;
        mantissa = 0L;
    }

    public DecimalNumber(long mantissa) {
        maxScale = 92233720368547758L;
        this.mantissa = mantissa;
        exponent = 0L;
    }

    /**
     * A zero mantissa forces exponent 0, so every zero has one form.
     */
    private DecimalNumber(long mantissa, long exponent) {
        maxScale = 92233720368547758L;
        this.mantissa = mantissa;
        if (this.mantissa == 0L)
            this.exponent = 0L;
        else
            this.exponent = exponent;
    }

    private DecimalNumber(DecimalNumber other) {
        maxScale = 92233720368547758L;
        mantissa = other.mantissa;
        if (mantissa == 0L)
            exponent = 0L;
        else
            exponent = other.exponent;
    }

    public final String toString() {
        String text = "";
        boolean negative = false;
        // NaN is recognised only by the exact marker pair, with both fields at Long.MAX_VALUE.
        if (mantissa == NAN.mantissa && exponent == NAN.exponent)
            return "NaN";
        // This acts on the object itself: 1200 at exponent 0 becomes 12 at exponent 2, which still
        // prints as 1200.
        normalize();
        text = Long.toString(mantissa);
        int digitCount = text.length();
        if (mantissa < 0L) {
            digitCount--;
            text = text.substring(1, digitCount + 1);
            negative = true;
        }
        StringBuffer stringbuffer = new StringBuffer();
        // A negative exponent puts a decimal point fractionDigits digits from the right, e.g. 125, -1
        // gives "12.5"; 5, -3 gives "0.005".
        if (exponent < 0L) {
            int fractionDigits = (int) Math.abs(exponent);
            if (fractionDigits < digitCount) {
                stringbuffer.append(text.substring(0, digitCount - fractionDigits));
                stringbuffer.append(".");
                stringbuffer.append(text.substring(digitCount - fractionDigits));
            } else {
                stringbuffer.append(text);
                for (int l = 0; l < fractionDigits - digitCount; l++)
                    stringbuffer.insert(0, "0");

                stringbuffer.insert(0, "0.");
            }
        } else if ((long) digitCount + exponent > 6L) {
            stringbuffer.append(text.charAt(0));
            if (text.length() > 1) {
                stringbuffer.append(".");
                stringbuffer.append(text.substring(1));
            } else {
                stringbuffer.append(".0");
            }
            stringbuffer.append("E" + ((long) (digitCount - 1) + exponent));
        } else {
            stringbuffer.append(text);
            for (int k = 0; (long) k < exponent; k++)
                stringbuffer.append("0");

        }
        text = stringbuffer.toString();
        if (negative)
            text = "-" + text;
        return text;
    }

    public final DecimalNumber divide(DecimalNumber other) {
        // isEqualTo compares by value, so 10 at exponent -1 also counts as one.
        if (other.isEqualTo(ONE)) {
            return new DecimalNumber(this);
        } else {
            return divide(mantissa, exponent,
                          other.mantissa, other.exponent);
        }
    }

    /**
     * Long division, one decimal digit per pass. For 1 / 4, remainder 1 becomes 10 at exponent -1
     * and gives digit 2; remainder 2 becomes 20 and gives 5; remainder 0 then stops the loop at 25
     * at exponent -2, which is 0.25. A result that never ends, such as 1 / 3, stops once the
     * quotient passes the limit.
     */
    private DecimalNumber divide(long dividend, long dividendExponent, long divisor, long divisorExponent)
    {
        if (divisor == 0L)
            return new DecimalNumber(NAN);
        if (dividend == 0L)
            return new DecimalNumber(ZERO);
        long quotient = 0L;
        do {
            quotient += dividend / divisor;
            dividend %= divisor;
            if (dividend == 0L || Math.abs(quotient) > 922337203685477580L)
                break;
            // A remainder too large to multiply by ten instead shrinks the divisor by one digit
            // and raises the divisor's exponent.
            if (Math.abs(dividend) > 922337203685477580L) {
                divisor /= 10L;
                divisorExponent++;
            } else {
                dividend *= 10L;
                dividendExponent--;
            }
            quotient *= 10L;
        } while (true);
        DecimalNumber result = new DecimalNumber(quotient, dividendExponent - divisorExponent);
        result.normalize();
        return result;
    }

    public final DecimalNumber add(DecimalNumber other) {
        if (other.isEqualTo(ZERO)) {
            return new DecimalNumber(this);
        } else {
            return add(mantissa, exponent,
                       other.mantissa, other.exponent);
        }
    }

    /**
     * Aligns the exponents. For 15 at exponent 1 plus 3 at exponent -1, 15 is scaled to 1500 at
     * exponent -1, giving 1503 at -1, which is 150.3. A mantissa at or above maxScale is not
     * scaled up; the other mantissa loses digits instead.
     */
    private DecimalNumber add(long leftMantissa, long leftExponent, long rightMantissa, long rightExponent)
    {
        // Bring both operands to the same exponent before adding
        while (leftExponent != rightExponent)
            if (leftExponent > rightExponent) {
                if (Math.abs(leftMantissa) < maxScale) {
                    leftMantissa *= 10L;
                    leftExponent--;
                } else {
                    rightMantissa /= 10L;
                    rightExponent++;
                }
            } else if (leftExponent < rightExponent)
                if (Math.abs(rightMantissa) < maxScale) {
                    rightMantissa *= 10L;
                    rightExponent--;
                } else {
                    leftMantissa /= 10L;
                    leftExponent++;
                }

        // If the sum would overflow a long, both mantissas lose their last digit and the shared
        // exponent rises by one; if the sum still overflows, the NaN marker is returned.
        if (leftMantissa > 0L && rightMantissa > Long.MAX_VALUE - leftMantissa ||
            leftMantissa < 0L && rightMantissa < Long.MIN_VALUE - leftMantissa) {
            leftMantissa /= 10L;
            leftExponent++;
            rightMantissa /= 10L;
        }
        if (leftMantissa > 0L && rightMantissa > Long.MAX_VALUE - leftMantissa)
            return new DecimalNumber(NAN);
        if (leftMantissa < 0L && rightMantissa < Long.MIN_VALUE - leftMantissa)
            return new DecimalNumber(NAN);
        else
            return new DecimalNumber(leftMantissa + rightMantissa, leftExponent);
    }

    public final DecimalNumber subtract(DecimalNumber other)
    {
        if (other.isEqualTo(ZERO)) {
            return new DecimalNumber(mantissa, exponent);
        } else {
            long otherMantissa = other.mantissa;
            long otherExponent = other.exponent;

            return add(new DecimalNumber(-otherMantissa, otherExponent));
        }
    }

    /**
     * Strips trailing zeros and raises the exponent for each one, so 1500 at -1 becomes 15 at 1.
     * Zero returns at once, because 0 % 10 is 0 and the loop would never end.
     */
    private void normalize() {
        if (mantissa == 0L)
            return;
        do {
            if (mantissa % 10L != 0L)
                break;
            mantissa /= 10L;
            exponent++;
        } while (true);
    }

    /**
     * Compares by value. Any two zeros are equal, exponents more than 20 apart count as different,
     * and otherwise the exponents are aligned as in add. For 10 at -1 against 1 at 0, the 1
     * becomes 10 at -1, so the two are equal.
     */
    private boolean isEqualTo(DecimalNumber other)
    {
        long leftExponent = exponent;
        long rightExponent = other.exponent;
        long leftMantissa = mantissa;
        long rightMantissa = other.mantissa;
        if (leftMantissa == 0L && rightMantissa == 0L)
            return true;
        if (leftMantissa == rightMantissa && leftExponent == rightExponent)
            return true;
        long difference = leftExponent - rightExponent;
        if (difference < -20L || difference > 20L)
            return false;
        while (leftExponent != rightExponent)
            if (leftExponent > rightExponent) {
                if (Math.abs(leftMantissa) < maxScale) {
                    leftMantissa *= 10L;
                    leftExponent--;
                } else {
                    rightMantissa /= 10L;
                    rightExponent++;
                }
            } else if (leftExponent < rightExponent)
                if (Math.abs(rightMantissa) < maxScale) {
                    rightMantissa *= 10L;
                    rightExponent--;
                } else {
                    leftMantissa /= 10L;
                    leftExponent++;
                }

        return leftMantissa == rightMantissa;
    }

    public static DecimalNumber parse(String text, int precision)
    {
        boolean negative = false;
        // text must be non-empty, since its first character is read for a minus sign.
        if (text.charAt(0) == '-') {
            negative = true;
            text = text.substring(1);
        }
        int dotIndex = text.indexOf(".");
        String exponentText = null;
        long exponent = 0L;
        int exponentIndex;
        if ((exponentIndex = text.indexOf('E')) == -1)
            exponentIndex = text.indexOf('e');
        if (exponentIndex != -1) {
            exponentText = text.substring(exponentIndex + 1);
            exponent = Long.parseLong(exponentText);
            text = text.substring(0, exponentIndex);
        }
        // Each digit right after the point lowers the exponent by one, and then the point is
        // removed. "-12.50e2" starts with exponent 2, loses 2 for the fraction, and parses as
        // -1250 at exponent 0, which normalizes to -125 at exponent 1.
        if (dotIndex != -1) {
            for (int i = dotIndex + 1; i < text.length(); i++)
                if (Character.isDigit(text.charAt(i)))
                    exponent--;
                else
                    break;

            text = text.substring(0, dotIndex) + text.substring(dotIndex + 1);
            // Leading zeros are dropped down to one digit, so "0.05" becomes "5" at exponent -2.
            for (; text.length() > 1 && text.charAt(0) == '0' && text.charAt(1) != '.'; text = text.substring(1));
        }
        int length = text.length();
        StringBuffer stringbuffer = new StringBuffer(text);
        // Drop trailing digits until the value fits into a long
        do {
            if (length <= 20)
                try {
                    long value = Long.parseLong(stringbuffer.toString(), 10);
                    if (negative)
                        value = -value;
                    DecimalNumber result = new DecimalNumber(value, exponent);
                    result.normalize();
                    return result;
                }
                catch (Exception exception) { }
            stringbuffer = stringbuffer.deleteCharAt(length - 1);
            if (length < dotIndex || dotIndex == -1)
                exponent++;
            length--;
        } while (true);
    }

    /**
     * Marker for a failed result; toString tests for this exact pair.
     */
    private static final DecimalNumber NAN = new DecimalNumber(
            Long.MAX_VALUE, Long.MAX_VALUE);
    private static DecimalNumber ZERO = new DecimalNumber();
    private static DecimalNumber ONE = new DecimalNumber(1L);
    private long maxScale;
    private long mantissa;
    private long exponent;
}
