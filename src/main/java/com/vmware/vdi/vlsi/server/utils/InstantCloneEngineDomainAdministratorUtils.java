/*
 * Looks up stored instant clone engine domain administrator records to find their Active Directory
 * domain, and checks that an AD container belongs to that same domain. Both methods open a
 * DefaultDALContext in try-with-resources, read the record by the internal id of the wrapped
 * administrator id, and turn its stored ICE_DOMAIN_ID into a domain SID through ADDomainIdX.
 * getDomainSid reports a missing record by logging and returning null, while the validation method
 * turns it into an invalid-argument fault with an error code. The validation then compares SIDs
 * and asks AD whether the container really exists in the domain.
 */
package com.vmware.vdi.vlsi.server.utils;

import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DefaultDALContext;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.ADContainerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ADDomainId;
import com.vmware.vdi.vlsi.binding.vdi.entity.InstantCloneEngineDomainAdministratorId;
import com.vmware.vdi.vlsi.cname.CName;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ADContainerIdX;
import com.vmware.vdi.vlsi.server.entity.ADDomainIdX;
import com.vmware.vdi.vlsi.server.entity.InstantCloneEngineDomainAdministratorIdX;
import com.vmware.vdi.vlsi.server.users.ADUtil;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;

import org.apache.commons.lang3.StringUtils;

public class InstantCloneEngineDomainAdministratorUtils {
   
   private static final Logger logger = Logger.getLogger(InstantCloneEngineDomainAdministratorUtils.class);
   
   /**
    * Returns the domain SID stored with the given administrator, or null when no record exists;
    * callers must handle the null result.
    */
   public static String getDomainSid(final InstantCloneEngineDomainAdministratorId domainAdministratorId) {
      final InstantCloneEngineDomainAdministratorIdX domainAdministratorIdX = new InstantCloneEngineDomainAdministratorIdX(
            domainAdministratorId);
      try (DefaultDALContext dalCtx = DefaultDALContext.get()) {
         final DALObjectStore domainAdministratorStore = InstantCloneEngineDomainAdministratorEntityDefinition.ICE_DOMAIN_ADMINISTRATOR_ENTITY_DEFN
               .getObjectStore(dalCtx);
         final DALObjectStore.DALPartialObject po = domainAdministratorStore.get(domainAdministratorIdX
               .getInternalId());
         // The stored attribute is an ADDomainId entity id; wrapping it in ADDomainIdX yields its
         // internal id, which is the SID returned below.
         final ADDomainIdX domainIdX = new ADDomainIdX((ADDomainId) po.get(InstantCloneEngineDomainAdministratorEntityDefinition.ICE_DOMAIN_ID));
         final String domainSid = domainIdX.getInternalId();
         return domainSid;
      } catch (final ObjectNotFound entityNotFound) {
         logger.error("Could not find given instant clone engine domain administrator ["
                  + domainAdministratorIdX.getId() + "]");
         // A missing record is not raised as a fault here, only logged at error level, so the null
         // return is the sole signal to the caller.
         return null;
      }
   }
   
   
   /**
    * Throws an invalid-argument fault unless the administrator exists, its domain SID equals the
    * container's domain SID, and AD lists the container for the administrator's domain FQDN;
    * returns normally only when all three checks pass.
    */
   public static void validateInstantCloneDominInfo(
         final ViewAPIContext apiCtx,
         final InstantCloneEngineDomainAdministratorIdX domainAdministratorIdX,
         final ADContainerIdX adContainerIdX,
         final CName<ADContainerId> adContainerCName,
         final CName<InstantCloneEngineDomainAdministratorId> iceDomainAdministratorCName) {
      // make sure ad container and ice domain administrator is in the same domain.
      DALObjectStore.DALPartialObject po;
      try (DefaultDALContext dalCtx = DefaultDALContext.get()) {
         final DALObjectStore domainAdministratorStore = InstantCloneEngineDomainAdministratorEntityDefinition.ICE_DOMAIN_ADMINISTRATOR_ENTITY_DEFN
               .getObjectStore(dalCtx);
         po = domainAdministratorStore.get(domainAdministratorIdX.getInternalId());
      } catch (final ObjectNotFound notFound) {
         // The fault carries the not-found error code and the administrator's cname so the client
         // can tell which argument was wrong.
         throw FaultUtil.createInvalidArgumentWithErrorCode(
               ErrorCodes.ERROR_CODES.INSTANT_CLONE_DOMAIN_ADMINISTRATOR_NOT_FOUND.name(),
               iceDomainAdministratorCName.cname(),
               "Could not find given instant clone engine domain administrator [%s]",
               domainAdministratorIdX.getId());
      }
      final ADDomainIdX domainIdX = new ADDomainIdX(
            (ADDomainId) po.get(InstantCloneEngineDomainAdministratorEntityDefinition.ICE_DOMAIN_ID));
      final String domainSid = domainIdX.getInternalId();
      // The FQDN is read only for the AD lookup and the fault messages; the domain comparison
      // itself uses SIDs.
      final String domainFQDN = (String) po.get(InstantCloneEngineDomainAdministratorEntityDefinition.DOMAIN_FQDN);
      final String adContainerDomainSid = adContainerIdX.getDomainSID();
      // The comparison ignores case and is null-safe: two null SIDs count as equal, while a null
      // on only one side fails the check.
      if (!StringUtils.equalsIgnoreCase(domainSid, adContainerDomainSid)) {
         throw FaultUtil.createInvalidArgument(adContainerCName,
               "Domain [%s] of instant clone engine domain administrator does not match the domain of given ad container [%s]",
               domainFQDN,
               adContainerIdX.getInternalId());
      }
      final ADUtil adUtil = new ADUtil(apiCtx);
      // The SID match alone does not prove the container exists, so AD is queried for the domain's
      // containers; a false result raises a fault naming both the container and the domain.
      final boolean isContainerValid = adUtil.validateContainerFromAD(domainFQDN, adContainerIdX);
      if (!isContainerValid) {
         throw FaultUtil.createInvalidArgument(
               adContainerCName,
               "Could not find the given ad container [%s] in the available list of containers for domain [%s]",
               adContainerIdX.getInternalId(), domainFQDN);
      }
   }

}
