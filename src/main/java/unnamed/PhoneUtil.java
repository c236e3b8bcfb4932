package unnamed;

/**
 * Phone number helpers.
 */
public final class PhoneUtil {
    private PhoneUtil() {
    }

    /** The number with everything but digits, '+', '*' and '#' removed; "" for none. */
    public static String normalizeNumber(String number) {
        if (number == null) {
            return "";
        }
        StringBuffer out = new StringBuffer(number.length());
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c >= '0' && c <= '9' || c == '+' || c == '*' || c == '#') {
                out.append(c);
            }
        }
        return out.toString();
    }
}
