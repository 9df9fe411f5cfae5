// Stand-in for the product's health monitor (no registry serves it): the monitored servers are hosts; written from its callers.
package com.vmware.vdi.coreadmin.monitor;

import com.vmware.vdi.adamwrapper.adam.ADAMConnectionBrokerManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.exceptions.VCServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.ConnectionBroker;
import com.vmware.vdi.adamwrapper.objects.SessionCounters;
import com.vmware.vdi.common.winauth.WinAuthUtils;
import com.vmware.vdi.dal.ldap.LDAPObjectStore;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.SessionInformation;
import com.vmware.vdi.tracker.TrackerManager;
import com.vmware.vdi.vcwrapper.ConnectionManager;

import java.lang.management.ManagementFactory;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** What a connection server reports of its health. */
public class CBMonitor {

   public enum CBStatus {
      OK, NOT_FOUND, NOT_KNOWN, RESTART_REQUIRED, BSG_NOT_AVAILABLE, PSG_NOT_AVAILABLE;
   }

   public enum TrackerAttributes {
      ATTR_AGENT_BLAST_NUM_SESSIONS, ATTR_AGENT_PCOIP_NUM_SESSIONS, ATTR_AGENT_RDP_NUM_SESSIONS,
      ATTR_BROKER_CPU_USAGE_PERCENTAGE, ATTR_BROKER_MEOMRY_USAGE_PERCENTAGE, ATTR_BROKER_NUM_SESSIONS,
      ATTR_BROKER_NUM_SESSION_HIGH, ATTR_BROKER_NUM_SVI_SESSIONS, ATTR_BROKER_NUM_SVI_SESSIONS_HIGH,
      ATTR_BSG_NUM_SESSIONS, ATTR_BSG_STATE, ATTR_CRL_SERVICE_STATUS, ATTR_ENCRYPTION_CERT_END,
      ATTR_ENCRYPTION_CERT_INVALID_REASON, ATTR_ENCRYPTION_CERT_PEM, ATTR_ENCRYPTION_CERT_START,
      ATTR_ENCRYPTION_CERT_VALID, ATTR_PSG_NUM_SESSIONS, ATTR_PSG_STATE, ATTR_RDP_NUM_SESSIONS,
      ATTR_SG_CERTDEFAULT, ATTR_SG_CERTEXPIRES, ATTR_SG_CERTINVALID_REASON, ATTR_SG_CERTSTARTS,
      ATTR_SG_CERTVALID, ATTR_SG_ENDENTITYCERTPEM, ATTR_SG_ISDOWN, ATTR_SG_NUM_SESSIONS,
      ATTR_SG_SESSION_THRESHOLD, ATTR_SIGNING_CERT_END, ATTR_SIGNING_CERT_INVALID_REASON,
      ATTR_SIGNING_CERT_PEM, ATTR_SIGNING_CERT_START, ATTR_SIGNING_CERT_VALID, ATTR_UNRECOGNIZED_PCOIP_REQUEST,
      ATTR_UNRECOGNIZED_TUNNEL_REQUEST, ATTR_UNRECOGNIZED_XML_API_REQUEST;
   }

   private String softwareVersion;
   private List<CBStatus> statusInfo;
   private int unrecognizedXMLApiRequestsCount;
   private Integer signingCertValid;
   private String signingCertEnd;
   private String signingCertInvalidReason;
   private int signingCertAboutToExpire;
   private Integer encryptionCertValid;
   private String encryptionCertEnd;
   private String encryptionCertInvalidReason;
   private int encryptionCertAboutToExpire;

   /** This server's broker: OK while it runs; each gateway that its directory entry bypasses is not available. */
   private CBMonitor(ConnectionBroker broker) {
      statusInfo = new ArrayList<>(List.of(CBStatus.OK));
      if (broker.isAllowBypassPCoIPGateway()) {
         statusInfo.add(CBStatus.PSG_NOT_AVAILABLE);
      }
      if (broker.isAllowBypassAppBlastGateway()) {
         statusInfo.add(CBStatus.BSG_NOT_AVAILABLE);
      }
   }

   /**
    * The broker monitor of this connection server. Each time the tracker BrokerHealth is read, it
    * publishes there, by this server's name, its session counts from the desktop tracker's reported
    * sessions (those of its gateway: the sessions whose gateway is the host of its address) and this
    * process's CPU and memory use; each time SGHealth is read, its gateway's sessions and state (a
    * gateway its directory entry bypasses is not available) and whether the gateway's certificate
    * is valid: its address is https and reached over TLS. Each time the connection server monitor
    * identities are read, it sets this server's CBMonitor and SGMonitor in ViewMonitor by the name of its entry.
    */
   public static void start() {
      TrackerManager.getInstance().publish(tracker -> tracker.equals("BrokerHealth") || tracker.equals("SGHealth")
            ? health(tracker.equals("SGHealth")) : null);
      ViewMonitor view = ViewMonitor.getViewMonitor();
      view.publish(view.cbMonitors, () -> {
         String server = WinAuthUtils.getNetBIOSComputerName();
         ConnectionBroker broker = broker(server);
         ViewMonitor.replace(view.cbMonitors, broker == null ? Map.of() : Map.of(server, new CBMonitor(broker)));
         ViewMonitor.replace(view.sgMonitors,
               broker == null ? Map.of() : Map.of(server, new SGMonitor(certValid())));
      });
   }

