/*
 * Serves advanced settings and named operations for machine ids: reading and setting an agent log
 * level, reading a managed object id attribute, and running operations on a machine. Log-level
 * requests take two message round trips. getTicket asks one admin process for a ticket and IP
 * address for the machine's pool, and the log-level command then goes to a second admin target
 * carrying those values. checkResponse vets every reply. The operations write status attributes
 * onto the machine's LDAP record (space reclamation, cancel, hold, resume) or ask a registered
 * refresher to renew the machine's message security certificate. Cancel, hold, resume and
 * certificate refresh start from a failure event type, switch to the success type only after their
 * write or refresh returns, and send the event in a finally block.
 */
package com.vmware.vdi.vlsi.server.utils.advanced;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.messagesecurity.swiftmq.MQCertificateRefreshManager;
import com.vmware.vdi.mfwj.MessageHandler;
import com.vmware.vdi.mfwj.PropertyBag;
import com.vmware.vdi.mfwj.PropertyItem;
import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Machine;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.MachineIdX;
import com.vmware.vdi.vlsi.server.infrastructure.MessageSecurityUtil;
import com.vmware.vdi.vlsi.server.resources.MachineEntityDefinition;
import com.vmware.vdi.vlsi.server.resources.MachineManager;
import com.vmware.vdi.vlsi.server.resources.MachineManagerUtil;
import com.vmware.vdi.vlsi.server.resources.RDSServerInfoEntityDefinition;
import com.vmware.vdi.vlsi.server.resources.RDSServerManagerUtil;
import com.vmware.vdi.vlsi.server.resources.ViewComposerOperationEntityDefinition;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * A handler for machine-based advanced settings.
 */
public class MachineAdvancedSettingsHandler implements AdvancedSettingsHandler {

    /**
     * Public operation name that performOperation dispatches to cancelOperation; the other
     * operation names are inline literals.
     */
    public static final String CANCEL_OPERATION = "cancelOperation";

    private static final  Logger log = Logger.getLogger(MachineAdvancedSettingsHandler.class);

    /**
     * Shared by logOperationEvent and refreshMessageSecurityCertificate to create and send audit
     * events.
     */
    private static final ViewAPIEventLogger EVENT = new ViewAPIEventLogger();

    /**
     * Keys used inside message property bags. The ticket reply carries the address under "ip",
     * while agent commands send it under "ipAddress", so the two must not be swapped.
     */
    private static final class PropertyBagConstants {
        private static final String IP_ADDRESS = "ipAddress";
        private static final String TICKET = "ticket";
        private static final String POOLDN = "pooldn";
        private static final String SERVERDN = "serverdn";
        private static final String LOG_LEVEL = "LogLevel";
        private static final String IP = "ip";
    }

    /**
     * The key name for retrieving and setting the agent log level.
     */
    private static final String LOG_LEVEL_KEY = "agentLogLevel";

    /**
     * Setting keys served by messaging rather than by a stored attribute; validation accepts these
     * alongside the managed object id entity's attributes.
     */
    private static final Set<String> AGENT_LOG_ATTRS = Collections.singleton(LOG_LEVEL_KEY);

    /**
     * Lower-case on purpose: setValues lower-cases the caller's value before checking membership.
     */
    private static final Set<String> VALID_LOG_LEVELS = Util.asSet("normal", "debug", "trace");

    /**
     * Space-reclamation status on the VM store; only markForSpaceReclamation writes it.
     */
    private static final AttrDefn<String> SE_SPARSE_STATUS =
           new AttrDefn<>("seSparseStatus", "pae-SeSparseStatus", LDAPAttrTransform.STRING, null);
    private static final DALEntityDefinition SE_SPARSE_STATUS_ENTITY =
           new DALEntityDefinition(LocalLDAPObjectStoreFactories.VM, SE_SPARSE_STATUS);

    /**
     * Managed object id attribute on the VM store; setValues rejects it as read-only, so it is
     * readable through getValues only.
     */
    private static final AttrDefn<String> MANAGED_OBJECT_ID =
            new AttrDefn<>("managedObjectID", "pae-MOID", LDAPAttrTransform.STRING, null);
    private static final DALEntityDefinition MANAGED_OBJECT_ID_ENTITY =
            new DALEntityDefinition(LocalLDAPObjectStoreFactories.VM, MANAGED_OBJECT_ID);

    @Override
    public Class<? extends EntityId> getHandlerType() {
        return MachineId.class;
    }

