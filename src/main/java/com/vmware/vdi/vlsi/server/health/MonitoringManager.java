/*
 * Builds the monitoring summaries returned by an admin API. Per-category health counts come from a
 * fixed table of component handlers that the constructor fills and that two methods walk. Capacity
 * and occupancy figures for global entitlements and desktops come from desktop summary views, and
 * federated session counts come from the linked-mode brokering service. A composite system status
 * combines session counts, problem machine counts, event severity counts and an overall health
 * total, each gated by the caller's privileges. API call metrics are merged from the REST and SDK
 * invocation counters.
 */
package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStore.DALPagedResult;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.MachineInformation;
import com.vmware.vdi.desktoptracker.SessionInformation;
import com.vmware.vdi.desktoptracker.VmInformation;
import com.vmware.vdi.events.enums.EventSeverity;
import com.vmware.vdi.linkedmode.LinkedModeBrokeringService;
import com.vmware.vdi.linkedmode.LinkedModeBrokeringService.PodMonitorView;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.federation.GlobalEntitlement.GlobalEntitlementSummaryView;
import com.vmware.vdi.vlsi.binding.vdi.health.EventDatabaseHealth.EventDatabaseHealthInfo;
import com.vmware.vdi.vlsi.binding.vdi.health.Monitoring.APIMetrics;
import com.vmware.vdi.vlsi.binding.vdi.health.Monitoring.APIMetricsInfo;
import com.vmware.vdi.vlsi.binding.vdi.health.Monitoring.DesktopCounter;
import com.vmware.vdi.vlsi.binding.vdi.health.Monitoring.EventSeverityCounter;
import com.vmware.vdi.vlsi.binding.vdi.health.Monitoring.GECounter;
import com.vmware.vdi.vlsi.binding.vdi.health.Monitoring.HealthCounter;
import com.vmware.vdi.vlsi.binding.vdi.health.Monitoring.MethodMetrics;
import com.vmware.vdi.vlsi.binding.vdi.health.Monitoring.PodSessionCounter;
import com.vmware.vdi.vlsi.binding.vdi.health.Monitoring.SystemStatusCounter;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.EventDatabase.EventDatabaseInfo;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.DesktopSummaryView;
import com.vmware.vdi.vlsi.binding.vdi.users.GlobalSessionQueryService;
import com.vmware.vdi.vlsi.binding.vdi.users.Session.SessionGlobalSummaryView;
import com.vmware.vdi.vlsi.invocation.ViewAPISDKCounter;
import com.vmware.vdi.vlsi.rest.reflect.impl.RestAPICounter;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ConnectionServerIdX;
import com.vmware.vdi.vlsi.server.entity.PodIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.federation.GlobalEntitlementManager;
import com.vmware.vdi.vlsi.server.infrastructure.ConnectionServerEntityDefinition;
import com.vmware.vdi.vlsi.server.infrastructure.EventDatabaseManager;
import com.vmware.vdi.vlsi.server.infrastructure.GatewayEntityDefinition;
import com.vmware.vdi.vlsi.server.resources.MachineEntityDefinitionUtil.MachineAccessor;
import com.vmware.vdi.vlsi.server.resources.MachineUtil;
import com.vmware.vdi.vlsi.server.resources.RDSServerInfoEntityDefinition.RDSServerInfoAccessor;
import com.vmware.vdi.vlsi.server.users.AccessGroupManager;
import com.vmware.vdi.vlsi.server.users.session.GlobalScopeSession;
import com.vmware.vdi.vlsi.server.users.session.GlobalSessionQueryUtils;
import com.vmware.vdi.vlsi.server.util.FarmUtil;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.QueryServiceUtil;
import com.vmware.vdi.vlsi.server.util.componenthandlers.ADDomainHandler;
import com.vmware.vdi.vlsi.server.util.componenthandlers.CertificateSSOConnectorHandler;
import com.vmware.vdi.vlsi.server.util.componenthandlers.ConnectionServerHandler;
import com.vmware.vdi.vlsi.server.util.componenthandlers.DatastoreHandler;
import com.vmware.vdi.vlsi.server.util.componenthandlers.ESXHostHandler;
import com.vmware.vdi.vlsi.server.util.componenthandlers.EventDatabaseHandler;
import com.vmware.vdi.vlsi.server.util.componenthandlers.FarmHandler;
import com.vmware.vdi.vlsi.server.util.componenthandlers.GatewayHandler;
import com.vmware.vdi.vlsi.server.util.componenthandlers.LicenseHandler;
import com.vmware.vdi.vlsi.server.util.componenthandlers.MessageClientHandler;
import com.vmware.vdi.vlsi.server.util.componenthandlers.PodHandler;
import com.vmware.vdi.vlsi.server.util.componenthandlers.RDSServerHandler;
import com.vmware.vdi.vlsi.server.util.componenthandlers.SAMLAuthenticatorHandler;
import com.vmware.vdi.vlsi.server.util.componenthandlers.VirtualCenterHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.shibboleth.utilities.java.support.collection.Pair;

