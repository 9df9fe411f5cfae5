package com.vmware.daas.cloneprep.common.util;

import com.vmware.daas.cloneprep.cache.CPComputeResource;
import com.vmware.daas.cloneprep.cache.CPDatastore;
import com.vmware.daas.cloneprep.cache.CPHost;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.service.CloneSpec;
import com.vmware.daas.cloneprep.service.Feature;
import com.vmware.daas.cloneprep.service.ProvisioningScheme;
import com.vmware.daas.cloneprep.service.SingleCloneSpec;
import com.vmware.daas.cloneprep.service.SmartSpec;
import com.vmware.daas.cloneprep.service.SourceTemplateSpec;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.vimclient.VcVersion;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Provisioning type selector Util class
 */
public class ProvisioningSelector {

   private static final CPLogger logger = new CPLogger(ProvisioningSelector.class);

   private static final int MAX_VM_DENSITY_LC = 12;

   /**
    * Minimum fraction of hosts which need to be compatible with ModeA in order to proceed
    * with ModeA provisioning, multiplier is used in comparison operaion
    */
   private static final double MIN_COMPATIBLE_HOSTS_PERCENT = 0.75;

   private static final int MIN_BUILD_NUMBER_FOR_MODE_B_VTPM = 20036589;

   /**
    * Determine whether to use Linked clones for provisioning
    * @param vcConnection     - VC connection
    * @param cloneSpec        - clone specification
    * @param singleCloneSpecs - list of single clone specification that need to be cloned
    * @param masterVmSpec     - Source template specification
    * @return - true if linked clone
    * @throws CPException - validation exception
    */
   public static boolean isLC(IVcConnection vcConnection, final CloneSpec cloneSpec,
                              final SingleCloneSpec[] singleCloneSpecs, final SourceTemplateSpec masterVmSpec)
         throws CPException {
      // Without a smart spec, the answer is always Instant, and none of the compatibility checks
      // run.
      final SmartSpec smartSpec = cloneSpec.smartSpec;
      if (smartSpec == null) {
         return false;
      }
      // There must be at least one spec. Only the first spec is checked, and its result decides
      // the scheme for the whole batch.
      final String vmName = singleCloneSpecs[0].cloneName;
      final int batchSize = singleCloneSpecs.length;

      boolean isLC;
      final ProvisioningScheme ps =
            (smartSpec.provisioningScheme != null ? smartSpec.provisioningScheme : ProvisioningScheme.SMART);
      switch (ps) {
         case INSTANT:
            isLC = false;
            break;
         case LINKED:
            isLC = true;
            break;
         case SMART:
         // A missing scheme is treated as SMART. SMART picks Linked only when the hot-plug and
         // vTPM checks pass. Otherwise it picks Instant without testing the ModeA rules first.
         default:
            isLC = isLCSupported(vcConnection, cloneSpec, singleCloneSpecs[0], masterVmSpec);
      }

      // Validation also runs for an explicitly requested scheme, so a LINKED or INSTANT request
      // can still throw. When SMART picks Linked, the Linked checks run a second time here. When
      // SMART picks Instant, a failing ModeA check throws and does not fall back to Linked.
      validateCompatibility((isLC ? ProvisioningScheme.LINKED : ProvisioningScheme.INSTANT),
                            vcConnection, cloneSpec, singleCloneSpecs[0], masterVmSpec);

      if (logger.isDebugEnabled()) {
         logger.debug("Provisioning scheme: {}, selected: {} for VM = {}{}",
                      ps.toString(), (isLC ? "Linked" : "Instant"),
                      vmName, (batchSize == 1 ? "." : " and " + (batchSize - 1) + " others."));
      }
      return isLC;
   }

