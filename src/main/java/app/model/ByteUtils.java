package app.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.text.HtmlCompat;

import app.colors.ThemeColors;
import app.firmware.VersionHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static helpers for bytes, numbers, text, checksums, files and small UI tasks.
 * <p>
 * Byte order: multi-byte numbers are little-endian (least significant byte first) unless a
 * method says otherwise. The devices store addresses and floats that way too, which is why
 * SntpSettings and EthernetSettings reverse IPv4 and float fields, and why DeviceManager reverses
 * the 6-byte button ids. Legacy fields are big-endian: the callers reverse them by hand
 * (OpenFile offset, iNav multi-packet length) or use toBytes32Reversed and the methods whose
 * boolean parameter is {@code bigEndian}.
 */
public final class ByteUtils {

    private static final String TAG = "ByteUtils";

    private ByteUtils() {
    }

    // ---------------------------------------------------------------- numbers from bytes

    private static long readUnsigned(byte[] b, int off, int count, boolean bigEndian) {
        long value = 0;
        for (int i = 0; i < count; i++) {
            int shift = bigEndian ? (count - 1 - i) * 8 : i * 8;
            value |= (long) (b[off + i] & 0xFF) << shift;
        }
        return value;
    }

    private static byte[] writeUnsigned(long value, int count, boolean bigEndian) {
        byte[] result = new byte[count];
        for (int i = 0; i < count; i++) {
            int shift = bigEndian ? (count - 1 - i) * 8 : i * 8;
            result[i] = (byte) (value >> shift);
        }
        return result;
    }

    public static int readUint16(byte[] b, int off) {
        return (int) readUnsigned(b, off, 2, false);
    }

    public static int readUInt16(byte[] b, int off) {
        return readUint16(b, off);
    }

    /** Reads the first two bytes of the list. */
    public static int readUInt16(List<Byte> bytes) {
        return readUint16(toPrimitive(bytes), 0);
    }

    public static int readUInt16At(byte[] b, int off) {
        return readUint16(b, off);
    }

    public static int bytesToUint16(byte[] b, int off) {
        return readUint16(b, off);
    }

    /** Two-byte field, as used for the multi-packet length. */
    public static int bytesToInt(byte[] b, int off) {
        return readUint16(b, off);
    }

    /** Two-byte length field. */
    public static int readLength(byte[] b, int off) {
        return readUint16(b, off);
    }

    public static int readYear(byte[] b, int off, boolean bigEndian) {
        return (int) readUnsigned(b, off, 2, bigEndian);
    }

    /** Signed 16-bit value. */
    public static int readInt16(byte[] b, int off, boolean bigEndian) {
        return (short) readUnsigned(b, off, 2, bigEndian);
    }

    public static long readUint32(byte[] b, int off) {
        return readUnsigned(b, off, 4, false);
    }

    public static long readUInt32(byte[] b, int off) {
        return readUint32(b, off);
    }

    /** Reads the first four bytes of the list. */
    public static long readUInt32(List<Byte> bytes) {
        return readUint32(toPrimitive(bytes), 0);
    }

    /** Unsigned 32-bit value as a long. */
    public static long readLong(byte[] b, int off) {
        return readUint32(b, off);
    }

    private static byte[] toPrimitive(List<Byte> bytes) {
        byte[] result = new byte[bytes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = bytes.get(i);
        }
        return result;
    }

    // ---------------------------------------------------------------- numbers to bytes

    /** Low 16 bits, two bytes. */
    public static byte[] intToBytes(int value) {
        return intToBytes(value, false);
    }

    /** Low 16 bits, two bytes. */
    public static byte[] intToBytes(int value, boolean bigEndian) {
        return writeUnsigned(value, 2, bigEndian);
    }

    /** All 32 bits, four bytes. */
    public static byte[] toBytes(int value) {
        return writeUnsigned(value, 4, false);
    }

    public static byte[] toBytes16(int value) {
        return writeUnsigned(value, 2, false);
    }

    public static byte[] uint16ToBytes(int value) {
        return toBytes16(value);
    }

    public static byte[] toBytes32(long value) {
        return writeUnsigned(value, 4, false);
    }

