/*
 * Sends an administrator's text message to the Diagnostic Agent through DiagUtil's message queue
 * and turns the reply into a DiagOpResponse. send checks the ADMINISTRATOR_VIEW privilege first.
 * It then wraps the message in a PropertyBag, sends it under the "diagOp" operation, and reads
 * back a reply bag and a numeric code. A zero code yields status SUCCESS with the agent's
 * "response" text. Any other code yields status ERROR with text built by getErrMsg. Each path
 * creates one succeeded or failed event and sends it through the shared ViewAPIEventLogger.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.common.diag.DiagUtil;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.mfwj.PropertyBag;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.DiagOperation;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;

public class DiagOperationManager {
   
   private final static Logger logger = Logger.getLogger(DiagOperationManager.class);
   private static final ViewAPIEventLogger eventLogger = new ViewAPIEventLogger();
   /**
    * Caller context, passed both to the privilege check and to each event created.
    */
   private final ViewAPIContext apiCtx;

   public DiagOperationManager(ViewAPIContext apiCtx) {
      this.apiCtx = apiCtx;
   }
   
   public DiagOperation.DiagOpResponse send(DiagOperation.DiagOpRequest request) {

      // The privilege check comes before any bag is built or any message is sent.
      PermissionUtil.enforcePrivilege(apiCtx, AdminPrivilege.ADMINISTRATOR_VIEW, 
         "Insufficient privilege to send message to Diagnostic Agent");
         
      DiagOperation.DiagOpResponse response = new DiagOperation.DiagOpResponse();
      
      PropertyBag requestBag = new PropertyBag();
      PropertyBag responseBag = new PropertyBag();

      // Only the request's message field is forwarded, under the key "message".
      requestBag.add("message", request.message);     
            
      if (logger.isDebugEnabled()) logger.debug("Request to the the queue DiagAgent : " + requestBag);     

      // The reply is written into responseBag and the status code is returned. Only 0 is treated
      // as success below.
      int responseCode = DiagUtil.sendDiagMsg("diagOp", requestBag, responseBag);
            
      if (logger.isDebugEnabled()) logger.debug("Response from the queue DiagAgent : " + responseBag + " with responseCode: " + responseCode);
      
      Event event = null;
      
      if (responseCode == 0) { //success
         response.status = "SUCCESS";
         // If the reply has no "response" entry, the client gets an empty string instead of null.
         response.message = responseBag.get("response", "");
         
         event = eventLogger.create(EventType.ADMIN_DIAG_OPERATION_SEND_SUCCEEDED, apiCtx);
      } else {
         response.status = "ERROR";
         // formatError turns the numeric code into a string, which getErrMsg maps to readable
         // text.
         String error = responseBag.formatError(responseCode);
         response.message = getErrMsg(error);
         
         event = eventLogger.create(EventType.ADMIN_DIAG_OPERATION_SEND_FAILED, apiCtx);
         // The failure event carries the same text the caller receives, so the event and the API
         // response agree.
         event.put(EventAttribute.DIAG_OPERTATION_FAILED_REASON, response.message);
      }
      
      // Reached on both branches, so every call that gets this far sends exactly one event.
      eventLogger.send(event);

      return response;
                
      
   }

   // Util to format the error messages from library.
   public static String getErrMsg(String error) {
      String errorText = "Error sending message to Diagnostic Agent, ";
      // Appends a description to a fixed lead-in for each known queue error name. For example,
      // "MsgTimeout" gives "Error sending message to Diagnostic Agent, message has been timedout."
      // Any other name, such as "MsgFoo", is appended as is. error must not be null, because a
      // switch on a null String throws NullPointerException.
      switch (error) {
         case "MsgRoutingFailed":
            errorText = errorText + "message routing is failed.";
            break;
         case "MsgNoQueueHandler":
            errorText = errorText + "no message queue handler found.";
            break;
         case "MsgShuttingDown":
            errorText = errorText + "message queue is being shutting down.";
            break;
         case "MsgQueuePaused":
            errorText = errorText + "message queue has been paused.";
            break;
         case "MsgNotAuthorized":
            errorText = errorText + "message is not authorized.";
            break;
         case "MsgTimeout":
            errorText = errorText + "message has been timedout.";
            break;
         case "MsgCancelled":
            errorText = errorText + "message has been cancelled.";
            break;
         case "MsgSizeTooBig":
            errorText = errorText + "message is too big.";
            break;
         default:
            errorText = errorText + error;
      }
      
      return errorText;
   }
}
