package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.Assert;

import org.apache.commons.lang3.StringUtils;

/**
 * Guest info of virtual machine.
 */
public class GuestInfo {

   private String guestFullName;
   private String computerHostName;
   private GuestOsType guestOs;
   private String toolsRunningStatus;

   private static final String SS_GUEST_ID = "config.guestId";


  /**
   * Set of supported OS types to be managed.
   */
   public static enum GuestOsType {
      // Other OS type
      Other("other"),
      // Windows XP family of OS
      WindowsXP("winXP"),
      // Windows Vista family of OS
      WindowsVista("winVista"),
      // Windows 7 family of OS
      Windows7("windows7");

      private final String guestId;

      private GuestOsType(String id) {
         // Stored lowercase because getOsType lowercases its input before matching, e.g. "winXP"
         // is kept as "winxp".
         guestId = id.toLowerCase();
      }

      public String guestId() {
         return guestId;
      }
   }

   // GuestIds
   private static final String WINXP_GUEST_ID = "winXP";
   private static final String WINVISTA_GUEST_ID = "winVista";
   private static final String WIN7_GUEST_ID = "windows7";

   public GuestInfo() {}

   /**
    * Populate guest info from the vim
    *
    * @param guestInfo
    */
   public GuestInfo(com.vmware.vim25hic.GuestInfo guestInfo) {
      Assert.notNull(guestInfo, "Guest info should not be null.");
      this.guestFullName = guestInfo.getGuestFullName();
      this.guestOs = getOsType(guestInfo.getGuestId());
      this.computerHostName = guestInfo.getHostName();
      // Keeps only the text before the first dot, e.g. "desk01.corp.local" becomes "desk01".
      if (this.computerHostName != null &&
          StringUtils.contains(computerHostName, ".")) {
         this.computerHostName =
               StringUtils.substringBefore(this.computerHostName, ".");
      }
      this.toolsRunningStatus =  guestInfo.getToolsVersionStatus();
   }

   /**
    * Get guest os type.
    * @return GuestOsType.
    */
   public GuestOsType getGuestOS() {
      return this.guestOs;
   }

   /**
    * Get tools running status.
    * @return VM tools version status.
    */
   public String getToolsRunningStatus() {
     return this.toolsRunningStatus;
   }

   /**
    * Get computer host name.
    * @return computer host name.
    */
   public String getComputerHostName() {
      return this.computerHostName;
   }

   public String getGuestFullName() {
      return this.guestFullName;
   }

   /**
    * Uses the snapshot's config.guestId property; a null or empty value yields Other.
    */
   public static GuestOsType getOsTypeFromShapshot(
         IVcConnection vcConn, String snapshotMoId)
               throws CPVcSubsystemException,
                      CPVcException {
      String guestId =
            vcConn.getSingleProperty(snapshotMoId,
                  MoType.SNAPSHOT,
                  SS_GUEST_ID,
                  String.class);
      return getOsType(guestId);
   }

   /**
    * Case-insensitive prefix match, e.g. "windows7_64Guest" gives Windows7. A null or empty id, or
    * one matching no prefix, gives Other. If several prefixes match, the last in declaration order
    * wins.
    */
   public static GuestOsType getOsType(String guestId) {
      GuestOsType result = GuestOsType.Other;
      if (StringUtils.isNotEmpty(guestId)) {
         guestId = guestId.toLowerCase();
         for (GuestOsType v : GuestOsType.values()) {
            if (guestId.startsWith(v.guestId())) {
               result = v;
            }
         }
      }
      return result;
   }

}
