package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.DefaultDALContext;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers that read the global message security mode and status from the common config
 * store.
 */
public class MessageSecurityUtil {

    /**
     * Checks whether the global setting message security mode and status is set
     * to ENHANCED
     *
     * @return true if both the message security mode and status is ENHANCED,
     * otherwise false
     */
    public static boolean isMessageSecurityInEnhancedModeAndStatus() {
        try (DefaultDALContext ctx = DefaultDALContext.get()) {
            // The store only covers the mode and status attributes, so the partial object read
            // below carries just these two settings.
            DALObjectStore store = LocalLDAPObjectStoreFactories.COMMON_CONFIG.createObjectStore(ctx, GlobalSettingsEntityDefinition.MESSAGE_SECURITY_MODE, GlobalSettingsEntityDefinition.MESSAGE_SECURITY_STATUS);
            DALObjectStore.DALPartialObject po = store.get(null);
            // StringUtils.equals is null-safe, so an unset mode or status counts as not ENHANCED
            // instead of throwing.
            return StringUtils.equals("ENHANCED", po.get(GlobalSettingsEntityDefinition.MESSAGE_SECURITY_MODE)) && StringUtils.equals("ENHANCED", po.get(GlobalSettingsEntityDefinition.MESSAGE_SECURITY_STATUS));
        }
    }

    /**
     * Checks whether the global setting message security mode and status is set
     * to ENHANCED and raises an error if not
     */
    public static void enforceMessageSecurityInEnhancedModeAndStatus() {
        try (DefaultDALContext ctx = DefaultDALContext.get()) {
            DALObjectStore store = LocalLDAPObjectStoreFactories.COMMON_CONFIG.createObjectStore(ctx, GlobalSettingsEntityDefinition.MESSAGE_SECURITY_MODE, GlobalSettingsEntityDefinition.MESSAGE_SECURITY_STATUS);
            DALObjectStore.DALPartialObject po = store.get(null);

            // Mode is checked before status, so when both differ the fault names the mode.
            if (!StringUtils.equals("ENHANCED", po.get(GlobalSettingsEntityDefinition.MESSAGE_SECURITY_MODE))) {
                throw FaultUtil.createInvalidState("Message security mode is not set to %s", "ENHANCED");
            }

            if (!StringUtils.equals("ENHANCED", po.get(GlobalSettingsEntityDefinition.MESSAGE_SECURITY_STATUS))) {
                throw FaultUtil.createInvalidState("Message security status is not %s", "ENHANCED");
            }
        }
    }
}