   /**
    * Check if the selected clone type is compatible with the environment
    * @param ps             - proposed clone type (Instant or Linked)
    * @param vcConnection   - VC connection
    * @param cloneSpec      - clone specification
    * @param singleCloneSpec- the Single clone specification
    * @param masterVmSpec   - Source template specification
    * @throws CPException when the clone type is not compatible with environment
    */
   private static void validateCompatibility(final ProvisioningScheme ps, IVcConnection vcConnection,
                                             final CloneSpec cloneSpec, final SingleCloneSpec singleCloneSpec,
                                             final SourceTemplateSpec masterVmSpec)
         throws CPException {
      // Checks run in this order, and the first failure decides the error message. isLC only ever
      // passes LINKED or INSTANT, so the SMART case is a no-op.
      switch (ps) {
         case INSTANT:
            if (isParentVmDisabled(vcConnection, cloneSpec)) {
               throw new CPException("ParentVM is disabled. Cannot proceed with ModeA.");
            }
            if (!Feature.MODE_A.isSupported(vcConnection.getFeatureSet())) {
               throw new CPException("ModeA is unsupported. Cannot proceed with ModeA");
            }
            if (isSysprep(masterVmSpec)) {
               throw new CPException("Sysprep is not supported for ModeA Instant clones. "
                                           + "Cannot proceed with ModeA");
            }
            if (containsVVolDatastore(vcConnection, cloneSpec)) {
               throw new CPException("vVol is not supported for ModeA Instant clones. "
                                           + "Cannot proceed with ModeA");
            }
            if (isICOnIncompatibleHosts(cloneSpec, vcConnection)) {
               throw new CPException("Host is incompatible with ModeA. Cannot proceed with ModeA");
            }
            break;
         case LINKED:
            if (!isLCSupported(vcConnection, cloneSpec, singleCloneSpec, masterVmSpec)) {
               throw new CPException("Host is incompatible with ModeB since vTPM/Hotplug features"
                                           + "are enabled");
            }
            break;
         case SMART:
            break;
         default:
            throw new CPException("Unknown or empty provisioning scheme type = " + ps);
      }
   }

   /**
    * Check if guest OS customizzation mode is Sysprep
    * @param masterVmSpec - source template specification
    * @return true if sysprep
    */
   private static boolean isSysprep(final SourceTemplateSpec masterVmSpec) {
      return "sysprep".equalsIgnoreCase(masterVmSpec.customizationType);
   }

   /**
    * Check whether the parent vm is disabled
    * @param vcConnection  - VC connection
    * @param cloneSpec     - clone specification
    * @return  true if parents are disabled
    */
   private static boolean isParentVmDisabled(IVcConnection vcConnection, final CloneSpec cloneSpec) {
      // Disabled parents block ModeA unless the resource pool's cluster is found and explicitly
      // reports skip-maintenance as true.
      if (Boolean.TRUE.equals(cloneSpec.vcConnSpec.parentsDisabled)) {
         final CPComputeResource cluster =
               vcConnection.getClusterForResourcePool(cloneSpec.computeSpec.resourcePoolMoId);
         if (cluster == null || (!Boolean.TRUE.equals(cluster.isSkipMaintenance()))) {
            return true;
         }
      }
      return false;
   }

   /**
    * Check if vTPM is enabled for the VMs
    * @param vcConnection    - VC connection
    * @param singleCloneSpec - Single clone specification
    * @return  true if vTPM feature is enabled
    */
   private static boolean isVtpmEnabled(IVcConnection vcConnection, SingleCloneSpec singleCloneSpec) {
      Map<String, String> advConfigMap = getAdvConfigMap(singleCloneSpec);
      if (advConfigMap == null) {
         return false;
      }
      // A missing key gives false. Only the value "true", in any case, turns vTPM on.
      boolean isVtpmEnabled = Boolean.valueOf(advConfigMap.get("cloneprep.vtpm.enabled"));
      return isVtpmEnabled;
   }

   /**
    * Determine if linked clones are supported for the incoming clone spec.
    * The hot plug settings in the advanced config map must allow ModeB and, when vTPM is
    * enabled, the hosts of the resource pool must support ModeB with vTPM.
    *
    * @param vcConnection     - VC connection
    * @param cloneSpec        - clone specification
    * @param singleCloneSpec  - single clone specification
    * @param masterVmSpec     - master vm specification
    * @return true if Linked clone is supported
    */
   private static boolean isLCSupported(IVcConnection vcConnection, final CloneSpec cloneSpec,
                                        final SingleCloneSpec singleCloneSpec, final SourceTemplateSpec masterVmSpec) {

      if (!isLcHotPlugSupported(vcConnection, singleCloneSpec)) {
         logger.debug("LC unsupported since Hotplug features enabled for VM = {}.", singleCloneSpec.cloneName);
         return false;
      }

      if (!isModeBVtpmSupported(cloneSpec, vcConnection, singleCloneSpec)) {
         logger.debug("LC unsupported since vTPM features enabled for VM = {}.", singleCloneSpec.cloneName);
         return false;
      }
      return true;
   }

