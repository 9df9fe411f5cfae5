/*
 * Retrieves the client details of a session. A VIEW_CLIENT_INFO helpdesk operation is run through
 * HelpDeskOperationUtil with no parameters. The nested "client_info" map in the response is then
 * copied field by field into a ViewClientInfo. A response that lacks that nested map yields null,
 * which is logged at debug level and returned, not raised as a fault.
 */
package com.vmware.vdi.vlsi.server.helpdesk;

import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.sessionclientapi.HelpdeskOperationCode;
import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.ViewClient;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.SessionIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;

import java.util.HashMap;
import java.util.Map;

/*
 * Internal Server API class for the ViewPod.ViewClient interface.
 */
public class ViewClientManager {
   private static final Logger log = Logger.getLogger(ViewClientManager.class);

   /**
    * Key of the nested map in the operation response; the remaining tags are keys inside that
    * nested map.
    */
   private static final String TAG_NAME_CLIENT_INFO = "client_info";
   private static final String TAG_NAME_MACHINE_DOMAIN = "machine_domain";
   private static final String TAG_NAME_IP_ADDR = "ipaddr";
   private static final String TAG_NAME_LOGGED_ON_DOMAIN_NAME = "logged_on_domain_name";
   private static final String TAG_NAME_LOGGED_ON_USERNAME = "logged_on_username";
   private static final String TAG_NAME_MAC_ADDR = "mac_addr";
   private static final String TAG_NAME_MACHINE_NAME = "machine_name";
   private static final String TAG_NAME_CLIENT_TYPE = "type";
   private static final String TAG_NAME_REMOTE_IP_ADDR = "broker_remote_ipaddr";
   private static final String TAG_NAME_BROKER_DNS_NAME = "broker_dns_name";
   private static final String TAG_NAME_CLIENT_VERSION = "client_version";

   /**
    * Request context stored by the constructor and passed to the helpdesk call in get.
    */
   private ViewAPIContext ctx;

   /**
    * Create an instance of the Client manager
    *
    * @param ctx the API context from which the request originates.
    */
   public ViewClientManager(ViewAPIContext ctx) {
      this.ctx = ctx;
   }

   /**
    * Parse JMS response and transform to ViewClientInfo
    *
    * @param jmsResponse the JMS response having the client information
    * @return transformed client information
    */
   @SuppressWarnings("unchecked")
   private ViewClient.ViewClientInfo transformToViewClientInfo(final Map<String, ?> jmsResponse) {
      // A null response or one without the client_info key yields null rather than an error.
      if (jmsResponse != null && jmsResponse.containsKey(TAG_NAME_CLIENT_INFO)) {
         Object metricsObj = jmsResponse.get(TAG_NAME_CLIENT_INFO);
         // A value that is not a Map, such as a plain string, also yields null.
         if (metricsObj != null && metricsObj instanceof Map) {
            try {
               // The cast is unchecked, so entry types are not verified here; a value that is not
               // a String fails when read below and becomes an unexpected fault via the catch.
               Map<String, String> map = (Map<String, String>) metricsObj;
               ViewClient.ViewClientInfo info = new ViewClient.ViewClientInfo();
               // A missing key leaves the matching field null, so partial client data still
               // produces an object.
               info.setDomainName(map.get(TAG_NAME_MACHINE_DOMAIN));
               info.setIpAddress(map.get(TAG_NAME_IP_ADDR));
               info.setLoggedOnDomainName(map.get(TAG_NAME_LOGGED_ON_DOMAIN_NAME));
               info.setLoggedOnUserName(map.get(TAG_NAME_LOGGED_ON_USERNAME));
               info.setMacAddress(map.get(TAG_NAME_MAC_ADDR));
               info.setMachineName(map.get(TAG_NAME_MACHINE_NAME));
               info.setType(map.get(TAG_NAME_CLIENT_TYPE));
               info.setRemoteIpAddress(map.get(TAG_NAME_REMOTE_IP_ADDR));
               info.setBrokerDnsName(map.get(TAG_NAME_BROKER_DNS_NAME));
               info.setVersion(map.get(TAG_NAME_CLIENT_VERSION));

               return info;
            } catch (Exception e) {
               throw FaultUtil.createUnexpectedFault(e, "Unexpected fault when parsing View client information");
            }
         }
      }
      return null;
   }

   /**
    * Get the client information
    *
    * @param sessionId the identifier of the session for which view client information is required
    *
    * @return ViewClientInfo.
    */
   @SuppressWarnings("deprecation")
   public ViewClient.ViewClientInfo get(SessionId sessionId) {
      final SessionIdX x = new SessionIdX(sessionId);

      if (log.isDebugEnabled()) {
         log.debug("Getting View client information for session with id {} in cluster: {}", x.getInternalId(),
             x.getHostingClusterId());
      }

      HashMap<String, Object> paramMap = new HashMap<>();

      // The parameter map is empty because the client info request takes no arguments.
      Map<String, Object> result = HelpDeskOperationUtil.callOperation(ctx, x, HelpdeskOperationCode.VIEW_CLIENT_INFO,
          paramMap);

      // A null from the transform means the response had no usable client_info map.
      ViewClient.ViewClientInfo viewClientInfo = transformToViewClientInfo(result);

      // A missing client info is logged only at debug level and returned to the caller as null.
      if (viewClientInfo == null) {
         log.debug("Could not get client information for session with id {}", sessionId);
      }

      return viewClientInfo;
   }
}