   private static Map<String, Map<String, ?>> health(boolean gateway) {
      String server = WinAuthUtils.getNetBIOSComputerName();
      ConnectionBroker broker = broker(server);
      if (broker == null) {
         return Map.of();
      }
      String host = address().getHost();
      List<SessionInformation> all = DesktopTracker.getInstance().getCurrentSessionsList();
      Predicate<SessionInformation> tunneled = s -> host != null && host.equalsIgnoreCase(s.getSecurityGatewayId());
      if (gateway) {
         return Map.of(server, TrackerManager.attributes(SGMonitor.TrackerAttributes.ATTR_SG_NUM_SESSIONS,
               count(all, tunneled), SGMonitor.TrackerAttributes.ATTR_PSG_STATE,
               broker.isAllowBypassPCoIPGateway() ? "NOT_AVAILABLE" : "AVAILABLE",
               SGMonitor.TrackerAttributes.ATTR_BSG_STATE,
               broker.isAllowBypassAppBlastGateway() ? "NOT_AVAILABLE" : "AVAILABLE",
               SGMonitor.TrackerAttributes.ATTR_SG_ISDOWN, false, SGMonitor.TrackerAttributes.ATTR_SG_CERTVALID,
               certValid(), "HEALTH_LAST_UPDATE_TIME", System.currentTimeMillis()));
      }
      SessionCounters counters = DesktopTracker.getInstance().getSessionCounters();
      double cpu = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
            .getProcessCpuLoad();
      Runtime memory = Runtime.getRuntime();
      return Map.of(server, TrackerManager.attributes(TrackerAttributes.ATTR_BROKER_NUM_SESSIONS,
            counters.getNumSessions(), TrackerAttributes.ATTR_BROKER_NUM_SESSION_HIGH, counters.getNumSessionsHigh(),
            TrackerAttributes.ATTR_AGENT_PCOIP_NUM_SESSIONS, count(all, protocol("PCOIP")),
            TrackerAttributes.ATTR_AGENT_BLAST_NUM_SESSIONS, count(all, protocol("BLAST")),
            TrackerAttributes.ATTR_AGENT_RDP_NUM_SESSIONS, count(all, protocol("RDP")),
            TrackerAttributes.ATTR_PSG_NUM_SESSIONS, count(all, tunneled.and(protocol("PCOIP"))),
            TrackerAttributes.ATTR_BSG_NUM_SESSIONS, count(all, tunneled.and(protocol("BLAST"))),
            TrackerAttributes.ATTR_RDP_NUM_SESSIONS, count(all, tunneled.and(protocol("RDP"))),
            TrackerAttributes.ATTR_BROKER_CPU_USAGE_PERCENTAGE, cpu < 0 ? null : Math.round(cpu * 100),
            TrackerAttributes.ATTR_BROKER_MEOMRY_USAGE_PERCENTAGE,
            (memory.totalMemory() - memory.freeMemory()) * 100 / memory.maxMemory(),
            "HEALTH_LAST_UPDATE_TIME", System.currentTimeMillis()));
   }

   private static Predicate<SessionInformation> protocol(String protocol) {
      return s -> protocol.equalsIgnoreCase(s.getProtocol());
   }

   private static int count(List<SessionInformation> sessions, Predicate<SessionInformation> which) {
      return (int) sessions.stream().filter(which).count();
   }

   /** The server entry of this connection server in the directory; null when it cannot be read. */
   private static ConnectionBroker broker(String server) {
      try (VDIContext ctx = VDIContext.getDefaultContext()) {
         return ADAMConnectionBrokerManager.Factory.getInstance().getById(ctx, server);
      } catch (ADAMServerException e) {
         return null;
      }
   }

   /** The address that this server's entry gives its clients. */
   private static URI address() {
      List<Object> url = LDAPObjectStore.readEntry(LocalLDAPObjectStoreFactories.SERVER_PROPERTIES.getDN(
            WinAuthUtils.getNetBIOSComputerName())).get("pae-baseurl");
      return URI.create(url == null ? "" : url.get(0).toString());
   }

   /** Whether the gateway's certificate is valid: its address is https and is reached over TLS. */
   private static String certValid() {
      URI address = address();
      try {
         ConnectionManager.getInstance().validateSSLConnection(address.getHost(), address.getPort());
         return String.valueOf("https".equalsIgnoreCase(address.getScheme()));
      } catch (VCServerException e) {
         return "false";
      }
   }

   public String getSoftwareVersion() {
      return softwareVersion;
   }

   public List<CBStatus> getStatusInfo() {
      return statusInfo;
   }

   public int getUnrecognizedXMLApiRequestsCount() {
      return unrecognizedXMLApiRequestsCount;
   }

   public Integer getSigningCertValid() {
      return signingCertValid;
   }

   public String getSigningCertEnd() {
      return signingCertEnd;
   }

   public String getSigningCertInvalidReason() {
      return signingCertInvalidReason;
   }

   public int getSigningCertAboutToExpire() {
      return signingCertAboutToExpire;
   }

   public Integer getEncryptionCertValid() {
      return encryptionCertValid;
   }

   public String getEncryptionCertEnd() {
      return encryptionCertEnd;
   }

   public String getEncryptionCertInvalidReason() {
      return encryptionCertInvalidReason;
   }

   public int getEncryptionCertAboutToExpire() {
      return encryptionCertAboutToExpire;
   }
}