import org.apache.commons.lang3.StringUtils;

public class MonitoringManager {

   private static final Logger LOGGER = Logger.getLogger(MonitoringManager.class);

   /**
    * Request context of the calling admin; it is passed to most handlers and query helpers, so its
    * permissions shape every count this class returns.
    */
   private final ViewAPIContext ctx;
   /**
    * Category name to handler, filled only by the constructor. Because it is a HashMap, the order
    * of counters returned by getHealthCounters is not fixed.
    */
   private final Map<String, HealthStatusComputationHandler> handlers = new HashMap<>();
   /**
    * One FarmUtil instance is shared by the farm and RDS server handlers.
    */
   private final FarmUtil farmUtil = new FarmUtil();

   /**
    * Registers fourteen handlers, one per category key. Both health methods iterate exactly this
    * set, so a category added here shows up in the per-category list and, unless it is an
    * RDSServerHandler, in the overall total.
    */
   public MonitoringManager(final ViewAPIContext ctx) {
      this.ctx = ctx;
      addHandler("AD_DOMAIN", new ADDomainHandler(ctx));
      addHandler("CERTIFICATE_SSO",
            new CertificateSSOConnectorHandler(ctx));
      addHandler("CONNECTION_SERVER", new ConnectionServerHandler(
            ctx));
      addHandler("DATASTORE", new DatastoreHandler());
      addHandler("ESX_HOST", new ESXHostHandler());
      addHandler("EVENT_DATABASE", new EventDatabaseHandler(ctx));
      addHandler("FARM", new FarmHandler(
            farmUtil));
      addHandler("GATEWAY", new GatewayHandler(ctx));
      addHandler("RDS_SERVER", new RDSServerHandler(
            farmUtil));
      addHandler("REMOTE_CONNECTION_SERVER", new PodHandler(
            ctx));
      addHandler("SAML_AUTHENTICATOR",
            new SAMLAuthenticatorHandler());
      addHandler("VIRTUAL_CENTER",
            new VirtualCenterHandler());
      addHandler("LICENSE", new LicenseHandler(ctx));
      addHandler("MESSAGE_CLIENT", new MessageClientHandler(ctx));
   }

   /**
    * Map.put replaces any handler already registered under the same category, so reusing a key
    * silently drops the earlier handler.
    */
   private void addHandler(final String category, final HealthStatusComputationHandler handler) {
      handlers.put(category, handler);
   }

   /**
    * Retrieves the counts of monitoring counters for each type of component in the Horizon inventory.
    *
    * @return The list of counts of monitoring counters for each type of component in the Horizon inventory.
    */
   public HealthCounter[] getHealthCounters() {
      // Each handler's computeHealth is called once per request. Handlers that return null are
      // skipped, so the result can hold fewer entries than there are categories.
      final List<HealthCounter> counters = new ArrayList<>();
      for (final String component : handlers.keySet()) {
         final HealthStatusComputationHandler handler = handlers.get(component);
         // A missing handler aborts the whole call with an unexpected fault instead of returning a
         // partial list.
         if (handler == null) {
            LOGGER.error("Unable to find component handler for: {}", component);
            throw FaultUtil.createUnexpectedFault("Unable to compute Health counters.");
         }
         final HealthCounter counter = handler.computeHealth();
         if (counter != null) {
            counters.add(counter);
         }
      }
      return counters.toArray(new HealthCounter[counters.size()]);
   }

