/*
 * Wires the API server in one pass. It builds the adapter with its session manager, invocation
 * step and authentication validator, creates the tree of managed objects against it, and starts
 * the background monitors and the log collector. It then exposes the adapter through a Jetty
 * servlet context and blocks. The same QueryHandler instances go both to the query service and, as
 * singleton beans, to the Spring web context. The adapter is stored both as a bean and as a
 * servlet-context attribute, so code can reach it from either side.
 */
package com.vmware.vdi.vlsi.rest;

import com.vmware.vdi.coreadmin.monitor.CBMonitor;
import com.vmware.vdi.coreadmin.monitor.DBMonitor;
import com.vmware.vdi.coreadmin.monitor.DomainMonitor;
import com.vmware.vdi.coreadmin.monitor.PodMonitor;
import com.vmware.vdi.coreadmin.monitor.SAMLAuthenticatorMonitor;
import com.vmware.vdi.coreadmin.monitor.VCMonitor;
import com.vmware.vdi.logcollector.LogCollectorService;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vcwrapper.VcCachingManager;
import com.vmware.vdi.vlsi.invocation.ViewAPIInvocationStep;
import com.vmware.vdi.vlsi.invocation.ViewAPIMobServlet;
import com.vmware.vdi.vlsi.invocation.ViewAPISDKServlet;
import com.vmware.vdi.vlsi.invocation.ViewAPISessionManagerImpl;
import com.vmware.vdi.vlsi.rest.authentication.LoginServlet;
import com.vmware.vdi.vlsi.rest.authentication.LogoutServlet;
import com.vmware.vdi.vlsi.rest.authentication.RestApiAuthFilter;
import com.vmware.vdi.vlsi.rest.authentication.RestSessionListener;
import com.vmware.vdi.vlsi.server.AuthenticationManagerImpl;
import com.vmware.vdi.vlsi.server.AuthenticationValidator;
import com.vmware.vdi.vlsi.server.ServiceImpl;
import com.vmware.vdi.vlsi.server.federation.FederationImpl;
import com.vmware.vdi.vlsi.server.federation.GlobalApplicationEntitlementInfoQueryHandler;
import com.vmware.vdi.vlsi.server.federation.GlobalApplicationEntitlementServer;
import com.vmware.vdi.vlsi.server.federation.GlobalEntitlementInfoQueryHandler;
import com.vmware.vdi.vlsi.server.federation.GlobalEntitlementServer;
import com.vmware.vdi.vlsi.server.federation.GlobalEntitlementSummaryViewQueryHandler;
import com.vmware.vdi.vlsi.server.federation.PodAssignmentQueryHandler;
import com.vmware.vdi.vlsi.server.federation.PodAssignmentServer;
import com.vmware.vdi.vlsi.server.federation.PodEndpointServer;
import com.vmware.vdi.vlsi.server.federation.PodFederationServer;
import com.vmware.vdi.vlsi.server.federation.PodServer;
import com.vmware.vdi.vlsi.server.federation.SiteServer;
import com.vmware.vdi.vlsi.server.federation.UserHomeSiteQueryHandler;
import com.vmware.vdi.vlsi.server.federation.UserHomeSiteServer;
import com.vmware.vdi.vlsi.server.health.ADDomainHealthServer;
import com.vmware.vdi.vlsi.server.health.CertificateSSOConnectorHealthServer;
import com.vmware.vdi.vlsi.server.health.ConnectionServerHealthServer;
import com.vmware.vdi.vlsi.server.health.DesktopHealthInfoQueryHandler;
import com.vmware.vdi.vlsi.server.health.DesktopHealthServer;
import com.vmware.vdi.vlsi.server.health.EventDatabaseHealthServer;
import com.vmware.vdi.vlsi.server.health.FarmHealthInfoQueryHandler;
import com.vmware.vdi.vlsi.server.health.FarmHealthServer;
import com.vmware.vdi.vlsi.server.health.GatewayHealthServer;
import com.vmware.vdi.vlsi.server.health.HealthImpl;
import com.vmware.vdi.vlsi.server.health.MonitoringServer;
import com.vmware.vdi.vlsi.server.health.PodHealthServer;
import com.vmware.vdi.vlsi.server.health.SAMLAuthenticatorHealthServer;
import com.vmware.vdi.vlsi.server.health.SecurityServerHealthServer;
import com.vmware.vdi.vlsi.server.health.ViewComposerHealthServer;
import com.vmware.vdi.vlsi.server.health.VirtualCenterHealthServer;
import com.vmware.vdi.vlsi.server.helpdesk.HelpdeskImpl;
import com.vmware.vdi.vlsi.server.helpdesk.LogonTimingServer;
import com.vmware.vdi.vlsi.server.helpdesk.PerformanceServer;
import com.vmware.vdi.vlsi.server.helpdesk.RemoteApplicationServer;
import com.vmware.vdi.vlsi.server.helpdesk.RemoteAssistantTicketServer;
import com.vmware.vdi.vlsi.server.helpdesk.RemoteProcessServer;
import com.vmware.vdi.vlsi.server.helpdesk.ViewClientServer;
import com.vmware.vdi.vlsi.server.helpdesk.WS1AssistServer;
import com.vmware.vdi.vlsi.server.infrastructure.AuditEventServer;
import com.vmware.vdi.vlsi.server.infrastructure.AuditEventSummaryViewQueryHandler;
import com.vmware.vdi.vlsi.server.infrastructure.CEIPServer;
import com.vmware.vdi.vlsi.server.infrastructure.CertificateSSOConnectorServer;
import com.vmware.vdi.vlsi.server.infrastructure.CertificateSSOEnrollmentServerServer;
import com.vmware.vdi.vlsi.server.infrastructure.ConnectionServerServer;
import com.vmware.vdi.vlsi.server.infrastructure.DiagOperationServer;
import com.vmware.vdi.vlsi.server.infrastructure.EventDatabaseServer;
import com.vmware.vdi.vlsi.server.infrastructure.EventSummaryViewQueryHandler;
import com.vmware.vdi.vlsi.server.infrastructure.GSSAPIAuthenticatorServer;
import com.vmware.vdi.vlsi.server.infrastructure.GatewayServer;
import com.vmware.vdi.vlsi.server.infrastructure.GlobalSettingsServer;
import com.vmware.vdi.vlsi.server.infrastructure.HelpdeskActivityViewQueryHandler;
import com.vmware.vdi.vlsi.server.infrastructure.InfrastructureImpl;
import com.vmware.vdi.vlsi.server.infrastructure.JwtTokenServer;
import com.vmware.vdi.vlsi.server.infrastructure.LicenseServer;
import com.vmware.vdi.vlsi.server.infrastructure.NetworkProxyConfigurationServer;
import com.vmware.vdi.vlsi.server.infrastructure.RADIUSAuthenticatorServer;
import com.vmware.vdi.vlsi.server.infrastructure.RCXServer;
import com.vmware.vdi.vlsi.server.infrastructure.SAMLAuthenticatorServer;
import com.vmware.vdi.vlsi.server.infrastructure.SecurityServerServer;
import com.vmware.vdi.vlsi.server.infrastructure.SyslogServer;
import com.vmware.vdi.vlsi.server.infrastructure.TimingProfilerViewQueryHandler;
import com.vmware.vdi.vlsi.server.infrastructure.URLRedirectionInfoQueryHandler;
import com.vmware.vdi.vlsi.server.infrastructure.URLRedirectionServer;
import com.vmware.vdi.vlsi.server.infrastructure.VirtualCenterServer;
import com.vmware.vdi.vlsi.server.query.QueryHandler;
import com.vmware.vdi.vlsi.server.query.QueryServer;
import com.vmware.vdi.vlsi.server.resources.ApplicationIconQueryHandler;
import com.vmware.vdi.vlsi.server.resources.ApplicationIconServer;
import com.vmware.vdi.vlsi.server.resources.ApplicationQueryHandler;
import com.vmware.vdi.vlsi.server.resources.ApplicationServer;
import com.vmware.vdi.vlsi.server.resources.DesktopAssignmentViewQueryHandler;
import com.vmware.vdi.vlsi.server.resources.DesktopProvisioningViewQueryHandler;
import com.vmware.vdi.vlsi.server.resources.DesktopServer;
import com.vmware.vdi.vlsi.server.resources.DesktopSummaryViewQueryHandler;
import com.vmware.vdi.vlsi.server.resources.FarmProvisioningViewQueryHandler;
import com.vmware.vdi.vlsi.server.resources.FarmServer;
import com.vmware.vdi.vlsi.server.resources.FarmSummaryViewQueryHandler;
import com.vmware.vdi.vlsi.server.resources.MachineDetailsViewQueryHandler;
import com.vmware.vdi.vlsi.server.resources.MachineNamesViewQueryHandler;
import com.vmware.vdi.vlsi.server.resources.MachineServer;
import com.vmware.vdi.vlsi.server.resources.MachineStateViewQueryHandler;
import com.vmware.vdi.vlsi.server.resources.MachineSummaryViewQueryHandler;
import com.vmware.vdi.vlsi.server.resources.PersistentDiskQueryServiceServer;
import com.vmware.vdi.vlsi.server.resources.PersistentDiskServer;
import com.vmware.vdi.vlsi.server.resources.RDSServerInfoQueryHandler;
import com.vmware.vdi.vlsi.server.resources.RDSServerServer;
import com.vmware.vdi.vlsi.server.resources.RDSServerStateViewQueryHandler;
import com.vmware.vdi.vlsi.server.resources.RDSServerSummaryViewQueryHandler;
import com.vmware.vdi.vlsi.server.resources.RegisteredPhysicalMachineInfoQueryHandler;
import com.vmware.vdi.vlsi.server.resources.RegisteredPhysicalMachineServer;
import com.vmware.vdi.vlsi.server.resources.ResourcesImpl;
import com.vmware.vdi.vlsi.server.statistics.SessionStatisticsServer;
import com.vmware.vdi.vlsi.server.statistics.UsageStatisticsServer;
import com.vmware.vdi.vlsi.server.statistics.VirtualCenterStatisticsServer;
import com.vmware.vdi.vlsi.server.task.DesktopTaskServer;
import com.vmware.vdi.vlsi.server.task.TaskQueryHandler;
import com.vmware.vdi.vlsi.server.task.TaskServer;
import com.vmware.vdi.vlsi.server.users.ADUserOrGroupQueryHandler;
import com.vmware.vdi.vlsi.server.users.ADUserOrGroupServer;
import com.vmware.vdi.vlsi.server.users.AccessGroupServer;
import com.vmware.vdi.vlsi.server.users.AdminUserOrGroupServer;
import com.vmware.vdi.vlsi.server.users.EntitledUserOrGroupGlobalSummaryViewQueryHandler;
import com.vmware.vdi.vlsi.server.users.EntitledUserOrGroupLocalSummaryViewQueryHandler;
import com.vmware.vdi.vlsi.server.users.EntitledUserOrGroupServer;
import com.vmware.vdi.vlsi.server.users.GatewayAccessUserOrGroupServer;
import com.vmware.vdi.vlsi.server.users.GlobalAccessGroupServer;
import com.vmware.vdi.vlsi.server.users.PermissionServer;
import com.vmware.vdi.vlsi.server.users.PoliciesServer;
import com.vmware.vdi.vlsi.server.users.PrivilegeServer;
import com.vmware.vdi.vlsi.server.users.RoleServer;
import com.vmware.vdi.vlsi.server.users.SecondaryCredentialsServer;
import com.vmware.vdi.vlsi.server.users.UnauthenticatedAccessUserServer;
import com.vmware.vdi.vlsi.server.users.UsersImpl;
import com.vmware.vdi.vlsi.server.users.entitlement.UserEntitlementServer;
import com.vmware.vdi.vlsi.server.users.session.GlobalSessionQueryServer;
import com.vmware.vdi.vlsi.server.users.session.LocalSessionQueryHandler;
import com.vmware.vdi.vlsi.server.users.session.SessionServer;
import com.vmware.vdi.vlsi.server.utils.ADContainerServer;
import com.vmware.vdi.vlsi.server.utils.ADDomainServer;
import com.vmware.vdi.vlsi.server.utils.CategoryFolderServer;
import com.vmware.vdi.vlsi.server.utils.ClusterServer;
import com.vmware.vdi.vlsi.server.utils.InstantCloneEngineDomainAdministratorServer;
import com.vmware.vdi.vlsi.server.utils.MessageClientServer;
import com.vmware.vdi.vlsi.server.utils.ResourceSettingsServer;
import com.vmware.vdi.vlsi.server.utils.UtilsImpl;
import com.vmware.vdi.vlsi.server.utils.ValidatorServer;
import com.vmware.vdi.vlsi.server.utils.advanced.AdvancedSettingsServer;
import com.vmware.vdi.vlsi.server.utils.advanced.ConnectionServerAdvancedSettingsHandler;
import com.vmware.vdi.vlsi.server.utils.advanced.DesktopAdvancedSettingsHandler;
import com.vmware.vdi.vlsi.server.utils.advanced.FarmAdvancedSettingsHandler;
import com.vmware.vdi.vlsi.server.utils.advanced.GatewayAccessAdvancedSettingsHandler;
import com.vmware.vdi.vlsi.server.utils.advanced.GlobalAdvancedSettingsHandler;
import com.vmware.vdi.vlsi.server.utils.advanced.GlobalEntitlementAdvancedSettingsHandler;
import com.vmware.vdi.vlsi.server.utils.advanced.MachineAdvancedSettingsHandler;
import com.vmware.vdi.vlsi.server.utils.advanced.RDSServerAdvancedSettingsHandler;
import com.vmware.vdi.vlsi.server.utils.advanced.SecurityServerAdvancedSettingsHandler;
import com.vmware.vdi.vlsi.server.utils.certificate.CertificateServer;
import com.vmware.vdi.vlsi.server.utils.imagemanagement.ImageManagementAssetServer;
import com.vmware.vdi.vlsi.server.utils.imagemanagement.ImageManagementImpl;
import com.vmware.vdi.vlsi.server.utils.imagemanagement.ImageManagementStreamServer;
import com.vmware.vdi.vlsi.server.utils.imagemanagement.ImageManagementTagServer;
import com.vmware.vdi.vlsi.server.utils.imagemanagement.ImageManagementVersionServer;
import com.vmware.vdi.vlsi.server.utils.logcollector.LogCollectorServer;
import com.vmware.vdi.vlsi.server.utils.viewcomposer.ViewComposerDomainAdministratorServer;
import com.vmware.vdi.vlsi.server.utils.viewcomposer.ViewComposerImpl;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.BaseImageSnapshotServer;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.BaseImageVmServer;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.CustomizationSpecServer;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.DatacenterServer;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.DatastorePathServer;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.DatastoreServer;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.HostOrClusterServer;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.NetworkInterfaceCardServer;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.NetworkLabelServer;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.ResourcePoolServer;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.SpaceReclamationServer;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.StorageAcceleratorHostServer;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.StorageAcceleratorServer;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.VirtualCenterImpl;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.VirtualDiskServer;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.VirtualMachineServer;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.VirtualSANServer;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.VmFolderServer;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.VmTemplateServer;
import com.vmware.vim.vmomi.server.AdapterServer;

