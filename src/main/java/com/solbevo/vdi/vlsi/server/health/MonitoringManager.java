/*
 * Builds the monitoring counters served by the admin API: per-component health, entitlement and
 * desktop capacity and occupancy, per-pod session counts, a combined system status, and API call
 * metrics. The constructor fills a map from category name to HealthStatusComputationHandler.
 * getHealthCounters returns each handler's own result, while populateHealthCounter adds them into
 * a single "ALL" counter. Desktop figures come from desktop summary views through
 * QueryServiceUtil: occupancy is the number of assigned machines when assignment is dedicated, and
 * the summed session count otherwise. getSystemHealthCounters picks a session-counting path from
 * the caller's permissions and federation state, then adds problem VM and RDS host counts, recent
 * event severities and the combined health counter, while getAPIMetricsInfo merges the REST and
 * SDK call counters.
 */
package com.solbevo.vdi.vlsi.server.health;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.SessionInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.events.enums.EventSeverity;
import com.solbevo.vdi.linkedmode.LinkedModeBrokeringService;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.solbevo.vdi.vlsi.binding.vdi.federation.GlobalEntitlement;
import com.solbevo.vdi.vlsi.binding.vdi.health.EventDatabaseHealth;
import com.solbevo.vdi.vlsi.binding.vdi.health.Monitoring;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.EventDatabase;
import com.solbevo.vdi.vlsi.binding.vdi.resources.Desktop;
import com.solbevo.vdi.vlsi.binding.vdi.users.GlobalSessionQueryService;
import com.solbevo.vdi.vlsi.binding.vdi.users.Session;
import com.solbevo.vdi.vlsi.invocation.ViewAPISDKCounter;
import com.solbevo.vdi.vlsi.rest.reflect.impl.RestAPICounter;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.ConnectionServerIdX;
import com.solbevo.vdi.vlsi.server.entity.PodIdX;
import com.solbevo.vdi.vlsi.server.federation.FederationUtil;
import com.solbevo.vdi.vlsi.server.federation.GlobalEntitlementManager;
import com.solbevo.vdi.vlsi.server.infrastructure.ConnectionServerEntityDefinition;
import com.solbevo.vdi.vlsi.server.infrastructure.EventDatabaseManager;
import com.solbevo.vdi.vlsi.server.infrastructure.GatewayEntityDefinition;
import com.solbevo.vdi.vlsi.server.resources.MachineEntityDefinitionUtil;
import com.solbevo.vdi.vlsi.server.resources.MachineUtil;
import com.solbevo.vdi.vlsi.server.resources.RDSServerInfoEntityDefinition;
import com.solbevo.vdi.vlsi.server.users.AccessGroupManager;
import com.solbevo.vdi.vlsi.server.users.session.GlobalScopeSession;
import com.solbevo.vdi.vlsi.server.users.session.GlobalSessionQueryUtils;
import com.solbevo.vdi.vlsi.server.util.FarmUtil;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.util.QueryServiceUtil;
import com.solbevo.vdi.vlsi.server.util.componenthandlers.ADDomainHandler;
import com.solbevo.vdi.vlsi.server.util.componenthandlers.CertificateSSOConnectorHandler;
import com.solbevo.vdi.vlsi.server.util.componenthandlers.ConnectionServerHandler;
import com.solbevo.vdi.vlsi.server.util.componenthandlers.DatastoreHandler;
import com.solbevo.vdi.vlsi.server.util.componenthandlers.ESXHostHandler;
import com.solbevo.vdi.vlsi.server.util.componenthandlers.EventDatabaseHandler;
import com.solbevo.vdi.vlsi.server.util.componenthandlers.FarmHandler;
import com.solbevo.vdi.vlsi.server.util.componenthandlers.GatewayHandler;
import com.solbevo.vdi.vlsi.server.util.componenthandlers.LicenseHandler;
import com.solbevo.vdi.vlsi.server.util.componenthandlers.MessageClientHandler;
import com.solbevo.vdi.vlsi.server.util.componenthandlers.PodHandler;
import com.solbevo.vdi.vlsi.server.util.componenthandlers.RDSServerHandler;
import com.solbevo.vdi.vlsi.server.util.componenthandlers.SAMLAuthenticatorHandler;
import com.solbevo.vdi.vlsi.server.util.componenthandlers.VirtualCenterHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.shibboleth.utilities.java.support.collection.Pair;