   /**
    * The monitoring information of the GE.
    *
    * @param geId
    *           The id of the GE.
    * @return The monitoring information of the GE based on the specified id.
    */
   public GECounter getGECounter(final GlobalEntitlementId geId) {
      // The summary view is loaded before the emptiness check, but only its dedicated flag is
      // used.
      final GlobalEntitlementManager geManager = new GlobalEntitlementManager(ctx);
      final GlobalEntitlementSummaryView geSummaryView = geManager.getSummaryView(geId);

      final List<DesktopSummaryView> desktopSummaryViews = QueryServiceUtil.getDesktopSummaryView(ctx, geId);
      final GECounter counter = new GECounter();
      // With no desktops behind the entitlement, the counter is returned without any of its three
      // counts being set.
      if (desktopSummaryViews.size() > 0) {
         final int capacity = overallCapacity(desktopSummaryViews);
         final Set<DesktopId> desktopIds = getDestopIds(desktopSummaryViews);
         // For dedicated entitlements occupancy is the number of assigned machines across all the
         // desktop ids; otherwise it is the summed session count. For example, two floating
         // desktops with 3 and 2 sessions give an occupancy of 5.
         final int occupancy = geSummaryView.getBase().isDedicated() ? QueryServiceUtil.getNumberOfAssignedMachines(ctx, desktopIds) : getSessionCount(desktopSummaryViews);
         final int connectedSessions = QueryServiceUtil.getNumberOfConnectedSessions(ctx, desktopIds);
         counter.setLocalCapacity(capacity);
         counter.setLocalOccupancy(occupancy);
         counter.setLocalConnectedSessions(connectedSessions);
         return counter;
      } else {
         return counter;
      }
   }

   /**
    * Collecting into a set collapses duplicate desktop ids before they are passed to the query
    * helpers.
    */
   private Set<DesktopId> getDestopIds(final List<DesktopSummaryView>  desktopSummaryViews) {
      final Set<DesktopId>  desktopIds = new HashSet<>();
      for(final DesktopSummaryView view : desktopSummaryViews) {
         desktopIds.add(view.getId());
      }
      return desktopIds;
   }

   /**
    * Sums numSessions across the views; an empty list yields 0.
    */
   private int getSessionCount(final List<DesktopSummaryView>  desktopSummaryViews) {
      int sessionCount = 0;
      for(final DesktopSummaryView desktopSummaryView : desktopSummaryViews) {
         sessionCount += desktopSummaryView.getDesktopSummaryData().numSessions;
      }
      return sessionCount;
   }

   /**
    * Capacity is the total machine count, for example desktops with 10 and 4 machines give 14.
    */
   private int overallCapacity(final List<DesktopSummaryView> desktopSummaryViews) {
      int capacity = 0;
      for (final DesktopSummaryView desktopSummaryView : desktopSummaryViews) {
         capacity += desktopSummaryView.getDesktopSummaryData().numMachines;
      }
      return capacity;
   }

   /**
    * The monitoring information of the Desktop.
    *
    * @param desktopIds List of desktop id's.
    * @return The monitoring information of the Desktop based on the specified list of desktop id's.
    */
   public DesktopCounter[] getDesktopCounters(final DesktopId[] desktopIds) {
      // The array is sized from the views returned, not from the ids passed in, so its entries
      // follow the order of the returned views.
      final List<DesktopSummaryView> desktopSummaryViews = QueryServiceUtil.getDesktopSummaryViews(ctx, desktopIds);
      final DesktopCounter[] counters = new DesktopCounter[desktopSummaryViews.size()];

      for (int i = 0; i < desktopSummaryViews.size(); i++) {
         final DesktopSummaryView desktopSummaryView = desktopSummaryViews.get(i);
         // Calling equals on the constant keeps a null user assignment from throwing; such a
         // desktop is treated as not dedicated.
         final boolean isDedicated = "DEDICATED".equals(
               desktopSummaryView.desktopSummaryData.getUserAssignment());
         counters[i] = new DesktopCounter();
         counters[i].id = desktopSummaryView.id;
         counters[i].setNumMachines(desktopSummaryView.getDesktopSummaryData().numMachines);
         // Dedicated desktops count assigned machines with a query per desktop; others reuse
         // numSessions from the summary data.
         final int occupancy = isDedicated ? QueryServiceUtil.getNumberOfAssignedMachines(ctx, desktopSummaryView.id) : desktopSummaryView
               .getDesktopSummaryData().numSessions;
         counters[i].setOccupancy(occupancy);
         // Connected sessions always need a separate query per desktop, so the cost of this loop
         // grows with the number of ids.
         counters[i].setConnectedSessions(QueryServiceUtil.getNumberOfConnectedSessions(ctx, desktopSummaryView.id));
      }
      return counters;
   }