    @Override
    public Map<String, Object> getValues(final ViewAPIContext context, final EntityId id,
                                         final Collection<String> keys) {
        // Validation comes first, so an unknown key fails before any message is sent.
        AdvancedSettingsUtil.validateAttrs(keys, AGENT_LOG_ATTRS, MANAGED_OBJECT_ID_ENTITY);
        final MachineIdX machineId = new MachineIdX((MachineId) id);
        final Map<String, Object> result = new HashMap<>();

        // Handle the log level
        if (keys.contains(LOG_LEVEL_KEY)) {
            // Request help from the process that initiated the pool to get the agent log level.
            // This message sending crap is ugly, but we have to live with it for consistency
            final PropertyBag ticketBag = getTicket(context, machineId);

            // Next get the actual log level from the agent
            String ticket = ticketBag.get(PropertyBagConstants.TICKET, "");
            // Missing ticket or IP values fall back to empty strings and are still forwarded; the
            // agent side decides what to do with them.
            String ip = ticketBag.get(PropertyBagConstants.IP, "");

            final PropertyBag commandParams = new PropertyBag();
            commandParams.set(PropertyBagConstants.TICKET, ticket);
            commandParams.set(PropertyBagConstants.IP_ADDRESS, ip);

            PropertyBag response = new PropertyBag();
            // Second round trip: the ticket and IP from getTicket let the admin target reach the
            // agent. An agent that answers without a level yields "unknown" rather than a fault.
            int respType = MessageHandler.SendMsg("ws_admin", "getAgentLogLevel", commandParams, response);
            checkResponse(respType, response);

            final String logLevel = response.get(PropertyBagConstants.LOG_LEVEL, "unknown");
            result.put(LOG_LEVEL_KEY, logLevel);
        }

        // Stored attributes such as the managed object id are added to the same result map after
        // the messaged log level.
        AdvancedSettingsUtil.read(keys, MANAGED_OBJECT_ID_ENTITY, context, machineId.getInternalId(), result);
        return result;
    }

    @Override
    public void setValues(final ViewAPIContext context, final EntityId id, Map<String, Object> entries) {
        // Unlike getValues, this also refuses any entry for the managed object id, since that
        // attribute may only be read.
        AdvancedSettingsUtil.validateAttrs(entries, AGENT_LOG_ATTRS, MANAGED_OBJECT_ID_ENTITY);
        AdvancedSettingsUtil.validateReadOnlyAttrs(entries, MANAGED_OBJECT_ID);

        if (entries.containsKey(LOG_LEVEL_KEY)) {
            // The value must be a String. The check ignores case, but the value is sent as given,
            // so "DEBUG" passes and reaches the agent as "DEBUG".
            final String logLevel = (String) entries.get(LOG_LEVEL_KEY);

            // Verify the log level by ignoring case
            if (!VALID_LOG_LEVELS.contains(logLevel.toLowerCase())) {
                throw FaultUtil.createInvalidArgument(LOG_LEVEL_KEY, "Invalid log level: %s", logLevel);
            }

            // Get the ticket info
            final PropertyBag ticketBag = getTicket(context, (MachineId) id);
            String ticket = ticketBag.get(PropertyBagConstants.TICKET, "");
            String ip = ticketBag.get(PropertyBagConstants.IP, "");

            // Send the command to set the agent log level
            final PropertyBag setCommand = new PropertyBag();
            setCommand.set(PropertyBagConstants.TICKET, ticket);
            setCommand.set(PropertyBagConstants.IP_ADDRESS, ip);
            setCommand.set(PropertyBagConstants.LOG_LEVEL, logLevel);

            PropertyBag response = new PropertyBag();
            int respType = MessageHandler.SendMsg("ws_admin", "setAgentLogLevel", setCommand, response);
            checkResponse(respType, response);
        }
    }

    @Override
    public Object performOperation(final ViewAPIContext context, final EntityId id, final String operationName, final Map<String, Object> parameters) {
        // Each recognised operation returns null. Any other name, including a misspelt one,
        // becomes an invalid-argument fault.
        switch (operationName) {
            case "markForSpaceReclamation":
                markForSpaceReclamation(context, id, parameters);
                return null;
            case CANCEL_OPERATION:
                cancelOperation(context, id, parameters);
                return null;
            case "holdOperation":
                holdOperation(context, id, parameters);
                return null;
            case "resumeOperation":
                resumeOperation(context, id, parameters);
                return null;
            case "refreshMessageSecurityCertificate":
               refreshMessageSecurityCertificate(context, id);
               return null;
            default:
                throw FaultUtil.createInvalidArgument("operationName", "Unrecognized operation");
        }
    }