    public static byte[] uint32ToBytes(long value) {
        return toBytes32(value);
    }

    /** The reverse of toBytes32: most significant byte first when bigEndian is true. */
    public static byte[] toBytes32Reversed(long value, boolean bigEndian) {
        return writeUnsigned(value, 4, bigEndian);
    }

    public static byte[] floatToBytes(float value) {
        return writeUnsigned(Float.floatToIntBits(value), 4, false);
    }

    /** The four IPv4 bytes in wire order (the reverse of the dotted address). */
    public static byte[] ipv4Bytes(byte[] address) {
        return reverseRange(address, 0, 4);
    }

    public static byte[] addressBytes(InetAddress address) {
        return ipv4Bytes(address.getAddress());
    }

    public static List<Byte> toByteList(byte[] bytes) {
        List<Byte> result = new ArrayList<>(bytes.length);
        for (byte b : bytes) {
            result.add(b);
        }
        return result;
    }

    /** Low 16 bits, two bytes. */
    public static List<Byte> intToByteList(int value) {
        return toByteList(toBytes16(value));
    }

    // ---------------------------------------------------------------- arrays

    public static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static byte[] copyRange(byte[] b, int off, int len) {
        return Arrays.copyOfRange(b, off, off + len);
    }

    public static byte[] subArray(byte[] b, int off, int len) {
        return copyRange(b, off, len);
    }

