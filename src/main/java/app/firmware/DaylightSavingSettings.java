/*
 * Holds a daylight-saving rule as two "Nth weekday of month" triples, one for the start and one
 * for the end, and reads and writes them as a six-byte block with the end triple first.
 * parseFields and toBytes share that field order. getDisplayName turns each field into a localized
 * string from the Android resource arrays, and getStartCalendar and getEndCalendar resolve the
 * rule into a date in the current year. The Context given at construction is used only for those
 * resource lookups.
 */
package app.firmware;

import android.content.Context;

import com.weldelio.eng.polarafieldservice.R;

import app.model.ByteUtils;

import app.util.ByteArrays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class DaylightSavingSettings implements Cloneable {
    private Context context;
    /**
     * Week and month values are 1-based, since getDisplayName subtracts 1 before indexing, while
     * weekday values are used directly as a 0-based index.
     */
    private int startWeek;
    private int startWeekday;
    private int startMonth;
    private int endWeek;
    private int endWeekday;
    private int endMonth;

    public DaylightSavingSettings(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the six bytes starting at offset are not all present, because parseFields
     * then reports failure.
     */
    public static DaylightSavingSettings fromBytes(Context ctx, byte[] data, int offset) {
        final DaylightSavingSettings dst = new DaylightSavingSettings(ctx);

        if (dst.parseFields(data, offset)) {
            return dst;
        } else {
            return null;
        }
    }

    @Override
    public DaylightSavingSettings clone() {
        DaylightSavingSettings clone = null;

        try {
            // This is a shallow copy: the six ints are copied and the clone shares the same
            // Context. On the exception path it only prints a trace and returns null.
            clone = (DaylightSavingSettings) super.clone();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return clone;
    }

    /**
     * Ids 0 to 2 select the end week, weekday and month, and ids 3 to 5 select the start ones. For
     * example, id 3 with startWeek 2 reads weeknum[1]. Any other id gives "Error", and so does an
     * index outside its array, such as week 0 or a negative value from a byte above 127.
     */
    public String getDisplayName(int id) {
        String[] array;
        int value;

        switch (id) {
            case 0:
                array = context.getResources().getStringArray(R.array.weeknum);
                value = getEndWeek() - 1;

                break;
            case 1:
                array = context.getResources().getStringArray(R.array.weekdays);
                value = getEndWeekday();

                break;
            case 2:
                array = context.getResources().getStringArray(R.array.months);
                value = getEndMonth() - 1;

                break;
            case 3:
                array = context.getResources().getStringArray(R.array.weeknum);
                value = getStartWeek() - 1;

                break;
            case 4:
                array = context.getResources().getStringArray(R.array.weekdays);
                value = getStartWeekday();

                break;
            case 5:
                array = context.getResources().getStringArray(R.array.months);
                value = getStartMonth() - 1;

                break;
            default:
                return "Error";
        }

        if (value < 0 || value >= array.length) {
            return "Error";
        }

        return array[value];
    }

    /**
     * Each field is cut to its low 8 bits. The order, end triple then start triple, must match
     * parseFields.
     */
    public byte[] toBytes() {
        List<Byte> bytes = new ArrayList<>();

        bytes.add((byte) endWeek);
        bytes.add((byte) endWeekday);
        bytes.add((byte) endMonth);

        bytes.add((byte) startWeek);
        bytes.add((byte) startWeekday);
        bytes.add((byte) startMonth);

        return ByteArrays.toPrimitive(bytes.toArray(new Byte[0]));
    }

    public Calendar getStartCalendar() {
        final Calendar cal = Calendar.getInstance();

        // The helper receives the 1-based month; only the Calendar.set call below converts it to
        // Calendar's zero-based month.
        int startFirstDayOfMonth = ByteUtils.getNthWeekdayOfMonth(cal.get(Calendar.YEAR), getStartMonth(), getStartWeekday(), getStartWeek());

        // The time is set to 02:00:00 in the current year. Milliseconds keep the value they had
        // from getInstance.
        cal.set(cal.get(Calendar.YEAR), getStartMonth() - 1, startFirstDayOfMonth, 2, 0, 0);

        return cal;
    }

    public Calendar getEndCalendar() {
        final Calendar cal = Calendar.getInstance();

        int startFirstDayOfMonth = ByteUtils.getNthWeekdayOfMonth(cal.get(Calendar.YEAR), getEndMonth(), getEndWeekday(), getEndWeek());

        // Resolved the same way as getStartCalendar, but from the end triple.
        cal.set(cal.get(Calendar.YEAR), getEndMonth() - 1, startFirstDayOfMonth, 2, 0, 0);

        return cal;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;

        if (!(other instanceof DaylightSavingSettings)) return false;

        DaylightSavingSettings dst = (DaylightSavingSettings) other;

        // Compares the byte encodings, so two objects are equal when all six fields match in their
        // low 8 bits. The Context is not compared.
        return Arrays.equals(dst.toBytes(), toBytes());
    }

    public int getStartWeekday() {
        return startWeekday;
    }

    public int getStartMonth() {
        return startMonth;
    }

    public String formatEndDate() {
        return String.format(Locale.US, "%s %s of %s", getDisplayName(0), getDisplayName(1), getDisplayName(2));
    }

    public int getStartWeek() {
        return startWeek;
    }

    public String describe(boolean enabled) {
        StringBuilder text = new StringBuilder();

        // Lines end in CRLF. The two date lines are added only when enabled is true.
        text.append("Daylight Savings Time: ").append(enabled ? "Enabled" : "Disabled").append("\r\n");

        if (enabled) {
            text.append("  Start Date: ").append(formatStartDate()).append("\r\n");
            text.append("  End Date: ").append(formatEndDate()).append("\r\n");
        }

        return text.toString();
    }

    public int getEndWeekday() {
        return endWeekday;
    }

    public int getEndMonth() {
        return endMonth;
    }

    public String formatStartDate() {
        return String.format(Locale.US, "%s %s of %s", getDisplayName(3), getDisplayName(4), getDisplayName(5));
    }

    public int getEndWeek() {
        return endWeek;
    }

    /**
     * Each byte is sign-extended into an int, so stored values above 127 become negative. A short
     * array throws part-way through, after the earlier fields have already been overwritten, and
     * false is returned.
     */
    public boolean parseFields(byte[] data, int offset) {
        boolean success;

        try {
            setEndWeek(data[offset + 0]);
            setEndWeekday(data[offset + 1]);
            setEndMonth(data[offset + 2]);

            setStartWeek(data[offset + 3]);
            setStartWeekday(data[offset + 4]);
            setStartMonth(data[offset + 5]);

            success = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            success = false;
        }

        return success;
    }

    public void setStartWeekday(int startWeekday) {
        this.startWeekday = startWeekday;
    }

    public void setStartMonth(int startMonth) {
        this.startMonth = startMonth;
    }

    public void setStartWeek(int nWeek1) {
        startWeek = nWeek1;
    }

    @Override
    public String toString() {
        String start = formatStartDate();
        String end = formatEndDate();

        return String.format(Locale.US, "DST Start: %s | DST End: %s", start, end);
    }

    public void setEndWeekday(int endWeekday) {
        this.endWeekday = endWeekday;
    }

    public void setEndMonth(int endMonth) {
        this.endMonth = endMonth;
    }

    public void setEndWeek(int nWeek2) {
        endWeek = nWeek2;
    }
}
