// Stand-in for the product's desktop tracker (no registry serves it): a cache of what the pod's agents report; written from its callers.
package com.vmware.vdi.desktoptracker;

import com.vmware.vdi.adamwrapper.objects.SessionCounters;
import com.vmware.vdi.dal.ldap.LDAPObjectStore;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.sessionclientapi.SessionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The pod's pools, machines and sessions as the agents and the desktop controller report them.
 * The pools and machines are read from the directory at each call; the reporting hosts do not run
 * beside this stand-in, so a machine has sessions and an agent state only as a test plays its
 * agent's report (reportMachineState).
 */
public class DesktopTracker {
   private static final Logger log = Logger.getLogger(DesktopTracker.class);
   private static final DesktopTracker INSTANCE = new DesktopTracker();

   private final String clusterGuid = UUID.randomUUID().toString();
   private final List<SessionInformation> sessions = new ArrayList<>();
   private final Set<String> heldVmDns = ConcurrentHashMap.newKeySet();
   private final Set<String> heldUserOrGroupSids = ConcurrentHashMap.newKeySet();
   private final Set<String> namedUsers = ConcurrentHashMap.newKeySet();
   private int sessionsHigh;
   private final Map<String, MachineState> reportedStates = new ConcurrentHashMap<>();

   /** Carries out machine operations; the VC server is a host, so each request is only logged. */
   private static final IVMControlProvider CONTROL_PROVIDER = new IVMControlProvider() {
      @Override
      public void resyncVm(String vmDn, boolean force) {
         log.info("Resync requested for {}", vmDn);
      }

      @Override
      public void resetVm(String vmDn, boolean force) {
         log.info("Reset requested for {}", vmDn);
      }

      @Override
      public void restartVm(String vmDn, boolean force) {
         log.info("Restart requested for {}", vmDn);
      }

      @Override
      public void rebuildVm(String vmDn, boolean force) {
         log.info("Rebuild requested for {}", vmDn);
      }
   };

   public static DesktopTracker getInstance() {
      return INSTANCE;
   }

   public static IVMControlProvider getDefaultControlProvider() {
      return CONTROL_PROVIDER;
   }

   public String getClusterGuid() {
      return clusterGuid;
   }

   public Set<PoolInformation> getAllPools() {
      return new HashSet<>(poolsByDn().values());
   }

   /** The pools of the directory by normalized DN. */
   private static Map<String, PoolInformation> poolsByDn() {
      Map<String, PoolInformation> pools = new LinkedHashMap<>();
      for (String dn : LDAPObjectStore.children(LocalLDAPObjectStoreFactories.POOL.getContainerDN())) {
         Map<String, List<Object>> entry = LDAPObjectStore.readEntry(dn);
         if (entry != null) {
            pools.put(key(dn), PoolInformation.fromEntry(dn, entry, LDAPObjectStore.guidOf(dn)));
         }
      }
      return pools;
   }

   /** The machines of the directory by normalized DN: those of the pools, then those in none. */
   private static Map<String, MachineInformation> machinesByDn() {
      Map<String, MachineInformation> machines = new LinkedHashMap<>();
      for (PoolInformation pool : poolsByDn().values()) {
         for (MachineInformation machine : pool.getAllMachines()) {
            machines.put(machine.getNormalizedItemDn(), machine);
         }
      }
      for (String dn : LDAPObjectStore.children(LocalLDAPObjectStoreFactories.MACHINE.getContainerDN())) {
         if (!machines.containsKey(key(dn))) {
            MachineInformation machine = MachineInformation.fromEntry(dn, null);
            if (machine != null) {
               machines.put(key(dn), machine);
            }
         }
      }
      return machines;
   }

   static String first(Map<String, List<Object>> entry, String name) {
      List<Object> values = entry.get(name.toLowerCase(Locale.ROOT));
      return values == null || values.isEmpty() || values.get(0) == null ? null : String.valueOf(values.get(0));
   }

   static boolean isSet(Map<String, List<Object>> entry, String name) {
      String value = first(entry, name);
      return "1".equals(value) || "true".equalsIgnoreCase(value);
   }

