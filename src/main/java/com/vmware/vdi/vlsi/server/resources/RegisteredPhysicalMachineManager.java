/*
 * Reads, deletes and registers unassigned physical machines for an API caller, checking the
 * machine id type and the caller's admin privilege before touching storage. Lookups go through one
 * object store, while deletes go through a second store taken from the LDAP entity definition;
 * both come from the caller's DAL context at construction. Delete and register send an event from
 * a finally block, so one is sent whether the call succeeds or throws. The event type is chosen
 * from how far the call got.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.DALContext;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.resources.RegisteredPhysicalMachine;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.MachineIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.resources.RegisteredPhysicalMachineUtil;

public class RegisteredPhysicalMachineManager {

   private static final ViewAPIEventLogger eventLogger = new ViewAPIEventLogger();
   /**
    * Shared by all instances: one copies stored attributes into an info result, the other checks a
    * register spec before any registration work starts.
    */
   private static final RegisteredPhysicalMachineUtil.RegisteredPhysicalMachineInfoUtil REGISTERED_PM_UTIL = new RegisteredPhysicalMachineUtil.RegisteredPhysicalMachineInfoUtil();
   private static final RegisteredPhysicalMachineUtil.RegisterSpecUtil REGISTER_UTIL = new RegisteredPhysicalMachineUtil.RegisterSpecUtil();

   /**
    * Used only by delete to confirm the machine exists and passes validation; the instance get
    * goes through the static overload, which resolves its own store.
    */
   private final DALObjectStore objectStore;
   private final DALObjectStore ldapObjectStore;
   private final ViewAPIContext apiCtx;

   public RegisteredPhysicalMachineManager(ViewAPIContext apiCtx) {
      objectStore = RegisteredPhysicalMachineEntityDefinition.REGISTERED_PM_ENTITY
            .getObjectStore(apiCtx.getDALContext());
      ldapObjectStore = RegisteredPhysicalMachineEntityDefinition.LDAP_REGISTERED_PM_ENTITY
            .getObjectStore(apiCtx.getDALContext());
      this.apiCtx = apiCtx;
   }

   /**
    * The id type is checked before the privilege, so a wrong-type id fails as an invalid request
    * without a permission check. The type check runs again in the static overload.
    */
   public RegisteredPhysicalMachine.RegisteredPhysicalMachineInfo get(MachineId unassignedPhysicalMachineId) {
      MachineIdX idX = new MachineIdX(unassignedPhysicalMachineId);
      if (idX.getMachineType() != MachineIdX.MachineType.UnassignedPhysicalMachine) {
         throw FaultUtil.createInvalidRequest("machineId is not of type %s",
            MachineIdX.MachineType.UnassignedPhysicalMachine.toString()
         );
      }
      PermissionUtil.enforcePrivilege(
         apiCtx,
         unassignedPhysicalMachineId,
         AdminPrivilege.GLOBAL_CONFIG_VIEW,
         "Insufficient Privileges to get the Specified Machine"
      );
      return get(apiCtx.getDALContext(), unassignedPhysicalMachineId);
   }

   /**
    * Takes only a DAL context and enforces no privilege, so callers holding an API context should
    * go through the instance get. It repeats the type check because it can be called directly.
    */
   public static RegisteredPhysicalMachine.RegisteredPhysicalMachineInfo get(
      DALContext dalCtx, MachineId unassignedPhysicalMachineId)
   {
      MachineIdX idX = new MachineIdX(unassignedPhysicalMachineId);
      if (idX.getMachineType() != MachineIdX.MachineType.UnassignedPhysicalMachine) {
         throw FaultUtil.createInvalidRequest("machineId is not of type %s",
            MachineIdX.MachineType.UnassignedPhysicalMachine.toString()
         );
      }
      RegisteredPhysicalMachine.RegisteredPhysicalMachineInfo pm = new RegisteredPhysicalMachine.RegisteredPhysicalMachineInfo();
      DALObjectStore objectStore = RegisteredPhysicalMachineEntityDefinition.REGISTERED_PM_ENTITY.getObjectStore(dalCtx);

      DALObjectStore.DALPartialObject po;
      try {
         po = objectStore.get(idX.getInternalId());
         // The fetched object is validated against the caller's id before any attribute is copied
         // into the result.
         RDSServerManagerUtil.validatePM(
            unassignedPhysicalMachineId,
            po
         );
      } catch (ObjectNotFound e) {
         // Since we know the ID is syntactically correct,
         // a failure means the object does not exist
         throw FaultUtil.createEntityNotFound(idX, "Requested Machine does not exist");
      }
      REGISTERED_PM_UTIL.read(pm, RegisteredPhysicalMachineEntityDefinition.REGISTERED_PM_ENTITY, po);
      // Set after read, so the result carries the caller's validated id whatever read filled in.
      pm.setId(idX);
      return pm;
   }

   public void delete(MachineId unassignedPhysicalMachineId) {
      // The locals start as null and false so the finally block can still log a failure event.
      // This covers a malformed id, a wrong type, missing privilege or an absent machine.
      MachineIdX idX = null;
      DALObjectStore.DALPartialObject po = null;
      boolean success = false;
      try {
         idX = new MachineIdX(unassignedPhysicalMachineId);
         if (idX.getMachineType() != MachineIdX.MachineType.UnassignedPhysicalMachine) {
            throw FaultUtil.createInvalidRequest("machineId is not of type %s",
               MachineIdX.MachineType.UnassignedPhysicalMachine.toString()
            );
         }
         PermissionUtil.enforcePrivilege(
            apiCtx,
            unassignedPhysicalMachineId,
            AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
            "Insufficient Privileges to delete the Specified Machine"
         );
         try {
            // Existence and validation are checked against the main store; only after that is the
            // entry removed through the second store.
            po = objectStore.get(idX.getInternalId());
            RDSServerManagerUtil.validatePM(
               unassignedPhysicalMachineId,
               po
            );
         } catch (ObjectNotFound e) {
            // Since we know the ID is syntactically correct,
            // a failure means the object does not exist
            throw FaultUtil.createEntityNotFound(idX, "Requested Machine does not exist");
         }
         ldapObjectStore.delete(idX.getInternalId());
         // Reached only if delete returns without throwing; any earlier throw leaves the failed
         // event type.
         success = true;
      } finally {
         Event event = null;
         if (success) {
            event = eventLogger.create(EventType.VLSI_REGISTERED_PHYSICAL_MACHINE_DELETED);
         } else {
            event = eventLogger.create(EventType.VLSI_REGISTERED_PHYSICAL_MACHINE_DELETE_FAILED);
         }
         eventLogger.addUserContext(event, apiCtx);
         event.put(EventAttribute.PROP_VIEW_API_MACHINE_ID, unassignedPhysicalMachineId.getId());
         // idX stays null when the MachineIdX constructor threw, so the internal id is left out of
         // the event.
         if (idX != null) {
            event.put(EventAttribute.PROP_MACHINE_ID, idX.getInternalId());
         }
         // po is still null if the call failed before or during the fetch, and it is passed to
         // getName as it stands.
         event.put(
            EventAttribute.PROP_MACHINE_NAME,
            ViewAPIEventLogger.getName(po, RegisteredPhysicalMachineEntityDefinition.MACHINE_NAME)
         );
         eventLogger.send(event);
      }
   }

   public RegisteredPhysicalMachine.RegisterResult register(RegisteredPhysicalMachine.RegisterSpec spec) {
      // Starts as the failure type and is switched only after the result id is built. Any throw,
      // including one from the privilege check or spec validation, therefore logs a failed
      // registration.
      EventType eventType = EventType.VLSI_MACHINE_REGISTRATION_FAILED;
      MachineIdX resultId = null;
      try {
         PermissionUtil.enforcePrivilege(
            apiCtx,
               AdminPrivilege.GLOBAL_DESKTOP_REGISTER,
            "Insufficient permission to register a machine."
         );
         REGISTER_UTIL.validate(spec);
         RegistrationUtil registrationUtil = new RegistrationUtil(apiCtx);
         RegistrationUtil.RegistrationResult result = registrationUtil.registerMachine(
            spec.dnsName,
            spec.operatingSystem,
            null,
            spec.source
         );
         // The new id is built from the CN that registration returned and is typed as an
         // unassigned physical machine, so get and delete accept it.
         resultId = new MachineIdX(MachineIdX.MachineType.UnassignedPhysicalMachine, result.machineCN);
         eventType = EventType.VLSI_MACHINE_REGISTERED;
         return new RegisteredPhysicalMachine.RegisterResult(resultId, result.pairingToken);
      } finally {
         Event event = eventLogger.create(eventType, apiCtx);
         event.put(EventAttribute.PROP_MACHINE_NAME, spec.dnsName);
         // resultId is non-null only when registration returned, so failure events carry just the
         // DNS name from the spec.
         if (resultId != null) {
            event.put(EventAttribute.PROP_MACHINE_ID, resultId.getInternalId());
            event.put(EventAttribute.PROP_VIEW_API_MACHINE_ID, resultId.getId());
         }
         eventLogger.send(event);
      }
   }

}