   /**
    * Retrieves list of pod and their session details information.
    * @return List of pod and their session information.
    */
   public PodSessionCounter[] listPodSessionCounters() {
      // The privilege and federation checks run before the brokering service is contacted.
      FederationUtil.enforcePermissionOnAnyFolder(ctx, AdminPrivilege.FEDERATED_SESSIONS_VIEW);
      FederationUtil.enforcePodFederationInitialized();
      final List<PodSessionCounter> podSessionCounterList = new ArrayList<>();
      List<PodMonitorView> podMonitorViews = null;
      try {
         // Any exception from the query is replaced by a generic unexpected fault; the original
         // exception is neither attached nor logged.
         podMonitorViews = LinkedModeBrokeringService.getInstance().querySessionMonitoringDetails();
      } catch(final Exception e) {
         throw FaultUtil.createUnexpectedFault("Unable to retrieve the list of Pod Session counters.");
      }
      // One counter is built per pod view, in the order the brokering service returned them,
      // including the local pod.
      podMonitorViews.stream().forEach(pmv -> {
         final PodSessionCounter psc = new PodSessionCounter();
         psc.podId = new PodIdX(pmv.getPodId());
         psc.podName = pmv.getPodName();
         psc.localPod = pmv.isLocalPod();
         psc.numHostedSessions = pmv.getHostedSessionCount();
         psc.numBrokeredSessions = pmv.getBrokeredSessionCount();
         podSessionCounterList.add(psc);
      });
      return podSessionCounterList.toArray(new PodSessionCounter[podSessionCounterList.size()]);

   }

   /**
    * Retrieves system virtual machine and rds host information.
    * @return Monitoring.SystemStatusCounter.
    */
   public SystemStatusCounter getSystemHealthCounters() {
      // Fields whose gating privilege the caller lacks are left unset on the returned counter.
      final SystemStatusCounter systemStatusCounter = new SystemStatusCounter();

      // Folders with DESKTOP_VIEW gate both the local session count and the problem VM count;
      // FEDERATED_SESSIONS_VIEW on global folders gates the federated count.
      final Set<String> folderDns = AccessGroupManager.getPermittedFolderDNs(ctx, Collections.singletonList(AdminPrivilege.DESKTOP_VIEW));
      final Set<String> globalFolderDns = PermissionUtil.getPermittedGlobalFolderDNs(ctx, Collections.singletonList(AdminPrivilege.FEDERATED_SESSIONS_VIEW));
      // The federated count takes precedence when the caller holds a global folder permission and
      // pod federation is initialized. Otherwise local sessions are counted if any folder is
      // permitted, and if neither holds sessionsCount is not set.
      if(!globalFolderDns.isEmpty() && FederationUtil.isPodFederationInitialized()) {
         populateLocalAndGlobalSessionCounts(systemStatusCounter);
      } else if(!folderDns.isEmpty()){
         populateOnlyLocalSessionCounts(systemStatusCounter, folderDns);
      }

      // Problem VMs use the same DESKTOP_VIEW folders, while RDS hosts, event severity and overall
      // health are populated on every call.
      if(!folderDns.isEmpty()) {
         //get problem vms
         populateNumProblemVcenterVms(systemStatusCounter, folderDns);
      }

      //get RDS problem hosts if user is authorized
      populateNumProblemRDSHosts(systemStatusCounter);

      //get event severity counters
      populateEventSeverityCounter(systemStatusCounter);

      //populate health counter
      populateHealthCounter(systemStatusCounter);

      return systemStatusCounter;
   }

   /**
    * Returns session count any pod where desktop is accessible by the view admin.
    * @param systemStatusCounter
    * @param folderDns view admin folder Dn's
    */
   private void populateOnlyLocalSessionCounts(SystemStatusCounter systemStatusCounter, Set<String> folderDns) {
      /*
       * If the logged in user does not have access to global folder, OR if pod federation
       * is not initialized, then treat this as a case of non linked mode. In this case, intersect
       * the entitled desktop folders with all currently connected sessions and count the number of sessions on
       * each accessible desktop.
       */
      final List<SessionInformation> sessions = DesktopTracker.getInstance().getCurrentSessionsList();
      // Counts only sessions whose folder DN passes the access-group check against the permitted
      // folders.
      int sessionCount = 0;
      for (final SessionInformation session : sessions) {
         final String folderDn = session.getFolderDN();
         if(MachineUtil.isUserIsHavingAccessGroupPrivilege(folderDn, folderDns)) {
            sessionCount++;
         }
      }
      systemStatusCounter.sessionsCount = sessionCount;
   }