import jakarta.servlet.DispatcherType;

import java.net.InetSocketAddress;
import java.util.EnumSet;
import java.util.concurrent.Executors;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.GenericWebApplicationContext;

/**
 * Starts the VLSI API server: creates every managed object on one adapter, then serves the SDK and
 * MOB servlets and the REST front under the context path /view-vlsi.
 * <p>
 * Arguments: the address to bind (default 127.0.0.1) and the port (default 8080).
 */
public class VlsiServerMain {
   private static final Logger log = Logger.getLogger(VlsiServerMain.class);

   /**
    * Nothing here is caught or retried: a bad argument or a failure while starting propagates out
    * of main.
    */
   public static void main(String[] args) throws Exception {
      // Only the first two arguments are read, and extra ones are ignored. With no arguments the
      // server binds to the loopback address, so it is reachable only from the same host.
      String address = args.length >= 1 ? args[0] : "127.0.0.1";
      // A non-numeric port such as "abc" makes parseInt throw NumberFormatException. A number
      // outside 0 to 65535 fails later, when the InetSocketAddress is built.
      int port = args.length >= 2 ? Integer.parseInt(args[1]) : 8080;

      // Invocations run on a cached thread pool, which creates threads as needed and reuses idle
      // ones, so the number of concurrent calls is not capped by a fixed pool size.
      AdapterServer a = new AdapterServer(new ViewAPISessionManagerImpl(),
            new ViewAPIInvocationStep(Executors.newCachedThreadPool()));
      // The validator is added before any managed object exists and before the HTTP server accepts
      // requests.
      a.addValidator(new AuthenticationValidator());

      // One array of handler instances is shared: the query service below and the Spring context
      // further down get the same objects. A handler added to this array therefore reaches both.
      QueryHandler[] queryHandlers = { new ADUserOrGroupQueryHandler(), new ApplicationIconQueryHandler(),
            new ApplicationQueryHandler(), new AuditEventSummaryViewQueryHandler(),
            new DesktopAssignmentViewQueryHandler(), new DesktopHealthInfoQueryHandler(),
            new DesktopProvisioningViewQueryHandler(), new DesktopSummaryViewQueryHandler(),
            new EntitledUserOrGroupGlobalSummaryViewQueryHandler(),
            new EntitledUserOrGroupLocalSummaryViewQueryHandler(), new EventSummaryViewQueryHandler(),
            new FarmHealthInfoQueryHandler(), new FarmProvisioningViewQueryHandler(),
            new FarmSummaryViewQueryHandler(), new GlobalApplicationEntitlementInfoQueryHandler(),
            new GlobalEntitlementInfoQueryHandler(), new GlobalEntitlementSummaryViewQueryHandler(),
            new HelpdeskActivityViewQueryHandler(), new LocalSessionQueryHandler(),
            new MachineDetailsViewQueryHandler(), new MachineNamesViewQueryHandler(),
            new MachineStateViewQueryHandler(), new MachineSummaryViewQueryHandler(),
            new PodAssignmentQueryHandler(), new RDSServerInfoQueryHandler(), new RDSServerStateViewQueryHandler(),
            new RDSServerSummaryViewQueryHandler(), new RegisteredPhysicalMachineInfoQueryHandler(),
            new TaskQueryHandler(), new TimingProfilerViewQueryHandler(), new URLRedirectionInfoQueryHandler(),
            new UserHomeSiteQueryHandler() };

      // Every object takes a name and the adapter, and a parent receives its children as
      // constructor arguments, so the nesting of these calls fixes where each object sits. Two
      // objects deal with virtual centers under different names, "virtualCenter" under
      // infrastructure and "utilsVirtualCenter" under utils. The root ServiceImpl is not kept in a
      // variable.
      new ServiceImpl("service", a, new AuthenticationManagerImpl("authenticationManager", a),
            new InfrastructureImpl("infrastructure", a, new LicenseServer("license", a),
                  new SyslogServer("syslog", a), new VirtualCenterServer("virtualCenter", a),
                  new ConnectionServerServer("connectionServer", a), new SecurityServerServer("securityServer", a),
                  new CEIPServer("ceip", a), new NetworkProxyConfigurationServer("networkProxyConfiguration", a),
                  new GlobalSettingsServer("globalSettings", a), new EventDatabaseServer("eventDatabase", a),
                  new GSSAPIAuthenticatorServer("gssAPIAuthenticator", a),
                  new RADIUSAuthenticatorServer("radiusAuthenticator", a),
                  new SAMLAuthenticatorServer("samlAuthenticator", a), new URLRedirectionServer("urlRedirection", a),
                  new CertificateSSOConnectorServer("certificateSSOConnector", a),
                  new CertificateSSOEnrollmentServerServer("certificateSSOEnrollmentServer", a),
                  new DiagOperationServer("diagOperation", a), new JwtTokenServer("jwtToken", a),
                  new GatewayServer("gatewayServer", a), new RCXServer("rcx", a), new AuditEventServer("auditEvent", a)),
            new QueryServer("queryService", a, queryHandlers),
            new FederationImpl("federation", a, new PodFederationServer("podFederation", a),
                  new SiteServer("site", a), new PodServer("pod", a), new PodEndpointServer("podEndpoint", a),
                  new GlobalEntitlementServer("globalEntitlement", a), new UserHomeSiteServer("userHomeSite", a),
                  new PodAssignmentServer("podAssignment", a),
                  new GlobalApplicationEntitlementServer("globalApplicationEntitlement", a)),
            new ResourcesImpl("resources", a, new DesktopServer("desktop", a), new MachineServer("machine", a),
                  new RegisteredPhysicalMachineServer("registeredPhysicalMachine", a),
                  new ApplicationIconServer("applicationIcon", a), new ApplicationServer("application", a),
                  new RDSServerServer("rdsServer", a), new FarmServer("farm", a),
                  new PersistentDiskServer("persistentDisk", a),
                  new PersistentDiskQueryServiceServer("persistentDiskQueryService", a)),
            new UsersImpl("users", a, new ADUserOrGroupServer("adUserOrGroup", a),
                  new AdminUserOrGroupServer("adminUserOrGroup", a),
                  new EntitledUserOrGroupServer("entitledUserOrGroup", a), new PermissionServer("permission", a),
                  new AccessGroupServer("accessGroup", a), new GlobalAccessGroupServer("globalAccessGroup", a),
                  new RoleServer("role", a), new UserEntitlementServer("userEntitlement", a),
                  new SessionServer("session", a), new GlobalSessionQueryServer("globalSessionQueryService", a),
                  new PoliciesServer("policies", a),
                  new UnauthenticatedAccessUserServer("unauthenticatedAccessUser", a),
                  new GatewayAccessUserOrGroupServer("gatewayAccessUserOrGroup", a),
                  new SecondaryCredentialsServer("secondaryCredentials", a), new PrivilegeServer("privilege", a)),
            new UtilsImpl("utils", a, new AdvancedSettingsServer("advancedSettings", a,
                        new ConnectionServerAdvancedSettingsHandler(), new DesktopAdvancedSettingsHandler(),
                        new FarmAdvancedSettingsHandler(), new GatewayAccessAdvancedSettingsHandler(),
                        new GlobalAdvancedSettingsHandler(), new GlobalEntitlementAdvancedSettingsHandler(),
                        new MachineAdvancedSettingsHandler(), new RDSServerAdvancedSettingsHandler(),
                        new SecurityServerAdvancedSettingsHandler()),
                  new VirtualCenterImpl("utilsVirtualCenter", a,
                        new StorageAcceleratorHostServer("storageAcceleratorHost", a),
                        new SpaceReclamationServer("spaceReclamation", a), new VmTemplateServer("vmTemplate", a),
                        new BaseImageVmServer("baseImageVm", a), new BaseImageSnapshotServer("baseImageSnapshot", a),
                        new VirtualMachineServer("virtualMachine", a), new HostOrClusterServer("hostOrCluster", a),
                        new DatastoreServer("datastore", a), new VmFolderServer("vmFolder", a),
                        new CustomizationSpecServer("customizationSpec", a), new ResourcePoolServer("resourcePool", a),
                        new VirtualDiskServer("virtualDisk", a),
                        new NetworkInterfaceCardServer("networkInterfaceCard", a),
                        new NetworkLabelServer("networkLabel", a), new VirtualSANServer("virtualSAN", a),
                        new DatastorePathServer("datastorePath", a),
                        new StorageAcceleratorServer("storageAccelerator", a), new DatacenterServer("datacenter", a)),
                  new ViewComposerImpl("viewComposer", a,
                        new ViewComposerDomainAdministratorServer("viewComposerDomainAdministrator", a)),
                  new CertificateServer("certificate", a), new ADDomainServer("adDomain", a),
                  new ADContainerServer("adContainer", a),
                  new InstantCloneEngineDomainAdministratorServer("instantCloneEngineDomainAdministrator", a),
                  new CategoryFolderServer("categoryFolder", a), new ResourceSettingsServer("resourceSettings", a),
                  new MessageClientServer("messageClient", a), new ValidatorServer("validator", a),
                  new ImageManagementImpl("imageManagement", a,
                        new ImageManagementStreamServer("imageManagementStream", a),
                        new ImageManagementVersionServer("imageManagementVersion", a),
                        new ImageManagementTagServer("imageManagementTag", a),
                        new ImageManagementAssetServer("imageManagementAsset", a)),
                  new LogCollectorServer("logCollectorService", a), new ClusterServer("cluster", a)),
            new TaskServer("task", a), new DesktopTaskServer("desktopTask", a),
            new HealthImpl("health", a, new FarmHealthServer("farmHealth", a), new PodHealthServer("podHealth", a),
                  new ADDomainHealthServer("adDomainHealth", a),
                  new ConnectionServerHealthServer("connectionServerHealth", a),
                  new EventDatabaseHealthServer("eventDatabaseHealth", a),
                  new SecurityServerHealthServer("securityServerHealth", a),
                  new ViewComposerHealthServer("viewComposerHealth", a),
                  new VirtualCenterHealthServer("virtualCenterHealth", a),
                  new SAMLAuthenticatorHealthServer("samlAuthenticatorHealth", a),
                  new CertificateSSOConnectorHealthServer("certificateSSOConnectorHealth", a),
                  new GatewayHealthServer("gatewayHealth", a), new MonitoringServer("monitoring", a),
                  new DesktopHealthServer("desktopHealth", a)),
            new HelpdeskImpl("helpdesk", a, new PerformanceServer("performance", a),
                  new ViewClientServer("viewClient", a), new RemoteAssistantTicketServer("remoteAssistantTicket", a),
                  new LogonTimingServer("logonTiming", a), new RemoteProcessServer("remoteProcess", a),
                  new RemoteApplicationServer("remoteApplication", a)));
      // The managed objects that no getter hands on are reached by their type alone.
      new WS1AssistServer("ws1Assist", a);
      // As with the object above, the references are discarded; these objects are built only
      // against the adapter.
      new SessionStatisticsServer("sessionStatistics", a);
      new UsageStatisticsServer("usageStatistics", a);
      new VirtualCenterStatisticsServer("virtualCenterStatistics", a);
      // This server's VC cache and its VC, domain, database, broker, pod and SAML monitors publish what they see.
      VcCachingManager.start();
      // The monitors start after the managed objects exist and before the HTTP server starts, so
      // they run whether or not any request arrives.
      VCMonitor.start();
      DomainMonitor.start();
      DBMonitor.start();
      CBMonitor.start();
      PodMonitor.start();
      SAMLAuthenticatorMonitor.start();
      // This server's log collector service takes part in the pod's log collections.
      LogCollectorService.start();

      // The REST servlet finds the adapter and the query handlers as beans of the web context.
      GenericWebApplicationContext spring = new GenericWebApplicationContext();
      // registerSingleton binds the existing adapter instance under its class name; Spring does
      // not create one of its own.
      spring.getBeanFactory().registerSingleton(AdapterServer.class.getName(), a);
      for (QueryHandler handler : queryHandlers) {
         // Each handler's bean name is its class name, and registerSingleton throws if a name is
         // already bound, so each handler class may appear only once in the array.
         spring.getBeanFactory().registerSingleton(handler.getClass().getName(), handler);
      }

      // SESSIONS gives the context a session handler, which is what lets the session listener
      // below receive session events.
      ServletContextHandler context = new ServletContextHandler("/view-vlsi", ServletContextHandler.SESSIONS);
      // The attribute key is the same as the bean name above, AdapterServer's class name, so code
      // holding only the servlet context can fetch the adapter.
      context.setAttribute(AdapterServer.class.getName(), a);
      // Given an existing context, ContextLoaderListener refreshes it when the servlet context
      // starts. The singletons registered above become usable as beans only from then on.
      context.addEventListener(new ContextLoaderListener(spring));
      context.addEventListener(new RestSessionListener());
      context.addServlet(ViewAPISDKServlet.class, "/sdk/*");
      context.addServlet(ViewAPIMobServlet.class, "/mob/*");
      // Exact path mappings win over prefix mappings, so the login and logout paths reach their
      // own servlets. Every other path under /rest/v1 goes to the REST servlet.
      context.addServlet(LoginServlet.class, "/rest/v1/login");
      context.addServlet(LogoutServlet.class, "/rest/v1/logout");
      context.addServlet(RestApiServlet.class, "/rest/v1/*");
      // The filter's pattern also covers the login and logout paths. It runs only for REQUEST
      // dispatches, not for forwards, includes or error dispatches.
      context.addFilter(RestApiAuthFilter.class, "/rest/v1/*", EnumSet.of(DispatcherType.REQUEST));

      Server server = new Server(new InetSocketAddress(address, port));
      server.setHandler(context);
      // start binds the port and throws if the port cannot be bound, for example when it is
      // already in use.
      server.start();
      // Logged only after start has returned, so the port is already bound when this line appears.
      log.info("VLSI API server listening on http://{}:{}/view-vlsi", address, port);
      // join blocks the main thread until the server stops, so main returns only on shutdown.
      server.join();
   }
}
