package com.solbevo.daas.cloneprep.vcsubsystem;

import com.solbevo.daas.cloneprep.common.CPVcException;
import com.solbevo.daas.cloneprep.common.CPVcSubsystemException;
import com.solbevo.daas.cloneprep.common.util.Assert;

import org.apache.commons.lang3.StringUtils;

/**
 * Class that holds the guest machine related info like host name, OS type, etc.
 *
 */
public class GuestInfo {

   /**
    * The Guest OS type.
    */
   public enum GuestOsType {
      /**
       * Unknown guest type.
       */
      Other("other"),
      /**
       * Windows XP guest type.
       */
      WindowsXP("winXP"),
      /**
       * Windows Vista guest type.
       */
      WindowsVista("winVista"),
      /**
       * Windows 7 guest type.
       */
      Windows7("windows7"),;
      /**
       * The guest ID.
       */
      private final String guestId;

      /**
       * Constructor.
       * @param id The guest ID
       */
      GuestOsType(final String id) {
         // Stored lowercased so getOsType can match a lowercased input: "winXP" becomes "winxp".
         this.guestId = id.toLowerCase();
      }

      /**
       * Returns the String representation of guest ID.
       * @return The guest ID for this guest OS type
       */
      public String guestId() {
         return guestId;
      }
   }

   /**
    * Snapshot property holding the guest ID.
    */
   private static final String SS_GUEST_ID = "config.guestId";
   private static final String WINXP_GUEST_ID = "winXP";
   private static final String WINVISTA_GUEST_ID = "winVista";
   private static final String WIN7_GUEST_ID = "windows7";
   private String guestFullName;
   private String computerHostName;
   private GuestOsType guestOs;
   private String toolsRunningStatus;

   /**
    * Constructor.
    */
   public GuestInfo() {
      super();
   }

   /**
    * Constructor.
    * @param info Guest information.
    */
   public GuestInfo(final com.solbevo.vim25hic.GuestInfo info) {
      super();
      Assert.notNull(info, "Guest info should not be null.");
      this.guestFullName = info.getGuestFullName();
      // A null or empty guest ID maps to Other.
      this.guestOs = GuestInfo.getOsType(info.getGuestId());
      this.computerHostName = info.getHostName();

      // Only the first dotted label is kept: "pc1.a.b" becomes "pc1". A null host name stays null.
      if (this.computerHostName != null
          && StringUtils.contains(this.computerHostName, ".")) {
         this.computerHostName =
            StringUtils.substringBefore(this.computerHostName, ".");
      }

      this.toolsRunningStatus = info.getToolsVersionStatus();
   }

   /**
    * Get the guest OS type.
    * @return Guest OS type.
    */
   public GuestOsType getGuestOS() {
      return guestOs;
   }

   /**
    * Get tools running status string.
    * @return Tools running status.
    */
   public String getToolsRunningStatus() {
      return this.toolsRunningStatus;
   }

   /**
    * Gets the guest computer name.
    * @return Guest computer name.
    */
   public String getComputerHostName() {
      return this.computerHostName;
   }

   /**
    * Gets the full name of the guest OS.
    * @return The full name of the guest.
    */
   public String getGuestFullName() {
      return guestFullName;
   }

   /**
    * Get the guestId property from a VirtualMachineSnapshot
    * And return the GuestOsType matching the type in the snapshot.
    */
   public static GuestOsType getOsTypeFromShapshot(
      final IVcConnection vcConnection,
      final String snapshotMoId)
      throws CPVcSubsystemException, CPVcException {

      // Reads config.guestId from the snapshot and applies the same prefix matching, so a null or
      // empty value gives Other.
      String guestId = vcConnection.getSingleProperty(snapshotMoId,
         MoType.SNAPSHOT, GuestInfo.SS_GUEST_ID, String.class);

      return GuestInfo.getOsType(guestId);
   }

   /**
    * Return the GuestOsType matching the guestId given.
    * @param guestId the GuestId to find
    * @return The GuestOsType or Other if it doesn't match any known one
    */
   public static GuestOsType getOsType(final String guestId) {

      // Default type.
      GuestOsType result = GuestOsType.Other;

      // A null or empty ID returns Other without scanning.
      if (StringUtils.isNotEmpty(guestId)) {
         // Normalize to lowercase.
         String normalizedGuestId = guestId.toLowerCase();

         // Determine OS type by matching the lowercase guest ID prefix;
         // iterating allows a case-insensitive prefix comparison.
         for (GuestOsType value : GuestOsType.values()) {
            // There is no break, so the last match in declaration order wins. "windows7_64Guest"
            // becomes "windows7_64guest", which matches Windows7. "winXPProGuest" matches
            // WindowsXP. An ID that starts with none of the prefixes stays Other.
            if (normalizedGuestId.startsWith(value.guestId())) {
               result = value;
            }
         }
      }

      return result;
   }
}
