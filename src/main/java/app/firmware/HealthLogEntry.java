/*
 * Turns one raw log line into a timestamp plus message and renders that timestamp in 12-hour form,
 * either in the device's default zone or in UTC. Code and flags are never filled by parsing and
 * only change through their setters.
 */
package app.firmware;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HealthLogEntry
{
	private Date timestamp;
	private int code;
	private int flags;
	private String message;
	
	private final SimpleDateFormat localFormat;
	private SimpleDateFormat utcFormat = null;

	HealthLogEntry(){
		localFormat = new SimpleDateFormat("yyyy-MM-dd h:mm:ss a", Locale.US);
		utcFormat = new SimpleDateFormat("yyyy-MM-dd h:mm:ss a", Locale.US);
		utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Returns null for lines under 20 characters after CR/LF removal. Otherwise the first 19
	 * characters are read as a 24-hour date-time in the default zone, character 19 is skipped as a
	 * separator, and the rest becomes the message.
	 */
	public static HealthLogEntry parse(String  rawString){
		rawString = rawString.replaceAll("\\n|\\r", "");
		Log.d("HealthLogEntry","RawString: " +rawString);
		
		if (rawString.length() >=20){
			HealthLogEntry entry = new HealthLogEntry();
			SimpleDateFormat format =
					new SimpleDateFormat("yyyy-MM-dd H:mm:ss", Locale.US);


			try {
				entry.timestamp = format.parse(rawString.substring(0, 19));
				entry.message = rawString.substring(20);
			} catch (ParseException e) {
				// An unparseable prefix still yields an entry, with the whole line kept as its
				// message.
				entry.timestamp = null;
				entry.message = rawString;
			}
			
			return entry;
		} else {
			return null;
		}
	}

	public Date getTimestamp() {
		return timestamp;
	}

	/**
	 * A null timestamp gives a fixed dash placeholder instead of a formatted date.
	 */
	public String format2(boolean makeUtc){
		if (timestamp != null) {
			if (makeUtc)
				return utcFormat.format(timestamp);
			else
				return localFormat.format(timestamp);
		}
		else
			return "--/--/-- -:--:-- --";
	}

	public String getMessage() {
		return message;
	}

	public int getCode() {
		return code;
	}

	public int getFlags() {
		return flags;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}
}
