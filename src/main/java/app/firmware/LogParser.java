/*
 * Turns a byte stream of health-log records into HealthLogEntry objects. The constructor loads the
 * active error-code texts from an XML asset. feed buffers incoming bytes across calls, cuts out
 * each complete record that starts with 0x30 followed by a length byte, and hands the record body
 * to decodeRecord, which reads its frames into an entry. Entries accumulate until clear2.
 * legacyEpoch is read as each record is decoded, so setLegacyEpoch must be called before feeding
 * the records it should affect.
 */
package app.firmware;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;

import app.model.ByteUtils;
import app.util.ByteArrays;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LogParser {
    public static final String TAG = "d";

    /**
     * Maps error codes to display text. The constructor fills it once, and after that it is only
     * read.
     */
    private final SparseArray<String> errorTexts;
    private String version = null;
    private List<HealthLogEntry> entries;
    /**
     * Holds bytes received that do not yet form a complete record. It persists between feed calls,
     * so a record split across chunks is still decoded.
     */
    private List<Byte> pending;
    /**
     * Selects the base year for timestamps and turns on the text substitution for code 293.
     */
    private boolean legacyEpoch = false;

    public LogParser (Context context) {
        errorTexts = this.loadErrorTexts(context);
        entries = new ArrayList<>();
        pending = new ArrayList<>();
    }

    /**
     * Reads log-data-file.xml only if it is listed in the asset root; a missing file or a null
     * context leaves the map empty. Only error elements with a nonzero errorcode and an active
     * value of exactly T are kept. A parse failure is printed, and the map keeps whatever was
     * added before it.
     */
    private SparseArray<String> loadErrorTexts (Context context) {
        SparseArray<String> errorTexts = new SparseArray<>();
        if (context != null) {
            try {
                String[] assets = context.getAssets().list("");
                for (String asset : assets) {
                    if (asset.equals("log-data-file.xml")) {
                        try (InputStream is = context.getAssets().open("log-data-file.xml")) {
                            XmlPullParser parser = Xml.newPullParser();
                            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                            parser.setInput(is, null);
                            // The document must open with a log-data element; otherwise require
                            // throws and no texts load.
                            parser.nextTag();
                            parser.require(XmlPullParser.START_TAG, null, "log-data");
                            while (parser.next() != XmlPullParser.END_TAG) {
                                if (parser.getEventType() != XmlPullParser.START_TAG) { continue; }
                                String name = parser.getName();
                                if (name == null) { continue; }
                                if (name.equals("error")) {
                                    String errorText = "";
                                    int errorCode = 0;
                                    boolean isActive = false;
                                    // Reads the children of one error element until its end tag.
                                    // Text and whitespace events have no name and are passed over.
                                    while (parser.next() != XmlPullParser.END_TAG) {
                                        String inner = parser.getName();
                                        if (inner == null) {
                                            continue;
                                        }
                                        if (inner.equals("errorcode")) {
                                            parser.require(XmlPullParser.START_TAG, null, "errorcode");
                                            if (parser.next() == XmlPullParser.TEXT) {
                                                // A non-numeric errorcode throws
                                                // NumberFormatException, which ends the whole load.
                                                errorCode = Integer.parseInt(parser.getText());
                                                parser.nextTag();
                                            }
                                            parser.require(XmlPullParser.END_TAG, null, "errorcode");
                                        } else if (inner.equals("errortext")) {
                                            parser.require(XmlPullParser.START_TAG, null, "errortext");
                                            if (parser.next() == XmlPullParser.TEXT) {
                                                errorText = parser.getText();
                                                parser.nextTag();
                                            }
                                            parser.require(XmlPullParser.END_TAG, null, "errortext");
                                        } else if (inner.equals("active")) {
                                            parser.require(XmlPullParser.START_TAG, null, "active");
                                            if (parser.next() == XmlPullParser.TEXT) {
                                                String text = parser.getText();
                                                if (text.equals("T")) {
                                                    isActive = true;
                                                }
                                                parser.nextTag();
                                            }
                                            parser.require(XmlPullParser.END_TAG, null, "active");
                                        } else {
                                            this.skipElement(parser);
                                        }
                                    }
                                    if (errorCode != 0 && isActive) {
                                        // SparseArray.append acts like put for a key not above the
                                        // largest key present, so a repeated code keeps the later
                                        // text.
                                        errorTexts.append(errorCode, errorText);
                                    }
                                } else if (name.equals("version")) {
                                    if (parser.next() == XmlPullParser.TEXT) {
                                        version = parser.getText();
                                        Log.d(TAG, String.format(Locale.US, "XML Error Code File v%s", version));
                                    }
                                    parser.nextTag();
                                } else {
                                    this.skipElement(parser);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return errorTexts;
    }

    /**
     * Decodes one record body into a HealthLogEntry. The first frame must be code 0x43 with at
     * least four payload bytes, read as seconds after UTC midnight on the first day of the base
     * year. The second frame must be code 2, the error code. If either frame is missing or wrong,
     * the record is dropped. Later frames add text (code 4) or numbers (code 2) to the message.
     * Other codes are ignored, and the loop stops when Frame.parse returns null.
     */
    private void decodeRecord (List<Byte> data) {
        HealthLogEntry logEntry = new HealthLogEntry();
        StringBuilder builder = new StringBuilder();

        // Set to the 1-based position the entry takes if it is kept. A dropped record leaves that
        // number for the next record.
        logEntry.setFlags(entries.size() + 1);

        boolean proceed = true;
        int offset = 0;

        Frame frame = Frame.parse(data, offset);
        if (frame != null) {
            offset = frame.getNextOffset();
            if (frame.getCode() == 0x43 && frame.getPayload().size() >= 4) {
                long val = ByteUtils.readUInt32(frame.getPayload());
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                cal.set(this.legacyEpoch ? 1970 : 2000, 0, 1, 0, 0, 0);
                cal.set(Calendar.MILLISECOND, 0);
                // For example, a value of 3600 gives one hour past the base midnight.
                cal.add(Calendar.SECOND, (int)val);
                logEntry.setTimestamp(cal.getTime());
            } else {
                proceed = false;
            }
        } else {
            proceed = false;
        }

        String errorText = null;

        // Parsing continues even when the first frame failed, but proceed stays false, so nothing
        // is added.
        frame = Frame.parse(data, offset);
        if (frame != null) {
            offset = frame.getNextOffset();
            if (frame.getCode() == 2) {
                long val = 0;
                // A 2-byte or 4-byte payload is read as the code. Any other size leaves 0, and
                // because code 0 is never loaded, it is reported as unrecognized.
                if (frame.getPayload().size() == 2) {
                    val = ByteUtils.readUInt16(frame.getPayload());
                } else if (frame.getPayload().size() == 4) {
                    val = ByteUtils.readUInt32(frame.getPayload());
                }
                errorText = errorTexts.get((int) val);
                if (errorText != null && errorText.length() > 0) {
                    // The entry's code is set only for a known code, so the special formats and
                    // value collection below apply only to codes that have text.
                    logEntry.setCode((int) val);
                    builder.append(errorText);
                } else {
                    builder.append("Unrecognized Error Code: [");
                    builder.append(val);
                    builder.append("]");
                }
            } else {
                proceed = false;
            }
        } else {
            proceed = false;
        }

        List<Long> variableList = new ArrayList<>();

        while (proceed) {
            frame = Frame.parse(data, offset);
            if (frame == null) break;
            offset = frame.getNextOffset();
            long val;
            switch (frame.getCode()) {
                case 4:
                    String text = ByteUtils.bytesToString(ByteArrays.toPrimitive(frame.getPayload().toArray(new Byte[0])));
                    if (text != null && text.length() > 0) {
                        builder.append(" ");
                        builder.append(text);
                    }
                    break;
                case 2:
                    // Long.MAX_VALUE marks an unsupported payload size. It is not printed, but it
                    // is still collected for codes 81 and 440.
                    val = Long.MAX_VALUE;
                    if (frame.getPayload().size() == 2) {
                        val = ByteUtils.readUInt16(frame.getPayload());
                    } else if (frame.getPayload().size() == 4) {
                        val = ByteUtils.readUInt32(frame.getPayload());
                    }
                    if (val != Long.MAX_VALUE) {
                        builder.append(" ");
                        builder.append(val);
                    }
                    if (logEntry.getCode() == 81 || logEntry.getCode() == 440) {
                        variableList.add(val);
                    }
                    break;
            }
        }

        if (proceed) {
            String messageText;
            if (logEntry.getCode() == 81 && variableList.size() == 2 && errorText != null) {
                // Replaces the built text, dropping the numbers appended in the loop. The two
                // values print as a major number and a two-digit minor number; for example, 3 and
                // 7 give v3.07.
                messageText = String.format(Locale.US, "%s  --  v%d.%02d", errorText, variableList.get(0), variableList.get(1));
            } else if (logEntry.getCode() == 440 && variableList.size() == 1) {
                long val = variableList.get(0);
                // Splits one value into fields: bits 0–7 are Loc, bits 8–15 are Oper and bits
                // 16–31 are FS_ERR. For example, 0x00050A02 gives Loc 02, Oper 0A and FS_ERR 5.
                messageText = String.format(Locale.US, "Error accessing file: Loc %02X | Oper %02X | FS_ERR %d",
                        (int)((val & 0xff)), (int)(((val >> 8) & 0xff)), (int)(((val >> 16) & 0xffff)));
            } else if (logEntry.getCode() == 293 && legacyEpoch) {
                // Rename any reference to "customwalk" to "alternate"
                messageText = builder.toString().replace("customwalk", "alternate");
            } else {
                messageText = builder.toString();
            }
            logEntry.setMessage(messageText);
            entries.add(logEntry);
        }
    }

    /**
     * Moves past the current element and all its descendants by counting nested start and end
     * tags. It must be called on a START_TAG, and it returns with the parser on the matching
     * END_TAG.
     */
    private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Appends the chunk, drops bytes before the first 0x30, then removes each complete record.
     * Byte 1 is the record's unsigned body length, so a record spans length + 2 bytes. For
     * example, 0x30 0x03 a b c 0x30 0x05 d decodes a b c, then waits, because the second record
     * needs seven bytes but has three. Returns the total entry count, not just the entries added
     * by this call.
     */
    public int feed (byte[] data) {
        pending.addAll(Arrays.asList(ByteArrays.toBoxed(data)));

        while (pending.size() > 0 && pending.get(0) != 0x30) {
            pending.remove(0);
        }

        while (pending.size() >= 2) {
            if (pending.size() < (pending.get(1) & 0xff) + 2) {
                break;
            }
            int length = pending.get(1) & 0xff;
            this.decodeRecord(pending.subList(2, 2 + length));
            pending.subList(0, 2 + length).clear();
            // Finds the next 0x30, discarding any stray bytes between records.
            while (pending.size() > 0 && pending.get(0) != 0x30) {
                pending.remove(0);
            }
        }

        return entries.size();
    }

    /**
     * Resets the entries and the pending buffer. The loaded error texts and the legacyEpoch flag
     * are kept.
     */
    public void clear2 () {
        entries.clear();
        pending.clear();
    }

    public int size2 () {
        return entries.size();
    }

    /**
     * Returns the live list that feed appends to, not a copy.
     */
    public List<HealthLogEntry> getEntries () {
        return entries;
    }

    public void setLegacyEpoch (boolean flag) {
        this.legacyEpoch = flag;
    }
}
