/*
 * Answers directory container and OU queries for a domain on behalf of an API caller. Every public
 * method except the composer-administrator one first requires global-config-view or pool-view
 * privilege. It then matches the domain id against the domains from ADUtil.listDomainsFromAD by
 * internal id, ignoring case, and queries the directory through ADUtil or DirectoryQueryManager.
 * In the find and get methods, a DirectoryQueryException becomes a container-not-found fault
 * unless handleDomainException throws first, and any other exception becomes domain-access-denied.
 */
package com.solbevo.vdi.vlsi.server.utils;

import static com.solbevo.vdi.admin.be.roles.AdminPrivilege.GLOBAL_CONFIG_VIEW;
import static com.solbevo.vdi.admin.be.roles.AdminPrivilege.POOL_VIEW;

import com.solbevo.vdi.adamwrapper.ad.DirectoryQueryManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.exceptions.DirectoryQueryException;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.common.admin.AdminException;
import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ADContainerId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ADDomainId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ViewComposerDomainAdministratorId;
import com.solbevo.vdi.vlsi.binding.vdi.fault.InvalidDomainCredentials;
import com.solbevo.vdi.vlsi.binding.vdi.utils.ADContainer.ADContainerInfo;
import com.solbevo.vdi.vlsi.binding.vdi.utils.ADDomain.ADDomainInfo;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.ADContainerIdX;
import com.solbevo.vdi.vlsi.server.entity.ADDomainIdX;
import com.solbevo.vdi.vlsi.server.users.ADUtil;
import com.solbevo.vdi.vlsi.server.util.ErrorCodes.ERROR_CODES;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

import org.apache.commons.lang3.StringUtils;

public class ADContainerManager {
    private static final Logger logger = Logger.getLogger(ADContainerManager.class);

    private final ViewAPIContext ctx;
    /**
     * Built once from the context and reused by the list and find methods.
     */
    private final ADUtil adUtil;

    /**
     * The context serves the privilege checks and supplies the VDI context passed to directory
     * queries.
     */
    public ADContainerManager(ViewAPIContext apiCtx) {
        ctx = apiCtx;
        adUtil = new ADUtil(ctx);
    }

    /**
     * Lists the containers of an already resolved domain by its id and DNS name; callers do the
     * privilege check and the domain lookup.
     */
    private ADContainerInfo[] list(ADDomainInfo domain) throws DirectoryQueryException {
        ADDomainIdX adDomainIdX = new ADDomainIdX(domain.getId());
        List<ADContainerInfo> retVals = adUtil.listContainersForDomainFromAD(adDomainIdX, domain.dnsName);
        return retVals.toArray(new ADContainerInfo[retVals.size()]);
    }

    public ADContainerInfo[] listByDomain(ADDomainId domain) throws DirectoryQueryException {
        // Checked before any directory lookup, so a caller without either privilege fails before
        // the domain is resolved.
        PermissionUtil.enforceAtLeastOnePrivilegeOnAnyFolder(ctx, domain, Arrays.asList(GLOBAL_CONFIG_VIEW, POOL_VIEW),
                "Insufficient privilege to list AD containers.");

        ADDomainIdX idX = new ADDomainIdX(domain);
        // Walks the known domains and queries the first whose internal id matches, ignoring case,
        // e.g. CORP matches corp.
        for (ADDomainInfo info : ADUtil.listDomainsFromAD()) {
            if (StringUtils.equalsIgnoreCase(idX.getInternalId(), new ADDomainIdX(info.id).getInternalId())) {
                try {
                    return list(info);
                } catch (InvalidDomainCredentials idc) {
                    idc.setId(domain);
                    logger.debug("Domain access denied: ", idc);
                    throw FaultUtil.createEntityNotFoundWithErrorCode(ERROR_CODES.UNABLE_TO_ACCESS_DOMAIN.name(),
                            domain, "AD Domain Access Denied");
                }
            }
        }
        // Reached only when no known domain matches.
        throw FaultUtil.createEntityNotFound(domain, "Unable to find specified entity");
    }

    /**
     * Uses the same case-insensitive match as listByDomain, but an unknown domain yields an
     * unable-to-access-domain fault instead of a plain not-found.
     */
    private ADDomainInfo getADDomainInfo(ADDomainIdX domainIdx) {
        for (ADDomainInfo info : ADUtil.listDomainsFromAD()) {
            if (StringUtils.equalsIgnoreCase(domainIdx.getInternalId(), new ADDomainIdX(info.id).getInternalId())) {
                return info;
            }
        }
        logger.error("Domain {} is not found in known domain list.", domainIdx.getInternalId());
        throw FaultUtil.createEntityNotFoundWithErrorCode(ERROR_CODES.UNABLE_TO_ACCESS_DOMAIN.name(),
                domainIdx, "AD Domain not found in known domain list");
    }

