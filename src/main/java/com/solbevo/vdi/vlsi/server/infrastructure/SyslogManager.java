/*
 * Reads and changes the syslog configuration for the caller described by a ViewAPIContext. Both
 * operations enforce an admin privilege first, fetch the record with objectStore.get(null) and
 * load it into a SyslogInfo through util.read. update then applies the requested changes to that
 * loaded object and checks the UNC credentials and UDP addresses. It writes back and persists only
 * after every check has passed, so a rejected request reaches neither util.write nor
 * syslogPo.write.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.Syslog;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.binding.vdi.util.SecureString;
import com.solbevo.vdi.vlsi.cname.vdi.infrastructure.SyslogCName;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.ErrorCodes;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.util.Util;
import com.solbevo.vdi.vlsi.server.vdi.infrastructure.SyslogUtil;

import java.net.URISyntaxException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SyslogManager {

    /**
     * Used for the privilege checks; the object store below is bound to its DAL context.
     */
    private final ViewAPIContext ctx;
    private static final SyslogUtil.SyslogInfoUtil util = new SyslogUtil.SyslogInfoUtil();
    private static final SyslogCName.SyslogInfoCName SYSLOG_INFO_CNAME = new SyslogCName.SyslogInfoCName();

    private final DALObjectStore objectStore;

    public SyslogManager(final ViewAPIContext ctx) {
        this.ctx = ctx;
        // The store is resolved once per manager, so each manager serves the single request
        // context it was built with.
        this.objectStore = SyslogEntityDefinition.SYSLOG_ENTITY.getObjectStore(ctx.getDALContext());
    }

    public Syslog.SyslogInfo get() {
        PermissionUtil.enforcePrivilege(this.ctx, AdminPrivilege.GLOBAL_CONFIG_VIEW,
                "Insufficient privileges to get Syslog settings");

        // prepare the object to get the syslog configurations
        final Syslog.SyslogInfo syslogInfo = new Syslog.SyslogInfo(new Syslog.FileData(),
                new Syslog.UDPData());
        final DALObjectStore.DALPartialObject syslogPo = objectStore.get(null);

        util.read(syslogInfo, SyslogEntityDefinition.SYSLOG_ENTITY, syslogPo);
        return syslogInfo;
    }

    public void update(MapEntry[] changes) {
        PermissionUtil.enforcePrivilege(this.ctx,
            AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
            "Insufficient privileges to modify Syslog settings");

        // Keys are cname strings such as fileData.uncPath, which the checks below look up
        // directly.
        final Map<String, Object> updateMap = Util.mapEntryArrayToMap(changes);

        // UNC parameter validation
        if (updateMap.containsKey(
                SYSLOG_INFO_CNAME.fileData.uncUserName.cname()) &&
                !updateMap.containsKey(
                        SYSLOG_INFO_CNAME.fileData.uncPassword.cname())) {
            throw FaultUtil.createInvalidRequest("Syslog parameter fileData.uncUserName"
                    + " cannot be changed if fileData.uncPassword is not also changed");
        }

        final Syslog.SyslogInfo syslogInfo = new Syslog.SyslogInfo(new Syslog.FileData(),
                new Syslog.UDPData());
        final DALObjectStore.DALPartialObject syslogPo = objectStore.get(null);

        // The stored values are loaded first so that util.update applies the request on top of
        // them and the later write sends the combined object back.
        util.read(syslogInfo, SyslogEntityDefinition.SYSLOG_ENTITY, syslogPo);
        util.update(syslogInfo, updateMap);

        // These flags look only at the request map, not at stored values, and an empty string
        // counts as unset. A request setting only uncDomain to "corp" gives domain true and path,
        // user and password false, so it is rejected even if the other three are already stored.
        // Sending empty values for all four passes.
        boolean isUncPathSet = !StringUtils.isEmpty((String) updateMap.get(
                SYSLOG_INFO_CNAME.fileData.uncPath.cname()));
        boolean isUncUserNameSet = !StringUtils.isEmpty((String) updateMap.get(
                SYSLOG_INFO_CNAME.fileData.uncUserName.cname()));
        SecureString uncPassword = (SecureString) updateMap.get(
                SYSLOG_INFO_CNAME.fileData.uncPassword.cname());
        boolean isUncPasswordSet = !StringUtils.isEmpty(Util.fromSecureString(uncPassword));
        boolean isUncDomainSet = !StringUtils.isEmpty((String) updateMap.get(
                SYSLOG_INFO_CNAME.fileData.uncDomain.cname()));
        if ((isUncUserNameSet || isUncPasswordSet || isUncDomainSet) &&
                !(isUncPathSet && isUncUserNameSet && isUncPasswordSet)) {
            throw FaultUtil.createInvalidRequest("Syslog parameters fileData.uncPath"
                    + ", fileData.uncUserName and fileData.uncPassword"
                    + " must be set to use remote file server.");
        }

        // Validation runs on the merged object, so addresses already stored are checked again
        // along with new ones.
        if (syslogInfo.udpData.networkAddresses != null) {
            // Validate network addresses
            for (String networkAddress : syslogInfo.udpData.networkAddresses) {
                try {
                    // A placeholder scheme lets the address be parsed as a URI; only the
                    // URISyntaxException matters, and it becomes an INVALID_HOST fault on the
                    // networkAddresses field.
                    NetworkAddressUtil.getURIWithoutScheme(networkAddress, "dummy");
                } catch (URISyntaxException use) {
                    throw FaultUtil.createInvalidArgumentWithErrorCode(
                            ErrorCodes.ERROR_CODES.INVALID_HOST.name(),
                            SYSLOG_INFO_CNAME.udpData.networkAddresses.cname(),
                            "Error parsing network address: " + networkAddress +
                                    ". Reason: " + use.getReason());
                }
            }
        }

        // util.write copies the merged values into the partial object, and write() then persists
        // it.
        util.write(syslogInfo, SyslogEntityDefinition.SYSLOG_ENTITY, syslogPo);
        syslogPo.write();
    }
}
