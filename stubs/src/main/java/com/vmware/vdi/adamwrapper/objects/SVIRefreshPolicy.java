// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.objects;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * When provisioned machines' OS disks are refreshed: the policy type and its days or usage
 * threshold.
 */
public class SVIRefreshPolicy {
   private String type;
   private Integer days;
   private Integer usage;

   public SVIRefreshPolicy() {
   }

   public SVIRefreshPolicy(String stored) {
      Map<String, String> m = SpecString.parse(stored);
      type = m.get("type");
      days = m.get("days") == null ? null : Integer.valueOf(m.get("days"));
      usage = m.get("usage") == null ? null : Integer.valueOf(m.get("usage"));
   }

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public Integer getDays() {
      return days;
   }

   public void setDays(Integer days) {
      this.days = days;
   }

   public void setUsage(Integer usage) {
      this.usage = usage;
   }

   public Integer getUsage() {
      return usage;
   }

   public String getADAMStringRepresentation() {
      Map<String, Object> m = new LinkedHashMap<String, Object>();
      m.put("type", type);
      m.put("days", days);
      m.put("usage", usage);
      return SpecString.format(m);
   }
}
