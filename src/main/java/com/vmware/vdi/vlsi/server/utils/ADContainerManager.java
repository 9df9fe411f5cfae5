/*
 * Answers Active Directory container and OU queries for one API caller. Each query method checks
 * that the caller holds global-config-view or pool-view privilege. It then resolves the requested
 * domain against the domain list fetched from AD and asks ADUtil or DirectoryQueryManager for
 * containers. Failures become entity-not-found faults whose error codes separate an invalid
 * container name, a container that was not found and an inaccessible domain. The ViewAPIContext
 * given at construction feeds the privilege checks, the ADUtil helper and the direct directory
 * queries.
 */
package com.vmware.vdi.vlsi.server.utils;

import com.vmware.vdi.adamwrapper.ad.DirectoryQueryManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.exceptions.DirectoryQueryException;
import com.vmware.vdi.adamwrapper.utilities.Utility;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.common.admin.AdminException;
import com.vmware.vdi.common.winauth.WinAuthException;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.ADContainerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ADDomainId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ViewComposerDomainAdministratorId;
import com.vmware.vdi.vlsi.binding.vdi.fault.InvalidDomainCredentials;
import com.vmware.vdi.vlsi.binding.vdi.utils.ADContainer;
import com.vmware.vdi.vlsi.binding.vdi.utils.ADDomain;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ADContainerIdX;
import com.vmware.vdi.vlsi.server.entity.ADDomainIdX;
import com.vmware.vdi.vlsi.server.users.ADUtil;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

import org.apache.commons.lang3.StringUtils;

public class ADContainerManager {

   private static final Logger logger = Logger.getLogger(ADContainerManager.class);

   /**
    * Caller context used for every privilege check and passed, as its VDI context, to the direct
    * DirectoryQueryManager calls.
    */
   private final ViewAPIContext ctx;
   private final ADUtil adUtil;

   public ADContainerManager(ViewAPIContext ctx) {
      this.ctx = ctx;
      this.adUtil = new ADUtil(ctx);
   }

   private ADContainer.ADContainerInfo[] list(ADDomain.ADDomainInfo domain)
      throws DirectoryQueryException {

      // Converts the domain info's id to its internal form and lists all containers under the
      // domain's DNS name. The list is copied into an array for the API result.
      ADDomainIdX adDomainIdX = new ADDomainIdX(domain.getId());
      List<ADContainer.ADContainerInfo> retVals = adUtil.listContainersForDomainFromAD(adDomainIdX, domain.dnsName);
      return retVals.toArray(new ADContainer.ADContainerInfo[retVals.size()]);
   }

