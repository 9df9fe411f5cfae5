package com.vmware.daas.cloneprep.common.util;

import com.vmware.daas.cloneprep.cache.CPHost;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;

/**
 * Static registry from vGPU profile id to the maximum number of VMs per GPU. It is empty until
 * loadVgpuProfilesFromResourceBundle runs, and every lookup reads this shared map.
 */
public class VGpuUtil {

   private static final CPLogger logger = new CPLogger(VGpuUtil.class);
      
   public static enum VGPU_SELECTION_ALGORITHM {
      MAX_DENSITY, 
      MAX_PERFORMANCE, 
      SIMPLIFIED_MAX_PERFORMANCE
   }

   /**
    * Plain HashMap that loads only add to. A second load overwrites matching ids but keeps ids
    * missing from the new source.
    */
   private static Map<String, Integer> vGPU_PROFILE_MAP = new HashMap<String, Integer>();

   private static final String GRAPHIC_PROFILES_CONF_NAME = "graphic-profiles";

   private static final String GRAPHIC_VGPU_PROFILE_PROPERTY_PATH = "graphic.profiles.properties";

   private static void populateProfileMap(final ResourceBundle resource) {
      Assert.notNull(resource, "Resouce bundle should not be null.");
      Enumeration<String> profileIds = resource.getKeys();

      while (profileIds.hasMoreElements()) {
         String profileId = profileIds.nextElement();
         String value = resource.getString(profileId);

         // The 0 is never stored: a value that does not parse as an int is logged and skipped, so
         // its id stays unknown.
         Integer maxNumOfVmPerGpu = 0;
         try {
            maxNumOfVmPerGpu = Integer.valueOf(value);
         } catch (NumberFormatException e) {
            logger.warn("The entry " + profileId + " with value " + value
                  + " has offending number format. Skip loading this pair.");
            continue;
         }
         vGPU_PROFILE_MAP.put(profileId, maxNumOfVmPerGpu);

      }
   }

   private static void populateProfileMap(final Properties props) {
      Assert.notNull(props, "Properties should not be null.");
      // Unchecked cast. propertyNames also returns keys from the defaults of the Properties
      // object.
      Enumeration<String> profiles =  (Enumeration<String>) props.propertyNames();

      while (profiles.hasMoreElements()) {
         String profileEntry = profiles.nextElement();
         String value = props.getProperty(profileEntry);

         Integer maxNumOfVmPerGpu = 0;
         try {
            maxNumOfVmPerGpu = Integer.valueOf(value);
         } catch (NumberFormatException e) {
            logger.warn("The entry " + profileEntry + " with value " + value
                  + " has offending number format. Skip loading this pair.");
            continue;
         }
         vGPU_PROFILE_MAP.put(profileEntry, maxNumOfVmPerGpu);
      }

   }

   public static int getMaxVmsPerGpu(final String profileId) {
      Assert.notNull(profileId, "Profile Id should not be null.");
      // An id not in the map makes get return null and intValue throw NullPointerException, so
      // check isKnownProfile first.
      return vGPU_PROFILE_MAP.get(profileId).intValue();
   }

   public static boolean isKnownProfile(final String profileId) {
     return vGPU_PROFILE_MAP.containsKey(profileId);
   }

   /**
    * Calculate GPU assignment policy based on the other parameters. There is possibility that the
    * policy supplied to clone prep is not the same as the policy specified in the pool. In that case
    * we need to ignore maxPerformance and use the simplified algorithm. In anyother case
    * we go by hotClone API request setting if available. Otherwise we go by the default pool GPU
    * assignment policy.
    * 
    * @param maxPerformance
    * @param ghrefPoolGPUAssignmentPolicy
    * @param hotClonePoolGPUAssignmentPolicy
    * @return An enum value representing selected GPU enum policy.
    */
   public static VGPU_SELECTION_ALGORITHM calculateHostSelectionAlgorithm(final Boolean maxPerformance,
               final CPHost.GPU_ASSIGNMENT_POLICY ghrefPoolGPUAssignmentPolicy, final CPHost.GPU_ASSIGNMENT_POLICY hotClonePoolGPUAssignmentPolicy) {
         Assert.notNull(ghrefPoolGPUAssignmentPolicy, "GPU assignment policy should not be null");
         Assert.notNull(hotClonePoolGPUAssignmentPolicy, "GPU assignment policy should not be null");

         // When the two policies differ, this result stands and maxPerformance is ignored.
         VGPU_SELECTION_ALGORITHM result = VGPU_SELECTION_ALGORITHM.SIMPLIFIED_MAX_PERFORMANCE;
         if (ghrefPoolGPUAssignmentPolicy == hotClonePoolGPUAssignmentPolicy) {
            if (maxPerformance != null) {
               // An explicit flag overrides the pool policy. With a null flag, PERFORMANCE gives
               // MAX_PERFORMANCE and any other policy gives MAX_DENSITY.
               result = maxPerformance ? VGPU_SELECTION_ALGORITHM.MAX_PERFORMANCE : VGPU_SELECTION_ALGORITHM.MAX_DENSITY;
            } else {
               result = ghrefPoolGPUAssignmentPolicy == CPHost.GPU_ASSIGNMENT_POLICY.PERFORMANCE ? 
                           VGPU_SELECTION_ALGORITHM.MAX_PERFORMANCE : VGPU_SELECTION_ALGORITHM.MAX_DENSITY;
                           
            }
         }
         return result;
   }