import org.apache.commons.lang3.StringUtils;

public class MonitoringManager {

   private final ViewAPIContext ctx;
   private static final Logger LOGGER = Logger.getLogger(MonitoringManager.class);
   /**
    * Category name to handler; it is a HashMap, so the order in which handlers are visited, and
    * the order of the returned health counters, is not fixed.
    */
   private final Map<String, HealthStatusComputationHandler> handlers = new HashMap<>();
   /**
    * One instance is passed to both the farm and the RDS server handlers, so they share it.
    */
   private final FarmUtil farmUtil = new FarmUtil();

   /**
    * Builds every handler up front for this manager and context; each public method then works
    * only with these instances.
    */
   public MonitoringManager(ViewAPIContext ctx) {
      this.ctx = ctx;

      addHandler("AD_DOMAIN", new ADDomainHandler(this.ctx));
      addHandler("CERTIFICATE_SSO", new CertificateSSOConnectorHandler(this.ctx));
      addHandler("CONNECTION_SERVER", new ConnectionServerHandler(this.ctx));
      addHandler("DATASTORE", new DatastoreHandler());
      addHandler("ESX_HOST", new ESXHostHandler());
      addHandler("EVENT_DATABASE", new EventDatabaseHandler(this.ctx));
      addHandler("FARM", new FarmHandler(this.farmUtil));
      addHandler("GATEWAY", new GatewayHandler(this.ctx));
      addHandler("RDS_SERVER", new RDSServerHandler(this.farmUtil));
      addHandler("REMOTE_CONNECTION_SERVER", new PodHandler(this.ctx));
      addHandler("SAML_AUTHENTICATOR", new SAMLAuthenticatorHandler());
      addHandler("VIRTUAL_CENTER", new VirtualCenterHandler());
      addHandler("LICENSE", new LicenseHandler(this.ctx));
      addHandler("MESSAGE_CLIENT", new MessageClientHandler(this.ctx));
   }

   /**
    * Map.put replaces any handler already registered under the same category, so each category
    * keeps at most one handler.
    */
   private void addHandler(String category, HealthStatusComputationHandler handler) {
      this.handlers.put(category, handler);
   }

   /**
    * Asks each registered handler to compute its health and collects the non-null results. A
    * handler that returns null is left out, so the array can be shorter than the number of
    * categories.
    */
   public Monitoring.HealthCounter[] getHealthCounters() {
      List<Monitoring.HealthCounter> counters = new ArrayList<>();

      for (String component : this.handlers.keySet()) {
         HealthStatusComputationHandler handler = this.handlers.get(component);

         // A missing handler aborts the whole call with an unexpected fault instead of returning a
         // partial list.
         if (handler == null) {
            LOGGER.error("Unable to find component handler for: {}", new Object[]{component});
            throw FaultUtil.createUnexpectedFault("Unable to compute Health counters.", new Object[0]);
         }

         Monitoring.HealthCounter counter = handler.computeHealth();

         if (counter != null) {
            counters.add(counter);
         }
      }


      return counters.toArray(new Monitoring.HealthCounter[counters.size()]);
   }

   /**
    * Sums capacity, occupancy and connected sessions over the desktops behind a global
    * entitlement. When the entitlement has no desktops, the counter is returned without any of the
    * local fields set.
    */
   public Monitoring.GECounter getGECounter(GlobalEntitlementId geId) {

      GlobalEntitlementManager geManager = new GlobalEntitlementManager( this.ctx);

      GlobalEntitlement.GlobalEntitlementSummaryView geSummaryView = geManager.getSummaryView(geId);

      List<Desktop.DesktopSummaryView> desktopSummaryViews = QueryServiceUtil.getDesktopSummaryView(this.ctx, geId);

      Monitoring.GECounter counter = new Monitoring.GECounter();

      // Example: two desktops with numMachines 5 and 3 give capacity 8. If the entitlement is not
      // dedicated and they report 2 and 4 sessions, occupancy is 6.
      if (desktopSummaryViews.size() > 0) {

         int capacity = overallCapacity(desktopSummaryViews);
         Set<DesktopId> desktopIds = getDestopIds(desktopSummaryViews);

         // Dedicated or not is taken once from the entitlement's summary view and applies to all
         // its desktops. Dedicated means machines assigned across the whole id set; otherwise it
         // is the summed numSessions of the views.
         int occupancy = geSummaryView.getBase().isDedicated()
                 ? QueryServiceUtil.getNumberOfAssignedMachines(this.ctx, desktopIds)
                 : getSessionCount(desktopSummaryViews);

         int connectedSessions = QueryServiceUtil.getNumberOfConnectedSessions(this.ctx, desktopIds);

         counter.setLocalCapacity(capacity);
         counter.setLocalOccupancy(occupancy);
         counter.setLocalConnectedSessions(connectedSessions);

      }

      return counter;
   }