    private void markForSpaceReclamation(final ViewAPIContext context, final EntityId id,
                                         final Map<String, Object> parameters) {

        // Any parameter at all is rejected, even ones that other operations accept.
        if (parameters.size() > 0) {
            throw FaultUtil.createInvalidArgument("parameters", "Operation takes no parameters");
        }

        // Load the machine from LDAP.
        try {
            MachineIdX idx = new MachineIdX((MachineId) id);

            DALObjectStore objectStore = SE_SPARSE_STATUS_ENTITY.getObjectStore(context.getDALContext());
            // Requests no attributes; the read only confirms the object exists and lets its type
            // be checked before the write.
            DALObjectStore.DALPartialObject po = objectStore.get(idx.getInternalId(), AttrDefn.emptyCollection());
            //check if the specified ID is for a machine
            if(!LocalLDAPObjectStoreFactories.VM.isInstance(po)){
               throw FaultUtil.createInvalidRequest("Given Id must be for a virtual machine");
            }
            // Sets the status to the explicit-request value and persists it; nothing else on the
            // record changes.
            po.set(SE_SPARSE_STATUS, "NEEDED_EXPLICIT");
            po.write();
        } catch (ObjectNotFound onf) {
            // A missing object maps to an entity-not-found fault that names the caller's id.
            throw FaultUtil.createEntityNotFound(id, "Requested entity does not exist");
        }
    }

    /**
     * Builds the machine and pool DNs from the machine's desktop, which it reads through
     * MachineManager, and sends them to the admin process. The returned bag holds the ticket and
     * ip values used by the log-level commands.
     */
    private PropertyBag getTicket(final ViewAPIContext context, final MachineId id) {
        final MachineIdX machineIdX = new MachineIdX(id);

        final MachineManager machineManager = new MachineManager(context);
        final Machine.MachineNamesView machineView = machineManager.getMachineNamesView(machineIdX);

        final DesktopIdX poolIdX = new DesktopIdX(machineView.getBase().getDesktop());

        final PropertyBag ticketParams = new PropertyBag();
        final String machineDN = LocalLDAPObjectStoreFactories.MACHINE.getDN(machineIdX.getInternalId());
        final String poolDN = LocalLDAPObjectStoreFactories.POOL.getDN(poolIdX.getInternalId());
        // Logs DNs only; the ticket itself is never logged here.
        log.debug(String.format("Getting ticket for machine %s in pool %s", machineDN, poolDN));

        ticketParams.set(PropertyBagConstants.SERVERDN, machineDN);
        ticketParams.set(PropertyBagConstants.POOLDN, poolDN);

        PropertyBag response = new PropertyBag();
        // Server should be the JAdmin process that created the pool.
        int respType = MessageHandler.SendMsg("JAdmin", "getAgentTicket", ticketParams, response);

        // The whole reply bag is returned after vetting so callers can pick out ticket and ip.
        checkResponse(respType, response);
        return response;
    }

    /**
     * Builds a debug line only when debug logging is on, redacting any ticket item's value. It
     * then checks the transport result before the reply's own error code. Example: respType 0 with
     * response error 5 throws using the reply's error text; a non-zero respType throws with that
     * number without looking at the reply.
     */
    private void checkResponse(final int respType, final PropertyBag response) {
        if(log.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder("Response:");
            // An empty bag is logged explicitly as " empty" so a missing reply is visible.
            if (response.size() <= 0) {
                sb.append(" empty");
            }

            for (PropertyItem pi : response.getElements()) {
                final String value = pi.isName(PropertyBagConstants.TICKET) ? "REDACTED" : pi.getText();
                sb.append(String.format(" Item: '%s'='%s'", pi.getName(), value));
            }

            log.debug(sb.toString());
        }

        if (respType != 0) {
            throw FaultUtil.createUnexpectedFault("Error while performing operation: %d", respType);
        }

        if (response.getError() != 0) {
            throw FaultUtil.createUnexpectedFault("Error while performing operation: %s", response.getErrorText());
        }
    }

