/*
 * Serves queries for registered physical machines. setup checks for the global config view
 * privilege, then replaces the caller's filter with one that also requires a message-security
 * public key, no farm DN and no matching server OS. buildResult reads each match from the combined
 * LDAP and tracker entity into an info record. Its id has the unassigned-physical-machine type.
 * The filter builder is public and static, so it can be called without a handler instance.
 */
package com.solbevo.vdi.vlsi.server.resources;

import static com.solbevo.vdi.vlsi.server.resources.RDSServerInfoEntityDefinition.RDSSERVER_FARM_DN;
import static com.solbevo.vdi.vlsi.server.resources.RDSServerInfoEntityDefinition.RDSSERVER_IN_SINGLE_USER_MODE;
import static com.solbevo.vdi.vlsi.server.resources.RDSServerInfoEntityDefinition.RDSSERVER_OS_VERSION_NUMBER;
import static com.solbevo.vdi.vlsi.server.resources.RegisteredPhysicalMachineEntityDefinition.REGISTERED_PM_ENTITY;
import static com.solbevo.vdi.vlsi.server.util.PermissionUtil.enforcePrivilege;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALObjectStore.DALPartialObject;
import com.solbevo.vdi.vlsi.binding.vdi.resources.RegisteredPhysicalMachine.RegisteredPhysicalMachineInfo;
import com.solbevo.vdi.vlsi.server.entity.MachineIdX;
import com.solbevo.vdi.vlsi.server.entity.MachineIdX.MachineType;
import com.solbevo.vdi.vlsi.server.query.DALQueryHandler;
import com.solbevo.vdi.vlsi.server.resources.MachineUtil.OSVersion;
import com.solbevo.vdi.vlsi.server.vdi.resources.RegisteredPhysicalMachineUtil.RegisteredPhysicalMachineInfoUtil;

import java.util.ArrayList;
import java.util.List;

public class RegisteredPhysicalMachineInfoQueryHandler extends DALQueryHandler<RegisteredPhysicalMachineInfo> {
	private final static RegisteredPhysicalMachineInfoUtil REGISTERED_PM_UTIL = new RegisteredPhysicalMachineInfoUtil();

	public RegisteredPhysicalMachineInfoQueryHandler() {
		super(REGISTERED_PM_UTIL, REGISTERED_PM_ENTITY);
	}

	@Override
	protected void setup(QueryContext ctx) {
		// The privilege check runs before any filter is built. The message is passed for the case
		// where the check fails.
		enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_VIEW, "Insufficient Privileges to query registered physical machines");
		ctx.setFilter(applyRegisteredPhysicalMachineFilter(ctx));
	}

	@Override
	protected RegisteredPhysicalMachineInfo buildResult(QueryContext context, DALPartialObject po) {
		RegisteredPhysicalMachineInfo pm = new RegisteredPhysicalMachineInfo();
		// The id comes from the DAL object id, tagged as an unassigned physical machine.
		MachineIdX idX = new MachineIdX(MachineType.UnassignedPhysicalMachine, po.getObjectId());
		REGISTERED_PM_UTIL.read(pm, REGISTERED_PM_ENTITY, po);
		pm.setId(idX);
		return pm;
	}
	
    /**
     * Return an attribute filter that only returns registered pm machines that are
     * not associated with any farm, do not run a server OS, have a message security
     * public key, and satisfy the search criteria, if any.
     *
     * @param ctx
     *            - Query context containing search criteria if any.
     * @return - An attribute filter.
     */
	public static AttrFilter applyRegisteredPhysicalMachineFilter(QueryContext ctx) {
		// Negating the OR of server-OS terms drops any machine whose OS version matches one of
		// them. With single-user mode enabled, a server-as-desktop machine in single-user mode
		// fails the inner AND, so it survives the Not. The same machine with single-user mode
		// false is excluded.
		AttrFilter osFilter = AttrFilter.Not(applyServerOSFilter(ctx, null));
        // A null farm DN means the machine belongs to no farm.
        AttrFilter noDesktopFilter = AttrFilter.checkIsEquals(RDSSERVER_FARM_DN, null);
        
        // Only display registered physical machines that support message security (standard or enhanced)
        AttrFilter hasMsgSecPubKeyFilter = AttrFilter.NotEquals(RegisteredPhysicalMachineEntityDefinition.MACHINE_MSG_SEC_PUB_KEY, null);
        
    	// The caller's criteria, when present, are ANDed with the three fixed restrictions, so
    	// they can narrow the results but never widen them.
    	return (ctx.getFilter() !=null) ?
    			AttrFilter.And(ctx.getFilter(), hasMsgSecPubKeyFilter, noDesktopFilter, osFilter)
    				: 
    			AttrFilter.And(hasMsgSecPubKeyFilter, noDesktopFilter, osFilter);
	}
    
    /**
     * Builds one term for each OSVersion whose type is SERVER or SERVER_AS_DESKTOP, skips every
     * other type, and ORs the terms. A null filter argument returns the OR alone.
     */
    private static AttrFilter applyServerOSFilter(QueryContext ctx, AttrFilter filter) {
        // This setting decides whether a server-as-desktop OS counts as a server only when it is
        // not in single-user mode.
        boolean enableServerInDesktopMode = RDSServerManagerUtil.getEnableServerInSingleUserMode();
        List<AttrFilter> osFilters = new ArrayList<AttrFilter>();
        for (OSVersion version : OSVersion.values()) {
        	switch (version.getOSType()) {
				case SERVER_AS_DESKTOP: {
                    if (enableServerInDesktopMode) {
                        // When enabled, a server-as-desktop version matches only if single-user
                        // mode is false.
                        osFilters.add(AttrFilter.And(
                            AttrFilter.checkIsEquals(RDSSERVER_OS_VERSION_NUMBER, version.getInternalName()),
                            AttrFilter.checkIsEquals(RDSSERVER_IN_SINGLE_USER_MODE, false)));
                        break;
                    } else {
                        // When disabled, every server-as-desktop version matches on OS version
                        // alone.
                        osFilters.add(AttrFilter.checkIsEquals(RDSSERVER_OS_VERSION_NUMBER, version.getInternalName()));
                        break;
                    }
				}
				case SERVER: {
					osFilters.add(AttrFilter.checkIsEquals(RDSSERVER_OS_VERSION_NUMBER, version.getInternalName()));
					break;
				}
				default:
					break;
			}
        }
        AttrFilter osFilter = AttrFilter.Or(osFilters);
        if (filter == null) {
            return osFilter;
        }
        return AttrFilter.And(filter, osFilter);
    }
	
}