   /**
    * Read advance confoguration information from clone spec
    *
    * @param singleCloneSpec   - single clone specification
    * @return - Advanced configuration map
    */
   private static Map<String, String> getAdvConfigMap(SingleCloneSpec singleCloneSpec) {
      return (singleCloneSpec.advConfig == null ? null : singleCloneSpec.advConfig.configMap);
   }

   /**
    * Check if VM is enabled for VGPU
    * @param singleCloneSpec - singleClone specification
    * @return  - true if VGPU is enabled
    */
   private static boolean isVGPU(SingleCloneSpec singleCloneSpec) {
      Map<String, String> advConfigMap = getAdvConfigMap(singleCloneSpec);
      if (advConfigMap == null) {
         return false;
      }
      return Boolean.valueOf(advConfigMap.get("cloneprep.vgpu.enabled"));
   }

   /**
    * Check if the hot-plug settings (Cpu hot add, CPU hot remove, Memory hot add) allow linked clones.
    * @param singleCloneSpec clone spec containing adv config map
    * @return true if supported, false if unsupported or no adv config map is present
    */
   private static boolean isLcHotPlugSupported(IVcConnection vcConnection, SingleCloneSpec singleCloneSpec) {
      // A spec without an advanced config map never allows Linked clones.
      Map<String, String> advConfigMap = getAdvConfigMap(singleCloneSpec);
      if (advConfigMap == null) {
         return false;
      }

      if (Util.isHotplugFlipped(advConfigMap)) {
         return false;
      }
      return true;
   }



   /**
    * Check if too few hosts in the resource pool are compatible with ModeA instant clones
    * @param cloneSpec         - clone specification
    * @param vcConnection      - VC connection
    * @return true if less than the minimum fraction of hosts is compatible or the hosts could not be retrieved
    */
   public static boolean isICOnIncompatibleHosts(final CloneSpec cloneSpec, IVcConnection vcConnection) {
      final String rpMoid = cloneSpec.computeSpec.resourcePoolMoId;
      try {
         final List<CPHost> hostsInResourcePool = vcConnection.getAllHostsInResourcePool(rpMoid);
         final VcVersion vcVersion = vcConnection.getVcVersion();
         int compatibleHostsCount = 0;
         // A host counts as compatible when its gen3 flag matches the VC's gen3 flag.
         for (final CPHost host : hostsInResourcePool) {
            if (vcVersion.isGen3()) {
               if (host.getHostVersion().isGen3()) {
                  ++compatibleHostsCount;
               }
            } else {
               if (!host.getHostVersion().isGen3()) {
                  ++compatibleHostsCount;
               }
            }
         }

         // With 4 hosts the threshold is 4 * 0.75 = 3.0, so 3 compatible hosts pass and 2 do not.
         // An empty pool gives 0 < 0, so it is not reported as incompatible.
         if (compatibleHostsCount < (hostsInResourcePool.size() * MIN_COMPATIBLE_HOSTS_PERCENT)) {
            logger.error("Pool {} contains incompatible hosts"
                               + "version below 6.6 and cannot support"
                               + "ModeA provisioning.", rpMoid);
            return true;
         }

      } catch (CPVcSubsystemException | CPVcException e) {
         logger.error("Could not retrieve hosts in resource pool = {}."
                            + "Error {} ",rpMoid, e.getMessage());
         logger.debug("Exception details: {}", e);
         // If the hosts cannot be listed, ModeA is rejected.
         return true;
      }
      return false;
   }

