// Stand-in for the product's desktop tracker (no registry serves it): a cache of what the pod's agents report; written from its callers.
package com.vmware.vdi.desktoptracker;

import com.vmware.vdi.adamwrapper.objects.SVIConstants;

import java.util.Date;
import java.util.List;
import java.util.Map;

/** What the tracker knows of a managed virtual machine. */
public class VmInformation extends MachineInformation {

   public enum VmState {
      CLONING, CLONINGERROR, CUSTOMIZING, DELETING, ERROR, LOGOUT, MAINTENANCE, MAINTENANCE_ADMIN, PRE_PROVISIONED,
      READY, UNDEFINED;
   }

   public enum CbrcStatus {
      ENABLED, DISABLED, ERROR;
   }

   private String forensicHolderSid;
   private boolean poweredOn;
   private String sviVmParentVM;
   private String sviVmSnapshot;
   private boolean beingCloned;
   private boolean cloningError;
   private boolean customizing;
   private boolean deleting;
   private boolean beingMaintained;
   private boolean inError;
   private boolean vmSuspended;
   private boolean dirtyForNewSessions;
   private boolean available;
   private boolean inTransition;
   private String moid;
   private Map<String, String> networkLabelsByNic;
   private CbrcStatus cbrcStatus;
   private boolean missing;
   private boolean holdCustomization;
   private String vmPath;
   private String vmCreated;
   private String vmCloneError;
   private long vmCloneErrorTime;
   private VmState state;
   private boolean suspended;
   private List<String> dataDiskDn;
   private String sviParentVm;
   private String sviSnapshot;
   private String sviPendingParentVm;
   private String sviPendingSnapshot;
   private Date sviLastRefreshTime;
   private SVIConstants.SviOperation sviPendingOperation;
   private SVIConstants.SviOperationPolicy sviPendingAutoRefreshPolicy;
   private SVIConstants.SviOperationStatus sviOperationStatus;
   private String sviCurrentIMStreamDN;
   private String sviCurrentIMTagDN;
   private String sviPendingIMStreamDN;
   private String sviPendingIMTagDN;

   public boolean isPoweredOn() {
      return poweredOn;
   }

   public String getSviVmParentVM() {
      return sviVmParentVM;
   }

   public String getSviVmSnapshot() {
      return sviVmSnapshot;
   }

   public boolean isBeingCloned() {
      return beingCloned;
   }

   public boolean isCloningError() {
      return cloningError;
   }

   public boolean isCustomizing() {
      return customizing;
   }

   public boolean isDeleting() {
      return deleting;
   }

   public boolean isBeingMaintained() {
      return beingMaintained;
   }

   public boolean isInError() {
      return inError;
   }

   public boolean isVmSuspended() {
      return vmSuspended;
   }

   public boolean isDirtyForNewSessions() {
      return dirtyForNewSessions;
   }

   public boolean isAvailable() {
      return available;
   }

   public boolean isInTransition() {
      return inTransition;
   }

   public String getMoid() {
      return moid;
   }

   public Map<String, String> getNetworkLabelsByNic() {
      return networkLabelsByNic;
   }

   public CbrcStatus getCbrcStatus() {
      return cbrcStatus;
   }

   public boolean isMissing() {
      return missing;
   }

   public boolean isHoldCustomization() {
      return holdCustomization;
   }

   public String getVmPath() {
      return vmPath;
   }

   public String getVmCreated() {
      return vmCreated;
   }

   public String getVmCloneError() {
      return vmCloneError;
   }

   public long getVmCloneErrorTime() {
      return vmCloneErrorTime;
   }

   public VmState getState() {
      return state;
   }

   /** The state that the desktop controller keeps in the machine's entry (null when none). */
   void setState(String stored) {
      state = stored == null ? null : VmState.valueOf(stored);
      beingMaintained = state == VmState.MAINTENANCE || state == VmState.MAINTENANCE_ADMIN;
   }

   public boolean isSuspended() {
      return suspended;
   }

   public List<String> localDataDiskDn() {
      return dataDiskDn;
   }

   public String localSviParentVm() {
      return sviParentVm;
   }

   public String localSviSnapshot() {
      return sviSnapshot;
   }

   public String localSviPendingParentVm() {
      return sviPendingParentVm;
   }

   public String localSviPendingSnapshot() {
      return sviPendingSnapshot;
   }

   public Date localSviLastRefreshTime() {
      return sviLastRefreshTime;
   }

   public SVIConstants.SviOperation localSviPendingOperation() {
      return sviPendingOperation;
   }

   public SVIConstants.SviOperationPolicy localSviPendingAutoRefreshPolicy() {
      return sviPendingAutoRefreshPolicy;
   }

   public SVIConstants.SviOperationStatus localSviOperationStatus() {
      return sviOperationStatus;
   }

   public String localSviCurrentIMStreamDN() {
      return sviCurrentIMStreamDN;
   }

   public String localSviCurrentIMTagDN() {
      return sviCurrentIMTagDN;
   }

   public String localSviPendingIMStreamDN() {
      return sviPendingIMStreamDN;
   }

   public String localSviPendingIMTagDN() {
      return sviPendingIMTagDN;
   }

   /** Holds the machine for forensics on behalf of the user or group. */
   public void setForensicProperties(String userOrGroupSid) {
      this.forensicHolderSid = userOrGroupSid;
   }
}
