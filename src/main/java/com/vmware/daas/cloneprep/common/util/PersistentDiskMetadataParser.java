package com.vmware.daas.cloneprep.common.util;

import com.vmware.daas.cloneprep.common.CPLogger;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class for operating on Persistent disks
 *
 */

public class PersistentDiskMetadataParser {
   private static final CPLogger log = new CPLogger(PersistentDiskMetadataParser.class);

   private static final String COMMA_SEPERATOR = ",";

   private static final String SEMI_COLON_SEPERATOR = ";";

   /**
    * Removes the disk metadata for unit number. Entries without a location are dropped as well.
    *
    * @param metadata    - metadata containing persistent disks info
    * @param unitNumber  - disk unit number
    *
    * @return new metadata after removing the specified disk
    */
   public static String removeDiskForUnitNumber(String metadata, int unitNumber) {
      // An empty or null input returns null, not an empty string. Entries without a loc= field are
      // dropped from the result.
      if (StringUtils.isEmpty(metadata)) {
         log.debug("Metadata for disk with unit number {} is empty", unitNumber);
         return null;
      }
      StringBuilder newPDMetadata = new StringBuilder();
      String[] disks = getDisksFromMetadata(metadata);

      for (String disk : disks) {
         // An entry with loc= must have at least three ';' fields, and the third must end in
         // "<x>:<unit>". For example, the third field "loc=0:2" gives unit number 2.
         if (disk.contains("loc=")) {
            String[] diskDetails = disk.split(SEMI_COLON_SEPERATOR);
            String diskLocation = diskDetails[2].substring(diskDetails[2].indexOf("=") + 1);
            String[] diskLocationParts = diskLocation.split(":");
            int diskUnitNumber = Integer.parseInt(diskLocationParts[1]);
            if (diskUnitNumber != unitNumber) {
               newPDMetadata.append(disk).append(COMMA_SEPERATOR);
            }
         }
      }
      // Drops the trailing separator left by the loop. If every disk was removed, the result is ""
      // rather than null.
      if (newPDMetadata.length() > 0) {
         newPDMetadata.deleteCharAt(newPDMetadata.length() - 1);
      }
      return newPDMetadata.toString();

   }

   /**
    * Retrieves individual disk entries from the collection of entries
    * @param metadata  - disks metadata
    * @return array of disks metadata
    */
   private static String[] getDisksFromMetadata(String metadata) {
      if (StringUtils.isEmpty(metadata)) {
         log.debug("PD Metadata for disks is empty");
         return null;
      }
      String[] disksEntries = metadata.split(PersistentDiskMetadataParser.COMMA_SEPERATOR);
      return disksEntries;
   }
}
