/*
 * Caches one host's inventory properties and uses them to decide whether the host can take new
 * clones, while tracking the CPU, memory and vGPU slots held by clones in flight. Reservations,
 * unreservations and power-on or power-off commits run under the selector lock from store.cm, so
 * usage counters and each GPU's pending map and running set change together. A clone's GPU slot
 * goes into resReqVms under its clone UUID in reserveGPU. A successful power-on moves it into
 * runningVms under the VM moid, and power-off removes it. Host version and compatibility are
 * computed on first use and then cached.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.VGpuUtil;
import com.vmware.daas.cloneprep.service.vcobject.VcHost;
import com.vmware.daas.cloneprep.vcsubsystem.HostVersion;
import com.vmware.daas.vimclient.VcVersion;
import com.vmware.vim25hic.HostSystemConnectionState;
import com.vmware.vim25hic.HostSystemPowerState;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

public class CPHost extends CachedObject {
   private static final CPLogger log = new CPLogger(CPHost.class);
    /**
     * Holds every mutable host value; the getters read it directly and BasicProperties setters
     * fill it in.
     */
    BasicProperties basic;
    CPHost(ObjectStore store, String moid) {
        super(store, moid);
        this.basic = new BasicProperties();
    }
    /**
     * Built from productVersion and productApiVersion on the first getHostVersion call and reused
     * after that, so later changes to those fields do not reach it.
     */
    private HostVersion hostVersion = null;
    /**
     * Null until isHostCompatible first runs; after that it holds the cached answer.
     */
    private Boolean hostCompatible=null;
    public String getProductVersion() {
        return basic.productVersion;
    }
    public Integer getProductBuildNumber() {
        return basic.productBuildNumber;
    }
    public String getProductInstanceUuid() {
       return basic.productInstanceUuid;
    }
    public Integer getNumOfCores() {
       return basic.numOfCores;
    }
    public Integer getNumOfVms() {
       return basic.numOfVms;
    }
    public Integer getTotalMemInMB() {
       return basic.totalMemInMB;
    }
    public Integer getTotalCpuInMHzPerCore() {
       return basic.totalCpuInMHzPerCore;
    }
    /**
     * Reported usage plus memory reserved for GPU clones not yet committed. Example: 8000 MB
     * reported with pending reservations of 2048 and 4096 gives 14144. A power-on commit moves the
     * reserved amount into overallMemUsageInMB and removes it from resReqVms, so it is never
     * counted in both.
     */
    public Integer getOverallMemUsageInMB() {
       Integer memResForGPUVms = 0;
       if( basic.graphicInfos != null ){
          for (VgpuInfo gInfo: basic.graphicInfos) {
             if( !gInfo.resReqVms.isEmpty() ) {
                for (Map.Entry<String, Integer> e : gInfo.resReqVms.entrySet()) {
                   memResForGPUVms += e.getValue();
                }
             }
          }
       }
       return basic.overallMemUsageInMB + memResForGPUVms;    
    }
    public Integer getOverallCpuUsageInMHz() {
       return basic.overallCpuUsageInMHz;
    }
    /**
     * Adds one clone's CPU reservation to cached usage and raises the concurrent provisioning
     * count, which provisioningDone lowers. For vGPU clones memory is left out here because
     * reserveGPU records it in a GPU's resReqVms, and getOverallMemUsageInMB already sums those.
     */
    void reserveForCloning(Integer cpuReservationPerVm, Integer memorySize,
             boolean useVgpu) {
       store.cm.getSelectorLock().lock();
       try {
          BasicProperties basic = this.basic;   
          basic.overallCpuUsageInMHz += cpuReservationPerVm;
          if( !useVgpu ){
             basic.overallMemUsageInMB += memorySize;             
          }
          basic.concProvOperations.incrementAndGet();
       } finally {
          store.cm.getSelectorLock().unlock();
       }
    }
    /**
     * Changes the atomic counter without the selector lock; each reserveForCloning call needs one
     * matching call here.
     */
    public void provisioningDone() {
       basic.concProvOperations.decrementAndGet();
    }
    public Set<String> getDatastores() {
       return basic.datastores;
    }
    public HostSystemConnectionState getConnectionState() {
       return basic.connectionState;
    }
    public HostSystemPowerState getPowerState() {
       return basic.powerState;
    }
    public Boolean isInMaintenanceMode() {
       return basic.inMaintenanceMode;
    }
    /**
     * True only for ADMIN_REQUESTED_MAINTENANCE, whereas isMaintenanceRequested also accepts
     * READY_FOR_ADMIN_REQUESTED_MAINTENANCE; adminRequestedMaintenanceValue must be set before
     * either is called, since it is unboxed.
     */
    public boolean putInMaintenance() {
       return basic.adminRequestedMaintenanceValue.intValue() == HostStore.ADMIN_REQUESTED_MAINTENANCE;
    }
    public boolean isMaintenanceRequested(){
       return basic.adminRequestedMaintenanceValue.intValue() == HostStore.ADMIN_REQUESTED_MAINTENANCE ||
             basic.adminRequestedMaintenanceValue.intValue() == HostStore.READY_FOR_ADMIN_REQUESTED_MAINTENANCE;
    }
    public Integer getAdminRequestedMaintenanceValue() {
       return basic.adminRequestedMaintenanceValue;
    }
    /**
     * A host with no graphics info set reports false.
     */
    public boolean isVgpuCapable() {
       if( basic.graphicInfos == null ) {
          return false;
       }
       for (VgpuInfo gInfo: basic.graphicInfos) {
          if( gInfo.isGPUSupported )
             return true;
       }
       return false;
    }

    /**
     * Compares the instance UUID with the fixed "UUID-Mockup" marker, ignoring case.
     */
    public boolean isSimulated(){
       return "UUID-Mockup".equalsIgnoreCase(basic.productInstanceUuid);
    }
    
    public VgpuInfo[] getVgpuInfos() {
       return basic.graphicInfos;
    }
    public GPU_ASSIGNMENT_POLICY getGpuAssignmentPolicy() {
       return basic.gpuAssignmentPolicy;
    }
    /**
     * Counts GPUs that support vGPU and have no active profile; graphicInfos must be set here, as
     * in every GPU selection method below.
     */
    public int getNumOfEmptyGPUs() {
       int numOfEmptyGpus = 0;
       for (VgpuInfo gInfo: basic.graphicInfos) {
          if( gInfo.isEmptyGPU() )
             numOfEmptyGpus++;
       }
       return numOfEmptyGpus;
    }
    /**
     * Consolidation choice: walks GPUs in array order and returns the first that either runs the
     * requested profile with a free slot or is empty. An empty GPU is claimed by setting its
     * active profile before it is returned. First match wins, so an empty GPU early in the array
     * is taken even when a later GPU on the profile still has room.
     */
    private VgpuInfo getFirstAffinedOrEmptyGPU(String requestedProfileId) {
       for (VgpuInfo gInfo: basic.graphicInfos) {
          if( gInfo.isAffinedGPU( requestedProfileId))
             return gInfo;
          if( gInfo.isEmptyGPU()  ){
             gInfo.activeProfileId = requestedProfileId;
             return gInfo;
          }
       }
       return null;
    }
    /**
     * Performance choice: claims the first empty GPU for the profile, so new clones spread onto
     * fresh devices while any remain.
     */
    private VgpuInfo getAndAffineFirstEmptyGPU(String requestedProfileId) {
       for (VgpuInfo gInfo: basic.graphicInfos) {
          if( gInfo.isEmptyGPU()  ){
             gInfo.activeProfileId = requestedProfileId;
             return gInfo;
          }
       }
       return null;
    }
    /**
     * Keeps the GPU with the most free slots for the profile; strict greater-than keeps the
     * earliest on ties. Because maxSlots starts at -1 and a GPU on another profile reports 0, a
     * non-empty array yields a GPU rather than null.
     */
    private VgpuInfo getFirstGPUWithMaxSlots(String requestedProfileId) {
       int maxSlots = -1;
       VgpuInfo selectedGPU = null;
       for (VgpuInfo gInfo: basic.graphicInfos) {
          int availableSlots = gInfo.getNumOfAvailableSlots( requestedProfileId );
          if( availableSlots > maxSlots ){
             maxSlots = availableSlots;
             selectedGPU=gInfo;
          }
       }
       return selectedGPU;
    }
    /**
     * Share of usable slots for the profile already taken. Empty GPUs add their full capacity for
     * the profile, GPUs running the profile add both their used and total slots, and GPUs on other
     * profiles are ignored. Example: one empty GPU with 4 slots and one GPU on the profile using 3
     * of 4 gives 3/8 = 0.375. An empty profile id or zero usable slots gives 1.0.
     */
    public double getDensityForProfile(String requestProfileId) {
       if(StringUtils.isEmpty(requestProfileId)) {
          return 1.0;
       }
       double totalConsumedSlots = 0.0;
       double totalSlots = 0.0;
       for (VgpuInfo gInfo : basic.graphicInfos) {
          if( gInfo.isGPUSupported ) {
             if (gInfo.isEmptyGPU()) {
                totalSlots += VGpuUtil.getMaxVmsPerGpu(requestProfileId);
             } else if (requestProfileId.equalsIgnoreCase(gInfo.activeProfileId)) {
                totalConsumedSlots += gInfo.getConsumedNumOfSlots();
                totalSlots += VGpuUtil.getMaxVmsPerGpu(gInfo.activeProfileId);
             }
          }
       }
       return totalSlots==0 ? 1.0 : (totalConsumedSlots / totalSlots);
    }
    /**
     * Sums free slots of GPUs on the profile, stopping at the first empty GPU, so only affined
     * GPUs ahead of it in array order count. A full GPU on the profile or a GPU on another profile
     * is passed over without stopping.
     */
    public int getAvailableSlotsOfAffinedGPUBeforeEmpty(String requestProfileId){
       int availableSlots = 0;
       for (VgpuInfo gInfo: basic.graphicInfos) {
          if( gInfo.isAffinedGPU( requestProfileId) ) {
             availableSlots += gInfo.getNumOfAvailableSlots( requestProfileId);
          }else if( gInfo.isEmptyGPU() ){
             break;
          }
       }
       if(log.isTraceEnabled()){
          log.trace("Found {} available slot(s) of affined GPU(s) before emtpy on host: {} for profile: {}"
                   ,availableSlots, getName(), requestProfileId );
       }
       return availableSlots;
    }
    /**
     * Picks a GPU by the host's assignment policy and records the clone UUID with its memory in
     * that GPU's pending map. Under PERFORMANCE an empty GPU is preferred, otherwise the one with
     * the most free slots. If none is chosen it logs and returns without reserving, and the caller
     * gets no signal.
     */
    void reserveGPU(String requestedProfileId, String cloneUUID, Integer memSize) {
       store.cm.getSelectorLock().lock();
       try {
          VgpuInfo selectedGPU = null;
          switch (basic.gpuAssignmentPolicy) {
          case CONSOLIDATION:
             selectedGPU = getFirstAffinedOrEmptyGPU(requestedProfileId);
             break;
          case PERFORMANCE:
             selectedGPU = getAndAffineFirstEmptyGPU(requestedProfileId);
             if (selectedGPU == null) {
                selectedGPU = getFirstGPUWithMaxSlots(requestedProfileId);
             }
          default:
             break;
          }
          // Under CONSOLIDATION null means no affined GPU had room and no GPU was empty.
          if (selectedGPU == null) {
             log.warn("No empty slots to reserve for profile "
                      + requestedProfileId + " on host " + this.getMoid()
                      + ". Skipping the reservation.");
             return;
          }
          selectedGPU.resReqVms.put(cloneUUID, memSize);
          logHostGPUState("Reserve slot for GPU vm " + cloneUUID + ".");
       } finally {
          store.cm.getSelectorLock().unlock();
       }
    }
    /**
     * Drops the clone's pending reservation from the first GPU holding it. activeProfileId stays
     * set even if the GPU is left unused, so it stays affined to that profile.
     */
    public void unreserveGPU(String cloneUUID) {
       store.cm.getSelectorLock().lock();
       try {
          for( VgpuInfo gpuInfo : basic.graphicInfos ){
             if( gpuInfo.resReqVms.containsKey(cloneUUID) ) {
                gpuInfo.resReqVms.remove(cloneUUID);
                logHostGPUState("Unreserved slot for GPU vm " + cloneUUID + ".");
                return;
             }
          }
          log.warn("Unreseved GPU vm {} from host {} but it was not in the reservation queue." ,cloneUUID, getName() );
       } finally {
          store.cm.getSelectorLock().unlock();
       }
    }
    /**
     * Settles a power-on: the pending reservation under the VM's clone UUID is removed, and on
     * success the VM moid joins that GPU's running set and its reserved memory moves into
     * overallMemUsageInMB. profileId is not read.
     */
    public void commitVGpuSlotsForPowerOn(String vmMoid, String profileId,
             boolean isTaskSuccess) {
       store.cm.getSelectorLock().lock();
       boolean resvCommitted = false;
       try {
          String cloneUUID = store.cm.getVmStore()
                   .getVirtualMachineByMoid(vmMoid).getCloneUuid();
          // A VM already in a running set means the commit was applied before, so below the
          // reservation is only dropped and memory is not added twice.
          for (VgpuInfo gpuInfo : this.basic.graphicInfos) {
             if (gpuInfo.runningVms.contains(vmMoid)) {
                resvCommitted = true;
                break;
             }
          }
          for (VgpuInfo gpuInfo : this.basic.graphicInfos) {
             if (!gpuInfo.resReqVms.containsKey(cloneUUID))
                continue;
             Integer memSize = gpuInfo.resReqVms.get(cloneUUID);
             gpuInfo.resReqVms.remove(cloneUUID);
             // On failure the slot is just freed and the GPU keeps its active profile.
             if (isTaskSuccess && !resvCommitted) {
                gpuInfo.runningVms.add(vmMoid);
                this.basic.overallMemUsageInMB += memSize;
             }
             resvCommitted = true;
             break;
          }
          if (!resvCommitted) {
             log.warn("Didn't find the vm: {} in either running vm list or reservation list."
                      ,vmMoid);
          }
          logHostGPUState("Power on GPU vm "
                   + vmMoid
                   + (isTaskSuccess ? " succeeded." : " failed.")
                   );
       } catch (CPVcSubsystemException | CPVcException e) {
          log.warn(
                   "Some error happened when commit the GPU slot for vm: {}.",
                   vmMoid);
       } finally {
          store.cm.getSelectorLock().unlock();
       }
    }
    /**
     * Reverses a committed power-on: removes the VM from the GPU running it and subtracts the VM's
     * memory size as read from the VM store, not the amount reserved. A GPU left with neither
     * running nor pending VMs loses its profile and becomes empty again. A VM on no GPU only
     * produces the log. profileId is not read.
     */
    public void commitVGpuSlotsForPowerOff(String vmMoid, String profileId){
       store.cm.getSelectorLock().lock();
       try {
          boolean found = false;
          for (VgpuInfo gpuInfo : this.basic.graphicInfos) {
             if (!gpuInfo.runningVms.contains(vmMoid))
                continue;
             Integer memSize = store.cm.getVmStore()
                      .getVirtualMachineByMoid(vmMoid).getMemorySizeInMB();
             gpuInfo.runningVms.remove(vmMoid);
             this.basic.overallMemUsageInMB -= memSize;
             found = true;
             if (gpuInfo.runningVms.isEmpty() && gpuInfo.resReqVms.isEmpty())
                gpuInfo.activeProfileId = null;
             break;
          }
          logHostGPUState("Power off GPU vm " + vmMoid + " succeeded."
                   + " Found: " + found + ". ");
       } catch (CPVcSubsystemException | CPVcException e) {
          log.warn("Failed to find the GPU vm {}  when removing the occupancy.",
                   vmMoid);
       } finally {
          store.cm.getSelectorLock().unlock();
       }
    }
    /**
     * Writes each GPU's state at debug level, indexed by array position; skipped when the host has
     * no graphics info.
     */
    public void logHostGPUState(String message) {
       if( getVgpuInfos() == null )
          return;
       StringBuilder sb = new StringBuilder();
       sb.append( message  )
       .append( " Host " ).append( getName()).append( " 's GPU placement current state:" )
       .append( "\r\n");
       int i=0;
       for (VgpuInfo gInfo : getVgpuInfos()) {
          sb.append("GPU device[").append(i).append("]: ").append(gInfo.toString()).append("\r\n");
          i++;
       }
       log.debug(sb.toString());
    }
    /**
     * An empty or unknown profile logs an error and gives false; otherwise the profile is matched,
     * ignoring case, against the profiles the host reports.
     */
    public boolean isVGpuProfileSupported(String profileId) {
       if (StringUtils.isEmpty(profileId) || !VGpuUtil.isKnownProfile(profileId)) {
          log.error("VGPU_PROFILE is null or unknown.");
          return false;
       }
       if( basic.gpuProfiles == null || basic.gpuProfiles.length==0){
          return false;
       }
       for( String p : basic.gpuProfiles ){
          if( StringUtils.equalsIgnoreCase(profileId, p) )
             return true;
       }
       return false;
    }
    /**
     * Every condition must hold; inMaintenanceMode and adminRequestedMaintenanceValue are unboxed
     * here, so both must be set before the call.
     */
    public boolean isAvailableForProvisioning() {
       return !basic.markAsFailed
               && basic.powerState == HostSystemPowerState.POWERED_ON
               && basic.connectionState == HostSystemConnectionState.CONNECTED
               && !isInMaintenanceMode() 
               && !isMaintenanceRequested()
               && isHostCompatible()
               && !isEnteringMaintenanceOrStandbyMode();
    }
    public boolean isPoweredOn() {
       return basic.powerState == HostSystemPowerState.POWERED_ON;
    }
    public boolean isStandBy() {
       return basic.powerState == HostSystemPowerState.STAND_BY;
    }
    /**
     * Nothing here clears the flag, so once set the host stays out of isAvailableForProvisioning.
     */
    public void markAsFailed(){
       basic.markAsFailed=true;
    }
    public boolean isMarkAsFailed(){
       return basic.markAsFailed;
    }
    public int getConcProvOperations() {
       return basic.concProvOperations.get();
    }
    public long getDigestAlgoType() {
       return basic.digestAlgoType;
    }
    /**
     * CONSOLIDATION packs clones onto GPUs already on the profile; PERFORMANCE spreads them onto
     * empty GPUs first.
     */
    public enum GPU_ASSIGNMENT_POLICY {
       CONSOLIDATION("CONSOLIDATION"), PERFORMANCE("PERFORMANCE");
       String val;
       GPU_ASSIGNMENT_POLICY(String val) {
          this.val = val;
       }
    }
    /**
     * Per-GPU state: a null activeProfileId means the device is free for any profile. runningVms
     * holds powered-on VM moids and resReqVms maps pending clone UUIDs to memory in MB; both count
     * toward the device's slots.
     */
    public static class VgpuInfo {
       String vendorName;
       String graphicType;
       long memorySizeInKB;
       String activeProfileId;
       Set<String> runningVms = new HashSet<String>();
       boolean isGPUSupported = false;
       Map<String, Integer> resReqVms = new HashMap<String, Integer>();
       /**
        * getGraphicsTypeString returns GRAPHICS_TYPE_65 for hosts compatible with 6.5.0 and
        * GRAPHICS_TYPE_60 otherwise.
        */
       public static final String GRAPHICS_TYPE_60 = "shared";
       public static final String GRAPHICS_TYPE_65 = "sharedDirect";
       public String getVendorName() {
          return vendorName;
       }
       public String getGraphicType() {
          return graphicType;
       }
       public long getMemorySizeInKB() {
          return memorySizeInKB;
       }
       public String getActiveProfileId() {
          return activeProfileId;
       }
       public int getConsumedNumOfSlots() {
          return runningVms.size() + resReqVms.size();
       }
       /**
        * True when the GPU runs the requested profile and has a free slot; e.g. a profile allowing
        * 4 VMs per GPU with 2 running and 1 pending still has room.
        */
       private boolean isAffinedGPU(String requestedProfileId) {
          if( activeProfileId != null && 
                   activeProfileId.equalsIgnoreCase( requestedProfileId ) &&
                   VGpuUtil.getMaxVmsPerGpu(activeProfileId) > getConsumedNumOfSlots()
                  )
             return true;
          return false;
       }
       /**
        * Unsupported GPUs never count as empty, so the empty-GPU paths never claim them.
        */
       private boolean isEmptyGPU() {
          return isGPUSupported && activeProfileId == null;
       }
       /**
        * Zero when the GPU has no profile or another one; otherwise the profile's per-GPU maximum
        * minus running and pending VMs.
        */
       private int getNumOfAvailableSlots( String requestedProfileId ) {
          int availableSlots = 0;
          if( activeProfileId != null && activeProfileId.equalsIgnoreCase( requestedProfileId ) ){
             availableSlots = VGpuUtil.getMaxVmsPerGpu(activeProfileId) - getConsumedNumOfSlots();
          }
          return availableSlots;
       }
       @Override
       public String toString() {
          StringBuilder sb = new StringBuilder();
          sb.append("VgpuInfo").append(" ").append("[").append("activeProfileId=").append(activeProfileId).append(", ")
          .append("runningVms=").append(Arrays.toString( runningVms.toArray() )).append(", ")
          .append("resReqVms=").append(resReqVms)
          .append(", ")
          .append("isGPUSupported=").append(isGPUSupported)
          .append("]");
          return sb.toString();
       }
       
    }
    /**
     * Raw values pulled from the host, with unit conversion done in the setters.
     */
    public static class BasicProperties {
        private String productVersion;
        private Integer productBuildNumber;
        private String productApiVersion;
        private String productInstanceUuid;
        private Integer numOfCores;
        private Integer numOfVms;
        private Integer totalMemInMB;
        private Integer totalCpuInMHzPerCore;
        /**
         * Volatile so readers outside the selector lock see the latest write; the
         * read-modify-write updates happen under that lock.
         */
        private volatile Integer overallMemUsageInMB;
        private volatile Integer overallCpuUsageInMHz;
        private HostSystemConnectionState connectionState;
        private HostSystemPowerState powerState;
        private Boolean inMaintenanceMode;
        private Integer adminRequestedMaintenanceValue;
        /**
         * Atomic because provisioningDone changes it without the selector lock.
         */
        private AtomicInteger concProvOperations = new AtomicInteger();
        private boolean markAsFailed = false;
        private VgpuInfo[] graphicInfos;
        private String[] gpuProfiles;
        private long digestAlgoType;
        private boolean enteringMaintenanceOrStandbyMode;
        private Set<String> datastores;
        private GPU_ASSIGNMENT_POLICY gpuAssignmentPolicy = GPU_ASSIGNMENT_POLICY.PERFORMANCE;

        public void setProductVersion(String productVersion) {
			this.productVersion = productVersion;
		}

		public void setProductBuildNumber(Integer productBuildNumber) {
			this.productBuildNumber = productBuildNumber;
		}

		public void setProductInstanceUuid(String productInstanceUuid) {
			this.productInstanceUuid = productInstanceUuid;
		}

		/**
		 * Widened from Short; the argument must not be null.
		 */
		public void setNumOfCores(Short numOfCores) {
			this.numOfCores = numOfCores.intValue();
		}
        
		public void setNumOfVms(Integer numOfVms) {
			this.numOfVms = numOfVms;
		}

		/**
		 * Bytes to MB by integer division, e.g. 17179869184 gives 16384.
		 */
		public void setTotalMemInMB(Long totalMemInBytes) {
			this.totalMemInMB = (int) (totalMemInBytes / (1024 * 1024));
		}

        /**
         * Hz to MHz by integer division, e.g. 2600000000 gives 2600.
         */
        public void setTotalCpuInMHzPerCore(Long totalCpuInHzPerCore) {
			this.totalCpuInMHzPerCore = (int) (totalCpuInHzPerCore / (1000 * 1000));
		}

		public void setOverallMemUsageInMB(Integer overallMemUsageInMB) {
		    this.overallMemUsageInMB = overallMemUsageInMB;
        }

		public void setOverallCpuUsageInMHz(Integer overallCpuUsageInMHz) {
			this.overallCpuUsageInMHz = overallCpuUsageInMHz;
		}

	    public void setDatastores(Set<String> datastores) {
            this.datastores = datastores;
        }

        public void setConnectionState(HostSystemConnectionState connectionState) {
			this.connectionState = connectionState;
		}

        public void setPowerState(HostSystemPowerState powerState) {
			this.powerState = powerState;
		}

        public void setInMaintenanceMode(Boolean inMaintenanceMode) {
			this.inMaintenanceMode = inMaintenanceMode;
		}

        public void setAdminRequestedMaintenanceValue(Integer adminRequestedMaintenanceValue) {
			this.adminRequestedMaintenanceValue = adminRequestedMaintenanceValue;
		}

        public void setGraphicsInfo(VgpuInfo[] graphicInfos) {
			this.graphicInfos = graphicInfos;
		}

		public void setVgpuProfiles(String[] gpuProfiles) {
			this.gpuProfiles = gpuProfiles;
		}
		
		public void setProductApiVersion(String productApiVersion) {
			 this.productApiVersion = productApiVersion;
		}
		
		public void setGpuAssignmentPolicy(GPU_ASSIGNMENT_POLICY gpuAssignmentPolicy) {
			this.gpuAssignmentPolicy = gpuAssignmentPolicy;
		}

		public void setDigestAlgoType(long digestAlgoType) {
			this.digestAlgoType = digestAlgoType;
		}
    }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      // The memUsageMHz entry prints overallMemUsageInMB.
      sb.append("Host").append(" ").append("[").append("moid=").append(this.getMoid()).append(", ").append("concurrency=")
            .append(basic.concProvOperations).append(", ").append("cpuUsageMHz=").append(basic.overallCpuUsageInMHz)
            .append(", ").append("memUsageMHz=").append(basic.overallMemUsageInMB).append("]");
      return sb.toString();
   }

   /**
    * Get the host version represented in HostVersion.
    */
   public HostVersion getHostVersion() {
      if (hostVersion == null) {
         hostVersion = new HostVersion(this.basic.productVersion, this.basic.productApiVersion);
      }
      return hostVersion;
   }

   /**
    * Returns false if exactly one of the vc and the host is gen3.
    * The result is computed once and cached.
    */
   private boolean isHostCompatible() {
      if( hostCompatible == null) {
         // The VC version is read only on the first call; later calls return the cached result.
         VcVersion vcVersion = store.cm.getVcVersion();
         if ((vcVersion.isGen3() && !this.getHostVersion().isGen3())
               || (!vcVersion.isGen3() && this.getHostVersion().isGen3()))
            hostCompatible = false;
         else
            hostCompatible = true;
      }
      return hostCompatible;
   }
   /**
    * Set from outside through the setter below; while true the host is not available for
    * provisioning.
    */
   public boolean isEnteringMaintenanceOrStandbyMode() {
      return basic.enteringMaintenanceOrStandbyMode;
   }
   public void setEnteringMaintenanceOrStandbyMode( boolean enteringMaintenanceOrStandbyMode ) {
      basic.enteringMaintenanceOrStandbyMode = enteringMaintenanceOrStandbyMode;
   }
   public String getGraphicsTypeString() {
      return this.getHostVersion().isCompatibleWith_6_5_0() ? VgpuInfo.GRAPHICS_TYPE_65
            : VgpuInfo.GRAPHICS_TYPE_60;
   }

	@Override
	public VcHost transform() {
		// Only the base fields are copied into the new VcHost; no host-specific values are added.
		VcHost ret = new VcHost();
		super.transform(ret);
		return ret;
	}


}
