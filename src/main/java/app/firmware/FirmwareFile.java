/*
 * Holds one payload with its file name, the file type it is streamed as, its firmware category and
 * a destination string. It can be built from a file on disk or from bytes already in memory. The
 * file constructor reads every byte when the object is built. A read failure is not thrown: its
 * message goes into the error field and data stays null. Callers should check getError after using
 * that constructor. getExtension on the nested enum gives the file extension for each category.
 */
package app.firmware;

import app.ble.FileStreamMessage.FileType;
import app.io.FileUtils;

import java.io.File;

public class FirmwareFile {

    private byte[] data;
    private String fileName, error, destination;
    private FileType fileType;
    private FirmwareType firmwareType;

    public FirmwareFile(File f, FileType type, FirmwareType firmwareType, String destination) {
        this.fileType = type;
        this.firmwareType = firmwareType;
        this.destination = destination;
        try {
            // The name is taken before the read, so a failed read still leaves a usable file name.
            this.fileName = f.getName();
            this.data = FileUtils.readBytes(f);
        } catch (Exception ex) {
            // The exception stops here, and error keeps its message as the only record that the
            // read failed.
            error = ex.getMessage();
            ex.printStackTrace();
        }
    }

    public FirmwareFile(byte[] file, String fileName, FileType type, FirmwareType firmwareType, String destination) {
        this.data = file;
        this.fileName = fileName;
        this.fileType = type;
        this.firmwareType = firmwareType;
        this.destination = destination;
    }

    public byte[] getData() {
        return data;
    }

    public String getDestination() {
        return destination;
    }

    public String getFileName() {
        // A null or empty name is shown as "No-Filename", while toString still prints the raw
        // field.
        return fileName != null && fileName.length() > 0 ? fileName : "No-Filename";
    }

    public String getError() {
        return error;
    }

    public FirmwareType getFirmwareType() {
        return firmwareType;
    }

    public FileType getFileType() {
        return fileType;
    }

    @Override
    public String toString() {
        // Calls name() on both enum fields, so toString needs fileType and firmwareType to be
        // non-null; a null data array prints as "null" instead of a byte count.
        return "File: " + fileName + " | Bytes: " + (data != null ? String.valueOf(data.length) : "null") + " | FileType: " + fileType.name() + " | Extension: " + firmwareType.name() + " | Dest: " + destination;
    }

    public enum FirmwareType {
        iNavFirmware, iCcuFirmware, plcFirmware, firmwareBundle, innovaBundle, audioFile, manifestFile, dataFile, binaryFile, other;

        /**
         * Each category except other has its own case; other takes the default branch.
         */
        public String getExtension() {
            switch (this) {
                case iNavFirmware:
                    return "in3";
                case iCcuFirmware:
                    return "ic3";
                case plcFirmware:
                    return "plc";
                case firmwareBundle:
                    return "pfw";
                case innovaBundle:
                    return "ips";
                case audioFile:
                    return "ogg";
                case manifestFile:
                    return "manifest";
                case dataFile:
                    return "dat";
                case binaryFile:
                    return "bin";
                default:
                    return "";
            }
        }

    }
}
