/*
 * Serves queries over local URL redirection entries. setup enforces the global configuration
 * management privilege before any result is built. Each matching DAL partial object is then turned
 * into a URLRedirectionInfo by reading the local entity's attributes and attaching an id built
 * from the object's id.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.URLRedirection;
import com.vmware.vdi.vlsi.server.ServerUtil;
import com.vmware.vdi.vlsi.server.entity.URLRedirectionIdX;
import com.vmware.vdi.vlsi.server.query.DALQueryHandler;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.vdi.infrastructure.URLRedirectionUtil;

public class URLRedirectionInfoQueryHandler extends DALQueryHandler<URLRedirection.URLRedirectionInfo> {
    private static final URLRedirectionUtil.URLRedirectionInfoUtil INFO_UTIL =
        new URLRedirectionUtil.URLRedirectionInfoUtil();

    public URLRedirectionInfoQueryHandler() {
        // The cast lets the shared INFO_UTIL act as the base handler's ServerUtil, and one
        // instance serves every query.
        super((ServerUtil) INFO_UTIL, URLRedirectionEntityDefinition.URL_REDIRECTION_ENTITY);
    }

    @Override
    protected void setup(QueryContext ctx) throws NoPossibleResults {
        PermissionUtil.enforcePrivilege(ctx,
                AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, null);
    }

    @Override
    protected URLRedirection.URLRedirectionInfo buildResult(QueryContext ctx,
            DALObjectStore.DALPartialObject po) {
        URLRedirection.URLRedirectionInfo info = new URLRedirection.URLRedirectionInfo();
        INFO_UTIL.read(info, URLRedirectionEntityDefinition.URL_REDIRECTION_ENTITY, po);
        URLRedirectionIdX idx = new URLRedirectionIdX(po.getObjectId());
        info.setId(idx);
        return info;
    }

}
