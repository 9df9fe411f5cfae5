// Stand-in for the product's health monitor (no registry serves it): the monitored servers are hosts; written from its callers.
package com.vmware.vdi.coreadmin.monitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The monitors of the pod's servers by identity, as this connection server's monitors set them
 * each time the identities are read.
 */
public class ViewMonitor {
   private static final ViewMonitor INSTANCE = new ViewMonitor();

   final Map<String, CBMonitor> cbMonitors = new ConcurrentHashMap<>();
   final Map<String, SGMonitor> sgMonitors = new ConcurrentHashMap<>();
   private final Map<String, GWMonitor> gwMonitors = new ConcurrentHashMap<>();
   final Map<String, VCMonitor> vcMonitors = new ConcurrentHashMap<>();
   final Map<String, SAMLAuthenticatorMonitor> samlMonitors = new ConcurrentHashMap<>();
   private final Map<Map<String, ?>, Runnable> monitors = Collections.synchronizedMap(new IdentityHashMap<>());

   public static ViewMonitor getViewMonitor() {
      return INSTANCE;
   }

   /** A monitor of this connection server, run each time the identities of its kind are read to set those monitors. */
   void publish(Map<String, ?> kind, Runnable monitor) {
      monitors.put(kind, monitor);
   }

   /** Sets the monitors of one kind to those given: the others are gone. */
   static <T> void replace(Map<String, T> monitors, Map<String, T> now) {
      monitors.keySet().retainAll(now.keySet());
      monitors.putAll(now);
   }

   private List<String> identities(Map<String, ?> kind) {
      monitors.getOrDefault(kind, () -> { }).run();
      return new ArrayList<>(kind.keySet());
   }

   public List<String> getCBMonitorIdentities() {
      return identities(cbMonitors);
   }

   public CBMonitor getCBMonitor(String identity) {
      return cbMonitors.get(identity);
   }

   public SGMonitor getSGMonitor(String identity) {
      return sgMonitors.get(identity);
   }

   public List<String> getGWMonitorIdentities() {
      return identities(gwMonitors);
   }

   public GWMonitor getGWMonitor(String identity) {
      return gwMonitors.get(identity);
   }

   public List<String> getVCMonitorIdentities() {
      return identities(vcMonitors);
   }

   public VCMonitor getVCMonitor(String identity) {
      return vcMonitors.get(identity);
   }

   public List<String> getSAMLAuthenticatorMonitorIdentities() {
      return identities(samlMonitors);
   }

   public SAMLAuthenticatorMonitor getSAMLAuthenticatorMonitor(String identity) {
      return samlMonitors.get(identity);
   }
}