    /**
     * Logs an operation-related event with standard properties derived from the machine id and the
     * PO of the machine to which it pertains.
     * @param type  The type of event
     * @param ctx   The event context
     * @param id    The ID of the machine
     * @param mpo   The PO of the machine
     */
    private void logOperationEvent(EventType type, ViewAPIContext ctx, MachineId id, DALObjectStore.DALPartialObject mpo) {
        // mpo is null when the machine lookup failed before assignment, and it is still passed to
        // the name lookups.
        Event e = EVENT.create(type, ctx);
        e.put(EventAttribute.PROP_MACHINE_ID, ViewAPIEventLogger.getId(id));
        e.put(EventAttribute.PROP_MACHINE_NAME, ViewAPIEventLogger.getName(mpo, ViewComposerOperationEntityDefinition.DISPLAY_NAME));
        e.put(EventAttribute.PROP_SVI_OPERATION, ViewAPIEventLogger.getName(mpo, ViewComposerOperationEntityDefinition.PENDING_OPERATION));
        EVENT.send(e);
    }

    /**
     * Only a machine with an operation id can be cancelled. If cancellation is allowed, the
     * operation status is set to "cancelling"; the event type becomes the cancelled one only after
     * that write succeeds.
     */
    private void cancelOperation(ViewAPIContext ctx, EntityId id, Map<String, Object> parameters) {
        EventType eType = EventType.VLSI_VIEW_COMPOSER_OPERATION_CANCEL_FAILED;

        // Cast outside the try so the finally block can always log against this id.
        MachineId machineId = (MachineId) id;
        DALObjectStore.DALPartialObject machinePO = null;
        try {
            MachineIdX idX = new MachineIdX(machineId);

            DALObjectStore store = ViewComposerOperationEntityDefinition.VIEW_COMPOSER_OPERATION_ENTITY.getObjectStore(ctx.getDALContext());
            // Assigned inside the try; if get throws, machinePO stays null for the event.
            machinePO = store.get(idX.getInternalId());

            final Object operationId = machinePO.get(ViewComposerOperationEntityDefinition.OPERATION_ID);
            if (null == operationId) {
                throw FaultUtil.createInvalidState("No operation scheduled on specified machine.");
            }

            // Examine the known state of the VM to determine whether it can be canceled
            final Set<String> validCancelStates = Util.asCaseInsensitiveSet(
                "READY", "CUSTOMIZING", "ERROR");

            // The state sets are case-insensitive, so "ready" and "Ready" both pass.
            final String vmState = (String)machinePO.get(ViewComposerOperationEntityDefinition.VM_STATE);
            if (!validCancelStates.contains(vmState)) {
                // While the state of the VM does not allow cancellation, we still allow it if the VM
                // is in maintenance mode and the operation is still scheduled.
                if (!StringUtils.equalsIgnoreCase("MAINTENANCE", vmState) ||
                        !StringUtils.equalsIgnoreCase("scheduled",
                        (String)machinePO.get(ViewComposerOperationEntityDefinition.OPERATION_STATUS))){
                    // Example: state "maintenance" with status "Scheduled" passes; state
                    // "MAINTENANCE" with status "holding", or state "POWERED_OFF" with any status,
                    // lands here.
                    throw FaultUtil.createInvalidState("Machine is not in a valid state to cancel the operation.");
                }

            }

            // Modify the machine record to indicate that operation should be canceled; internal
            // services will pick it up and handle the cancel.
            DALObjectStore.DALPartialObject updatePO = store.createPartialObject(machinePO.getObjectId());
            // A fresh partial object for the same id carries just this attribute rather than
            // everything read into machinePO.
            updatePO.set(ViewComposerOperationEntityDefinition.OPERATION_STATUS, "cancelling");
            updatePO.write();
            eType = EventType.VLSI_VIEW_COMPOSER_OPERATION_CANCELED;
        } catch (ObjectNotFound e) {
            // The finally block still sends the failure event before this fault reaches the
            // caller.
            throw FaultUtil.createEntityNotFound(id, "Unable to find specified machine.");
        } finally {
            logOperationEvent(eType, ctx, machineId, machinePO);
        }
    }