   public Set<PoolInformation> getAllManagedPools() {
      Set<PoolInformation> managed = new HashSet<>();
      for (PoolInformation pool : poolsByDn().values()) {
         if (pool.getPoolType() != null && pool.getPoolType().isVcManaged()) {
            managed.add(pool);
         }
      }
      return managed;
   }

   public PoolInformation getPoolInformation(String poolDn) {
      return poolDn == null ? null : poolsByDn().get(key(poolDn));
   }

   public PoolInformation getPoolInformationByCn(String cn) {
      for (PoolInformation pool : poolsByDn().values()) {
         if (cn != null && cn.equalsIgnoreCase(pool.getCn())) {
            return pool;
         }
      }
      return null;
   }

   public Collection<MachineInformation> getAllMachines() {
      return new ArrayList<>(machinesByDn().values());
   }

   public MachineInformation getMachineInfoByDn(String machineDn) {
      return machineDn == null ? null : machinesByDn().get(key(machineDn));
   }

   public MachineInformation getMachineInfoByCn(String cn) {
      for (MachineInformation machine : machinesByDn().values()) {
         if (cn != null && cn.equalsIgnoreCase(machine.getCn())) {
            return machine;
         }
      }
      return null;
   }

   public VmInformation getVmInfoByDn(String machineDn) {
      MachineInformation machine = getMachineInfoByDn(machineDn);
      return machine instanceof VmInformation ? (VmInformation) machine : null;
   }

   public VmInformation getVmInfoByCn(String cn) {
      MachineInformation machine = getMachineInfoByCn(cn);
      return machine instanceof VmInformation ? (VmInformation) machine : null;
   }

   public Set<String> getHeldVmDns() {
      return new HashSet<>(heldVmDns);
   }

   public boolean isMachineHeld(String machineCn) {
      MachineInformation machine = getMachineInfoByCn(machineCn);
      return machine != null && heldVmDns.contains(machine.getNormalizedItemDn());
   }

   public boolean isUserOrGroupHeld(String sid) {
      return heldUserOrGroupSids.contains(sid);
   }

   public synchronized List<SessionInformation> getCurrentSessionsList() {
      return new ArrayList<>(sessions);
   }

   /**
    * The ids of the current sessions of the given type per user SID, counting only sessions in
    * the given folders; every SID gets an entry.
    */
   public synchronized Map<String, List<String>> getCurrentSessionIDsByFilter(Collection<String> sids,
         Collection<String> folderDns, SessionType type) {
      Map<String, List<String>> bySid = new LinkedHashMap<>();
      for (String sid : sids) {
         bySid.put(sid, new ArrayList<>());
      }
      for (SessionInformation session : sessions) {
         List<String> ids = bySid.get(session.getUserSID());
         if (ids != null && session.getSessionType() == type
               && (folderDns == null || folderDns.contains(session.getFolderDN()))) {
            ids.add(session.getSessionGuid());
         }
      }
      return bySid;
   }

   public synchronized SessionCounters getSessionCounters() {
      sessionsHigh = Math.max(sessionsHigh, sessions.size());
      return new SessionCounters(sessions.size(), sessionsHigh);
   }

   public synchronized void resetSessionCounters() {
      sessionsHigh = sessions.size();
   }

   public void resetNUList() {
      namedUsers.clear();
   }

   /**
    * A machine's agent reports its state: its statistics and its current sessions, which replace
    * those it reported before. The session's server DN is the machine's.
    */
   public void reportMachineState(String machineDn, Map<String, Object> statistics,
         List<SessionInformation> machineSessions) {
      for (SessionInformation session : machineSessions) {
         session.setServerDn(machineDn);
      }
      reportedStates.put(key(machineDn), new MachineState(statistics, machineSessions));
   }

   /** The state that the agent of the machine last reported; null when none reported. */
   MachineState reportedState(String machineDn) {
      return reportedStates.get(key(machineDn));
   }

   private static String key(String dn) {
      return dn.toLowerCase(Locale.ROOT);
   }
}
