// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.objects;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The shared settings of the pod: broker GUID, deployment type and features, and the settings
 * kept as "name=value" strings.
 */
public class CommonConfiguration {
   public enum FileEnabledMode {
      DISABLED(0), ALWAYS(1), ON_ERROR(2);

      private final int mode;

      FileEnabledMode(int mode) {
         this.mode = mode;
      }

      public int mode() {
         return mode;
      }
   }

   private final String brokerGUID;
   private final List<String> nvpList;

   public CommonConfiguration(String brokerGUID, List<String> nvpList) {
      this.brokerGUID = brokerGUID;
      this.nvpList = nvpList == null ? new ArrayList<String>() : nvpList;
   }

   public String getBrokerGUID() {
      return brokerGUID;
   }

   public List<String> getNvpList() {
      return nvpList;
   }

   private String setting(String name) {
      for (String nvp : nvpList) {
         int eq = nvp.indexOf('=');
         if (eq > 0 && nvp.substring(0, eq).equalsIgnoreCase(name)) {
            return nvp.substring(eq + 1);
         }
      }
      return null;
   }

   public String getDeploymentType() {
      return setting("deploymentType");
   }

   public boolean getDisableSGCertDownStatus() {
      return Boolean.parseBoolean(setting("disableSGCertDownStatus"));
   }

   /** Deployment type to feature set, from the "deploymentFeature.<type>" settings. */
   public Map<String, String> getDeploymentFeatureMap() {
      Map<String, String> map = new LinkedHashMap<String, String>();
      for (String nvp : nvpList) {
         int eq = nvp.indexOf('=');
         if (eq > 0 && nvp.startsWith("deploymentFeature.")) {
            map.put(nvp.substring("deploymentFeature.".length(), eq), nvp.substring(eq + 1));
         }
      }
      return map;
   }
}
