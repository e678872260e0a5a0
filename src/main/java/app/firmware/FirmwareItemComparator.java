/*
 * Orders FirmwareBundle items, first by the extension of their file type and then by name. Bundles
 * use the device model name as their name; other items use the file name. A null item, or an item
 * with a null type, compares as equal to anything.
 */
package app.firmware;

import java.util.Comparator;

class FirmwareItemComparator implements Comparator<FirmwareBundle> {
    @Override
    public int compare(FirmwareBundle firmwareItem1, FirmwareBundle firmwareItem2) {

        int result;
        String title1;
        String title2;

        if (firmwareItem1 == null || firmwareItem2 == null || firmwareItem1.getType() == null || firmwareItem2.getType() == null) {
            result = 0;
        } else {
            // This is a plain string comparison, so the order between types follows the extension
            // text.
            result = firmwareItem1.getType().getExtension().compareTo(firmwareItem2.getType().getExtension()); // sort by type
            if (result == 0) {
                // Only the first item's type is checked, because both extensions are already equal
                // at this point.
                if (firmwareItem1.getType() == FirmwareBundle.FileType.Bundle) {
                    title1 = firmwareItem1.getDeviceModel().name();
                    title2 = firmwareItem2.getDeviceModel().name();
                } else {
                    title1 = firmwareItem1.getFile().getName();
                    title2 = firmwareItem2.getFile().getName();
                }
                result = title1.compareTo(title2);  // then sort by name
            }
        }

        return result;
    }
}