   /**
    * A set, so a desktop that appears in more than one summary view is counted once in the
    * assigned-machine and connected-session queries.
    */
   private Set<DesktopId> getDestopIds(List<Desktop.DesktopSummaryView> desktopSummaryViews) {
      Set<DesktopId> desktopIds = new HashSet<>();
      for (Desktop.DesktopSummaryView view : desktopSummaryViews) {
         desktopIds.add(view.getId());
      }
      return desktopIds;
   }


   /**
    * Plain sum of numSessions over the views; duplicate views are added again, unlike the id set.
    */
   private int getSessionCount(List<Desktop.DesktopSummaryView> desktopSummaryViews) {
      int sessionCount = 0;
      for (Desktop.DesktopSummaryView desktopSummaryView : desktopSummaryViews) {
         sessionCount += desktopSummaryView.getDesktopSummaryData().numSessions;
      }
      return sessionCount;
   }

   /**
    * Total machine count over the views, used as the entitlement's local capacity.
    */
   private int overallCapacity(List<Desktop.DesktopSummaryView> desktopSummaryViews) {
      int capacity = 0;
      for (Desktop.DesktopSummaryView desktopSummaryView : desktopSummaryViews) {
         capacity += desktopSummaryView.getDesktopSummaryData().numMachines;
      }
      return capacity;
   }


   /**
    * Builds one counter per summary view the query returns, in that list's order, so the result
    * need not match the length or order of desktopIds. Unlike the entitlement counter, dedicated
    * assignment is decided separately for each desktop. Each desktop makes its own
    * connected-session query, plus an assigned-machine query if it is dedicated.
    */
   public Monitoring.DesktopCounter[] getDesktopCounters(DesktopId[] desktopIds) {
      List<Desktop.DesktopSummaryView> desktopSummaryViews = QueryServiceUtil.getDesktopSummaryViews(this.ctx, desktopIds);

      Monitoring.DesktopCounter[] counters = new Monitoring.DesktopCounter[desktopSummaryViews.size()];

      for (int i = 0; i < desktopSummaryViews.size(); i++) {
         Desktop.DesktopSummaryView desktopSummaryView = desktopSummaryViews.get(i);
         // Calling equals on the constant means a null user assignment is treated as not dedicated
         // rather than throwing.
         boolean isDedicated = "DEDICATED".equals(desktopSummaryView.desktopSummaryData.getUserAssignment());

         counters[i] = new Monitoring.DesktopCounter();
         counters[i].id = desktopSummaryView.id;
         counters[i].setNumMachines(desktopSummaryView.getDesktopSummaryData().numMachines);

         int occupancy = isDedicated ? QueryServiceUtil.getNumberOfAssignedMachines(this.ctx, desktopSummaryView.id) : desktopSummaryView.getDesktopSummaryData().numSessions;

         counters[i].setOccupancy(occupancy);

         counters[i].setConnectedSessions(QueryServiceUtil.getNumberOfConnectedSessions(this.ctx, desktopSummaryView.id));
      }
      return counters;
   }

