// Stand-in for the product's health monitor (no registry serves it): the monitored servers are hosts; written from its callers.
package com.vmware.vdi.coreadmin.monitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The monitors of the pod's servers by identity. Monitors are added as servers report; no server
 * reports to this stand-in, so it starts empty.
 */
public class ViewMonitor {
   private static final ViewMonitor INSTANCE = new ViewMonitor();

   private final Map<String, CBMonitor> cbMonitors = new ConcurrentHashMap<>();
   private final Map<String, SGMonitor> sgMonitors = new ConcurrentHashMap<>();
   private final Map<String, GWMonitor> gwMonitors = new ConcurrentHashMap<>();
   private final Map<String, VCMonitor> vcMonitors = new ConcurrentHashMap<>();
   private final Map<String, SAMLAuthenticatorMonitor> samlMonitors = new ConcurrentHashMap<>();

   public static ViewMonitor getViewMonitor() {
      return INSTANCE;
   }

   public List<String> getCBMonitorIdentities() {
      return new ArrayList<>(cbMonitors.keySet());
   }

   public CBMonitor getCBMonitor(String identity) {
      return cbMonitors.get(identity);
   }

   public SGMonitor getSGMonitor(String identity) {
      return sgMonitors.get(identity);
   }

   public List<String> getGWMonitorIdentities() {
      return new ArrayList<>(gwMonitors.keySet());
   }

   public GWMonitor getGWMonitor(String identity) {
      return gwMonitors.get(identity);
   }

   public List<String> getVCMonitorIdentities() {
      return new ArrayList<>(vcMonitors.keySet());
   }

   public VCMonitor getVCMonitor(String identity) {
      return vcMonitors.get(identity);
   }

   public List<String> getSAMLAuthenticatorMonitorIdentities() {
      return new ArrayList<>(samlMonitors.keySet());
   }

   public SAMLAuthenticatorMonitor getSAMLAuthenticatorMonitor(String identity) {
      return samlMonitors.get(identity);
   }
}
