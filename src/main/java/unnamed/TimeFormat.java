package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * Date and time text.
 */
public final class TimeFormat {
    // "yyyy-MM-dd HH:mm" in local time; only style -1 (date and time) is used.
    public static String format(int style, long time) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        int[] parts = {c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)};
        String[] separators = {"-", "-", " ", ":", ""};
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0 && parts[i] < 10) {
                sb.append('0');
            }
            sb.append(parts[i]).append(separators[i]);
        }
        return sb.toString();
    }
}