   /**
    * The permission check and the federation check both run before the pod query, so a caller
    * without the privilege, or a pod that is not federated, fails before any data is read.
    */
   public Monitoring.PodSessionCounter[] listPodSessionCounters() {
      FederationUtil.enforcePermissionOnAnyFolder(this.ctx, AdminPrivilege.FEDERATED_SESSIONS_VIEW);

      FederationUtil.enforcePodFederationInitialized();

      List<Monitoring.PodSessionCounter> podSessionCounterList = new ArrayList<>();

      List<LinkedModeBrokeringService.PodMonitorView> podMonitorViews = null;
      try {
         // Any exception from the brokering service becomes a generic unexpected fault with a
         // fixed message.
         podMonitorViews = LinkedModeBrokeringService.getInstance().querySessionMonitoringDetails();
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault("Unable to retrieve the list of Pod Session counters.", new Object[0]);
      }

      // Copies each pod monitor view into a PodSessionCounter, keeping the order of the returned
      // list.
      podMonitorViews.stream().forEach(pmv -> {
         Monitoring.PodSessionCounter psc = new Monitoring.PodSessionCounter();
         psc.podId = new PodIdX(pmv.getPodId());
         psc.podName = pmv.getPodName();
         psc.localPod = pmv.isLocalPod();
         psc.numHostedSessions = pmv.getHostedSessionCount();
         psc.numBrokeredSessions = pmv.getBrokeredSessionCount();

         podSessionCounterList.add(psc);
      });

      return podSessionCounterList.toArray(new Monitoring.PodSessionCounter[podSessionCounterList.size()]);
   }

   /**
    * Fills a status summary limited by what the caller may see. Desktop-view folders decide local
    * session and problem VM counts, and global federated-session folders decide the cross-pod
    * session count. With neither permission, sessionsCount is not set.
    */
   public Monitoring.SystemStatusCounter getSystemHealthCounters() {
      Monitoring.SystemStatusCounter systemStatusCounter = new Monitoring.SystemStatusCounter();

      Set<String> folderDns = AccessGroupManager.getPermittedFolderDNs(this.ctx, Collections.singletonList(AdminPrivilege.DESKTOP_VIEW));
      Set<String> globalFolderDns = PermissionUtil.getPermittedGlobalFolderDNs(this.ctx, Collections.singletonList(AdminPrivilege.FEDERATED_SESSIONS_VIEW));

      // The global path is used only when both conditions hold. Otherwise it falls back to local
      // sessions in permitted folders, and when neither applies, no session count is written.
      if ((!globalFolderDns.isEmpty()) && (FederationUtil.isPodFederationInitialized())) {
         populateLocalAndGlobalSessionCounts(systemStatusCounter);
      } else if (!folderDns.isEmpty()) {
         populateOnlyLocalSessionCounts(systemStatusCounter, folderDns);
      }

      if (!folderDns.isEmpty()) {
         populateNumProblemVcenterVms(systemStatusCounter, folderDns);
      }


      // These three run whatever the session permissions are. The RDS host step checks its own
      // POOL_VIEW permission inside.
      populateNumProblemRDSHosts(systemStatusCounter);
      populateEventSeverityCounter(systemStatusCounter);
      populateHealthCounter(systemStatusCounter);

      return systemStatusCounter;
   }


   /**
    * Counts the sessions currently held by DesktopTracker whose folder DN is allowed for the
    * caller. Sessions in other folders are skipped, not counted.
    */
   private void populateOnlyLocalSessionCounts(Monitoring.SystemStatusCounter systemStatusCounter, Set<String> folderDns) {
      List<SessionInformation> sessions = DesktopTracker.getInstance().getCurrentSessionsList();
      int sessionCount = 0;
      for (SessionInformation session : sessions) {
         String folderDn = session.getFolderDN();
         if(MachineUtil.isUserIsHavingAccessGroupPrivilege(folderDn, folderDns)) {
            sessionCount++;
         }
      }
      systemStatusCounter.sessionsCount = sessionCount;
   }

   /**
    * Runs one global summary query per pod returned by listPodSessionCounters and adds up the row
    * counts. That call re-applies the federated permission and federation checks, and can fault.
    */
   private void populateLocalAndGlobalSessionCounts(Monitoring.SystemStatusCounter systemStatusCounter) {
      int sessionCount = 0;
      Monitoring.PodSessionCounter[] podSessionCounters = listPodSessionCounters();
      for (Monitoring.PodSessionCounter pod : podSessionCounters) {
         GlobalSessionQueryService.QuerySpec spec = new GlobalSessionQueryService.QuerySpec();
         spec.pod = pod.podId;
         List<Session.SessionGlobalSummaryView> sessionGlobalSummaryViews = new GlobalScopeSession(ctx).queryGlobalSummaryView(new GlobalSessionQueryUtils.GlobalSessionQueryFilter(spec));
         sessionCount += sessionGlobalSummaryViews.size();
      }
      systemStatusCounter.sessionsCount = sessionCount;
   }

