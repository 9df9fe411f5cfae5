/*
 * Builds server fault objects: permission faults are validated, reported as an event, logged and
 * then filled with the privileges translated for the API, while faults from the vcwrapper
 * exception types are copied field by field into their API counterparts. All methods are static
 * and the constructor is private, so the class is never instantiated.
 */
package com.solbevo.vdi.vlsi.server.util;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcwrapper.exception.VCInvalidRequest;
import com.solbevo.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;
import com.solbevo.vdi.vlsi.binding.vdi.fault.InsufficientPermission;
import com.solbevo.vdi.vlsi.binding.vdi.fault.InvalidRequest;
import com.solbevo.vdi.vlsi.binding.vdi.fault.UnexpectedFault;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.FolderIdX;
import com.solbevo.vdi.vlsi.server.users.RoleManager;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FaultUtil extends FaultUtilBase {

    private static final Logger log = Logger.getLogger(FaultUtil.class);

    private FaultUtil() {

    }

    /**
     * Throws IllegalArgumentException before any side effect when context is null, privileges are
     * null or empty, or the format is empty; resourceId and folder may be null and are then left
     * out of the log line and the fault.
     */
    public static InsufficientPermission createInsufficientPermission(ViewAPIContext context, EntityId resourceId,
            List<AdminPrivilege> adminPrivileges, FolderIdX folder, String messageFormat, Object... args) {

        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }

        if (adminPrivileges == null || adminPrivileges.isEmpty()) {
            throw new IllegalArgumentException("privilege cannot be null or empty.");
        }

        if (StringUtils.isEmpty(messageFormat)) {
            throw new IllegalArgumentException("messageFormat cannot be empty.");
        }

        // Send an Event about this insufficient permission.
        // Create a ViewAPIEventLogger for logging Events.
        ViewAPIEventLogger eventLogger = new ViewAPIEventLogger();
        // The event is sent even though the fault is only returned here, so each call reports once
        // whether or not the caller goes on to throw it.
        Event event = eventLogger.create(EventType.VLSI_INSUFFICIENT_PERMISSION, context);
        event.put(EventAttribute.PROP_VIEW_API_SERVICE_NAME, context.getServiceName());
        event.put(EventAttribute.PROP_VIEW_API_METHOD, context.getMethodName());
        eventLogger.send(event);

        // Create a FVDI InsufficientPermission fault.
        String msg = String.format(messageFormat, args);
        String params = String.format("privileges: %s", adminPrivileges);
        if(resourceId != null) {
            params += String.format(", resource: %s", resourceId.getId());
        }
        if (folder != null) {
            params += String.format(", folder: %s", folder.getId());
        }
        // For privileges [P], resource r1 and no folder this logs
        // InsufficientPermission(privileges: [P], resource: r1): followed by the formatted
        // message.
        String logMsg = String.format("InsufficientPermission(%s): %s", params, msg);
        log.error(logMsg);

        InsufficientPermission fault = new InsufficientPermission();
        fault.setResource(resourceId);
        fault.setMessage(msg);
        // Privileges are translated one by one in list order, so the fault array lines up with the
        // input list.
        String[] stringPrivs = new String[adminPrivileges.size()];
        for (int i = 0; i < adminPrivileges.size(); i++) {
            stringPrivs[i] = RoleManager.adminToVlsiPrivilege(adminPrivileges.get(i));
        }

        fault.setPrivileges(stringPrivs);
        if (folder != null) {
            // Any folder that is not an AccessGroupId is cast to GlobalAccessGroupId, so another
            // FolderIdX type would raise ClassCastException here.
            if (folder instanceof AccessGroupId) {
                fault.setAccessGroup((AccessGroupId) folder);
            } else {
                fault.setGlobalAccessGroup((GlobalAccessGroupId) folder);
            }
        }

        return fault;
    }

    public static InsufficientPermission createInsufficientPermission(ViewAPIContext context, EntityId resourceId,
            AdminPrivilege privilege, FolderIdX folder, String messageFormat, Object... args) {
        // Wraps the single privilege in a one-element list so validation, event and logging follow
        // the list overload.
        return createInsufficientPermission(context, resourceId, Collections.singletonList(privilege), folder,
                messageFormat, args);
    }

    public static UnexpectedFault createUnexpectedFault(VCUnexpectedFault vcUnexpectedFault) {
        UnexpectedFault fault = new UnexpectedFault();
        // Message, error message, cause string and cause stack trace are copied as they are; the
        // input must be non-null.
        fault.setMessage(vcUnexpectedFault.getMessage());
        fault.setErrorMessage(vcUnexpectedFault.getErrorMessage());
        fault.setCauseString(vcUnexpectedFault.getCauseString());
        fault.setCauseStackTrace(vcUnexpectedFault.getCauseStackTrace());
        return fault;
    }

    public static InvalidRequest createInvalidRequest(VCInvalidRequest vcInvalidRequest) {
        InvalidRequest fault = new InvalidRequest();
        fault.setMessage(vcInvalidRequest.getMessage());
        fault.setErrorMessage(vcInvalidRequest.getErrorMessage());
        return fault;
    }

}