   /**
    * Returns session count of global sessions.
    */
   private void populateLocalAndGlobalSessionCounts(SystemStatusCounter systemStatusCounter) {
      // Sums the session views of every pod, issuing one global query per pod, so the call costs
      // one round of queries per federated pod.
      int sessionCount = 0;
      //Do global session query on all the pods
      final PodSessionCounter[] podSessionCounters = listPodSessionCounters();
      for(final PodSessionCounter pod : podSessionCounters) {
         final GlobalSessionQueryService.QuerySpec spec = new GlobalSessionQueryService.QuerySpec();
         // The query spec restricts each global query to a single pod.
         spec.pod = pod.podId;
         final List<SessionGlobalSummaryView> sessionGlobalSummaryViews = new GlobalScopeSession(ctx).queryGlobalSummaryView(
               new GlobalSessionQueryUtils.GlobalSessionQueryFilter(spec));
         sessionCount += sessionGlobalSummaryViews.size();
      }
      systemStatusCounter.sessionsCount = sessionCount;
   }

   /**
    * Returns problem vm counts in vcenter.
    * @param systemStatusCounter
    * @param folderDns view admin folder Dn's
    */
   private void populateNumProblemVcenterVms(SystemStatusCounter systemStatusCounter, Set<String> folderDns) {
      // Only VmInformation entries are considered here; RDS hosts are counted separately with
      // their own state helper.
      final MachineAccessor machineAccessor = new MachineAccessor();
      final Collection<MachineInformation> vms = machineAccessor.list();
      int problemVCenterVms = 0;
      for (final MachineInformation machineInfo : vms) {
         if (machineInfo instanceof VmInformation) {
            if(MachineUtil.isUserIsHavingAccessGroupPrivilege(machineInfo.getPoolFolderDN(), folderDns)){
               final String state = MachineUtil.getMachineState(machineInfo);
               // A VM counts as a problem when its derived state is one of
               // MachineUtil.problemVMStates and its pool folder is permitted.
               if (MachineUtil.problemVMStates.contains(state)) {
                  problemVCenterVms += 1;
               }
            }
         }
      }
      systemStatusCounter.problemVcenterVmsCount = problemVCenterVms;
   }

   /**
    * Returns problem RDS Host counts.
    * @param systemStatusCounter
    */
   private void populateNumProblemRDSHosts(SystemStatusCounter systemStatusCounter){
      // RDS hosts are gated by POOL_VIEW rather than DESKTOP_VIEW; with no permitted folder,
      // problemRDSHostsCount is left unset.
      final Set<String> folderDns = AccessGroupManager.getPermittedFolderDNs(ctx, Collections.singletonList(AdminPrivilege.POOL_VIEW));
      if(!folderDns.isEmpty()) {
         // Get it only if the user have POOL_VIEW privileges.
         final RDSServerInfoAccessor rdsAccessor = new RDSServerInfoAccessor();
         final Collection<MachineInformation> vms = rdsAccessor.list();
         int problemRDSHosts = 0;
         for(final MachineInformation machineInfo : vms) {
            if(MachineUtil.isUserIsHavingAccessGroupPrivilege(machineInfo.getPoolFolderDN(), folderDns)) {
               // The host state comes from getRDSHostState but is checked against the same problem
               // state set as vCenter VMs.
               final String state = MachineUtil.getRDSHostState(machineInfo);
               if(MachineUtil.problemVMStates.contains(state)) {
                  problemRDSHosts += 1;
               }
            }
         }
         systemStatusCounter.problemRDSHostsCount = problemRDSHosts;
      }
   }

   /**
    * Check if event db is connected.
    * @return true if the event db is configured and in CONNECTED state.
    */
   private boolean isEventDBConnected() {
      // Returns true only when the health info exists, is configured, carries data, and that
      // data's state is CONNECTED; each earlier gap returns false.
      final EventDatabaseHealthManager manager = new EventDatabaseHealthManager(ctx);
      final EventDatabaseHealthInfo eventDatabaseHealthInfo = manager.get(false);
      if(eventDatabaseHealthInfo == null) {
         return false;
      }
      if(!eventDatabaseHealthInfo.configured) {
         return false;
      }
      if(eventDatabaseHealthInfo.data == null) {
         return false;
      }
      if(eventDatabaseHealthInfo.data.state.equals("CONNECTED")) {
         return true;
      }
      return false;
   }

