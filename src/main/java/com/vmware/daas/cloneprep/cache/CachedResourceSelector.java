/*
 * Picks placement resources for cloning and power-on and records a reservation against each
 * choice: a host-and-datastore link for a new clone, a datastore for a replica-tiering clone, a
 * network, a standalone datastore, or a vGPU host. Each package-level entry point holds the
 * CacheManager's selector lock around both the choice and the reservation, so the next caller's
 * comparison already sees the updated counters. Links are ranked by ResourceComparator, a chain of
 * stages: availability, failover status, vGPU fit, provisioning concurrency, CPU, memory and
 * datastore fill. Each stage either decides or passes a hint to the next. Datastore-only choices
 * use DatastoreLinkEndComparator. Networks and standalone datastores are ranked by free ports and
 * free space.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.VGpuUtil;
import com.vmware.daas.cloneprep.common.util.VGpuUtil.VGPU_SELECTION_ALGORITHM;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator.ExistingInternalVmView.DatastoreLinkEnd;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator.LinkFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class CachedResourceSelector {

   private static final CPLogger logger = new CPLogger(CachedResourceSelector.class);

   /**
    * Supplies the host, datastore and compute-resource stores and the selector lock that every
    * package-level method holds.
    */
   private CacheManager cm;

   /**
    * Host override thresholds for overrideCurrentResult on CPU or memory weights, which are
    * fractions from 0 to 1. The winner is overridden when it is more than 0.4 busier than the
    * loser, or when it is above 0.95 and more than 0.2 busier.
    */
   private static double MAX_WEIGHT_FOR_HOST_OVERRIDE_LIMIT = 0.95;
   private static double REDUCED_HOST_DIFFERENTIAL_FOR_OVERRIDE = 0.2;
   private static double REGULAR_HOST_DIFFERENTIAL_FOR_OVERRIDE = 0.4;

   /**
    * Datastore override thresholds for overrideDSResult. The winner is overridden when it is more
    * than 0.3 fuller, or when it is above 0.8 full and the fill gap exceeds 1.5 times the winner's
    * remaining free fraction.
    */
   private static double MAX_WEIGHT_FOR_DS_OVERRIDE_LIMIT = 0.8;
   private static double REDUCED_FREE_SPACE_WEIGHTED_DIFFERENTIAL = 1.5;
   private static double REGULAR_DS_DIFFERENTIAL_FOR_OVERRIDE = 0.3;

   private static int MAX_CONC_DIFFERENTIAL_TO_IGNORE = 0;

   /**
    * Once the busier host has this many concurrent provisioning operations, the lower count
    * decides without the CPU override check.
    */
   private static int MAX_CONC_TO_TRUMP_ALL = 3;

   /**
    * A weight gap at or below this is treated as a tie for CPU, memory or datastore fill, and the
    * next stage decides with a hint carried along.
    */
   private static double MAX_WEIGHT_DIFFERENTIAL_TO_IGNORE = 0.02;

   private DatastoreComparator datastoreComparator;
   private NetworkComparator networkComparator;

   /**
    * Divisor used by reserveHost: each vCPU is charged one eighth of a core's MHz.
    */
   private static int VMS_PER_CORE = 8;

   public CachedResourceSelector(CacheManager cm) {
      this.cm = cm;
      // These two comparators hold no state and are shared. ResourceComparator and
      // DatastoreLinkEndComparator are built per call because they carry a filter, a host or
      // per-comparison state.
      this.datastoreComparator = new DatastoreComparator();
      this.networkComparator = new NetworkComparator();
   }

   /**
    * Non-vGPU linked clones skip host ranking: a tiered pool takes the first link, and any other
    * pool gets a datastore-only choice. Everything else is ranked by ResourceComparator and then
    * rechecked. An empty list makes Collections.min throw NoSuchElementException.
    */
   InternalVmLink getBestLink(List<InternalVmLink> fullLinks,
                             String cloneName,
                             String cloneUUID,
                             LinkFilter filter,
                             boolean isLC) throws CPException {
      InternalVmLink selectedLink = null;

      CPHost selectedHost = null;
      CPDatastore selectedDatastore = null;
      // Holding the lock through the reservations keeps a concurrent selection from ranking on
      // counters that do not yet include this clone.
      cm.getSelectorLock().lock();
      try {
         if (!filter.useVgpu) {
            if (isLC) {
               if (filter.useTiered) {
                  Assert.that(fullLinks.size() >= 1, "Misconfigured links for tiered storage");
                  // Returned with no host or datastore reservation.
                  return fullLinks.get(0);
               } else {
                  return getBestDSLinkForLC(fullLinks, cloneName);
               }
            }
         }
         // The comparator returns a negative value when o1 is preferred, so min yields the most
         // preferred link. isVgpuPowerOn is false, so vGPU links with both datastores shared fall
         // through to the concurrency comparison instead of GPU slots.
         selectedLink = Collections.min(fullLinks, new ResourceComparator(filter, cm, false));
         if (selectedLink == null) {
            throw new CPException("No Link has been selected for provisioning " + cloneName);
         }
         selectedHost = selectedLink.getHostLinkEnd().getHost();
         selectedDatastore = selectedLink.getDatastoreLinkEnd().getDatastore();

         CPComputeResource cluster = cm.getCRStore().getComputeResource(selectedHost.getParent());
         // The comparator only ranks unavailable and failover hosts last, so reaching this throw
         // means no better candidate existed.
         if (!selectedHost.isAvailableForProvisioning() || cluster.isFailoverHost(selectedHost.getMoid())) {
            throw new CPException("No host available for provisioning " + cloneName);
         }

         CPVirtualMachine replica = selectedLink.getDatastoreLinkEnd().getReplicaVm();

         if (filter.useVgpu) {
            // Ranking prefers GPU-capable hosts that support the profile but keeps the others in
            // the list, so the winner is checked again here.
            if (!selectedHost.isVgpuCapable() || !selectedHost.isVGpuProfileSupported(filter.vGpuProfileId)) {
               throw new CPException("No GPU capable host available for provisioning " + cloneName +
                     " with profile " + filter.vGpuProfileId + ". " +
                     "Please refer to VMware KB 59271 for more details.");
            }
         }

         // GPU VM on a local datastore no matter if the pool is tiered storage enabled
         boolean gpuOnLocalDatastore = filter.useVgpu && !selectedDatastore.isMultipleHostAccess();
         // The GPU is reserved only for a local datastore. A vGPU clone on shared storage gets no
         // GPU or host reservation here; getBestGPUHostForPowerOn reserves both for the host it
         // picks.
         if (gpuOnLocalDatastore) {
            selectedHost.reserveGPU(filter.vGpuProfileId, cloneUUID, replica.getMemorySizeInMB());
         }

         if (!filter.useVgpu || gpuOnLocalDatastore) {
            // Charged from the replica's vCPU count and memory, not the clone's.
            reserveHost(selectedHost, replica, filter.useVgpu);
         }

         // Tiered pools skip the datastore reservation unless the vGPU clone sits on a local
         // datastore.
         if (!filter.useTiered || gpuOnLocalDatastore) {
            reserveDatastore(selectedDatastore, replica);

            if (logger.isDebugEnabled()) {
               logger.debug(selectedHost + " AND " + selectedDatastore +
                     " selected for cloning of " + cloneName +
                     ". tiering: " + filter.useTiered +
                     ", gpuOnLocalDatastore: " + gpuOnLocalDatastore);
            }
         }

         return selectedLink;
      } finally {
         cm.getSelectorLock().unlock();
      }
   }

   /**
    * Chooses the datastore for a replica-tiering clone. For a linked clone the host is null, so
    * all datastores compete on fill alone. Otherwise datastores the selected host can see rank
    * first. The reservation uses the replicaVm argument, not the link's own replica.
    */
   DatastoreLinkEnd getBestDSLinkForReplicaTiering(List<DatastoreLinkEnd> cloneDses,
                                                   CPVirtualMachine replicaVm,
                                                   InternalVmViewGenerator.ExistingInternalVmView.HostLinkEnd selectedHostLink,
                                                   String cloneName,
                                                   boolean isLC) {
      cm.getSelectorLock().lock();
      try {
         CPHost selectedHost = isLC ? null : selectedHostLink.getHost();
         DatastoreLinkEnd selectedDSLink = Collections.min(cloneDses, new DatastoreLinkEndComparator(selectedHost));
         if (logger.isDebugEnabled()) {
            logger.debug(selectedHost + " AND " + selectedDSLink.getDatastore() +
                  " selected for cloning of replica tiering clone " + cloneName);
         }

         reserveDatastore(selectedDSLink.getDatastore(), replicaVm);

         return selectedDSLink;
      } finally {
         cm.getSelectorLock().unlock();
      }
   }

   /**
    * Called from getBestLink with the lock already held. Only datastore fill is compared. The
    * winner is then mapped back to the first link whose datastore moid matches ignoring case, and
    * a match exists because the winner came from these links.
    */
   private InternalVmLink getBestDSLinkForLC(List<InternalVmLink> fullLinks, String cloneName) {
      // Get the list of datastores from the links
      List<DatastoreLinkEnd> dsLeList = new ArrayList<>();
      for (InternalVmLink fullLink : fullLinks) {
         dsLeList.add(fullLink.getDatastoreLinkEnd());
      }

      DatastoreLinkEnd selectedDSLink = Collections.min(dsLeList, new DatastoreLinkEndComparator(null));
      if (logger.isDebugEnabled()) {
         logger.debug(selectedDSLink.getDatastore() +
               " selected for cloning of non-GPU non-tiering linked clone " + cloneName);
      }

      // The reservation size comes from the replica on the chosen link.
      reserveDatastore(selectedDSLink.getDatastore(), selectedDSLink.getReplicaVm());

      // Get the corresponding link for the selected datastore.
      InternalVmLink selectedFullLink = null;
      for (InternalVmLink fullLink : fullLinks) {
         if (fullLink.getDatastoreLinkEnd().getDatastore().getMoid().equalsIgnoreCase(
               selectedDSLink.getDatastore().getMoid())) {
            selectedFullLink = fullLink;
            break;
         }
      }
      return selectedFullLink;
   }

   /**
    * CPU charge is per-core MHz times vCPUs divided by VMS_PER_CORE, using integer division.
    * Example: 2400 MHz per core and 2 vCPUs gives 4800 / 8 = 600 MHz, and 1 vCPU at 2100 MHz gives
    * 262 because the remainder is dropped. Memory is charged at the VM's full configured size.
    */
   private void reserveHost(CPHost selectedHost, CPVirtualMachine vm, boolean useVgpu) {
      Integer vCPU = 1;
      Integer memorySize = 1024;

      vCPU = vm.getNumOfCpu();
      memorySize = vm.getMemorySizeInMB();

      Integer cpuReservationPerVm = (selectedHost.getTotalCpuInMHzPerCore() * vCPU) / VMS_PER_CORE;

      selectedHost.reserveForCloning(cpuReservationPerVm,
                                     memorySize,
                                     useVgpu);
   }

   /**
    * Charges 0.5 GB plus a swap-sized amount equal to the configured memory. Example: 4096 MB
    * gives 4.0 + 0.5 = 4.5 GB.
    */
   private void reserveDatastore(CPDatastore ds, CPVirtualMachine replicaVM) {
      double vswpInGB = 1;
      vswpInGB =  replicaVM.getMemorySizeInMB() / 1024.0 ;
      double spaceReservationInGB = 0.5 + vswpInGB;

      ds.reserveSpace(spaceReservationInGB);
   }

   /**
    * Sized from the source VM's storage usage rather than its memory, plus 1 GB. Example: 20480 MB
    * used gives 20 + 1 = 21 GB.
    */
   private void reserveDatastoreForStorageUsages(CPDatastore ds, CPVirtualMachine sourceVM)
         throws CPVcSubsystemException, CPVcException {
      double storageUsageInGB = sourceVM.getStorageUsageInMB() / 1024.0 ;
      double spaceReservationInGB = storageUsageInGB + 1;

      ds.reserveSpace(spaceReservationInGB);
   }

   /**
    * The network with the most free ports wins and one port is reserved on it while the lock is
    * held. An empty list makes Collections.max throw NoSuchElementException.
    */
   CPNetwork getBestNetwork(List<CPNetwork> networks) {
      cm.getSelectorLock().lock();
      try {
         CPNetwork selectedNetwork = Collections.max(networks, networkComparator);
         if (logger.isDebugEnabled()) {
            logger.debug(selectedNetwork.getName() + " is selected as the best network");
         }

         selectedNetwork.reservePort();

         return selectedNetwork;
      } finally {
         cm.getSelectorLock().unlock();
      }
   }

   /*
    * Picks the candidate datastore with the most free space. Candidates that cannot be looked up
    * are logged and skipped.
    */
   public CPDatastore getBestDatastore(String[] datastoreMoids) {
      Assert.notNullOrEmpty(datastoreMoids, "Datastore candidate lists should not be null");
      List<CPDatastore> datastoreCandidatesList = new ArrayList<>();
      for (String datastoreMoid : datastoreMoids) {
         try {
            CPDatastore datastore = cm.getDSStore().getDatastore(datastoreMoid);
            datastoreCandidatesList.add(datastore);
         } catch (CPVcSubsystemException | CPVcException e) {
            logger.error("Error while find the datastore with moid " + datastoreMoid, e);
         }
      }

      // If every lookup throws, the list is empty and Collections.max throws
      // NoSuchElementException. Null entries are ranked lowest by DatastoreComparator.
      return Collections.max(datastoreCandidatesList, this.datastoreComparator);
   }

   public CPDatastore getBestDatastoreReserved(String[] datastoreMoids, CPVirtualMachine sourceVM)
         throws CPVcSubsystemException, CPVcException{
      // The result is null only when every candidate resolved to null. In that case no reservation
      // is made.
      CPDatastore selectedDatastore = getBestDatastore(datastoreMoids);
      // reserve resource
      if (selectedDatastore != null) {
         reserveDatastoreForStorageUsages(selectedDatastore, sourceVM);
      }
      return selectedDatastore;
   }

   /**
    * Taken under the same lock as selection, so a port count change never interleaves with
    * getBestNetwork's ranking.
    */
   boolean reservePort(CPNetwork network) {
      cm.getSelectorLock().lock();
      try {
         return network.reservePort();
      } finally {
         cm.getSelectorLock().unlock();
      }
   }

   /**
    * Releases a port under the selector lock and returns the network's own result.
    */
   boolean unreservePort(CPNetwork network) {
      cm.getSelectorLock().lock();
      try {
         return network.unreservePort();
      } finally {
         cm.getSelectorLock().unlock();
      }
   }

   /**
    * Orders links so that a negative result means o1 is preferred. compare runs the stages in a
    * fixed order, and a stage that cannot decide calls the next. dsCompared is reset per
    * comparison and rand breaks ties, so equal candidates can come out in a different order on
    * each call.
    */
   private static class ResourceComparator implements Comparator<InternalVmLink> {

      Random rand = new Random();
      /**
       * Set when compareDatastores runs during the current compare, which stops the datastore
       * override from being applied on top of a datastore-based result.
       */
      boolean dsCompared = false;
      LinkFilter filter = null;
      CacheManager cm = null;
      /**
       * True only from getBestGPUHostForPowerOn, where GPU slot comparison is used whatever the
       * datastore types.
       */
      boolean isVgpuPowerOn = false;

      public ResourceComparator(LinkFilter filter, CacheManager cm, boolean isVgpuPowerOn) {
         this.filter = filter;
         this.cm = cm;
         this.isVgpuPowerOn = isVgpuPowerOn;
      }

      @Override
      public int compare(InternalVmLink o1, InternalVmLink o2) {
         // Null links rank after non-null ones; when both are null, o1 is placed after o2.
         if (o1 == null) {
            return 1;
         } else if (o2 == null) {
            return -1;
         }

         // Cleared on every comparison because the field outlives a single call.
         dsCompared = false;

         return compareHostVersion(o1, o2);
      }

      /**
       * A host that is not available for provisioning ranks last. When both are unavailable, o1 is
       * still placed after o2.
       */
      private int compareHostVersion(InternalVmLink o1, InternalVmLink o2) {
         CPHost h1 = o1.getHostLinkEnd().getHost();
         CPHost h2 = o2.getHostLinkEnd().getHost();

         if (!h1.isAvailableForProvisioning()) {
            return 1;
         } else if (!h2.isAvailableForProvisioning()) {
            return -1;
         }

         return compareFailoverHost(o1, o2);
      }

      /**
       * A failover host ranks last. If the cluster lookup throws, the error is logged and the
       * comparison continues to the next stage without a failover decision.
       */
      private int compareFailoverHost(InternalVmLink o1, InternalVmLink o2) {
         CPHost h1 = o1.getHostLinkEnd().getHost();
         CPHost h2 = o2.getHostLinkEnd().getHost();
         CPComputeResource c1 = null;
         CPComputeResource c2 = null;

         try {
            c1 = cm.getCRStore().getComputeResource(h1.getParent());
            c2 = cm.getCRStore().getComputeResource(h2.getParent());

            // Compared by reference. A mismatch is only logged, and each host is still checked
            // against its own cluster.
            if (c1 != c2) {
               logger.error("The cluster of host " + h1.getName() + "is " + c1.getName() +
                     " and cluster of host " + h2.getName()  + "is " + c2.getName() + ", they should be same.");
            }

            if (c1.isFailoverHost(h1.getMoid())) {
               return 1;
            } else if (c2.isFailoverHost(h2.getMoid())) {
               return -1;
            }
         } catch (CPVcSubsystemException | CPVcException e) {
            logger.error("Error while retrieving failover host properties from cluster for host: " +
                  (c1 == null ? h1.getName() : h2.getName()), e);
         }

         // Links ranked under a vGPU filter go through the GPU stages; all others go straight to
         // provisioning concurrency.
         if (filter != null && filter.useVgpu) {
            return compareVgpuHosts(o1, o2, filter);
         } else {
            return compareCurrentProvisioningConcurrency(o1, o2);
         }
      }

      private int compareVgpuHosts(InternalVmLink o1, InternalVmLink o2, LinkFilter lf) {
         CPHost h1 = o1.getHostLinkEnd().getHost();
         CPHost h2 = o2.getHostLinkEnd().getHost();

         /* 1. Check for GPU capable host. */
         boolean h1Capable = h1.isVgpuCapable();
         boolean h2Capable = h2.isVgpuCapable();
         if (!h1Capable && !h2Capable) {
            // When neither host is capable, o1 is preferred rather than reporting a tie.
            return -1;
         } else if (!h1Capable) {
            return 1;
         } else if (!h2Capable) {
            return -1;
         }

         /* 2. If hosts are the same or have same moid, compare datastores. */
         if (h1 == h2 || h1.getMoid().equals(h2.getMoid())) {
            // The hint is 0 because no earlier weight gap exists to carry.
            return compareDatastores(o1, o2, /* hint */0);
         }

         /* 3. Check for the specific vgpu profile in use. */
         String targetProfileId = filter.vGpuProfileId;
         boolean h1ProfileSupported = h1.isVGpuProfileSupported(targetProfileId);
         boolean h2ProfileSupported = h2.isVGpuProfileSupported(targetProfileId);
         if (!h1ProfileSupported && !h2ProfileSupported) {
            return -1;
         } else if (!h1ProfileSupported) {
            return 1;
         } else if (!h2ProfileSupported) {
            return -1;
         }

         /* 4. Check for RAM usage. */
         if (lf.ramThreshold != null && h1.getDensityForProfile(targetProfileId) < 1.0 && h2.getDensityForProfile(targetProfileId) < 1.0) {
            // Memory usage is in percent. Example: 60000 of 100000 MB gives 60. When either host
            // exceeds the threshold, the lower usage wins outright, and equal usage returns 1.
            double ramUsage1 = (h1.getOverallMemUsageInMB() * 100f / h1.getTotalMemInMB());
            double ramUsage2 = (h2.getOverallMemUsageInMB() * 100f / h2.getTotalMemInMB());
            if (ramUsage1 > lf.ramThreshold || ramUsage2 > lf.ramThreshold) {
               return (ramUsage1 < ramUsage2) ? -1 : 1;
            }
         }

         /* 5. Apply logic based on backing datastore types. */
         CPDatastore ds1 = o1.getDatastoreLinkEnd().getDatastore();
         CPDatastore ds2 = o2.getDatastoreLinkEnd().getDatastore();
         // Uses GPU slots during power-on or when either datastore is local. Only when both
         // datastores are shared does concurrency decide.
         if (isVgpuPowerOn || !ds1.isMultipleHostAccess() || !ds2.isMultipleHostAccess()) {
            return compareVgpuSlots(o1, o2, targetProfileId);
         }

         /* 6. Both datastores are shared. Compare current concurrency to reduce storage congestion. */
         return compareCurrentProvisioningConcurrency(o1, o2);
      }

      private int compareVgpuSlots(InternalVmLink o1, InternalVmLink o2, String targetProfileId) {
         CPHost h1 = o1.getHostLinkEnd().getHost();
         CPHost h2 = o2.getHostLinkEnd().getHost();

         CPHost.GPU_ASSIGNMENT_POLICY p1 = h1.getGpuAssignmentPolicy();
         CPHost.GPU_ASSIGNMENT_POLICY p2 = h2.getGpuAssignmentPolicy();
         // The algorithm comes from the filter's maxPerformance flag and both hosts' assignment
         // policies. It selects which of the three checks below apply, in order.
         VGPU_SELECTION_ALGORITHM selectedAlgorithm = VGpuUtil.calculateHostSelectionAlgorithm(filter.maxPerformance, p1, p2);

         CPHost chosenHost = null;

         if (selectedAlgorithm == VGPU_SELECTION_ALGORITHM.MAX_DENSITY) {
            int h1PreAffinedAvailableSlots = h1.getAvailableSlotsOfAffinedGPUBeforeEmpty(targetProfileId);
            int h2PreAffinedAvailableSlots = h2.getAvailableSlotsOfAffinedGPUBeforeEmpty(targetProfileId);
            // Pre-affined slots decide only when at least one host has some. A tie above zero goes
            // to h1 because of >=. Example: 3 against 0 returns -1.
            if (h1PreAffinedAvailableSlots + h2PreAffinedAvailableSlots != 0) {
               if (h1PreAffinedAvailableSlots >= h2PreAffinedAvailableSlots) {
                  chosenHost = h1;
               } else {
                  chosenHost = h2;
               }
               if (logger.isTraceEnabled()) {
                  logger.trace("Select VGPU host: {} as it has more pre-affined available slots " +
                        "for profile: {}", chosenHost.getName(), targetProfileId);
               }
               return chosenHost == h1 ? -1 : 1;
            }
         }

         if (selectedAlgorithm == VGPU_SELECTION_ALGORITHM.MAX_DENSITY ||
             selectedAlgorithm == VGPU_SELECTION_ALGORITHM.MAX_PERFORMANCE) {
            // The host with more completely empty GPUs wins; equal counts leave chosenHost null
            // and fall through.
            int h1GpuNum = h1.getNumOfEmptyGPUs();
            int h2GpuNum = h2.getNumOfEmptyGPUs();

            if (h1GpuNum > h2GpuNum) {
               chosenHost = h1;
            } else if (h1GpuNum < h2GpuNum) {
               chosenHost = h2;
            }

            if (chosenHost != null) {
               if (logger.isTraceEnabled()) {
                  logger.trace("Select VGPU host: {} as it has more empty GPU device(s) for profile: {}",
                        chosenHost.getName(), targetProfileId);
               }
               return chosenHost == h1 ? -1 : 1;
            }
         }

         if (selectedAlgorithm == VGPU_SELECTION_ALGORITHM.SIMPLIFIED_MAX_PERFORMANCE ||
             selectedAlgorithm == VGPU_SELECTION_ALGORITHM.MAX_PERFORMANCE) {
            // The lower current density for the profile wins; equal densities fall through.
            double h1Density = h1.getDensityForProfile(targetProfileId);
            double h2Density = h2.getDensityForProfile(targetProfileId);
            if (h1Density < h2Density) {
               chosenHost = h1;
            } else if (h1Density > h2Density){
               chosenHost = h2;
            }
            if (chosenHost != null) {
               if (logger.isTraceEnabled()) {
                  logger.trace("Select VGPU host: {} as it has less density for profile: {}",
                        chosenHost.getName(), targetProfileId);
               }
               return chosenHost == h1 ? -1 : 1;
            }
         }

         if (logger.isTraceEnabled()) {
            logger.trace("Both VGPU hosts: {} and {} have the same density or empty " +
               "GPU devices for the profile: {}. Proceed to compare provisioning concurrency.",
                  h1.getName(), h2.getName(), targetProfileId);
         }

         // Reached when no check applied to the algorithm or every applied check tied.
         return compareCurrentProvisioningConcurrency(o1, o2);
      }

      /**
       * Fewer concurrent provisioning operations is preferred. Example: 1 against 2 gives -1. If
       * h1's CPU weight is 0.7 and h2's is 0.2, the 0.5 gap exceeds 0.4 and the result flips to 1.
       * With 3 against 1 the count decides without the CPU check. A datastore override can still
       * flip the result afterwards.
       */
      private int compareCurrentProvisioningConcurrency(InternalVmLink o1, InternalVmLink o2) {
         CPHost h1 = o1.getHostLinkEnd().getHost();
         CPHost h2 = o2.getHostLinkEnd().getHost();

         boolean override = false;

         // The same host, by reference or moid, leaves only the datastores to tell the links
         // apart.
         if (h1 == h2 || h1.getMoid().equals(h2.getMoid())) {
            // if the two hosts are same, then skip the current provisioning
            // concurrency comparison and go to compare datastore
            return compareDatastores(o1, o2, 0);
         }

         int myConcOperations = h1.getConcProvOperations();
         int otherConcOperations = h2.getConcProvOperations();

         int result;
         if (myConcOperations == otherConcOperations) {
            // if both hosts have same number of concurrent provisioning clones, then go with host based on
            // next order of preference, i.e., cpu usage/datastore - based provisioning
            result = compareHostsCpu(o1, o2, 0);
         } else if (Math.max(myConcOperations, otherConcOperations) < MAX_CONC_TO_TRUMP_ALL) {
            result = Integer.compare(myConcOperations, otherConcOperations);
            result = overrideDueToHostsCpu(o1, o2, result) ? -result : result;
         } else {
            result = Integer.compare(myConcOperations, otherConcOperations);
         }

         // compare datastores, check if results can be overriden so as to bring more balance in
         // FS usage
         if (!dsCompared) {
            // if ds was not compared, go on with overriding
            override = overrideDueToDatastores(o1, o2, result);
         }
         // Example: the winner's datastore is 0.95 full and the loser's is 0.5 full. The 0.45 gap
         // exceeds 0.3, so the host decision is reversed.
         return override ? -result : result;
      }

      /**
       * CPU weight is used MHz over total MHz. Example: 12000 over 2400 times 10 cores gives 0.5.
       * Within a 0.02 gap, memory decides and the CPU ordering rides along as the hint. Otherwise
       * lower CPU wins unless memory overrides it.
       */
      private int compareHostsCpu(InternalVmLink o1, InternalVmLink o2, int hint) {
         CPHost h1 = o1.getHostLinkEnd().getHost();
         CPHost h2 = o2.getHostLinkEnd().getHost();

         boolean override = false;

         double myCpuWeight = (double) h1.getOverallCpuUsageInMHz() /
               (h1.getTotalCpuInMHzPerCore() * h1.getNumOfCores());
         double otherCpuWeight = (double) h2.getOverallCpuUsageInMHz() /
               (h2.getTotalCpuInMHzPerCore() * h2.getNumOfCores());

         int result;

         // check if weight difference is not too much, in that case go for host-based comparison
         if (Math.abs(myCpuWeight - otherCpuWeight) <= MAX_WEIGHT_DIFFERENTIAL_TO_IGNORE) {
            int newHint = getNextHint(myCpuWeight, otherCpuWeight, hint);
            // hosts have very close overall cpu used even among the usage, go for host mem
            result = compareHostsMem(o1, o2, newHint);
         } else {
            result = Double.compare(myCpuWeight, otherCpuWeight);
            // if hostsMem comparison results were to be used for this case, whether the result of this check
            // will be overridden by the result of host mem comparison or not, should be determined.
            override = overrideDueToHostsMem(o1, o2, result) &&
                  !overrideCurrentResult(myCpuWeight, otherCpuWeight, -result);
         }
         return override ? -result : result;
      }

      /**
       * Memory weight is used MB over total MB. Within a 0.02 gap, datastores decide and the first
       * nonzero hint is passed on.
       */
      private int compareHostsMem(InternalVmLink o1, InternalVmLink o2, int hint) {
         CPHost h1 = o1.getHostLinkEnd().getHost();
         CPHost h2 = o2.getHostLinkEnd().getHost();

         double myMemWeight = (double) h1.getOverallMemUsageInMB() / h1.getTotalMemInMB();
         double otherMemWeight = (double) h2.getOverallMemUsageInMB() / h2.getTotalMemInMB();

         int result;

         // check if weight difference is not too much, in that case go for host-based comparison
         if (Math.abs(myMemWeight - otherMemWeight) <= MAX_WEIGHT_DIFFERENTIAL_TO_IGNORE) {
            int newHint = getNextHint(myMemWeight, otherMemWeight, hint);
            // hosts have very close overall mem used even among the usage, go for datastore
            result = compareDatastores(o1, o2, newHint);
         } else {
            result = Double.compare(myMemWeight, otherMemWeight);
         }

         return result;
      }

      /**
       * Datastore fill is the last stage. The hint lets near-equal datastores follow whichever
       * earlier stage first showed a difference.
       */
      private int compareDatastores(InternalVmLink o1, InternalVmLink o2, int hint) {
         DatastoreLinkEnd dLink1 = o1.getDatastoreLinkEnd();
         DatastoreLinkEnd dLink2 = o2.getDatastoreLinkEnd();

         // Marks that datastores have been weighed so compareCurrentProvisioningConcurrency does
         // not override on them again.
         dsCompared = true;

         if (dLink1 == dLink2 || dLink1.getDatastore().getMoid().equals(dLink2.getDatastore().getMoid())) {
            if (hint != 0) {
               // if ds were the same and hint was in place return it
               return hint;
            }
            // The same datastore with no hint is a coin flip.
            return rand.nextBoolean() ? -1 : 1;
         }

         // Fill is the used fraction. Example: 1000 GB capacity with 250 GB free gives 0.75.
         double myDsWeight = (dLink1.getDatastore().getCapacityInGB() - dLink1.getDatastore().getFreeSpaceInGB()) /
               dLink1.getDatastore().getCapacityInGB();
         double otherDsWeight = (dLink2.getDatastore().getCapacityInGB() - dLink2.getDatastore().getFreeSpaceInGB()) /
               dLink2.getDatastore().getCapacityInGB();

         // check if weight difference is not too much, in that case use hint
         if (Math.abs(myDsWeight - otherDsWeight) <= MAX_WEIGHT_DIFFERENTIAL_TO_IGNORE) {
            // Example: CPU 0.50 against 0.51 sets the hint to -1. Near-equal memory keeps it, and
            // near-equal datastores return -1.
            int newHint = getNextHint(myDsWeight, otherDsWeight, hint);
            // if weight diff is not much and hint is not in place, return ds with more free space
            if (newHint != 0) {
               // if hint was in place return it
               return newHint;
            }
            return rand.nextBoolean() ? -1 : 1;
         }

         // The less-filled datastore is preferred.
         return Double.compare(myDsWeight, otherDsWeight);
      }

      /**
       * True when the CPU gap alone justifies flipping. Otherwise memory may flip the result, as
       * long as CPU would not overturn that flip.
       */
      private boolean overrideDueToHostsCpu(InternalVmLink o1, InternalVmLink o2, int result) {
         CPHost h1 = o1.getHostLinkEnd().getHost();
         CPHost h2 = o2.getHostLinkEnd().getHost();

         double myCpuWeight = (double) h1.getOverallCpuUsageInMHz() /
               (h1.getTotalCpuInMHzPerCore() * h1.getNumOfCores());
         double otherCpuWeight = (double) h2.getOverallCpuUsageInMHz() /
               (h2.getTotalCpuInMHzPerCore() * h2.getNumOfCores());

         if (overrideCurrentResult(myCpuWeight, otherCpuWeight, result)) {
            // Return true so that the result was overriden
            return true;
         }

         // if hostsMem comparison results were to be used for this case, whether the result of this check
         // will be overridden by the result of host mem comparison or not, should be determined. Since
         // override check determined that there should be no override, no need to proceed with result check.
         if (overrideDueToHostsMem(o1, o2, result) &&
               !overrideCurrentResult(myCpuWeight, otherCpuWeight, -result)) {
            return true;
         }

         return false;
      }

      /**
       * Applies the same host override thresholds to memory weights.
       */
      private boolean overrideDueToHostsMem(InternalVmLink o1, InternalVmLink o2, int result) {
         CPHost h1 = o1.getHostLinkEnd().getHost();
         CPHost h2 = o2.getHostLinkEnd().getHost();

         double myMemWeight = (double) h1.getOverallMemUsageInMB() / h1.getTotalMemInMB();
         double otherMemWeight = (double) h2.getOverallMemUsageInMB() / h2.getTotalMemInMB();

         if (overrideCurrentResult(myMemWeight, otherMemWeight, result)) {
            // Return true so that the result was overriden
            return true;
         }

         return false;
      }

      private boolean overrideDueToDatastores(InternalVmLink o1, InternalVmLink o2, int result) {
         DatastoreLinkEnd dLink1 = o1.getDatastoreLinkEnd();
         DatastoreLinkEnd dLink2 = o2.getDatastoreLinkEnd();

         // Links on the same datastore give nothing to override on.
         if (dLink1 == dLink2 || dLink1.getDatastore().getMoid().equals(dLink2.getDatastore().getMoid())) {
            return false;
         }

         double myDsWeight = (dLink1.getDatastore().getCapacityInGB() - dLink1.getDatastore().getFreeSpaceInGB()) /
               dLink1.getDatastore().getCapacityInGB();
         double otherDsWeight = (dLink2.getDatastore().getCapacityInGB() - dLink2.getDatastore().getFreeSpaceInGB()) /
               dLink2.getDatastore().getCapacityInGB();

         if (overrideDSResult(myDsWeight, otherDsWeight, result)) {
            // Return true so that the result was overriden
            return true;
         }

         return false;
      }

      /**
       * The weight of the current winner is tested against the other. Example: 0.97 against 0.75
       * is only 0.22 apart, but 0.97 exceeds 0.95 and 0.22 exceeds 0.2, so the result is
       * overridden.
       */
      private boolean overrideCurrentResult(double w1, double w2, int result) {
         double selectedWeight = (result < 0) ? w1 : w2;
         double otherWeight = (result < 0) ? w2 : w1;

         if (selectedWeight - otherWeight > REGULAR_HOST_DIFFERENTIAL_FOR_OVERRIDE ||
               ((selectedWeight > MAX_WEIGHT_FOR_HOST_OVERRIDE_LIMIT) &&
                     (selectedWeight - otherWeight > REDUCED_HOST_DIFFERENTIAL_FOR_OVERRIDE))) {
            // if weight difference is much or if selected weight is very high and differential is appreciable,
            // return true to indicate host should be overridden
            return true;
         }

         return false;
      }

      /**
       * Example: a winner at 0.9 against 0.7 gives 0.2 / (1 - 0.9) = 2.0, which exceeds 1.5, so it
       * is overridden. A winner at 0.7 against 0.5 is 0.2 apart, under 0.3, so it stands.
       */
      private boolean overrideDSResult(double w1, double w2, int result) {
         double selectedDSWeight = (result < 0) ? w1 : w2;
         double otherDSWeight = (result < 0) ? w2 : w1;

         // ds which has weight equal to 1.0, i.e., is fully utilized, should never be selected,
         if (selectedDSWeight == 1.0) {
            // When both datastores are full, flipping gains nothing.
            if (otherDSWeight == 1.0) {
               return false;
            } else {
               return true;
            }
         }
         if ((selectedDSWeight - otherDSWeight) > REGULAR_DS_DIFFERENTIAL_FOR_OVERRIDE ||
               ((selectedDSWeight > MAX_WEIGHT_FOR_DS_OVERRIDE_LIMIT) &&
                     ((selectedDSWeight - otherDSWeight) / (1 - selectedDSWeight) >
                           REDUCED_FREE_SPACE_WEIGHTED_DIFFERENTIAL))) {
            return true;
         }
         return false;
      }

      /**
       * Keeps the first nonzero hint seen in the chain; otherwise derives one from the current
       * weights, which is 0 when they are exactly equal.
       */
      private int getNextHint(double myWeight, double otherWeight, int currentHint) {
         if (currentHint == 0) {
            return Double.compare(myWeight, otherWeight);
         }
         return currentHint;
      }
   }

   /**
    * Nulls rank lowest so Collections.max skips them. Non-null networks compare by the difference
    * in free-port counts.
    */
   private static class NetworkComparator implements Comparator<CPNetwork> {

      @Override
      public int compare(CPNetwork n1, CPNetwork n2) {
         if (n1 == null && n2 == null) {
            return 0;
         } else if (n1 == null) {
            return -1;
         } else if (n2 == null) {
            return 1;
         }

         return n1.getNumFreePorts() - n2.getNumFreePorts();
      }
   }

   /**
    * Nulls rank lowest. Otherwise more free space in GB ranks higher, so Collections.max returns
    * the roomiest datastore.
    */
   private static class DatastoreComparator implements Comparator<CPDatastore> {

      @Override
      public int compare(CPDatastore ds1, CPDatastore ds2) {
         if (ds1 == null && ds2 == null) {
            return 0;
         } else if (ds1 == null) {
            return -1;
         } else if (ds2 == null) {
            return 1;
         }

         return Double.compare(ds1.getFreeSpaceInGB(), ds2.getFreeSpaceInGB());
      }
   }

   /**
    * Orders datastore link ends so that a negative result means o1 is preferred. rand is static
    * and shared by every instance.
    */
   private static class DatastoreLinkEndComparator implements Comparator<DatastoreLinkEnd> {

      private static Random rand = new Random();
      private final CPHost selectedHost;

      public DatastoreLinkEndComparator(CPHost host) {
         this.selectedHost = host;
      }

      @Override
      public int compare(DatastoreLinkEnd o1, DatastoreLinkEnd o2) {
         // A null on either side, even both, places o1 after o2.
         if (o1 == null || o2 == null) {
            return 1;
         }

         return compareDatastores(o1, o2);
      }

      private int compareDatastores(DatastoreLinkEnd dLink1, DatastoreLinkEnd dLink2) {
         if (dLink1 == dLink2 || dLink1.getDatastore().getMoid().equals(dLink2.getDatastore().getMoid())) {
            // The same datastore is a coin flip, unlike ResourceComparator, which can use a hint
            // here.
            return rand.nextBoolean() ? -1 : 1;
         }

         // A datastore missing from the host's moid set ranks last. A null set marks both as
         // inaccessible, so o1 ranks after o2.
         if (selectedHost != null) {
            boolean dLink1Accessible = false;
            boolean dLink2Accessible = false;

            Set<String> accessibleDSes = selectedHost.getDatastores();
            if (accessibleDSes != null) {
               if (accessibleDSes.contains(dLink1.getDatastore().getMoid())) {
                  dLink1Accessible = true;
               }

               if (accessibleDSes.contains(dLink2.getDatastore().getMoid())) {
                  dLink2Accessible = true;
               }
            }

            if (!dLink1Accessible) {
               return 1;
            }

            if (!dLink2Accessible) {
               return -1;
            }
         }

         // Less-filled wins. Only exactly equal fill triggers the coin flip, with no 0.02
         // tolerance.
         double myDsWeight = (dLink1.getDatastore().getCapacityInGB() - dLink1.getDatastore().getFreeSpaceInGB()) /
               dLink1.getDatastore().getCapacityInGB();
         double otherDsWeight = (dLink2.getDatastore().getCapacityInGB() - dLink2.getDatastore().getFreeSpaceInGB()) /
               dLink2.getDatastore().getCapacityInGB();

         if (myDsWeight == otherDsWeight) {
            return rand.nextBoolean() ? -1 : 1;
         }

         return Double.compare(myDsWeight, otherDsWeight);
      }
   }

   /**
    * Returns the moid of the vGPU host to power the VM on and reserves its GPU and host capacity.
    * Returns null, without throwing, when no usable host remains. Hosts listed in
    * triedFullCloneBestPlacementHosts are skipped unless every host has been tried.
    */
   String getBestGPUHostForPowerOn(List<InternalVmLink> fullLinks,
                                   CPVirtualMachine vm,
                                   LinkFilter filter,
                                   Set<String> triedFullCloneBestPlacementHosts)
         throws CPVcSubsystemException, CPVcException {
      String bestFullCloneBestHost = null;

      if (fullLinks == null) {
         // no full clone link
         return null;
      }

      // Sorting a copy leaves the caller's order intact. The link objects are shared, so the host
      // refresh below is visible through the caller's list.
      List<InternalVmLink> internalVmLinks = new ArrayList<>(fullLinks);

      for (InternalVmLink internalVmLink : internalVmLinks) {
         // Initialize the links' host with the latest host from the h store
         internalVmLink.getHostLinkEnd().setHost(
               cm.getHStore().getHost(internalVmLink.getHostLinkEnd().getHostMoid()));
      }

      InternalVmLink selectedLink = null;

      CPHost selectedHost = null;
      cm.getSelectorLock().lock();
      try {
         if (logger.isTraceEnabled()) {
            // Each host's GPU state is logged once even when several links point to it.
            Set<String> hostsLogged = new HashSet<>();
            for (InternalVmLink internalVmLink : internalVmLinks) {
               CPHost host = internalVmLink.getHostLinkEnd().getHost();
               if (!hostsLogged.contains(host.getMoid())) {
                  host.logHostGPUState("Before power on GPU vm " + vm.getMoid() + ".");
                  hostsLogged.add(host.getMoid());
               }
            }
         }
         // Ascending order puts the most preferred link first. isVgpuPowerOn set to true makes GPU
         // slots decide for any datastore type.
         Collections.sort(internalVmLinks, new ResourceComparator(filter, cm, true));
         // the first untried host is picked; if all were tried, the last one stays selected
         for (InternalVmLink internalVmLink : internalVmLinks) {
            selectedLink = internalVmLink;
            selectedHost = selectedLink.getHostLinkEnd().getHost();
            if (!triedFullCloneBestPlacementHosts.contains(selectedHost.getMoid())) {
               break;
            }
         }

         // Null only when the list is empty.
         if (selectedHost == null) {
            return null;
         }

         // check failover & maintenance host
         CPComputeResource cluster = cm.getCRStore().getComputeResource(selectedHost.getParent());
         // Same check as getBestLink, but it returns null instead of throwing.
         if (!selectedHost.isAvailableForProvisioning() ||
               cluster.isFailoverHost(selectedHost.getMoid())) {
            return null;
         }

         // check GPU capability and profile support
         String targetProfileId = filter.vGpuProfileId;

         if (!selectedHost.isVgpuCapable() || !selectedHost.isVGpuProfileSupported(targetProfileId)) {
            return null;
         }

         CPVirtualMachine replica = selectedLink.getDatastoreLinkEnd().getReplicaVm();
         // reserve the selected GPU profile on the host
         selectedHost.reserveGPU(targetProfileId, vm.getCloneUuid(), replica.getMemorySizeInMB());

         // Charged from the replica's CPU and memory with the vGPU flag set, mirroring
         // getBestLink's local-datastore path.
         reserveHost(selectedHost, replica, true);

         bestFullCloneBestHost = selectedHost.getMoid();
      } finally {
         cm.getSelectorLock().unlock();
      }

      return bestFullCloneBestHost;
   }
}
