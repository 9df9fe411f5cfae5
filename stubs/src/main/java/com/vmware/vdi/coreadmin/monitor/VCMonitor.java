// Stand-in for the product's health monitor (no registry serves it): the monitored servers are hosts; written from its callers.
package com.vmware.vdi.coreadmin.monitor;

import com.vmware.vdi.adamwrapper.adam.AdamVCManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.exceptions.VCServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.common.winauth.WinAuthUtils;
import com.vmware.vdi.tracker.TrackerManager;
import com.vmware.vdi.vcwrapper.ConnectionManager;
import com.vmware.vdi.vcwrapper.VirtualCenter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What the monitor knows of a VC server's health. */
public class VCMonitor {

   public enum VCState {
      ERROR, OK, UNKNOWN, WARN;
   }

   /** How one connection server is connected to the VC server. */
   public static class BrokerVcConnectionState {
      private final Status connectionState;

      BrokerVcConnectionState(Status connectionState) {
         this.connectionState = connectionState;
      }

      public Status getConnectionState() {
         return connectionState;
      }
   }

   public enum Status {
      STATUS_CANNOTLOGIN, STATUS_DOWN, STATUS_INVALIDCREDENTIALS, STATUS_NOT_YET_CONNECTED,
      STATUS_RECONNECTING, STATUS_UNKNOWN, STATUS_UP;
   }

   public enum TrackerAttributes {
      ATTR_VC_CERTEXPIRES, ATTR_VC_CERTINVALID_REASON, ATTR_VC_CERTSTARTS, ATTR_VC_CERTTHUMBPRINTMATCHED,
      ATTR_VC_CERTVALID, ATTR_VC_CSGUID, ATTR_VC_STATUS;
   }

   private VCState currentState;
   private String certValid;
   private String certThumbprintMatched;
   private String certAboutToExpire;
   private String certExpires;
   private String certInvalidReasons;
   private List<BrokerVcConnectionState> connectedBrokers;

   /**
    * The VC server as this connection server finds it: OK when it opens a session, the certificate
    * valid when the server is reached over TLS, its thumbprint matched when the VC entry records it
    * accepted; this server is its one connected broker.
    */
   private VCMonitor(VC vc) {
      Status status = Status.STATUS_UP;
      try {
         VirtualCenter.releaseConnection(vc.getId(), VirtualCenter.getConnection(vc));
      } catch (VCServerException e) {
         status = Status.STATUS_DOWN;
      }
      currentState = status == Status.STATUS_UP ? VCState.OK : VCState.ERROR;
      try {
         ConnectionManager.getInstance().validateSSLConnection(vc.getServerName(), VC.getPortFromURL(vc.getUrl()));
         certValid = "true";
      } catch (VCServerException e) {
         certValid = "false";
      }
      certThumbprintMatched = String.valueOf(vc.isVcSslCertThumbprintAccepted());
      connectedBrokers = List.of(new BrokerVcConnectionState(status));
   }

   public VCState getCurrentState() {
      return currentState;
   }

   public String getCertValid() {
      return certValid;
   }

   public String getCertThumbprintMatched() {
      return certThumbprintMatched;
   }

   public String getCertAboutToExpire() {
      return certAboutToExpire;
   }

   public String getCertExpires() {
      return certExpires;
   }

   public String getCertInvalidReasons() {
      return certInvalidReasons;
   }

   public List<BrokerVcConnectionState> getConnectedBrokers() {
      return connectedBrokers;
   }

   /**
    * The VC monitor of this connection server: each time the tracker VcHealth is read, publishes
    * there, as "<this server>|<VC id>", whether this server opens a session with each VC server of
    * the directory and its certificate values; and each time the VC monitor identities are read, sets
    * the VC monitors of ViewMonitor to one for each VC server of the directory, by its VC's id.
    */
   public static void start() {
      TrackerManager.getInstance().publish(tracker -> tracker.equals("VcHealth") ? health() : null);
      ViewMonitor view = ViewMonitor.getViewMonitor();
      view.publish(view.vcMonitors, () -> ViewMonitor.replace(view.vcMonitors, monitors()));
   }

   private static Map<String, VCMonitor> monitors() {
      Map<String, VCMonitor> monitors = new LinkedHashMap<>();
      for (VC vc : vcs()) {
         monitors.put(vc.getId(), new VCMonitor(vc));
      }
      return monitors;
   }

   private static Map<String, Map<String, ?>> health() {
      Map<String, Map<String, ?>> objects = new LinkedHashMap<>();
      monitors().forEach((id, vc) -> objects.put(WinAuthUtils.getNetBIOSComputerName() + "|" + id,
            TrackerManager.attributes(TrackerAttributes.ATTR_VC_STATUS, vc.connectedBrokers.get(0).connectionState,
                  TrackerAttributes.ATTR_VC_CERTVALID, vc.certValid, TrackerAttributes.ATTR_VC_CERTTHUMBPRINTMATCHED,
                  vc.certThumbprintMatched, "HEALTH_LAST_UPDATE_TIME", System.currentTimeMillis())));
      return objects;
   }

   /** The VC servers of the directory. */
   public static List<VC> vcs() {
      try (VDIContext ctx = VDIContext.getDefaultContext()) {
         return AdamVCManager.getInstance().getAll(ctx);
      } catch (ADAMServerException e) {
         return List.of();
      }
   }
}