   /**
    * Retrieves event severity counters.
    * @param systemStatusCounter
    */
   private void populateEventSeverityCounter(SystemStatusCounter systemStatusCounter) {
      // Nothing is set on the status counter unless an event database is set and has settings.
      final EventDatabaseManager eventDatabaseManager = new EventDatabaseManager(ctx);
      final EventDatabaseInfo info = eventDatabaseManager.get();
      if(info.eventDatabaseSet && info.getSettings() != null) {
         // If event database is configured
         if(!isEventDBConnected()) {
            LOGGER.debug("Event db is not connected.");
            EventSeverityCounter eventSeverityCounter = new EventSeverityCounter();
            eventSeverityCounter.errorCount = 0;
            eventSeverityCounter.warningCount = 0;
            systemStatusCounter.setEventSeverityCounter(eventSeverityCounter);
            return;
         }
         // The settings' classify-as-new window, in days, sets how far back events are counted.
         int numDays = info.getSettings().getClassifyEventsAsNewForDays();
         EventSeverityCounter eventSeverityCounter = new EventSeverityCounter();
         populateEventSeverityCounter(numDays, eventSeverityCounter);
         systemStatusCounter.setEventSeverityCounter(eventSeverityCounter);
      }
   }

   /**
    * Populate severity event counter.
    * @param numDays
    * @param eventSeverityCounter
    */
   private void populateEventSeverityCounter(int numDays,
         EventSeverityCounter eventSeverityCounter) {
      // The cutoff is the current local time minus numDays, for example numDays 7 counts events
      // since the same time seven days earlier.
      final Calendar calendar = Calendar.getInstance();
      calendar.add(Calendar.DATE, -numDays);
      final Date date = calendar.getTime();
      final EventDatabaseHealthManager eventDatabaseHealthManager = new EventDatabaseHealthManager(ctx);
      final Map<String, Integer> eventCounts = eventDatabaseHealthManager.getEventCountBySeverity(date);
      // A null map or a missing severity key leaves that count at whatever the freshly constructed
      // counter holds.
      if(eventCounts != null) {
         if(eventCounts.get(EventSeverity.ERROR.toString()) != null) {
            eventSeverityCounter.errorCount = eventCounts.get(EventSeverity.ERROR.toString());
         }
         if(eventCounts.get(EventSeverity.WARNING.toString()) != null) {
            eventSeverityCounter.warningCount = eventCounts.get(EventSeverity.WARNING.toString());
         }
      }
   }

   /**
    * Populate health counter.
    * @param systemStatusCounter
    */
   private void populateHealthCounter(SystemStatusCounter systemStatusCounter) {
      // The total starts from the instance supplied by HealthCounterUtil, and the five counts are
      // added on top of it.
      final HealthCounter healthCounter = HealthCounterUtil.getHealthCounterInstance();
      for (final String component : handlers.keySet()) {
         final HealthStatusComputationHandler handler = handlers.get(component);
         if (handler == null) {
            LOGGER.error("Unable to find component handler for: {}", component);
            throw FaultUtil.createUnexpectedFault("Unable to compute Health counters.");
         }

         //RDS Servers are not included in the overall health counter
         if (handler instanceof RDSServerHandler) {
            continue;
         }

         // Each handler's five counts are added field by field. For example, totals 3 and 2 with 1
         // error in the second give totalCount 5 and errorCount 1.
         final HealthCounter counter = handler.computeHealth();
         if (counter != null) {
               healthCounter.totalCount += counter.totalCount;
               healthCounter.healthyCount += counter.healthyCount;
               healthCounter.errorCount += counter.errorCount;
               healthCounter.warningCount += counter.warningCount;
               healthCounter.unknownCount += counter.unknownCount;
         } else if (handler instanceof EventDatabaseHandler || handler instanceof LicenseHandler){
            //these two elements are counted as warning when no health counter is computed.
            healthCounter.totalCount++;
            healthCounter.warningCount++;
         }
      }
      // The combined counter is labelled ALL so it can be told apart from the per-category
      // counters.
      healthCounter.category = "ALL";
      systemStatusCounter.setHealthCounter(healthCounter);
   }