   /**
    * Check if the hosts of the resource pool are compatible with ModeB vTPM feature.
    * @param cloneSpec - clone specification
    * @return false if the environment doesn't support ModeB + vTPM
    */
   private static boolean IsEsxiVersionCampatibleWithLCAndVtpm(CloneSpec cloneSpec, IVcConnection vcConnection) {
      final String rpMoid = cloneSpec.computeSpec.resourcePoolMoId;
      try {
         final List<CPHost> hostsInResourcePool = vcConnection.getAllHostsInResourcePool(rpMoid);
         // A single incompatible host rejects the whole pool. An empty pool passes.
         for (final CPHost host : hostsInResourcePool) {
            Integer buildNumber = host.getProductBuildNumber();
            // A build number that is missing or 0 is treated as incompatible rather than skipped.
            if (buildNumber == null || buildNumber == 0) {
               logger.debug("Product Build Number was not read properly"
                                  + "for host {}", host.getMoid());
               return false;
            }

            if (!host.getHostVersion().isCompatibleWith_7_0_0() || (buildNumber < MIN_BUILD_NUMBER_FOR_MODE_B_VTPM)) {
               logger.debug("Host {} is incompatible for pool"
                                  + "{} with ESXi version 7.0 3f and build number"
                                  + " equal or higher " + MIN_BUILD_NUMBER_FOR_MODE_B_VTPM, host.getMoid(), rpMoid);
               return false;
            }
         }
      } catch (CPVcSubsystemException | CPVcException e) {
         logger.error("Could not retrieve hosts in resource pool = {}."
                            + "Error {}",rpMoid, e.getMessage());
         logger.debug("Exception details: {}", e);
         // If the hosts cannot be listed, Linked clones with vTPM are rejected.
         return false;
      }
      return true;
   }

   /**
    * Check if ModeB vTPM is supported based on the esx version. Checks that esx is compatible with modb +
    * vtpm functionality and esx build number matches.
    * @param cloneSpec - clone specification
    * @param vcConnection - VC connection
    * @return false if the environment doesn't support ModeB + vTPM, true if vTPM is not enabled
    */
   private static boolean isModeBVtpmSupported(CloneSpec cloneSpec,
                                                 IVcConnection vcConnection,
                                                 SingleCloneSpec singleCloneSpec) {
      // Without vTPM, the host build checks are skipped and Linked is allowed.
      if (!isVtpmEnabled(vcConnection, singleCloneSpec)) {
         return true;
      }

      if (!IsEsxiVersionCampatibleWithLCAndVtpm(cloneSpec, vcConnection)){
         return false;
      }
      return true;
   }

   /**
    * Check if incoming clone spec is supported based on VM density on the host.
    * MB has a constraint on host density if the number of VMs is more than 12 per host then it is not supported.
    * @return true if VM density is at most 12 else false
    */
   private static boolean isLCSupportedForVmDensity(IVcConnection vcConnection, final CloneSpec cloneSpec) {
      int poolSize = cloneSpec.smartSpec.poolSize;
      final String rpMoid = cloneSpec.computeSpec.resourcePoolMoId;
      try {
         final List<CPHost> hosts = vcConnection.getAllHostsInResourcePool(rpMoid);
         // With no hosts, the density cannot be computed, so this returns false.
         if (hosts == null || hosts.size() == 0) {
            logger.debug("Number of Hosts is 0 in resource pool {}", rpMoid);
            return false;
         }
         // The double division keeps fractions. For example, 100 VMs on 8 hosts is 12.5, which
         // exceeds 12. Integer division would give 12 and pass. 96 VMs on 8 hosts is exactly 12,
         // which is allowed.
         return ((double) poolSize/hosts.size() <= MAX_VM_DENSITY_LC);
      } catch (CPVcSubsystemException | CPVcException e) {
         logger.debug("Failed to retrieve the hosts in resource pool = {}."
                            + " Error {}",rpMoid, e.getMessage());
         logger.debug("Exception details: {}", e);
         return false;
      }

   }

   /**
    * Check if either of the storage pods contains vSphere Virtual Volume datastore.
    * @param vcConnection - VC connection
    * @param cloneSpec    - clone specification
    * @return true if vVOl is part of storage pods
    */
   private static boolean containsVVolDatastore(IVcConnection vcConnection, final CloneSpec cloneSpec) {
      for (final String dsMoid : cloneSpec.storageSpec.cloneDatastoreMoIds) {
         try {
            final CPDatastore ds = vcConnection.getDatastoreByMoid(dsMoid);
            // The type match ignores case.
            if (StringUtils.equalsIgnoreCase(ds.getType(), "VVOL")) {
               return true;
            }
         } catch (CPVcSubsystemException | CPVcException e) {
            logger.debug("Failed to retrieve the datastore {} from the"
                               + "IVcConnection. Error {}",dsMoid, e.getMessage());
            logger.debug("Exception details: {}", e);
         }
      }
      return false;
   }
}