    public final ADContainerInfo[] findContainersByDomain(ADDomainId domain, String containerName)
            throws DirectoryQueryException {
        PermissionUtil.enforceAtLeastOnePrivilegeOnAnyFolder(ctx, domain, Arrays.asList(GLOBAL_CONFIG_VIEW, POOL_VIEW),
                "Insufficient privilege to list AD containers.");

        ADDomainIdX idX = new ADDomainIdX(domain);
        // A blank name is rejected as not valid before the domain is resolved or the directory is
        // queried.
        if (Utility.isBlank(containerName)) {
            throw FaultUtil.createEntityNotFoundWithErrorCode(ERROR_CODES.CONTAINER_OR_OU_NOT_VALID.name(),
                    domain, "Unable to find Container or OU");
        }
        // Called outside the try below, so its unknown-domain fault is thrown as is and not turned
        // into access denied.
        ADDomainInfo info = getADDomainInfo(idX);

        try {
            List<ADContainerInfo> retVals = adUtil.listADDomainContainers(idX, info.dnsName, containerName);
            return retVals.toArray(new ADContainerInfo[retVals.size()]);
        } catch (DirectoryQueryException dqe) {
            logger.debug("AD query error: ", dqe);
            if (dqe.getCause() != null && (dqe.getCause() instanceof WinAuthException)) {
                ADUtil.handleDomainException(dqe, idX.getInternalId(), domain, "AD Container");
            }
            throw FaultUtil.createEntityNotFoundWithErrorCode(ERROR_CODES.CONTAINER_OR_OU_NOT_FOUND.name(),
                    domain, "Unable to find Container or OU");
        } catch (Exception e) {
            if (e instanceof InvalidDomainCredentials) {
                ((InvalidDomainCredentials) e).setId(domain);
            }
            logger.debug("Domain access denied: ", e);
            throw FaultUtil.createEntityNotFoundWithErrorCode(ERROR_CODES.UNABLE_TO_ACCESS_DOMAIN.name(),
                    domain, "AD Domain Access Denied");
        }
    }
    
    public final ADContainerInfo[] findContainerRDNByDomain(ADDomainId domain, String containerRDN,
            boolean listChildContainer) throws DirectoryQueryException {
        PermissionUtil.enforceAtLeastOnePrivilegeOnAnyFolder(ctx, domain, Arrays.asList(GLOBAL_CONFIG_VIEW, POOL_VIEW),
                "Insufficient privilege to list AD containers.");

        ADDomainIdX idX = new ADDomainIdX(domain);
        // A null or empty RDN is rejected as not valid before any parse or query.
        if (null == containerRDN || containerRDN.isEmpty()) {
            throw FaultUtil.createEntityNotFoundWithErrorCode(ERROR_CODES.CONTAINER_OR_OU_NOT_VALID.name(),
                    domain, "Unable to find Container or OU");
        }
        
        try {
            // Parsed only to check the syntax; the LdapName is discarded, and a parse failure is
            // reported as not valid, not as not found.
            new LdapName(containerRDN);
        } catch (InvalidNameException inme) {
            //containerRDN is not a valid LDAP path
            throw FaultUtil.createEntityNotFoundWithErrorCode(ERROR_CODES.CONTAINER_OR_OU_NOT_VALID.name(),
                    domain, "Unable to find Container or OU");
        }
        
        // Resolved outside the try so an unknown domain keeps its own fault.
        ADDomainInfo info = getADDomainInfo(idX);

        try {
            // listChildContainer goes unchanged to the ADUtil search.
            List<ADContainerInfo> retVals = adUtil.findContainerByRDN(idX, info.dnsName, containerRDN,
                    listChildContainer);
            return retVals.toArray(new ADContainerInfo[retVals.size()]);
        } catch (DirectoryQueryException dqe) {
            logger.debug("AD query error: ", dqe);
            if (dqe.getCause() != null && (dqe.getCause() instanceof WinAuthException)) {
                ADUtil.handleDomainException(dqe, idX.getInternalId(), domain, "AD Container");
            }
            throw FaultUtil.createEntityNotFoundWithErrorCode(ERROR_CODES.CONTAINER_OR_OU_NOT_FOUND.name(),
                    domain, "Unable to find Container or OU");
        } catch (Exception e) {
            if (e instanceof InvalidDomainCredentials) {
                ((InvalidDomainCredentials) e).setId(domain);
            }
            logger.debug("Domain access denied: ", e);
            throw FaultUtil.createEntityNotFoundWithErrorCode(ERROR_CODES.UNABLE_TO_ACCESS_DOMAIN.name(),
                    domain, "AD Domain Access Denied");
        }
    }