   /**
    * Get API Metrics.
    * @return the API metrics of the local connection server.
    */
   public APIMetricsInfo getAPIMetricsInfo() {
      final APIMetricsInfo info = new APIMetricsInfo();
      // Host name and id are filled first, so they stay unset if no directory entry matches the
      // local server.
      populateCSinfo(info);

      // Service name maps to method name maps to count. REST counters are merged first and SDK
      // counters second, and counts for the same service and method are summed.
      final Map<String, Map<String, Integer>> apiMap = new HashMap<>();

      final RestAPICounter restCounter = RestAPICounter.getInstance();
      populateAPIMap(apiMap, restCounter.getRestMap());

      final ViewAPISDKCounter sdkCounter = ViewAPISDKCounter.getInstance();
      populateAPIMap(apiMap, sdkCounter.getCountersMap());

      final List<APIMetrics> metricList = new ArrayList<>();
      // Services and methods come out in HashMap order, which is not fixed between calls.
      for(final String key : apiMap.keySet()) {
         final APIMetrics apiMetrics = new APIMetrics();
         apiMetrics.setServiceName(key);
         final List<MethodMetrics>  mmList = new ArrayList<>();
         final Map<String, Integer> map = apiMap.get(key);
         for(final String methodKey : map.keySet()) {
            final MethodMetrics mm = new MethodMetrics();
            mm.setMethodName(methodKey);
            mm.setCount(map.get(methodKey));
            mmList.add(mm);
         }
         apiMetrics.setMethodMetrics(mmList.toArray(new MethodMetrics[mmList.size()]));
         metricList.add(apiMetrics);
      }
      info.setApiMetrics(metricList.toArray(new APIMetrics[metricList.size()]));

      return info;
   }



   /**
    * Merges collected counters into the API metrics map.
    *
    * @param apiMap
    *           Map of service name to method counts.
    * @param counterMap
    *           Counters keyed by service name and method name.
    */
   private void populateAPIMap(final Map<String, Map<String, Integer>> apiMap,
         final Map<Pair<String, String>, AtomicInteger> counterMap) {
      // Add the counts to any already present for the same service and method
      for (final Map.Entry<Pair<String, String>, AtomicInteger> entry : counterMap.entrySet()) {
         final String serviceName = entry.getKey().getFirst();
         // Make the method name with uppercase.
         final String methodName = StringUtils.capitalize(entry.getKey().getSecond());
         // The atomic value is read once, so later increments by other threads are not reflected
         // in this result.
         int count = entry.getValue().get();
         Map<String , Integer> methodMap = null;
         // For example, if apiMap already holds service S with List at 3 and this entry adds 2 for
         // the same service and method, List becomes 5. A new service starts a fresh method map.
         if (apiMap.containsKey(serviceName)) {
            methodMap = apiMap.get(serviceName);
            // A service key mapped to null gets a new map, so the put below replaces the null
            // entry.
            if(methodMap == null ) {
               methodMap = new HashMap<>();
            }
            if(methodMap.containsKey(methodName)) {
               count += methodMap.get(methodName);
            }
         } else {
            methodMap = new HashMap<>();
         }
         methodMap.put(methodName, count);
         apiMap.put(serviceName, methodMap);
      }
   }

   /**
    * Populate hostName and Id.
    *
    * @param info
    */
   private void populateCSinfo(final APIMetricsInfo info) {
      // Each directory object id is compared case-insensitively with the local server's internal
      // id.
      final String computerName = ConnectionServerIdX.getLocalInternalId();
      final DALObjectStore ldapStore = ConnectionServerHealthEntityDefinition.CSH_ENTITY_DEFINITION
            .getObjectStore(ctx.getDALContext());
      // Exclude entries whose server type is 1
      final AttrFilter filter = AttrFilter.And(
            AttrFilter.NotEquals(ConnectionServerEntityDefinition.CS_TYPE, Integer.valueOf(1)),
            AttrFilter.NotEquals(GatewayEntityDefinition.GATEWAY_TYPE, Integer.valueOf(1)));

      // Try-with-resources closes the paged result even if reading an entry throws.
      try (DALPagedResult pr = ldapStore.filter(filter)) {
         for (final DALPartialObject po : pr) {
            final String objectId = po.getObjectId();
            // If more than one entry matches, the last one read supplies the host name and id.
            if (objectId.equalsIgnoreCase(computerName)) {
               info.setHostName((String) po.get(ConnectionServerEntityDefinition.FQHN));
               info.setId(new ConnectionServerIdX(objectId));
            }
         }
      }
   }
}