   /**
    * Counts only VmInformation machines in permitted pool folders whose state is in
    * MachineUtil.problemVMStates. Other machine types are ignored.
    */
   private void populateNumProblemVcenterVms(Monitoring.SystemStatusCounter systemStatusCounter, Set<String> folderDns) {
      MachineEntityDefinitionUtil.MachineAccessor machineAccessor = new MachineEntityDefinitionUtil.MachineAccessor();
      Collection<MachineInformation> vms = machineAccessor.list();
      int problemVCenterVms = 0;

      for (MachineInformation machineInfo : vms) {
         if (machineInfo instanceof VmInformation && MachineUtil.isUserIsHavingAccessGroupPrivilege(machineInfo.getPoolFolderDN(), folderDns)) {
            String state = MachineUtil.getMachineState(machineInfo);
            if (MachineUtil.problemVMStates.contains(state)) {
               problemVCenterVms++;
            }
         }
         systemStatusCounter.problemVcenterVmsCount = problemVCenterVms;
      }
   }

   /**
    * Uses its own POOL_VIEW folder set. When the caller has no such folder, problemRDSHostsCount
    * is not set at all rather than set to zero.
    */
   private void populateNumProblemRDSHosts(Monitoring.SystemStatusCounter systemStatusCounter) {
      Set<String> folderDns = AccessGroupManager.getPermittedFolderDNs(this.ctx, Collections.singletonList(AdminPrivilege.POOL_VIEW));
      if (!(folderDns.isEmpty())) {
         RDSServerInfoEntityDefinition.RDSServerInfoAccessor rdsAccessor = new RDSServerInfoEntityDefinition.RDSServerInfoAccessor();
         Collection<MachineInformation> vms = rdsAccessor.list();
         int problemRDSHosts = 0;

         for (MachineInformation machineInfo : vms) {
            if (MachineUtil.isUserIsHavingAccessGroupPrivilege(machineInfo.getPoolFolderDN(), folderDns)) {
               // RDS hosts get their state from getRDSHostState but are checked against the same
               // problemVMStates set as vCenter VMs.
               String state = MachineUtil.getRDSHostState(machineInfo);
               if (MachineUtil.problemVMStates.contains(state)) {
                  problemRDSHosts++;
               }
            }
         }
         systemStatusCounter.problemRDSHostsCount = problemRDSHosts;
      }
   }

   /**
    * Returns true only when health info exists, is configured, carries data, and its state is
    * exactly "CONNECTED". Every other case, including missing info, returns false.
    */
   private boolean isEventDBConnected() {
      EventDatabaseHealthManager manager = new EventDatabaseHealthManager(this.ctx);
      EventDatabaseHealth.EventDatabaseHealthInfo eventDatabaseHealthInfo = manager
            .get(Boolean.valueOf(false));
      if (eventDatabaseHealthInfo == null) {
         return false;
      }
      if (!eventDatabaseHealthInfo.configured) {
         return false;
      }
      if (eventDatabaseHealthInfo.data == null) {
         return false;
      }
      if (eventDatabaseHealthInfo.data.state.equals("CONNECTED")) {
         return true;
      }
      return false;
   }

