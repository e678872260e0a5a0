/*
 * Wraps one file from the device-update file list with its detected type, size, modified time and,
 * depending on type, a version, an audio duration or a block status, and builds the row text shown
 * for it. The File constructor does all of this up front: it maps the extension to a FileType,
 * checks firmware and bundle CRCs against FirmwareUpdater2, and reads the version or duration.
 * loadFiles builds entries for a directory listing, hands bundles to BundleLoader, filters by type
 * and device model, and can interleave placeholder header entries. updateFrom and mergeFrom later
 * overwrite the block message, device model and version in place.
 */
package app.firmware;

import android.content.Context;
import android.util.Log;

import com.weldelio.eng.polarafieldservice.R;

import app.model.ByteUtils;
import app.model.Version;

import app.ble.DeviceManager.DeviceModel;

import app.util.FileNames;

import app.io.FileComparators;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class FirmwareBundle implements Serializable {
   private FileType type;
   private File file;
   /**
    * True only for header entries made by the FileType constructor; those have no file, date or
    * length, so the file-based getters apply only to real entries.
    */
   private boolean placeholder;
   private Date modified;
   private long length;
   private Version version;
   /**
    * Holds the name returned for a blocked CRC, or a loader error message set by updateFrom; null
    * means no issue, which is what isUnblocked reports.
    */
   private String blockMessage;
   /**
    * Set once in the File constructor from the CRC lookup; mergeFrom and updateFrom change
    * blockMessage but never this flag.
    */
   private boolean blocked = false;
   private DeviceModel deviceModel;
   /**
    * Duration in milliseconds, filled only for Audio files and left at 0 otherwise.
    */
   private int audioLength;


   /**
    * Reads from disk right away, so building entries for a listing costs a full CRC pass over each
    * firmware or bundle file.
    */
   public FirmwareBundle(File file) {
      Log.d("FileDataInit", file.getName());
      this.file = file;
      // An extension with no FileType leaves type null, which loadFiles skips.
      type = FileType.fromExtension(getExtension());
      placeholder = false;
      deviceModel = DeviceModel.Unknown;
      modified = new Date(this.file.lastModified());
      length = getFile().length();

      // Firmware files are looked up by their CRC to see whether they are blocked.
      if (type == FileType.FirmwareCCU || type == FileType.FirmwarePBS || type == FileType.Bundle) {
         String crc32 = ByteUtils.crc32(this.file);
         // The CRC string is parsed as hexadecimal into a long; a non-null name from the lookup
         // marks the file as blocked and becomes its message.
         String nameForCrc = FirmwareUpdater2.getInstance().getNameForCrc(Long.parseLong(crc32, 16));
         blockMessage = nameForCrc;
         blocked = nameForCrc != null && true;
         if(blocked) {
            Log.d("FileData", "File Is Blocked: " + this.file.getName());
         }
      }

      // Only raw firmware images have a version read here; bundles get theirs later from
      // updateFrom or the two-argument constructor.
      if (type == FileType.FirmwareCCU || type == FileType.FirmwarePBS) {
         version = loadVersion();
      }
      else if (type == FileType.Audio) {
         audioLength = ByteUtils.getAudioDurationMs(file);
      }
   }

   /**
    * Builds a group header entry for loadFiles that carries only a type.
    */
   public FirmwareBundle(FileType fileType) {
      this.file = null;
      this.type = fileType;
      placeholder = true;
      deviceModel = DeviceModel.Unknown;
   }

   /**
    * Runs the full File constructor, then replaces any version it read with the given one.
    */
   public FirmwareBundle(File file, Version version) {
      this(file);
      this.version = version;
   }

   /**
    * Firmware and bundle rows show type, version, date and size only while blockMessage is null; a
    * blocked file shows the short warning string, and any other message, such as a loader error,
    * is shown as is.
    */
   private String buildDisplayText(Context ctx) {
      if (type == null) {
         return "Invalid File";
      }

      switch (type) {
         case FirmwarePBS:
         case FirmwareCCU:
         case Bundle:
            if ( blockMessage == null ) {
               return getTypeName() + "  |  " + getVersionText() + "  |  " + getDateText() + "  |  " + getSizeText();
            } else if ( isBlocked() ) {
               return ctx.getString(R.string.blocked_firmware_warning_short);
            } else {
               return blockMessage;
            }
         case Audio:
            return getDurationText() + "  |  " + getDateText() + "  |  " + getSizeText();
         default:
            return getDateText() + "  |  " + getSizeText();
      }
   }

   /**
    * Json and a null type both end at the unknown header.
    */
   public static int getHeaderResId(FileType type) {
      if (type == null)
         return R.string.filetype_header_unknown;

      switch (type) {
         case OldSettings:
         case Settings:
            return R.string.filetype_header_pbsSettings;
         case FirmwarePBS:
            return R.string.filetype_header_pbsFirmware;
         case FirmwareCCU:
            return R.string.filetype_header_ccuFirmware;
         case Audio:
            return R.string.filetype_header_audio;
         case Calendar:
            return R.string.filetype_header_calendar;
         case Bundle:
            return R.string.filetype_header_bundle;
         case PedApp:
            return R.string.filetype_header_pedapp;
      }
      return R.string.filetype_header_unknown;
   }

   private Version loadVersion() {
      if (type == FileType.FirmwareCCU || type == FileType.FirmwarePBS) {
         Version loaded = ByteUtils.readVersion(file);
         if ( loaded != null ) {
            return loaded;
         }
      }
      return null;
   }

   /**
    * One type and one model means loadFiles returns the filtered list without headers.
    */
   public static List<FirmwareBundle> loadBundles(Context context, File[] files, DeviceModel dev) {

      FileType[] types = {FileType.Bundle};
      DeviceModel[] models = {dev};
      return loadFiles(context, files, types, models);
   }

   public static List<FirmwareBundle> loadOfType(Context ctx, File[] files, FileType type) {
      // With no device models, the filter in loadFiles could keep no bundle, so an empty list is
      // returned directly.
      if ( type == FileType.Bundle ) {
         return new LinkedList<>();
      }
      FileType[] types = {type};
      DeviceModel[] models = {};
      return loadFiles(ctx, files, types, models);
   }

   public static List<FirmwareBundle> loadFiles(Context ctx, File[] files, FileType[] types, DeviceModel[] dev) {
      // Sorts the caller's array in place before any entries are built.
      Arrays.sort(files, FileComparators.DEFAULT_ORDER);

      List<FirmwareBundle> firmwareBundles = new ArrayList<>();
      for (File file : files) {
         FirmwareBundle firmwareBundle = new FirmwareBundle(file);
         // Files whose extension maps to no FileType are dropped here, before filtering.
         if (firmwareBundle.getType() == null) {
            continue;
         }

         if (firmwareBundle.getType() == FileType.Json) {
            continue; // A manifest file was found.
         }

         firmwareBundles.add(firmwareBundle);

         if (firmwareBundle.getType() == FileType.Bundle) {
            // Load or extract the bundle.
            BundleLoader.loadOrExtract(ctx, firmwareBundle);
         }
      }

      // This order is kept within each requested type and model in the filtered result.
      Collections.sort(firmwareBundles, new FirmwareItemComparator());

      if ( dev == null ) {
         dev = new DeviceModel[0];
      }

      List<FirmwareBundle> filtered = new ArrayList<>();

      // Keep the requested types; bundles are matched by device model.
      for(FileType type: types) {
         if ( type == FileType.Bundle ) {

            // Models are walked in the given order, so bundles are grouped by model; a model
            // listed twice adds its bundles twice.
            for(DeviceModel model: dev) {
               for (FirmwareBundle item : firmwareBundles) {
                  if ((item.type == FileType.Bundle) && (item.deviceModel == model)) {
                     filtered.add(item);
                  }
               }
            }
         }
         else {
            for (FirmwareBundle item : firmwareBundles) {
               if (item.type == type) {
                  filtered.add(item);
               }
            }
         }
      }

      // With at most one type and one model no headers are added; for example, loadBundles always
      // returns here.
      if (types.length <= 1 && dev.length <= 1) {
         return filtered;
      }

      // Insert a placeholder header before each group of one type.
      Collections.sort(filtered, new FirmwareItemComparator());
      // A header is added before the first item and at each change of type; for example, a sorted
      // list s1, s2, a1 of Settings and Audio becomes header Settings, s1, s2, header Audio, a1.
      List<FirmwareBundle> decorated = new ArrayList<>();
      FileType group = null;

      for (FirmwareBundle item : filtered) {
         if (group == null) {
            group = item.getType();
            decorated.add(new FirmwareBundle(group));
         } else if (group != item.getType()) {
            group = item.getType();
            decorated.add(new FirmwareBundle(group));
         }
         decorated.add(item);
      }
      return decorated;
   }


   /**
    * Merges only when the other entry is for the same file with the same length; a non-empty block
    * message replaces this one, while device model and version are copied even when null. The
    * argument must be a FirmwareBundle or the cast throws ClassCastException.
    */
   public void mergeFrom(Serializable other) {
      FirmwareBundle data = (FirmwareBundle) other;
      if(!data.file.equals(file)) {
         return;
      }
      if(data.length != length) {
         return;
      }

      if ( data.blockMessage != null && !data.blockMessage.isEmpty() ) {
         this.blockMessage = data.blockMessage;
      }
      this.deviceModel = data.deviceModel;
      this.version = data.version;
   }

   /**
    * For a bundle, its cache directory is emptied and removed first; the return value reports only
    * whether the file itself was deleted.
    */
   public boolean delete(Context ctx) {
      if (type == FileType.Bundle) {
         File dir = getCacheFile(ctx);
         if(dir.exists()) {
            ByteUtils.deleteContents(ctx, dir);
            if (!dir.delete()) {
               Log.d("FileData", "Unable to delete cached bundle directory.");
            }
         }

      }
      return file.delete();
   }

   /**
    * For example, 1500 ms gives "1.50 sec"; non-audio entries and durations of 0 or less give
    * "Invalid File".
    */
   public String getDurationText() {
      if (type != FileType.Audio) {
         return "Invalid File";
      }
      if (audioLength <= 0) {
         return "Invalid File";
      }
      double seconds = audioLength / 1000.0;
      return String.format(Locale.US, "%04.2f sec", seconds);
   }

   /**
    * The cache entry is named after the file inside the app cache directory, so x.pfw maps to
    * cacheDir/x.pfw.
    */
   public File getCacheFile(Context ctx) {
      return new File(ctx.getCacheDir(), this.file.getName());
   }

   public DeviceModel getDeviceModel() {
      return deviceModel;
   }

   /**
    * type must be non-null, because a switch on a null enum throws NullPointerException; a
    * bundle's name comes from its device model, and Unknown gives "Error".
    */
   public String getTypeName() {
      switch (type) {
         case OldSettings:
         case Settings:
            return "Settings";
         case FirmwarePBS:
            return "iNav";
         case FirmwareCCU:
            return "iCCU";
         case Audio:
            return "Audio Msg";
         case Calendar:
            return "Calendar";
         case Bundle:
            switch (deviceModel) {
               case iNS:
                  return "iNS";
               case PedScout:
                  return "PedScout";
               case iNX:
                  return "iNX";
               default:
                  return "Error";
            }
         case PedApp:
            return "PedApp";
      }
      return "Error";
   }

   public String getExtension() {
      return FileNames.getExtension(file.getName());
   }


   public File getFile() {
      return file;
   }


   /**
    * Bytes are divided by 1024 and printed with grouping, so 1,536,000 bytes gives "1,500.00 KB".
    */
   public String getSizeText() {
      double length = this.length / 1024.0;
      return String.format(Locale.US, "%1$,.2f KB", length);
   }


   public FileType getType() {
      return type;
   }


   public String getVersionText() {
      if (version == null)
         return "Invalid File";


      return "v" + version;

   }


   public String getBaseName() {
      return FileNames.getBaseName(file.getName());
   }


   /**
    * Formats the last-modified time as month/day/year with a 12-hour clock and AM/PM marker in the
    * US locale.
    */
   public String getDateText() {
      SimpleDateFormat fmt = new SimpleDateFormat("M/dd/yyyy, h:mm:ss a", Locale.US);
      return fmt.format(modified);
   }

   public String getDisplayText(Context ctx) {
      return buildDisplayText(ctx);
   }

   public Version getVersion() {
      return version;
   }


   public boolean isBlocked() {
      return blocked;
   }

   public boolean isPlaceholder() {
      return placeholder;
   }

   /**
    * Not the inverse of isBlocked: a loader error message makes this false while isBlocked stays
    * false.
    */
   public boolean isUnblocked() {
      return blockMessage == null;
   }

   /**
    * Overwrites the block message, device model and version from the loader and its manifest;
    * getManifest must return non-null or this throws.
    */
   public void updateFrom(BundleLoader loader) {
      this.blockMessage = loader.getErrorMessage();
      this.deviceModel = loader.getManifest().getDeviceType();
      this.version = loader.getManifest().getVersion();
   }


   /**
    * Each constant is paired with the lowercase extension that fromExtension matches exactly.
    */
   public enum FileType {
      OldSettings("pcf"),
      Settings("inavcfg"),
      FirmwareCCU("ic3"),
      FirmwarePBS("in3"),
      Audio             ("ogg"),
      Calendar            ("pcal"),
      Bundle             ("pfw"),
      PedApp("pedapp"),
      Json("json");

      private final String extension;

      FileType(String extension) {
         this.extension = extension;
      }

      /**
       * Takes a whole file name and checks its suffix, so "a.ogg" passes but a bare "ogg" does
       * not.
       */
      public static boolean isValidExtension(String extension) {
         Log.d("FileType", "isExtensionValid: " + extension);
         return extension.endsWith("." + FileType.OldSettings.getExtension()) ||
               extension.endsWith("." + FileType.Settings.getExtension()) ||
               extension.endsWith("." + FileType.FirmwareCCU.getExtension()) ||
               extension.endsWith("." + FileType.FirmwarePBS.getExtension()) ||
               extension.endsWith("." + FileType.Audio.getExtension()) ||
               extension.endsWith("." + FileType.Bundle.getExtension()) ||
               extension.endsWith("." + FileType.PedApp.getExtension()) ||
               extension.endsWith("." + FileType.Json.getExtension());
      }

      /**
       * Matching is exact and case-sensitive, so "IC3" returns null.
       */
      public static FileType fromExtension(String extension) {
         if (extension.equals(FileType.Settings.getExtension()))
            return FileType.Settings;
         if (extension.equals(FileType.OldSettings.getExtension()))
            return FileType.OldSettings;
         if (extension.equals(FileType.FirmwareCCU.getExtension()))
            return FileType.FirmwareCCU;
         if (extension.equals(FileType.FirmwarePBS.getExtension()))
            return FileType.FirmwarePBS;
         if (extension.equals(FileType.Audio.getExtension()))
            return FileType.Audio;
         if (extension.equals(FileType.Calendar.getExtension()))
            return FileType.Calendar;
         if (extension.equals(FileType.Bundle.getExtension()))
            return FileType.Bundle;
         if (extension.equals(FileType.PedApp.getExtension()))
            return FileType.PedApp;
         if (extension.equals(FileType.Json.getExtension()))
            return FileType.Json;
         return null;
      }

      public String getExtension() {
         return extension;
      }
   }

}
