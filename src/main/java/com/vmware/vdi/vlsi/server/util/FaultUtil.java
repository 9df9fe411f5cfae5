/*
 * Builds API fault objects for the server layer: permission faults that also send an audit event
 * and write an error log entry, and API faults copied from VC-layer exceptions. The methods are
 * static and the private constructor keeps the class from being instantiated. Faults are returned
 * rather than thrown, so each caller throws the result itself.
 */
package com.vmware.vdi.vlsi.server.util;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vcwrapper.exception.VCInvalidRequest;
import com.vmware.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.fault.InsufficientPermission;
import com.vmware.vdi.vlsi.binding.vdi.fault.InvalidRequest;
import com.vmware.vdi.vlsi.binding.vdi.fault.UnexpectedFault;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.FolderIdX;
import com.vmware.vdi.vlsi.server.users.RoleManager;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * Exception utility for static methods.
 */
public class FaultUtil extends FaultUtilBase {

   private static final Logger log = Logger.getLogger(FaultUtil.class);

   private FaultUtil() {
      // do nothing
   }

   /**
    * Checks its arguments, sends the insufficient-permission event for the current service and
    * method, formats the message, logs it with the privileges, resource and folder, and then fills
    * the fault. The resource id may be null and is set on the fault as given.
    */
   public static InsufficientPermission createInsufficientPermission(ViewAPIContext context,
                                                                     EntityId resourceId,
                                                                     List<AdminPrivilege> adminPrivileges,
                                                                     FolderIdX folder,
                                                                     String messageFormat,
                                                                     Object... args) {
      // Context, a non-empty privilege list and a non-empty format are required; any of these
      // missing throws IllegalArgumentException before any event or log is produced.
      if (context == null) {
         throw new IllegalArgumentException("context cannot be null");
      }

      if (adminPrivileges == null || adminPrivileges.isEmpty()) {
         throw new IllegalArgumentException("privilege cannot be null or empty.");
      }

      if (StringUtils.isEmpty(messageFormat)) {
         throw new IllegalArgumentException("messageFormat cannot be empty.");
      }

      // The event goes out before the message is formatted, so a format string that does not match
      // its arguments still leaves the event sent.
      ViewAPIEventLogger eventLogger = new ViewAPIEventLogger();
      Event event = eventLogger.create(EventType.VLSI_INSUFFICIENT_PERMISSION, context);
      event.put(EventAttribute.PROP_VIEW_API_SERVICE_NAME , context.getServiceName());
      event.put(EventAttribute.PROP_VIEW_API_METHOD, context.getMethodName());
      eventLogger.send(event);

      String msg = String.format(messageFormat, args);
      // With one privilege, a resource and a folder, params reads like "privileges: [P], resource:
      // R, folder: F", using the list's toString and each id's getId.
      String params = String.format("privileges: %s", adminPrivileges);
      if (resourceId != null) {
         params += String.format(", resource: %s", resourceId.getId());
      }

      if (folder != null) {
         params += String.format(", folder: %s", folder.getId());
      }

      String logMsg = String.format("InsufficientPermission(%s): %s", params, msg);
      log.error(logMsg);
      InsufficientPermission fault = new InsufficientPermission();
      fault.setResource(resourceId);
      fault.setMessage(msg);
      // Each admin privilege is mapped to its VLSI privilege string, keeping the list's order.
      String[] stringPrivs = new String[adminPrivileges.size()];
      for (int i = 0; i < adminPrivileges.size(); i++) {
        stringPrivs[i] = RoleManager.adminToVlsiPrivilege(adminPrivileges.get(i));
      }
      fault.setPrivileges(stringPrivs);
      // A folder that is an AccessGroupId sets the access group; any other folder is cast to
      // GlobalAccessGroupId and set as the global access group.
      if (folder != null) {
         if (folder instanceof AccessGroupId) {
            fault.setAccessGroup((AccessGroupId) folder);
         } else {
            fault.setGlobalAccessGroup((GlobalAccessGroupId) folder);
         }
      }
      return fault;
   }

   /**
    * Wraps the single privilege in a one-element list; a null privilege still yields a list of
    * size one and so passes the emptiness check.
    */
   public static InsufficientPermission createInsufficientPermission(ViewAPIContext context,
                                                                     EntityId resourceId,
                                                                     AdminPrivilege privilege,
                                                                     FolderIdX folder,
                                                                     String messageFormat,
                                                                     Object... args) {
      return createInsufficientPermission(context,
                                          resourceId,
                                          Collections.singletonList(privilege),
                                          folder,
                                          messageFormat,
                                          args);
   }

   /**
    * Create an UnexpectedFault exception by copying some properties from
    * the supplied VCUnexpectedFault.
    *
    * @param vcUnexpectedFault The source unexpected fault.
    *
    * @return Newly constructed UnexpectedFault.
    */
   public static UnexpectedFault createUnexpectedFault(VCUnexpectedFault vcUnexpectedFault) {
      // Copies the message, error message, cause string and cause stack trace from the VC fault.
      UnexpectedFault fault = new UnexpectedFault();
      fault.setMessage(vcUnexpectedFault.getMessage());
      fault.setErrorMessage(vcUnexpectedFault.getErrorMessage());
      fault.setCauseString(vcUnexpectedFault.getCauseString());
      fault.setCauseStackTrace(vcUnexpectedFault.getCauseStackTrace());
      return fault;
   }



   /**
    * Create an InvalidRequest exception by copying some properties from
    * the supplied VCInvalidRequest.
    *
    * @param vcInvalidRequest The source invalid request.
    *
    * @return Newly constructed InvalidRequest.
    */
   public static InvalidRequest createInvalidRequest(VCInvalidRequest vcInvalidRequest) {
      // Unlike the unexpected fault, only the message and error message are copied; no cause
      // details are carried over.
      InvalidRequest fault = new InvalidRequest();
      fault.setMessage(vcInvalidRequest.getMessage());
      fault.setErrorMessage(vcInvalidRequest.getErrorMessage());

      return fault;
   }

}
