/*
 * Rebuilds comma-separated persistent disk metadata without the entries whose location names a
 * given unit number. Each entry is split on semicolons, and its third field is read as a key=value
 * location whose second colon-separated part is the unit number. Entries with a different unit
 * number are joined again with commas. Entries lacking "loc=" are dropped as well, and empty input
 * yields null.
 */
package com.solbevo.daas.cloneprep.common.util;

import com.solbevo.daas.cloneprep.common.CPLogger;

import org.apache.commons.lang3.StringUtils;

public class PersistentDiskMetadataParser {
   private static final CPLogger log = new CPLogger(PersistentDiskMetadataParser.class);
   private static final String COMMA_SEPARATOR = ",";
   private static final String SEMI_COLON_SEPARATOR = ";";

   public static String removeDiskForUnitNumber(String metadata, int unitNumber) {
      if (StringUtils.isEmpty(metadata)) {
         log.debug("Metadata for disk with unit number {} is empty", unitNumber);
         return null;
      }

      StringBuilder newPDMetadata = new StringBuilder();
      String[] disks = getDisksFromMetadata(metadata);
      for (String disk : disks) {
         if (disk.contains("loc=")) {
            String[] diskDetails = disk.split(SEMI_COLON_SEPARATOR);
            // Keeps everything after the first '=' of the third field, so "loc=T:2:x" gives
            // "T:2:x" and unit 2.
            String diskLocation = diskDetails[2].substring(diskDetails[2].indexOf("=") + 1);
            String[] diskLocationParts = diskLocation.split(":");
            // DiskLocation has format : <pedestalToken:unitNumber:diskNameSuffix>
            int diskUnitNumber = Integer.parseInt(diskLocationParts[1]);
            if (diskUnitNumber != unitNumber) {
               newPDMetadata.append(disk).append(COMMA_SEPARATOR);
            }
         }
      }

      // Strips the trailing comma. When no entry survives, the result is an empty string, not
      // null.
      if (newPDMetadata.length() > 0) {
         // For example, "a;b;loc=T:2:x,c;d;loc=T:3:y" with unit 3 leaves "a;b;loc=T:2:x".
         newPDMetadata.deleteCharAt(newPDMetadata.length() - 1);
      }

      return newPDMetadata.toString();
   }

   private static String[] getDisksFromMetadata(String metadata) {
      if (StringUtils.isEmpty(metadata)) {
         log.debug("PD Metadata for disks is empty");
         return null;
      }

      String[] disksEntries = metadata.split(COMMA_SEPARATOR);
      return disksEntries;
   }
}