   /**
    * Has three outcomes. With no event database or no settings, the severity counter is not set.
    * When the database is set up but not connected, both counts are set to zero. Otherwise the
    * counts cover the events of the configured recent window.
    */
   private void populateEventSeverityCounter(Monitoring.SystemStatusCounter systemStatusCounter) {
      EventDatabaseManager eventDatabaseManager = new EventDatabaseManager(this.ctx);
      EventDatabase.EventDatabaseInfo info = eventDatabaseManager.get();

      if (!info.eventDatabaseSet || info.getSettings() == null) {
         return;
      }

      if (!isEventDBConnected()) {
         LOGGER.debug("Event db is not connected.");
         Monitoring.EventSeverityCounter eventSeverityCounter = new Monitoring.EventSeverityCounter();
         eventSeverityCounter.errorCount = 0;
         eventSeverityCounter.warningCount = 0;
         systemStatusCounter.setEventSeverityCounter(eventSeverityCounter);
         return;
      }

      // The number of days events count as new sets how far back the severity counts reach.
      int numDays = info.getSettings().getClassifyEventsAsNewForDays();

      Monitoring.EventSeverityCounter eventSeverityCounter = new Monitoring.EventSeverityCounter();

      populateEventSeverityCounter(numDays, eventSeverityCounter);

      systemStatusCounter.setEventSeverityCounter(eventSeverityCounter);
   }

   /**
    * The cutoff is the current time moved back numDays calendar days; numDays 7 counts events from
    * the same time a week ago. A null map, or a severity that is absent from it, leaves that count
    * as the counter was constructed.
    */
   private void populateEventSeverityCounter(int numDays, Monitoring.EventSeverityCounter eventSeverityCounter) {
      Calendar calendar = new GregorianCalendar(Locale.US);
      calendar.add(Calendar.DATE, -numDays);
      Date date = calendar.getTime();

      EventDatabaseHealthManager eventDatabaseHealthManager = new EventDatabaseHealthManager(this.ctx);
      Map<String, Integer> eventCounts = eventDatabaseHealthManager.getEventCountBySeverity(date);

      if (eventCounts != null) {
         if (eventCounts.get(EventSeverity.ERROR.toString()) != null) {
            eventSeverityCounter.errorCount = eventCounts
                  .get(EventSeverity.ERROR.toString()).intValue();
         }
         if (eventCounts.get(EventSeverity.WARNING.toString()) != null) {
            eventSeverityCounter.warningCount = eventCounts
                  .get(EventSeverity.WARNING.toString()).intValue();
         }
      }
   }
   
   /**
    * Adds up every handler's counter into one counter starting from HealthCounterUtil's instance,
    * then labels it "ALL".
    */
   private void populateHealthCounter(Monitoring.SystemStatusCounter systemStatusCounter) {
      Monitoring.HealthCounter healthCounter = HealthCounterUtil.getHealthCounterInstance();

      for (String component : this.handlers.keySet()) {
         HealthStatusComputationHandler handler = this.handlers.get(component);

         if (handler == null) {
            LOGGER.error("Unable to find component handler for: {}", new Object[]{component});
            throw FaultUtil.createUnexpectedFault("Unable to compute Health counters.", new Object[0]);
         }
         
         // RDS server health is left out of this total; RDS problems appear only through
         // problemRDSHostsCount.
         if ((handler instanceof RDSServerHandler))
         {
           continue; 
          }
         
         // Example: a handler reporting total 2, healthy 1, error 1, plus a null licence result,
         // gives total 3, healthy 1, error 1 and warning 1.
         Monitoring.HealthCounter counter = handler.computeHealth();

         if (counter != null) {
            healthCounter.totalCount += counter.totalCount;
            healthCounter.healthyCount += counter.healthyCount;
            // These counts are boxed Integers, so each one is unboxed, added and boxed again.
            healthCounter.errorCount = healthCounter.errorCount.intValue() + counter.errorCount.intValue();
            healthCounter.warningCount = healthCounter.warningCount.intValue() + counter.warningCount.intValue();
            healthCounter.unknownCount = healthCounter.unknownCount.intValue() + counter.unknownCount.intValue();
         } else if ((handler instanceof EventDatabaseHandler) || (handler instanceof LicenseHandler)) {
          // no health data from these components counts as a warning
          healthCounter.totalCount++;
          // Only the event database and licence handlers turn a null result into one extra total
          // and one warning. A null from any other handler adds nothing.
          healthCounter.warningCount = healthCounter.warningCount.intValue() + 1;
         }
      }
      healthCounter.category = "ALL";
      systemStatusCounter.setHealthCounter(healthCounter);
   }
   /**
    * Merges the REST and SDK call counters into a map from service to method to count, then turns
    * each service into an APIMetrics entry with its method counts. A service and method present in
    * both sources is reported once with the summed count.
    */
   public Monitoring.APIMetricsInfo getAPIMetricsInfo() {
      Monitoring.APIMetricsInfo info = new Monitoring.APIMetricsInfo();
      populateCSinfo(info);
      Map<String, Map<String, Integer>> apiMap = new HashMap<>();
      RestAPICounter restCounter = RestAPICounter.getInstance();
      populateAPIMap(apiMap, restCounter.getRestMap());
      ViewAPISDKCounter sdkCounter = ViewAPISDKCounter.getInstance();
      populateAPIMap(apiMap, sdkCounter.getCountersMap());
      List<Monitoring.APIMetrics> metricList = new ArrayList<>();
      for (String key : apiMap.keySet()) {
         Monitoring.APIMetrics apiMetrics = new Monitoring.APIMetrics();
         apiMetrics.setServiceName(key);
         List<Monitoring.MethodMetrics> mmList = new ArrayList<>();
         Map<String, Integer> map = apiMap.get(key);
         for (String methodKey : map.keySet()) {
            Monitoring.MethodMetrics mm = new Monitoring.MethodMetrics();
            mm.setMethodName(methodKey);
            mm.setCount(map.get(methodKey).intValue());
            mmList.add(mm);
         }
         apiMetrics.setMethodMetrics(mmList.toArray(new Monitoring.MethodMetrics[mmList.size()]));
         metricList.add(apiMetrics);
      }
      info.setApiMetrics(metricList.toArray(new Monitoring.APIMetrics[metricList.size()]));
      return info;
   }