   public ADContainer.ADContainerInfo[] listByDomain(ADDomainId domain)
      throws DirectoryQueryException {
      // Either privilege on any folder is enough, and the check runs before any AD lookup.
      PermissionUtil.enforceAtLeastOnePrivilegeOnAnyFolder(ctx, domain,
         Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.POOL_VIEW),
         "Insufficient privilege to list AD containers.");
      ADDomainIdX idX = new ADDomainIdX(domain);
      // Domains are matched case-insensitively on their internal id. The first match is listed,
      // and the method returns or throws from inside the loop.
      for (ADDomain.ADDomainInfo info : ADUtil.listDomainsFromAD()) {
         if(StringUtils.equalsIgnoreCase(idX.getInternalId(),
            new ADDomainIdX(info.id).getInternalId())) {
            try {
               return list(info);
            } catch (InvalidDomainCredentials idc) {
               idc.setId(domain);
               ADContainerManager.logger.debug("Domain access denied: ", idc);
               throw FaultUtil.createEntityNotFoundWithErrorCode(ErrorCodes.ERROR_CODES.UNABLE_TO_ACCESS_DOMAIN.name(), domain,
                  "AD Domain Access Denied");
            }
         }
      }
      // Reached only when no known domain matches, and it carries no error code, unlike the domain
      // miss in getADDomainInfo.
      throw FaultUtil.createEntityNotFound(domain,
         "Unable to find specified entity");
   }

   /**
    * Does the same case-insensitive lookup as listByDomain, but a miss throws
    * UNABLE_TO_ACCESS_DOMAIN. This method does not catch credential errors.
    */
   private ADDomain.ADDomainInfo getADDomainInfo(ADDomainIdX domainIdx) {

      for (ADDomain.ADDomainInfo info : ADUtil.listDomainsFromAD()) {
         if (StringUtils.equalsIgnoreCase(domainIdx.getInternalId(),
               new ADDomainIdX(info.id).getInternalId())) {
            return info;
         }
      }
      logger.error("Domain {} is not found in known domain list.", domainIdx.getInternalId());
      throw FaultUtil.createEntityNotFoundWithErrorCode(ErrorCodes.ERROR_CODES.UNABLE_TO_ACCESS_DOMAIN.name(), domainIdx,
         "AD Domain not found in known domain list");
   }

   public final ADContainer.ADContainerInfo[] findContainersByDomain(ADDomainId domain,
      String containerName) throws DirectoryQueryException {
      PermissionUtil.enforceAtLeastOnePrivilegeOnAnyFolder(ctx, domain,
         Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.POOL_VIEW),
         "Insufficient privilege to list AD containers.");

      ADDomainIdX idX = new ADDomainIdX(domain);
      // The name is checked before the domain lookup, so a blank name reports
      // CONTAINER_OR_OU_NOT_VALID even when the domain is unknown.
      if (Utility.isBlank(containerName)) {
         throw FaultUtil.createEntityNotFoundWithErrorCode(ErrorCodes.ERROR_CODES.CONTAINER_OR_OU_NOT_VALID.name(), domain,
            "Unable to find Container or OU");
      }

      ADDomain.ADDomainInfo info = getADDomainInfo(idX);
      try {
         List<ADContainer.ADContainerInfo> retVals =
            adUtil.listADDomainContainers(idX, info.dnsName, containerName);
         return retVals.toArray(new ADContainer.ADContainerInfo[retVals.size()]);
      } catch (DirectoryQueryException ex) {
         logger.debug("AD query error: ", ex);
         // Only a DirectoryQueryException caused by WinAuthException is passed to
         // handleDomainException. If that call returns normally, the container-not-found fault
         // still follows.
         if (null != ex.getCause() && ex.getCause() instanceof WinAuthException) {
            ADUtil.handleDomainException(ex, idX.getInternalId(), domain, "AD Container");
         }
         throw FaultUtil.createEntityNotFoundWithErrorCode(ErrorCodes.ERROR_CODES.CONTAINER_OR_OU_NOT_FOUND.name(), domain,
            "Unable to find Container or OU");
      } catch (Exception ex) {
         if(ex instanceof InvalidDomainCredentials) {
            ((InvalidDomainCredentials)ex).setId(domain);
         }
         logger.debug("Domain access denied: ", ex);
         throw FaultUtil.createEntityNotFoundWithErrorCode(ErrorCodes.ERROR_CODES.UNABLE_TO_ACCESS_DOMAIN.name(), domain,
            "AD Domain Access Denied");
      }
   }

   public final ADContainer.ADContainerInfo[] findContainerRDNByDomain(ADDomainId domain,
      String containerRDN, boolean listChildContainer) throws DirectoryQueryException {

      PermissionUtil.enforceAtLeastOnePrivilegeOnAnyFolder(ctx, domain,
         Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.POOL_VIEW),
         "Insufficient privilege to list AD containers.");

      ADDomainIdX idX = new ADDomainIdX(domain);
      // Unlike findContainersByDomain, this rejects only null or empty text and then requires the
      // text to parse as an LDAP name. For example, "OU=Sales" parses, while "Sales" fails and
      // gives CONTAINER_OR_OU_NOT_VALID.
      if (null == containerRDN || containerRDN.isEmpty()) {
         throw FaultUtil.createEntityNotFoundWithErrorCode(ErrorCodes.ERROR_CODES.CONTAINER_OR_OU_NOT_VALID.name(), domain,
            "Unable to find Container or OU");
      } else {
         try {
            // The parsed LdapName is discarded; the original string is what goes to the query.
            new LdapName(containerRDN);
         } catch (InvalidNameException e) {
            throw FaultUtil.createEntityNotFoundWithErrorCode(ErrorCodes.ERROR_CODES.CONTAINER_OR_OU_NOT_VALID.name(), domain,
               "Unable to find Container or OU");
         }
      }

      ADDomain.ADDomainInfo info = getADDomainInfo(idX);
      try {
         List<ADContainer.ADContainerInfo> retVals =
            adUtil.findContainerByRDN(idX, info.dnsName, containerRDN, listChildContainer);
         return retVals.toArray(new ADContainer.ADContainerInfo[retVals.size()]);
      } catch (DirectoryQueryException ex) {
         // The exception mapping here is the same as in findContainersByDomain.
         logger.debug("AD query error: ", ex);
         if (null != ex.getCause() && ex.getCause() instanceof WinAuthException) {
            ADUtil.handleDomainException(ex, idX.getInternalId(), domain, "AD Container");
         }
         throw FaultUtil.createEntityNotFoundWithErrorCode(ErrorCodes.ERROR_CODES.CONTAINER_OR_OU_NOT_FOUND.name(), domain,
            "Unable to find Container or OU");
      } catch (Exception ex) {
         if(ex instanceof InvalidDomainCredentials) {
            ((InvalidDomainCredentials)ex).setId(domain);
         }
         logger.debug("Domain access denied: ", ex);
         throw FaultUtil.createEntityNotFoundWithErrorCode(ErrorCodes.ERROR_CODES.UNABLE_TO_ACCESS_DOMAIN.name(), domain,
            "AD Domain Access Denied");
      }

   }

   public ADContainer.ADContainerInfo getContainerByDomain(ADDomainId domain, ADContainerId containerId)
      throws Exception {
      PermissionUtil.enforceAtLeastOnePrivilegeOnAnyFolder(ctx, domain,
         Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.POOL_VIEW),
         "Insufficient privilege to get AD container.");

      ADDomainIdX idX = new ADDomainIdX(domain);
      ADDomain.ADDomainInfo info = getADDomainInfo(idX);
      try {
         // The container id's internal form serves as the RDN for the directory query and again
         // when building the returned id.
         String containerRDN = new ADContainerIdX(containerId).getInternalId();
         DirectoryQueryManager dqm = DirectoryQueryManager.Factory.getInstance();
         // Queries DirectoryQueryManager directly with the caller's VDI context and the domain's
         // DNS name, bypassing ADUtil.
         com.vmware.vdi.adamwrapper.ad.ADContainer container = dqm.getContainerInfo(ctx.getVDIContext(), info.getDnsName(), containerRDN);
         // The returned id pairs the domain's internal id with the requested RDN. The display
         // value is the RDN the directory reports.
         return new ADContainer.ADContainerInfo(
            new ADContainerIdX(new ADDomainIdX(domain).getInternalId(), containerRDN),
               container.getRelativeDistinguishedName());
      } catch (DirectoryQueryException ex) {
         // A DirectoryQueryException is mapped the same way as in the other finders, and any other
         // exception becomes UNABLE_TO_ACCESS_DOMAIN.
         logger.debug("AD query error: ", ex);
         if (null != ex.getCause() && ex.getCause() instanceof WinAuthException) {
            ADUtil.handleDomainException(ex, idX.getInternalId(), domain, "AD Container");
         }
         throw FaultUtil.createEntityNotFoundWithErrorCode(ErrorCodes.ERROR_CODES.CONTAINER_OR_OU_NOT_FOUND.name(), domain,
            "Unable to find Container or OU");
      } catch (Exception ex) {
         if(ex instanceof InvalidDomainCredentials) {
            ((InvalidDomainCredentials)ex).setId(domain);
         }
         logger.debug("Domain access denied: ", ex);
         throw FaultUtil.createEntityNotFoundWithErrorCode(ErrorCodes.ERROR_CODES.UNABLE_TO_ACCESS_DOMAIN.name(), domain,
            "AD Domain Access Denied");
      }
   }

   public ADContainer.ADContainerInfo getDefaultADContainer(ADDomainId domain) throws Exception {
      PermissionUtil.enforceAtLeastOnePrivilegeOnAnyFolder(ctx, domain,
         Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.POOL_VIEW),
         "Insufficient privilege to get AD container.");

      ADDomainIdX idX = new ADDomainIdX(domain);
      ADDomain.ADDomainInfo info = getADDomainInfo(idX);
      try {
         DirectoryQueryManager dqm = DirectoryQueryManager.Factory.getInstance();
         com.vmware.vdi.adamwrapper.ad.ADContainer container = null;
         // Asks the directory for the domain's default container, so no container name is needed
         // from the caller.
         container = dqm.getDefaultADContainerInfo(ctx.getVDIContext(), info.getDnsName());
         // Both the id and the display value come from the RDN the directory reports for the
         // default container.
         return new ADContainer.ADContainerInfo(
            new ADContainerIdX(new ADDomainIdX(domain).getInternalId(), container.getRelativeDistinguishedName()),
               container.getRelativeDistinguishedName());
      } catch (DirectoryQueryException ex) {
         // A WinAuthException cause goes to handleDomainException, and the container-not-found
         // fault follows if that call returns.
         logger.debug("AD query error: ", ex);
         if (null != ex.getCause() && ex.getCause() instanceof WinAuthException) {
            ADUtil.handleDomainException(ex, idX.getInternalId(), domain, "AD Container");
         }
         throw FaultUtil.createEntityNotFoundWithErrorCode(ErrorCodes.ERROR_CODES.CONTAINER_OR_OU_NOT_FOUND.name(), domain,
            "Unable to find Container or OU");
      } catch (Exception ex) {
         // Non-query exceptions, including credential faults, are mapped to
         // UNABLE_TO_ACCESS_DOMAIN after the id is set on credential faults.
         if(ex instanceof InvalidDomainCredentials) {
            ((InvalidDomainCredentials)ex).setId(domain);
         }
         logger.debug("Domain access denied: ", ex);
         throw FaultUtil.createEntityNotFoundWithErrorCode(ErrorCodes.ERROR_CODES.UNABLE_TO_ACCESS_DOMAIN.name(), domain,
            "AD Domain Access Denied");
      }
   }

   public ADContainer.ADContainerInfo[] listByViewComposerDomainAdministrator(
         ViewComposerDomainAdministratorId domainAdministrator)
         throws DirectoryQueryException, ADAMServerException, MalformedURLException, AdminException {
      // Always throws, before any privilege check or AD access, so none of the declared checked
      // exceptions can arise here.
      throw new UnsupportedOperationException(
            "ListByViewComposerDomainAdministrator operation failed. View Composer is no longer supported from 8.1 onwards.");
   }
}