    /** A reversed copy of len bytes from off. */
    public static byte[] reverseRange(byte[] b, int off, int len) {
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = b[off + len - 1 - i];
        }
        return result;
    }

    public static byte[] reverseBytes(byte[] b) {
        return reverseRange(b, 0, b.length);
    }

    /** Fills from index from to the end of the array. */
    public static void fill(byte[] b, int from, byte value) {
        Arrays.fill(b, from, b.length, value);
    }

    public static boolean matches(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /** -1 when the text is not among the options. */
    public static int indexOf(String[] options, String text) {
        return Arrays.asList(options).indexOf(text);
    }

    // ---------------------------------------------------------------- hex and text

    /** Upper-case hex from off to the end, separated by spaces when spaced is true. */
    public static String toHexString(byte[] b, int off, boolean spaced) {
        return rangeToHexString(b, off, b.length - off, spaced);
    }

    public static String toHexString(byte[] b, boolean spaced) {
        return toHexString(b, 0, spaced);
    }

    public static String rangeToHexString(byte[] b, int off, int len, boolean spaced) {
        StringBuilder sb = new StringBuilder();
        int end = Math.min(b.length, off + len);
        for (int i = off; i < end; i++) {
            if (spaced && i > off) {
                sb.append(' ');
            }
            sb.append(String.format(Locale.US, "%02X", b[i]));
        }
        return sb.toString();
    }

    public static String toHex(byte[] b, boolean spaced) {
        return toHexString(b, 0, spaced);
    }

    public static String toHex(byte[] b, int off, boolean spaced) {
        return toHexString(b, off, spaced);
    }

    /** Text of len bytes from off; with nullTerminated it ends at the first zero byte. */
    public static String toText(byte[] b, int off, int len, boolean nullTerminated) {
        int end = off + len;
        if (nullTerminated) {
            for (int i = off; i < end; i++) {
                if (b[i] == 0) {
                    end = i;
                    break;
                }
            }
        }
        return new String(b, off, end - off);
    }

    public static String toText(byte[] b) {
        return toText(b, 0, b.length, false);
    }

    public static String bytesToString(byte[] b, int off, int len, boolean nullTerminated) {
        return toText(b, off, len, nullTerminated);
    }

    public static String bytesToString(byte[] b) {
        return toText(b);
    }

    public static String toSerialString(byte[] b, int off, int len, boolean nullTerminated) {
        return toText(b, off, len, nullTerminated);
    }

    public static String toSsid(byte[] b) {
        return toText(b, 0, b.length, true);
    }

    /** Drops control bytes (below 0x20, and 0x7F). */
    public static byte[] filterText(byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(b.length);
        for (byte value : b) {
            if ((value & 0xFF) >= 0x20 && value != 0x7F) {
                out.write(value);
            }
        }
        return out.toByteArray();
    }

    /** Dotted IPv4 text; anything else throws IllegalArgumentException. */
    public static InetAddress parseIpAddress(String text) {
        String[] parts = text.trim().split("\\.", -1);
        if (parts.length != 4) {
            throw new IllegalArgumentException("invalid address: " + text);
        }
        byte[] address = new byte[4];
        for (int i = 0; i < 4; i++) {
            int value = Integer.parseInt(parts[i]);
            if (value < 0 || value > 255) {
                throw new IllegalArgumentException("invalid address: " + text);
            }
            address[i] = (byte) value;
        }
        try {
            return InetAddress.getByAddress(address);
        } catch (UnknownHostException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    public static InetAddress toInetAddress(String text) {
        return parseIpAddress(text);
    }

    /** A quarter-hour slot (0-95) as "h:mm AM"; anything else reads as midnight. */
    public static String formatTime(byte slot) {
        int s = (slot < 0 || slot > 95) ? 0 : slot;
        int hour = s / 4;
        int minutes = (s % 4) * 15;
        int hour12 = hour % 12 == 0 ? 12 : hour % 12;
        return String.format(Locale.US, "%d:%02d %s", hour12, minutes, hour < 12 ? "AM" : "PM");
    }

    /** Load switches are named by index: 0 is LS1. */
    public static String describeLoadSwitch(int index) {
        return "LS" + (index + 1);
    }

    private static final String[] COUNT_WORDS = {"zero", "one", "two", "three", "four", "five",
            "six", "seven", "eight", "nine", "ten"};
    private static final String[] ORDINAL_WORDS = {"zeroth", "first", "second", "third", "fourth",
            "fifth", "sixth", "seventh", "eighth", "ninth", "tenth"};

    public static String getCountText(Context ctx, int count) {
        return (count >= 0 && count < COUNT_WORDS.length) ? COUNT_WORDS[count] : String.valueOf(count);
    }

    /** 1 is "first". */
    public static String getOrdinalText(Context ctx, int ordinal) {
        return (ordinal >= 0 && ordinal < ORDINAL_WORDS.length) ? ORDINAL_WORDS[ordinal] : ordinal + "th";
    }

    public static CharSequence fromHtml(String html) {
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    public static CharSequence toHtml(String html) {
        return fromHtml(html);
    }

    public static CharSequence formatMessage(String html) {
        return fromHtml(html);
    }

    // ---------------------------------------------------------------- checksums

    /** 16-bit sum of the unsigned bytes. */
    public static int checksum(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        return sum & 0xFFFF;
    }

    /** CRC-16/CCITT (polynomial 0x1021) over len bytes from off, starting from crc. */
    public static int crc16(byte[] data, int off, int len, int crc) {
        for (int i = off; i < off + len; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }

    public static long calculateCrc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    /** CRC32 of the file's contents, or 0 when it cannot be read. */
    public static long computeCrc32(Context ctx, File file) {
        CRC32 crc = new CRC32();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                crc.update(buffer, 0, n);
            }
        } catch (IOException ex) {
            Log.d(TAG, "CRC of " + file + ": " + ex.getMessage());
            return 0;
        }
        return crc.getValue();
    }

    public static long calculateFileCrc(Context ctx, File file) {
        return computeCrc32(ctx, file);
    }

    /** CRC32 of the file as eight upper-case hex digits. */
    public static String crc32(File file) {
        return String.format(Locale.US, "%08X", computeCrc32(null, file));
    }

    // ---------------------------------------------------------------- files (app files dir)

    public static boolean fileExists(Context ctx, String name) {
        return new File(ctx.getFilesDir(), name).exists();
    }

    /** The file in the app's files dir, or null when there is none. */
    public static File getLocalFile(Context ctx, String name) {
        File file = new File(ctx.getFilesDir(), name);
        return file.exists() ? file : null;
    }

    public static File getFile(Context ctx, String name) {
        return getLocalFile(ctx, name);
    }

    public static void deleteFile(Context ctx, String name) {
        ctx.deleteFile(name);
    }

    public static void renameFile(Context ctx, String from, String to) {
        new File(ctx.getFilesDir(), from).renameTo(new File(ctx.getFilesDir(), to));
    }

    /** Copies an asset into the files dir under the same name. */
    public static void copyAsset(Context ctx, String name) {
        try (InputStream in = ctx.getAssets().open(name)) {
            importStream(ctx, in, name);
        } catch (IOException ex) {
            Log.d(TAG, "Copy of asset " + name + ": " + ex.getMessage());
        }
    }

    /** Empty when the folder cannot be listed. */
    public static String[] listAssets(Context ctx, String path) {
        try {
            String[] names = ctx.getAssets().list(path);
            return names != null ? names : new String[0];
        } catch (IOException ex) {
            Log.d(TAG, "List of assets " + path + ": " + ex.getMessage());
            return new String[0];
        }
    }

    /** Null when the asset cannot be read. */
    public static byte[] readAsset(Context ctx, String path) {
        try (InputStream in = ctx.getAssets().open(path)) {
            return readAll(in);
        } catch (IOException ex) {
            Log.d(TAG, "Read of asset " + path + ": " + ex.getMessage());
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    /** UTF-8 text of the file, or null when it is missing or cannot be read. */
    public static String readText(File file) {
        if (file == null) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            Log.d(TAG, "Read of " + file + ": " + ex.getMessage());
            return null;
        }
    }

    public static String readFileToString(File file) {
        return readText(file);
    }

    /** Writes the text as UTF-8 to the files dir. */
    public static boolean saveStringToFile(Context ctx, String text, String name) {
        try (OutputStream out = ctx.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException ex) {
            Log.d(TAG, "Save of " + name + ": " + ex.getMessage());
            return false;
        }
    }

    /** Null when the file is missing or holds no readable object. */
    public static Serializable readObjectFile(File file) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (Serializable) in.readObject();
        } catch (Exception ex) {
            Log.d(TAG, "Read of object " + file + ": " + ex.getMessage());
            return null;
        }
    }

    public static boolean saveObject(Serializable object, File file) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(object);
            return true;
        } catch (IOException ex) {
            Log.d(TAG, "Save of object " + file + ": " + ex.getMessage());
            return false;
        }
    }

    /** The firmware image file's version (readVersion of its first bytes); null when it has none. */
    public static Version readVersion(File file) {
        try (InputStream in = new FileInputStream(file)) {
            byte[] header = new byte[5];
            if (in.read(header) == header.length) {
                return readVersion(header);
            }
        } catch (Exception ex) {
            Log.d(TAG, "Version of " + file + ": " + ex.getMessage());
        }
        return null;
    }

    /**
     * The firmware image's version: byte 0 is the 0xAA marker that FirmwareUpdater checks, and the
     * version header (major, minor) follows it at byte 1. Null without the marker or when too
     * short for the header.
     */
    public static Version readVersion(byte[] image) {
        if (image.length < 5 || image[0] != (byte) 0xAA) {
            return null;
        }
        VersionHeader vh = VersionHeader.parse(Arrays.copyOfRange(image, 1, 5));
        return new Version(vh.getMajorVersion(), vh.getMinorVersion());
    }

    /** 0 when the duration cannot be read. */
    public static int getAudioDurationMs(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null ? Integer.parseInt(duration) : 0;
        } catch (Exception ex) {
            Log.d(TAG, "Duration of " + file + ": " + ex.getMessage());
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ex) {
                Log.d(TAG, "Release: " + ex.getMessage());
            }
        }
    }

    /** Extracts the zip into dir/&lt;zip file name&gt;/. */
    public static boolean extractZip(Context ctx, File zip, File dir) {
        File target = new File(dir, zip.getName());
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            String root = target.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(target, entry.getName());
                if (!out.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Zip entry outside target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    out.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(out)) {
                        copy(in, os);
                    }
                }
            }
            return true;
        } catch (IOException ex) {
            Log.d(TAG, "Extract of " + zip + ": " + ex.getMessage());
            return false;
        }
    }

    /** Writes the stream to the files dir under name and closes it. */
    public static void importStream(Context ctx, InputStream stream, String name) throws IOException {
        try (InputStream in = stream; OutputStream out = ctx.openFileOutput(name, Context.MODE_PRIVATE)) {
            copy(in, out);
        }
    }

    public static void importFile(Activity activity, InputStream stream, String name) throws IOException {
        importStream(activity, stream, name);
    }

    /** The display name the provider gives, else the last path segment. */
    public static String getDisplayName(Context ctx, Uri uri) {
        String name = null;
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = ctx.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            }
        }
        return name != null ? name : uri.getLastPathSegment();
    }

    public static String getFileName(Context ctx, Uri uri) {
        return getDisplayName(ctx, uri);
    }

    // ---------------------------------------------------------------- directories and cache

    public static void deleteContents(Context ctx, File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteContents(ctx, file);
                }
                file.delete();
            }
        }
    }

    public static void deleteDirectory(Context ctx, File dir) {
        deleteContents(ctx, dir);
        dir.delete();
    }

    public static void prepareDirectory(Context ctx, File dir) {
        dir.mkdirs();
    }

    /** Makes sure the external cache dir, where exported files go, exists. */
    public static void prepareCacheDir(Context ctx) {
        File dir = ctx.getExternalCacheDir();
        if (dir != null) {
            dir.mkdirs();
        }
    }

    public static void prepareCache(Context ctx) {
        prepareCacheDir(ctx);
    }

    /** Empties the external cache dir. */
    public static void clearCache(Context ctx) {
        File dir = ctx.getExternalCacheDir();
        if (dir != null) {
            deleteContents(ctx, dir);
        }
    }

    public static void playFile(File file) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(file.getAbsolutePath());
            player.setOnCompletionListener(MediaPlayer::release);
            player.prepare();
            player.start();
        } catch (Exception ex) {
            Log.d(TAG, "Play of " + file + ": " + ex.getMessage());
            player.release();
        }
    }

    /** E-mail sends a copy from the external cache, so external storage must be mounted. */
    public static boolean isEmailSupported() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    // ---------------------------------------------------------------- UI

    /**
     * An OK dialog on the UI thread. level: 0 information, 1 error, 2 warning (callers pass
     * Toast.LENGTH_SHORT/LENGTH_LONG for 0/1).
     */
    public static void showAlert(Activity activity, String title, String message, int level) {
        if (activity == null) {
            return;
        }
        int icon = level == 0 ? android.R.drawable.ic_dialog_info
                : level == 2 ? android.R.drawable.stat_sys_warning : android.R.drawable.ic_dialog_alert;
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setIcon(icon)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show());
    }

    public static void showAlertDialog(Activity activity, String title, String message, int level) {
        showAlert(activity, title, message, level);
    }

    public static void showDialog(Activity activity, String title, String message, int level) {
        showAlert(activity, title, message, level);
    }

    public static void showMessage(Activity activity, String title, String message, int level) {
        showAlert(activity, title, message, level);
    }

    public static void showMessageDialog(Activity activity, String title, String message, int level) {
        showAlert(activity, title, message, level);
    }

    public static int resolveThemeColor(Context ctx, int attr) {
        return ThemeColors.getThemeColor(ctx, attr, 0);
    }

    public static int resolveColorAttr(Context ctx, int attr) {
        return resolveThemeColor(ctx, attr);
    }

    public static void collapse(LinearLayout layout) {
        layout.setVisibility(View.GONE);
    }

    public static void expand(LinearLayout layout) {
        layout.setVisibility(View.VISIBLE);
    }

    // ---------------------------------------------------------------- calendar

    /**
     * Day of month of the week-th weekday (0 Sunday .. 6 Saturday) of month (1-12). A week past
     * the month's last such weekday, such as 5, gives the last one.
     */
    public static int getNthWeekdayOfMonth(int year, int month, int weekday, int week) {
        Calendar cal = new GregorianCalendar(year, month - 1, 1);
        int first = 1 + ((weekday + 1 - cal.get(Calendar.DAY_OF_WEEK)) + 7) % 7;
        int day = first + (week - 1) * 7;
        int last = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        while (day > last) {
            day -= 7;
        }
        return day;
    }

    public static int getDayOfMonth(int year, int month, int weekday, int week) {
        return getNthWeekdayOfMonth(year, month, weekday, week);
    }
}