   /**
    * Method names are capitalized before merging, so REST ("Desktop","get") = 3 and SDK
    * ("Desktop","Get") = 2 become "Get" = 5 under "Desktop". Each AtomicInteger is read once, so
    * the result is a snapshot taken while counting may still be going on.
    */
   private void populateAPIMap(Map<String, Map<String, Integer>> apiMap,
         Map<Pair<String, String>, AtomicInteger> counterMap) {
      for (Map.Entry<Pair<String, String>, AtomicInteger> entry : counterMap.entrySet()) {
         String serviceName = (String) entry.getKey().getFirst();
         String methodName = StringUtils.capitalize((String) entry.getKey().getSecond());
         int count = entry.getValue().get();
         Map<String, Integer> methodMap = null;
         if (apiMap.containsKey(serviceName)) {
            methodMap = apiMap.get(serviceName);
            // A service key mapped to null gets a fresh method map, which put below stores back
            // under the service.
            if (methodMap == null)
               methodMap = new HashMap<>();
            if (methodMap.containsKey(methodName)) {
               count += methodMap.get(methodName).intValue();
            }
         } else {
            methodMap = new HashMap<>();
         }
         methodMap.put(methodName, count);
         apiMap.put(serviceName, methodMap);
      }
   }

   /**
    * Finds the health entry whose object id matches the local connection server id, ignoring case,
    * and copies its host name and id into info. Entries whose CS_TYPE or GATEWAY_TYPE equals 1 are
    * filtered out. If none matches, both fields stay unset.
    */
   private void populateCSinfo(Monitoring.APIMetricsInfo info) {
      String computerName = ConnectionServerIdX.getLocalInternalId();
      DALObjectStore ldapStore = ConnectionServerHealthEntityDefinition.CSH_ENTITY_DEFINITION
            .getObjectStore(this.ctx.getDALContext());
      AttrFilter filter = AttrFilter
            .And(new AttrFilter[] {
                  AttrFilter.NotEquals(ConnectionServerEntityDefinition.CS_TYPE,
                        Integer.valueOf(1)),
                  AttrFilter.NotEquals(GatewayEntityDefinition.GATEWAY_TYPE, Integer.valueOf(1)) });
      // Try-with-resources closes the paged result even when reading an entry throws.
      try (DALObjectStore.DALPagedResult pr = ldapStore.filter(filter)) {
         for (DALObjectStore.DALPartialObject po : pr) {
            String objectId = po.getObjectId();
            if (objectId.equalsIgnoreCase(computerName)) {
               info.setHostName((String) po.get(ConnectionServerEntityDefinition.FQHN));
               info.setId(new ConnectionServerIdX(objectId));
            }
         }
      }
   }
}
