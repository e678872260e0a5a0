/*
 * Holds device counters together with the string resource ids that label them. They are parsed
 * from a reply in one of two layouts: an extended layout with one four-byte word per counter, or a
 * fixed 16-byte legacy layout. Three feature flags decide which optional counter pairs the
 * extended parser keeps, so the flags must be set before parsing, as parseCounters does. describe
 * prints each counter with its label. failure builds a single entry that asks for an update.
 */
package app.firmware;

import android.content.Context;

import com.weldelio.eng.polarafieldservice.R;

import app.model.ByteUtils;

import app.util.ByteArrays;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class DataCounts {
    private long[] counts = new long[0];
    private int[] labelIds = new int[0];
    private boolean failed = false;
    private boolean idetectEnabled;
    private boolean wirelessSyncEnabled;
    private boolean pedappEnabled;

    /**
     * Default flags plus a 16-byte reply of zeros leave four zero counters with the basic labels.
     */
    public DataCounts() {
        this.idetectEnabled = false;
        this.wirelessSyncEnabled = true;
        this.pedappEnabled = true;
        parseExtended(new byte[16]);
    }

    /**
     * A 48-byte reply of zeros gives twelve words, so every counter pair that the flags enable
     * appears with the value 0.
     */
    public DataCounts(boolean idetectEnabled, boolean wirelessSyncEnabled, boolean pedappEnabled) {
        this.idetectEnabled = idetectEnabled;
        this.wirelessSyncEnabled = wirelessSyncEnabled;
        this.pedappEnabled = pedappEnabled;
        parseExtended(new byte[48]);
    }

    /**
     * Every optional pair is turned off, so at most words 0 to 5 are kept; words 4 and 5 only when
     * the reply holds twelve words.
     */
    public static DataCounts parseSimple(byte[] reply) {
        return parseCounters(reply, false, false, false, false);
    }

    /**
     * Wireless sync and pedestrian app counters are always turned on here. The legacy argument
     * chooses the 16-byte parser.
     */
    public static DataCounts parseWithFlags(byte[] reply, boolean idetectEnabled, boolean legacy) {
        return parseCounters(reply, idetectEnabled, true, true, legacy);
    }

    public static DataCounts parseCounters(byte[] reply, boolean idetectEnabled, boolean wirelessSyncEnabled, boolean pedappEnabled, boolean legacy) {
        // A null reply, or a parser that returns false, gives null rather than a half-filled
        // object.
        DataCounts result = null;
        if (reply != null) {
            // The constructor first fills default counters. The flags are then replaced before the
            // chosen parser reads them.
            result = new DataCounts();
            result.idetectEnabled = idetectEnabled;
            result.wirelessSyncEnabled = wirelessSyncEnabled;
            result.pedappEnabled = pedappEnabled;
            if (!legacy) {
                if (result.parseExtended(reply)) {
                    return result;
                }
            } else if (result.parseLegacy(reply)) {
                return result;
            }
            result = null;
        }
        return result;
    }

    public static DataCounts failure() {
        // The result holds one zero counter labelled update_required. The failed flag is set only
        // here.
        DataCounts dataCounts = new DataCounts();
        dataCounts.failed = true;
        dataCounts.idetectEnabled = false;
        dataCounts.counts = new long[1];
        dataCounts.labelIds = new int[1];
        dataCounts.labelIds[0] = R.string.update_required;
        return dataCounts;
    }

    public boolean parseExtended(byte[] reply) {
        if (reply != null) {
            // Each word is four bytes, so bytes past the last multiple of four are ignored.
            int len = reply.length / 4;
            long[] resultVals = new long[len];
            for (int i = 0; i < len; i++) {
                resultVals[i] = ByteUtils.readUInt32(ByteUtils.subArray(reply, i * 4, 4), 0);
            }
            ArrayList<Long> foundCount = new ArrayList<>();
            ArrayList<Integer> labels = new ArrayList<>();
            // With fewer than four words the method still returns true, leaving both arrays empty.
            if (len >= 4) {
                foundCount.add(resultVals[0]);
                foundCount.add(resultVals[1]);
                foundCount.add(resultVals[2]);
                foundCount.add(resultVals[3]);
                labels.add(R.string.total_walk_intervals);
                labels.add(R.string.actuated_walk_intervals);
                labels.add(R.string.button_pushes);
                labels.add(R.string.extended_pushes);
            }
            // The optional pairs need all twelve words, so a 40-byte reply (10 words) keeps only
            // the first four counters. Words 6-7, 8-9 and 10-11 sit at fixed positions, so a
            // disabled pair is skipped rather than shifted. Example: with only pedapp enabled, the
            // counters come from words 0 to 5, 10 and 11.
            if (len >= 12) {
                foundCount.add(resultVals[4]);
                foundCount.add(resultVals[5]);
                labels.add(R.string.external_pushes);
                labels.add(R.string.external_extended_pushes);
                if (this.wirelessSyncEnabled) {
                    foundCount.add(resultVals[6]);
                    foundCount.add(resultVals[7]);
                    labels.add(R.string.wireless_sync_pushes);
                    labels.add(R.string.wireless_sync_extended_pushes);
                }
                if (this.idetectEnabled) {
                    foundCount.add(resultVals[8]);
                    foundCount.add(resultVals[9]);
                    labels.add(R.string.idetect_activations);
                    labels.add(R.string.idetect_extended_activations);
                }
                if (this.pedappEnabled) {
                    foundCount.add(resultVals[10]);
                    foundCount.add(resultVals[11]);
                    labels.add(R.string.pedapp_activations);
                    labels.add(R.string.pedapp_assisted_mode_activations);
                }
            }
            this.counts = ByteArrays.toLongArray(foundCount.toArray(new Long[0]));
            this.labelIds = ByteArrays.toIntArray(labels.toArray(new Integer[0]));
            return true;
        }
        return false;
    }

    public boolean parseLegacy(byte[] results) {
        // Needs at least 16 bytes. The fourth word is read only when idetect is enabled, which
        // gives 3 or 4 counters.
        if (results == null || results.length < 16) {
            return false;
        }
        this.counts = new long[this.idetectEnabled ? 4 : 3];
        this.labelIds = new int[this.idetectEnabled ? 4 : 3];
        this.counts[0] = ByteUtils.readUInt32(results, 0);
        this.counts[1] = ByteUtils.readUInt32(results, 4);
        this.counts[2] = ByteUtils.readUInt32(results, 8);
        if (this.idetectEnabled) {
            this.counts[3] = ByteUtils.readUInt32(results, 12);
        }
        this.labelIds[0] = R.string.flashing_cycles;
        this.labelIds[1] = R.string.button_pushes;
        this.labelIds[2] = R.string.wireless_sync_activations;
        if (!this.idetectEnabled) {
            return true;
        }
        this.labelIds[3] = R.string.idetect_activations;
        return true;
    }

    public String describe(Context context) {
        // Each counter becomes one CRLF-terminated line of label and value, below a header line.
        StringBuilder sb = new StringBuilder();
        sb.append("Counters:\r\n");
        for (int i = 0; i < this.counts.length; i++) {
            sb.append("  ");
            sb.append(context.getString(getLabelResId(i)));
            sb.append(": ");
            sb.append(formatCount(i));
            sb.append("\r\n");
        }
        return sb.toString();
    }

    public String formatCount(int index) {
        // An index out of range prints "0". Values use US grouping, so 1234567 becomes
        // "1,234,567".
        if (index < 0 || index >= this.counts.length) {
            return "0";
        }
        return NumberFormat.getNumberInstance(Locale.US).format(this.counts[index]);
    }

    public int getCount() {
        return this.counts.length;
    }

    public int getLabelResId(int index) {
        // The check is made against counts, not labelIds. Each parser and failure give both arrays
        // the same length.
        if (index < 0 || index >= this.counts.length) {
            return R.string.empty;
        }
        return this.labelIds[index];
    }
}
