package com.vmware.vdi.vlsi.rest.authentication;

import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.common.winauth.WinAuthException;
import com.vmware.vdi.commonutils.Base64URL;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.client.EventLogger;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

/**
 * Util class for Authenticator
 */
public final class AuthenticatorUtil {
   private static final Logger log = Logger.getLogger(AuthenticatorUtil.class);
   private static final EventLogger events = new EventLogger();

   private static final String USER_OR_GROUP_ID_HEADER = "User-Or-Group-Id";
   private static final String USER_OR_GROUP_ENTITY_TYPE = "UserOrGroup";

   /**
    * Send a login/login-failure event
    *
    * @param vdiContext
    * @param userName Input user name
    * @param gatewayPath EUC gateway path
    */
   public static void sendLoginEvent(VDIContext vdiContext, String userName, List<String> gatewayPath) {
      String forwardedClientIP = null;
      String clientIP = null;

      // Set the client IP using the gateway header information.
      // Possible that we are connecting through multiple gateways
      // Therefore fan out is possible
      int elements = (null != gatewayPath ? gatewayPath.size() : 0);

      if (elements > 0) {
         // At least one gateway forwarded us, therefore grab
         // just the same client IP as forwarded client
         forwardedClientIP = gatewayPath.get(0);

         // If we have more than one address in the gateway header
         // then we have passed multiple gateway peers. This means that
         // the forwardedClientIP we received from point zero above is
         // not the same client that is most immediately calling us. So
         // we take the address adjacent to our current peer and take
         // that as the client IP.
         if (elements > 1) {
            // Example: [A, B, C] has 3 elements, so clientIP is index 1, which is B, while
            // forwardedClientIP stays A.
            clientIP = gatewayPath.get(elements - 2);
         } else {
            // Else we did not have more than one entry in the gateway path
            // therefore the IPs should match.
            clientIP = gatewayPath.get(0);
         }
      }

      Event event;
      if (vdiContext != null) {
         event = events.create(EventType.VLSI_USERLOGGEDIN_REST);
         event.put(EventAttribute.PROP_USER_DISPLAY, vdiContext.getUserContext()
                 .getUserDisplayName());
         // If the SID cannot be read, the error is logged and the success event is still sent,
         // without the SID attribute.
         try {
            event.put(EventAttribute.PROP_USER_SID, vdiContext.getUserContext()
                    .getUserSID());
         } catch (final WinAuthException e) {
            log.error("Cannot get UserSid from UserContext for : " + vdiContext.getUserContext()
                   .getUserDisplayName());
         }
      } else {
         // On a failed login no context exists, so the event carries only the name the caller
         // submitted.
         event = events.create(EventType.VLSI_USERLOGIN_REST_FAILED);
         event.put(EventAttribute.PROP_USER_DISPLAY, userName);
      }
      // With a null or empty gateway path, both addresses are null here and are still put into the
      // event.
      event.put(EventAttribute.PROP_FORWARDED_CLIENT_IP_ADDRESS, forwardedClientIP);
      event.put(EventAttribute.PROP_CLIENT_IP_ADDRESS, clientIP);

      events.send(event);
   }

   /**
    * Add User-Or-Group Id to Response Header
    *
    * @param vdiContext
    * @param response Response
    */
   public static void addUserOrGroupIdInResponseHeader(final VDIContext vdiContext,
                                                final HttpServletResponse response) {
      try {
         // The header is added only when a SID is available. A failing SID lookup is logged, and
         // the response goes out without the header.
         if (vdiContext != null && vdiContext.getUserContext() != null
             && vdiContext.getUserContext().getUserSID() != null) {
            response.addHeader(USER_OR_GROUP_ID_HEADER,
                               getUserOrGroupId(vdiContext.getUserContext().getUserSID()));
         }
      } catch (final WinAuthException e) {
         log.error("Cannot get UserSid from UserContext for : " + vdiContext.getUserContext()
                  .getUserDisplayName());
      }
   }

   private static String getUserOrGroupId(String sid) {
      // The value is "UserOrGroup/" followed by the Base64URL encoding of the SID.
      return new StringBuilder(USER_OR_GROUP_ENTITY_TYPE).append("/")
               .append(Base64URL.encode(sid)).toString();
   }
}
