// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A datastore used for provisioning: its path, the kinds of disk placed on it and its overcommit.
 */
public class SVIDataStoreSpec {
   public enum Overcommit {
      NONE, CONSERVATIVE, MODERATE, AGGRESSIVE, UNBOUNDED
   }

   private String path;
   private List<String> diskTypes = new ArrayList<String>();
   private String overCommit;

   public SVIDataStoreSpec() {
   }

   public SVIDataStoreSpec(String stored) {
      Map<String, String> m = SpecString.parse(stored);
      path = m.get("path");
      overCommit = m.get("overCommit");
      if (m.get("diskTypes") != null && !m.get("diskTypes").isEmpty()) {
         diskTypes = new ArrayList<String>(Arrays.asList(m.get("diskTypes").split(",")));
      }
   }

   public String getPath() {
      return path;
   }

   public void setPath(String path) {
      this.path = path;
   }

   public List<String> getDiskTypes() {
      return diskTypes;
   }

   public void setDiskTypes(List<String> diskTypes) {
      this.diskTypes = diskTypes == null ? new ArrayList<String>() : diskTypes;
   }

   public String getOverCommit() {
      return overCommit;
   }

   public void setOverCommit(String overCommit) {
      this.overCommit = overCommit;
   }

   public boolean isReplicaDisk() {
      for (String t : diskTypes) {
         if (t.equalsIgnoreCase("replica")) {
            return true;
         }
      }
      return false;
   }

   public String getADAMStringRepresentation() {
      Map<String, Object> m = new LinkedHashMap<String, Object>();
      m.put("path", path);
      m.put("diskTypes", String.join(",", diskTypes));
      m.put("overCommit", overCommit);
      return SpecString.format(m);
   }
}