    /**
     * Moves a scheduled operation to "holding". Any other status, including a missing one, is
     * rejected, because equalsIgnoreCase on a literal returns false for null.
     */
    private void holdOperation(ViewAPIContext ctx, EntityId id, Map<String, Object> parameters) {
        EventType eType = EventType.VLSI_VIEW_COMPOSER_OPERATION_HOLD_FAILED;

        MachineId machineId = (MachineId) id;
        DALObjectStore.DALPartialObject machinePO = null;
        try {
            MachineIdX idX = new MachineIdX(machineId);

            DALObjectStore store = ViewComposerOperationEntityDefinition.VIEW_COMPOSER_OPERATION_ENTITY.getObjectStore(ctx.getDALContext());
            machinePO = store.get(idX.getInternalId());

            final Object operationStatus = machinePO.get(ViewComposerOperationEntityDefinition.OPERATION_STATUS);
            if (!"scheduled".equalsIgnoreCase((String) operationStatus)) {
                throw FaultUtil.createInvalidState("No operation scheduled on specified machine.");
            }

            DALObjectStore.DALPartialObject updatePO = store.createPartialObject(machinePO.getObjectId());
            // Writes only the status; the operation id and flags are left untouched.
            updatePO.set(ViewComposerOperationEntityDefinition.OPERATION_STATUS, "holding");
            updatePO.write();
            eType = EventType.VLSI_VIEW_COMPOSER_OPERATION_HELD;
        } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(id, "Unable to find specified machine.");
        } finally {
            logOperationEvent(eType, ctx, machineId, machinePO);
        }
    }

    private void resumeOperation(ViewAPIContext ctx, EntityId id, Map<String, Object> parameters) {

        // Defaults: stop on the first error unless told otherwise, and do not restart failed
        // tasks.
        final boolean stopOnFirstError =
                AdvancedSettingsUtil.getOptionalParam(parameters, "stopOnFirstError", Boolean.class, Boolean.TRUE);
        final boolean restartFailedTask =
                AdvancedSettingsUtil.getOptionalParam(parameters, "restartFailedTask", Boolean.class, Boolean.FALSE);
        // Failure event by default; it is replaced only after the record write succeeds.
        EventType eType = EventType.VLSI_VIEW_COMPOSER_OPERATION_RESUME_FAILED;

        MachineId machineId = (MachineId) id;
        DALObjectStore.DALPartialObject machinePO = null;
        try {
            MachineIdX idX = new MachineIdX(machineId);

            DALObjectStore store = ViewComposerOperationEntityDefinition.VIEW_COMPOSER_OPERATION_ENTITY.getObjectStore(ctx.getDALContext());
            machinePO = store.get(idX.getInternalId());

            final Object operationId = machinePO.get(ViewComposerOperationEntityDefinition.OPERATION_ID);
            if (null == operationId) {
                throw FaultUtil.createInvalidState("No operation scheduled on specified machine.");
            }

            // Accepted statuses: "holding" always, and "fault" only when restartFailedTask is
            // true. Example: status "fault" with the default restartFailedTask=false is rejected.
            final String operationStatus = (String)machinePO.get(ViewComposerOperationEntityDefinition.OPERATION_STATUS);
            // If regular resume, operation-status should be 'holding'
            // If we're restarting a failed task, then operation-status should be 'fault'
            // Else, it's an error.
            if (!"holding".equalsIgnoreCase(operationStatus)) {
                if (!(restartFailedTask &&
                     "fault".equalsIgnoreCase((String) machinePO.get(ViewComposerOperationEntityDefinition.OPERATION_STATUS)))) {
                    throw FaultUtil.createInvalidState("Machine is not in a valid state to resume the operation.");
                }
            }

            // Modify the machine record to set properties for scheduling.  We keep the flags as-is,
            // and set stop-on-error policy separately.  FLAGS_STORED is rewritten with its value
            // in the PO.
            DALObjectStore.DALPartialObject updatePO = store.createPartialObject(machinePO.getObjectId());
            // Stored flags are copied back from the record as read, together with the new
            // scheduled status and stop-on-error policy.
            updatePO.set(ViewComposerOperationEntityDefinition.OPERATION_FLAGS_STORED,
                    (String)machinePO.get(ViewComposerOperationEntityDefinition.OPERATION_FLAGS_STORED));
            updatePO.set(ViewComposerOperationEntityDefinition.OPERATION_STATUS, "scheduled");
            // The caller's stopOnFirstError is stored on the record; restartFailedTask only gates
            // the status check above and is not written.
            updatePO.set(ViewComposerOperationEntityDefinition.STOP_ON_ERROR, stopOnFirstError);
            updatePO.write();
            // FIXME: Need to find a way to filter schedulable operations by id.  At present we cannot
            // FIXME: ensure that the operation we resume is the one we thought we were.
            eType = EventType.VLSI_VIEW_COMPOSER_OPERATION_RESUMED;
        } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(id, "Unable to find specified machine.");
        } finally {
            logOperationEvent(eType, ctx, machineId, machinePO);
        }
    }

    /**
     * Loads and validates the machine according to its type, requires enhanced message security,
     * then asks the registered refresher to renew the machine certificate. The event is sent in
     * all cases, with "(unknown)" as the name and a possibly null idX if loading failed early.
     */
    private void refreshMessageSecurityCertificate(final ViewAPIContext ctx, final EntityId id) {

      EventType refreshEventType = EventType.VLSI_MACHINE_MESSAGE_SECURITY_CERTIFICATE_REFRESH_FAILED;
      MachineIdX idX = null;
      String displayName ="(unknown)";
      try {
         idX = new MachineIdX((MachineId) id);
         DALObjectStore store = null;
         DALObjectStore.DALPartialObject po = null;
         String serverGroupDN = null;

         // Only assigned machines supply a server-group DN, taken from the desktop DN. For
         // physical machines it stays null when passed to the refresher.
         switch (idX.getMachineType()) {
            case AssignedMachine:
               try {
                  store = LocalLDAPObjectStoreFactories.MACHINE.createObjectStore(ctx.getDALContext(),
                        AttrDefn.asList(MachineEntityDefinition.DESKTOP_DN, ViewComposerOperationEntityDefinition.DISPLAY_NAME));
                  po = store.get(idX.getInternalId());
                  displayName = ViewAPIEventLogger.getName(po, RDSServerInfoEntityDefinition.RDSSERVER_NAME);
                  serverGroupDN = (String) po.get(MachineEntityDefinition.DESKTOP_DN);
                  // Validation runs after the display name and desktop DN are read, so a rejected
                  // machine still has its name in the failure event.
                  MachineManagerUtil.validate(ctx, idX, po);
               } catch (final ObjectNotFound e) {
                  throw FaultUtil.createEntityNotFound(id, "Unable to find specified machine");
               }
               break;
            case UnassignedPhysicalMachine:
               try {
                  store = LocalLDAPObjectStoreFactories.PM.createObjectStore(ctx.getDALContext(),
                        AttrDefn.asList( RDSServerInfoEntityDefinition.RDSSERVER_FARM_DN,
                        RDSServerInfoEntityDefinition.RDSSERVER_OS_VERSION_NUMBER,
                        RDSServerInfoEntityDefinition.RDSSERVER_IN_SINGLE_USER_MODE,
                        RDSServerInfoEntityDefinition.RDSSERVER_NAME));
                  po = store.get(idX.getInternalId());
                  displayName = ViewAPIEventLogger.getName(po, RDSServerInfoEntityDefinition.RDSSERVER_NAME);
                  // Physical machines go through their own validation against the PM record
                  // instead of MachineManagerUtil.
                  RDSServerManagerUtil.validatePM(idX, po);
               } catch (final ObjectNotFound e) {
                  throw FaultUtil.createEntityNotFound(id, "Unable to find specified machine");
               }
               break;
            case UnassignedVirtualMachine:
               // Virtual machines without a desktop are refused before any security checks or
               // refresh run.
               throw FaultUtil.createInvalidRequest("Unable to refresh message security certificates on virtual machines that are not part of a Desktop.");
         }

         // This call also ensures that we are in enhanced mode of message security.
         MessageSecurityUtil.enforceMessageSecurityInEnhancedModeAndStatus();

         try {
            // Any exception from the refresher, checked or not, is wrapped as an unexpected fault.
            // The machine DN is built from the machine store for every machine type.
            MQCertificateRefreshManager.getRegisteredCertificateRefresher()
               .refreshMachineCertificate(serverGroupDN, LocalLDAPObjectStoreFactories.MACHINE.getDN(idX.getInternalId()));
         } catch (final Exception e) {
            throw FaultUtil.createUnexpectedFault(e, "Unable to refresh machine message security certificate.");
         }

         // Reached only when the refresh returned normally; every earlier throw leaves the failure
         // type for the event.
         refreshEventType = EventType.VLSI_MACHINE_MESSAGE_SECURITY_CERTIFICATE_REFRESHED;

      } finally {
         final Event refreshEvent = EVENT.create(refreshEventType, ctx);
         refreshEvent.put(EventAttribute.PROP_VIEW_API_MACHINE_ID, ViewAPIEventLogger.getId(id));
         // Records both the caller's API id and the internal id, which is null if the id could not
         // be converted.
         refreshEvent.put(EventAttribute.PROP_MACHINE_ID, ViewAPIEventLogger.getInternalId(idX));
         refreshEvent.put(EventAttribute.PROP_MACHINE_NAME, displayName);
         EVENT.send(refreshEvent);
      }
   }
}
