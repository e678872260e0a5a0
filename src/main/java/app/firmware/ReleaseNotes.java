/*
 * Loads a JSON release-notes file for one firmware component and renders its entries as styled
 * Android text: a bold header per release, an optional red critical banner, and bulleted lines.
 * Loading runs load, then parseJson, then parseNote for each array element; failures along the way
 * are logged and become null results rather than exceptions. The query methods treat stored array
 * order as meaningful, taking the first entry as the latest release.
 */
package app.firmware;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;

import app.model.ByteUtils;
import app.model.Version;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseNotes {
    /**
     * Used only as the label at the start of each rendered header.
     */
    private final FirmwareComponent type;
    /**
     * May contain null slots for entries that failed to parse; the iterating methods skip them.
     */
    private final ReleaseNote[] notes;

    private ReleaseNotes(FirmwareComponent type, ReleaseNote[] notes) {
        this.type = type;
        this.notes = notes;
    }


    private static ReleaseNotes parseJson(String input) {
        ReleaseNotes obj = null;

        // Null or empty input returns null without logging.
        if (input != null && input.length() > 0) {
            try {
                JSONObject jsonData = new JSONObject(input);
                // Both keys are required: getString throws when either is missing, which lands in
                // the catch and returns null, even though the values are only logged.
                String jsonFileName = jsonData.getString("json_name");
                String jsonVersion = jsonData.getString("json_version");

                FirmwareComponent type = FirmwareComponent.fromName(jsonData.getString("type"));

                Log.d("ReleaseNotes", "Parsing json file " + jsonFileName + " -- verified version " + jsonVersion);

                JSONArray jsonArray = jsonData.getJSONArray("release_notes");
                ReleaseNote[] items = new ReleaseNote[jsonArray.length()];

                for (int index = 0; index < jsonArray.length(); ++index) {
                    // A malformed entry becomes a null element instead of failing the whole file.
                    items[index] = parseNote(jsonArray.getJSONObject(index));
                }

                // A null type from fromName discards the parsed notes and returns null.
                if (type != null)
                    obj = new ReleaseNotes(type, items);
            } catch (Exception err) {
                Log.d("ReleaseNotes", "Error parsing json: " + err.getMessage());
            }
        }

        return obj;
    }

    /**
     * Needs version, release_date, critical and a notes array; any missing or mistyped field makes
     * the whole entry null.
     */
    private static ReleaseNote parseNote(JSONObject jsonData) {
        ReleaseNote note;
        try {
            Version version = Version.parse(jsonData.getString("version"));

            String releaseDate = jsonData.getString("release_date");
            boolean critical = jsonData.getBoolean("critical");

            JSONArray jsonArray = jsonData.getJSONArray("notes");
            String[] releaseNotes = new String[jsonArray.length()];
            for (int index = 0; index < jsonArray.length(); ++index) {
                releaseNotes[index] = jsonArray.getString(index);
            }
            note = new ReleaseNote(version, releaseDate, critical, releaseNotes);
        }
        catch(Exception err) {
            Log.d("ReleaseNotesItem", "Error parsing JSONObject " + err.getMessage());
            note = null;
        }

        return note;
    }

    /**
     * Returns null when the name is null, when ByteUtils gives no file or no text, or when the
     * contents fail to parse.
     */
    public static ReleaseNotes load(Context context, String fileName) {
        ReleaseNotes releaseNotes = null;
        if (fileName != null) {
            File file = ByteUtils.getFile(context, fileName);
            if (file != null) {
                String jsonData = ByteUtils.readText(file);
                if (jsonData != null) {
                    releaseNotes = parseJson(jsonData);
                }
            }
        }
        return releaseNotes;
    }

    public CharSequence getAllText() {
        // Starts from an empty string so an absent or all-null list still returns non-null text.
        CharSequence textSoFar = "";
        if (notes != null) {
            for (ReleaseNote note : notes)
                if (note != null)
                    textSoFar = TextUtils.concat(textSoFar, note.toText(type));
        }
        return textSoFar;
    }

    public ReleaseNote getLatest() {
        // Relies on the file listing the newest release first; nothing here sorts the array.
        return (notes != null && notes.length > 0) ? notes[0] : null;
    }

    public CharSequence getLatestText() {
        ReleaseNote note = getLatest();
        return (note != null) ? note.toText(type) : "";
    }

    /**
     * Collects every note whose version is above the given one, in stored order. A null version
     * gives only the first note.
     */
    public CharSequence getTextFor(Version version) {
        CharSequence textSoFar = "";
        if (notes != null && notes.length > 0) {
            if (version != null) {
                for (ReleaseNote note : notes) {
                    // Every entry passing isAbove is appended, not only the first, in the file's
                    // order.
                    if (note != null && note.getVersion().isAbove(version))
                        textSoFar = TextUtils.concat(textSoFar, note.toText(type));
                }
            } else // simply chooses the latest release notes
                textSoFar = TextUtils.concat("", getLatestText());
        }
        return textSoFar;
    }

    /**
     * Scans until the first critical note that satisfies version.isBelow(note version). A null
     * version counts as critical whenever any notes exist.
     */
    public boolean hasCriticalUpdate(Version version) {
        boolean critical = false;
        if (notes != null && notes.length > 0) {
            if (version != null) {
                for (ReleaseNote note : notes) {
                    // A newer release that is not critical never sets the flag; null entries are
                    // skipped.
                    if (note != null && version.isBelow(note.getVersion()) &&
                            ReleaseNote.isCritical(note)) {
                        critical = true;
                        break;
                    }
                }
            } else
                critical = true;
        }
        return critical;
    }

    public static class ReleaseNote {
        private final Version version;
        private final String releaseDate;
        /**
         * Filled from getBoolean, so it is never null here; isCritical and toText unbox it
         * directly.
         */
        private final Boolean critical;
        private final String[] notes;

        private static final int CRITICAL_COLOR = Color.rgb(99, 0, 0);

        ReleaseNote(Version version, String releaseDate, Boolean critical, String[] notes)
        {
            this.version = version;
            this.releaseDate = releaseDate;
            this.critical = critical;
            this.notes = notes;
        }

        static Boolean isCritical(ReleaseNote note) {
            return note.critical;
        }

        /**
         * Removes every "- " in a line, not just a leading one, then appends a newline so each
         * line becomes its own bulleted paragraph.
         */
        private CharSequence buildBulletList() {
            SpannableStringBuilder bulletList = new SpannableStringBuilder();

            for (String note : notes) {
                String text = note.replace("- ", "");
                text += "\n";
                SpannableString spanString = new SpannableString(text);
                BulletSpan bulletSpan = new BulletSpan(18);

                // API 28 and above accept a bullet colour and radius; older versions get the
                // default bullet with only the 18-pixel gap.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    bulletSpan = new BulletSpan(18, 0xFF888888, 8);
                }
                spanString.setSpan(bulletSpan, 0, spanString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                bulletList.append(spanString);
            }

            // The blank line separates this release from the next when releases are concatenated.
            bulletList.append("\n");
            return bulletList;
        }

        public CharSequence toText(FirmwareComponent type) {
            String releaseInfoHeader = type.toString() + " Firmware v" + version + " (" + releaseDate +")\n";
            SpannableString releaseInfo = new SpannableString(releaseInfoHeader);
            releaseInfo.setSpan(new StyleSpan(Typeface.BOLD), 0, releaseInfoHeader.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            CharSequence releaseText = releaseInfo;
            if (critical) {
                SpannableString updateCriticalNote = new SpannableString("-- CRITICAL UPDATE --\n");
                // 22 is the length of the banner text including its newline, so both spans cover
                // the whole banner.
                updateCriticalNote.setSpan(new StyleSpan(Typeface.BOLD), 0, 22, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                updateCriticalNote.setSpan(new ForegroundColorSpan(CRITICAL_COLOR), 0, 22, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                releaseText = TextUtils.concat(releaseInfo, updateCriticalNote);
            }

            return TextUtils.concat(releaseText, buildBulletList());
        }


        public String getReleaseDate() {
            return releaseDate;
        }
        public Version getVersion() {
            return version;
        }
    }
}
