/*
 * Holds a street name split into an optional prefix, base and suffix, any of which may be null or
 * empty. displayName joins the non-empty parts with single spaces. abbreviatedName does the same
 * after passing prefix and suffix through StreetSuffixes.abbreviate. describe gives a bracketed
 * key form with null parts shown as empty text. The parcel layout is the three strings in prefix,
 * base, suffix order, the same layout Street writes and reads for its name.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class StreetName implements Parcelable {

    public static final Creator<StreetName> CREATOR = new Creator<StreetName>() {
        @Override
        public StreetName createFromParcel(Parcel in) {
            return new StreetName(in);
        }

        @Override
        public StreetName[] newArray(int size) {
            return new StreetName[size];
        }
    };

    private String prefix;
    private String base;
    private String suffix;

    public StreetName(Parcel in) {
        prefix = in.readString();
        base = in.readString();
        suffix = in.readString();
    }

    public StreetName(String prefix, String base, String suffix) {
        this.prefix = prefix;
        this.base = base;
        this.suffix = suffix;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public StreetName copy() {
        return new StreetName(prefix, base,suffix);
    }

    public String getBase() {
        return base;
    }

    public String displayName() {
        StringBuilder b = new StringBuilder();
        if(prefix != null && prefix.length() > 0) {
            b.append(prefix);
        }
        if(base != null && base.length() > 0) {
            // The space is added only when something comes before it, so (null, "Main", "St")
            // gives "Main St" with no leading space.
            if(b.length() > 0) {
                b.append(" ");
            }
            b.append(base);
        }
        if(suffix != null && suffix.length() > 0) {
            if(b.length() > 0) {
                b.append(" ");
            }
            b.append(suffix);
        }
        return b.toString();
    }

    public String getPrefix() {
        return prefix;
    }

    public String abbreviatedName() {
        StringBuilder b = new StringBuilder();
        if(prefix != null && prefix.length() > 0) {
            b.append(StreetSuffixes.abbreviate(prefix));
        }
        // A space is appended after any non-empty text unless one is already there, and the final
        // trim removes the trailing one. For example, (null, "Main", null) becomes "Main " and
        // then "Main".
        if(b.length() > 0 && !b.toString().endsWith(" ") && b.length() > 0) {
            b.append(" ");
        }
        if(base != null && base.length() > 0) {
            b.append(base);
        }
        if(b.length() > 0 && !b.toString().endsWith(" ") && b.length() > 0) {
            b.append(" ");
        }
        if(suffix != null && suffix.length() > 0) {
            b.append(StreetSuffixes.abbreviate(suffix));
        }
        return b.toString().trim();
    }

    public String getSuffix() {
        return suffix;
    }

    public void setBase(String base) {

        this.base = base;
    }

    public void setPrefix(String prefix) {

        this.prefix = prefix;
    }

    public void setSuffix(String suffix) {

        this.suffix = suffix;
    }

    public String describe() {
        String pre = (prefix == null) ? "" : prefix;
        String bse = (base == null) ? "" : base;
        String suf = (suffix == null) ? "" : suffix;
        // Example: (null, "Main", "St") gives "name{[][Main][St]}".
        return "name{[" + pre + "][" + bse + "][" + suf + "]}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(prefix);
        dest.writeString(base);
        dest.writeString(suffix);
    }
}