    /**
     * Reads one container from the directory and returns it with an id rebuilt from the domain's
     * internal id and the requested RDN, named by the directory's answer.
     */
    public ADContainerInfo getContainerByDomain(ADDomainId domain, ADContainerId containerId) throws Exception {
        PermissionUtil.enforceAtLeastOnePrivilegeOnAnyFolder(ctx, domain, Arrays.asList(GLOBAL_CONFIG_VIEW, POOL_VIEW),
                "Insufficient privilege to get AD container.");
        ADDomainIdX idX = new ADDomainIdX(domain);
        ADDomainInfo info = getADDomainInfo(idX);

        try {
            // The internal id of the container id is the RDN sent to the directory.
            String containerRDN = new ADContainerIdX(containerId).getInternalId();
            // Gets the query manager from its factory and queries with the caller's VDI context
            // and the domain's DNS name.
            DirectoryQueryManager dqm = DirectoryQueryManager.Factory.getInstance();
            com.solbevo.vdi.adamwrapper.ad.ADContainer container = dqm.getContainerInfo(ctx.getVDIContext(),
                    info.getDnsName(), containerRDN);
            // The returned id keeps the requested RDN, while the name comes from the directory's
            // answer.
            return new ADContainerInfo(new ADContainerIdX(new ADDomainIdX(domain).getInternalId(), containerRDN),
                    container.getRelativeDistinguishedName());
        } catch (DirectoryQueryException dqe) {
            logger.debug("AD query error: ", dqe);
            if (dqe.getCause() != null && (dqe.getCause() instanceof WinAuthException)) {
                ADUtil.handleDomainException(dqe, idX.getInternalId(), domain, "AD Container");
            }
            throw FaultUtil.createEntityNotFoundWithErrorCode(ERROR_CODES.CONTAINER_OR_OU_NOT_FOUND.name(),
                    domain, "Unable to find Container or OU");
        } catch (Exception e) {
            if (e instanceof InvalidDomainCredentials) {
                ((InvalidDomainCredentials) e).setId(domain);
            }
            logger.debug("Domain access denied: ", e);
            throw FaultUtil.createEntityNotFoundWithErrorCode(ERROR_CODES.UNABLE_TO_ACCESS_DOMAIN.name(),
                    domain, "AD Domain Access Denied");
        }
    }

    /**
     * Asks the directory for the domain's default container; its RDN serves both as the id part
     * and as the name.
     */
    public ADContainerInfo getDefaultADContainer(ADDomainId domain) throws Exception {
        PermissionUtil.enforceAtLeastOnePrivilegeOnAnyFolder(ctx, domain, Arrays.asList(GLOBAL_CONFIG_VIEW, POOL_VIEW),
                "Insufficient privilege to get AD container.");

        ADDomainIdX idX = new ADDomainIdX(domain);
        ADDomainInfo info = getADDomainInfo(idX);

        try {
            DirectoryQueryManager dqm = DirectoryQueryManager.Factory.getInstance();
            com.solbevo.vdi.adamwrapper.ad.ADContainer container = null;
            container = dqm.getDefaultADContainerInfo(ctx.getVDIContext(), info.getDnsName());
            return new ADContainerInfo(new ADContainerIdX(new ADDomainIdX(domain).getInternalId(),
                    container.getRelativeDistinguishedName()), container.getRelativeDistinguishedName());
        } catch (DirectoryQueryException dqe) {
            logger.debug("AD query error: ", dqe);
            if (dqe.getCause() != null && (dqe.getCause() instanceof WinAuthException)) {
                ADUtil.handleDomainException(dqe, idX.getInternalId(), domain, "AD Container");
            }
            throw FaultUtil.createEntityNotFoundWithErrorCode(ERROR_CODES.CONTAINER_OR_OU_NOT_FOUND.name(),
                    domain, "Unable to find Container or OU");
        } catch (Exception e) {
            if (e instanceof InvalidDomainCredentials) {
                ((InvalidDomainCredentials) e).setId(domain);
            }
            logger.debug("Domain access denied: ", e);
            throw FaultUtil.createEntityNotFoundWithErrorCode(ERROR_CODES.UNABLE_TO_ACCESS_DOMAIN.name(),
                    domain, "AD Domain Access Denied");
        }
    }

    /**
     * Always throws UnsupportedOperationException; no privilege check or directory query happens.
     */
    public ADContainerInfo[] listByViewComposerDomainAdministrator(ViewComposerDomainAdministratorId domainAdministrator)
            throws DirectoryQueryException, ADAMServerException, MalformedURLException, AdminException {
        throw new UnsupportedOperationException(
                "ListByViewComposerDomainAdministrator operation failed. View Composer is no longer supported from 8.1 onwards.");
    }
}