   /**
    * Calculate the agentCustomizationFlags for a clone. Please see the following cases in the comment below.
    * @param requestVgpuProfileId The virtual gpu profile id used in HotCloneRequest, null if it's not available.
    * @param masterVmVgpuProfileId The virtual gpu profile in masterVm 
    * @param cloneName clone name
    * @return An integer representing the effective value for agent customization flag.
    */
   public static int calculateAgentCustomizationFlags(final String requestVgpuProfileId, final String masterVmVgpuProfileId, final String cloneName) {
      // Null, empty and whitespace-only ids all give 0, with no bits set.
      if (StringUtils.isBlank(requestVgpuProfileId)) {
         // request vgpu is null or when masterVm has vgpu, and the request vgpu property of clone is an empty string
         if (logger.isDebugEnabled()) {
            logger.debug("vGpuProfileId is either null or no effect for clone: "
                  + cloneName + ". Hence setting " + VcConstants.ExtraConfigKey.GUESTINFO_AGENT_CUSTOMIZATION_FLAGS + " to 0");
         }
         return 0;
      }

      int vgpuEnabledBit = 1;
      int additionalRebootRequiredBit = 0;
      
      // The comparison ignores case, so "A" and "a" match. A null master id never equals a
      // non-blank request id, which sets the reboot bit.
      if (!StringUtils.equalsIgnoreCase(requestVgpuProfileId, masterVmVgpuProfileId)) {
         additionalRebootRequiredBit = 8;
         if (logger.isDebugEnabled()) {
            logger.debug("vGpuProfileId for clone: " + cloneName + " is "
                  + requestVgpuProfileId + " but masterVM vGpu profile id is "
                  + masterVmVgpuProfileId + ". Hence turn on additionalRebootRequiredBit: "
                  + additionalRebootRequiredBit);
         }
      } else {
         // Turn off the additional reboot if request's vGPU profile is same with the masterVm's vGPU profile.
         additionalRebootRequiredBit = 0;
         if (logger.isDebugEnabled()) {
            logger.debug("vGpuProfileId for clone: " + cloneName + " is "
                  + requestVgpuProfileId + " and it is the same with masterVM vGpu profile id."
                  + " Hence turn off additionalRebootRequiredBit: "
                  + additionalRebootRequiredBit);
         }
      }

      // Mismatched ids give 1 | 8 = 9. Matching ids give 1 | 0 = 1.
      int effectiveAgentCustomizationFlag = vgpuEnabledBit | additionalRebootRequiredBit;
      if (logger.isDebugEnabled()) {
         logger.debug("Effective value for " + VcConstants.ExtraConfigKey.GUESTINFO_AGENT_CUSTOMIZATION_FLAGS
                      + " is " + effectiveAgentCustomizationFlag);
      }

      return effectiveAgentCustomizationFlag;
   }

   public static void loadVgpuProfilesFromResourceBundle() {
      try {
         // A system property naming an existing file replaces the bundled profiles. If the
         // property is set but the file does not exist, the bundle is loaded instead.
         String externalBasePath = System.getProperty(GRAPHIC_VGPU_PROFILE_PROPERTY_PATH, null);
         if (!StringUtils.isEmpty(externalBasePath) && new File(externalBasePath).exists()) {
            if (logger.isDebugEnabled()) {
               logger.debug("Loading graphic profiles from: " + externalBasePath);
            }
            
            Properties props = null;
            try (InputStream inputStream = new FileInputStream(externalBasePath)) {
               props = new Properties();
               props.load(inputStream);
            } catch (FileNotFoundException e) {
               logger.error("ERROR while loading graphic profiles from " + externalBasePath +
                     ". File not exist or access denied.");
               return;
            }
            populateProfileMap(props);
            
         } else {
            if (logger.isDebugEnabled()) {
               logger.debug("Loading graphic profiles from cloneprep resources.");
            }
            // A missing bundle throws MissingResourceException, which the outer catch handles.
            ResourceBundle resource = ResourceBundle.getBundle(GRAPHIC_PROFILES_CONF_NAME);
            populateProfileMap(resource);
         }
      } catch (Exception e) {
         logger.error("ERROR while loading the graphic profiles.");
      }
   }
}
