package com.vmware.daas.cloneprep.internalvm;

import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.SysprepUtil;
import com.vmware.daas.cloneprep.service.CloneResyncSpec;

/**
 * At a very high level internal template (or in some cases, replica) needs to have these phases:
 *  - Be powered on the first time, if we were provided a desired domain.
 *  - Get its hostname set (either by joining the domain or renaming in the workgroup).
 *  - Get a GIC, WRCS, and other requested features.
 *  - Additionally, we don't consider ourselves complete until AD machine
 *    account replication has succeeded.
 *
 */
public enum InternalVmCustomizationType {

	/**
	 * The fallback for strings that do not parse or do not match any code.
	 */
	UNKNOWN(0),
	
	/**
	 *  Customization is CLONEPREP type, pre-configuration, are such no domain join, hostname takes care by VMWare Tools
	 */
	CLONEPREP(1),
	
	/**
	 *  Customization is SYSPREP struct type, internal tempate will be power on, 
	 *  hostname will be updated, features configured
	 */
	SYSPREP(2),
	
	/**
	 * Customization is SYSPREP type, internal template will have sysprep domain join and hostname will be updated
	 */
	SYSPREP_DOMAIN_JOIN(3)
	;		
	
	private final int value;
	
	private InternalVmCustomizationType(int value) {
		this.value = value;
	}
	
	/**
	 * Returns the decimal code, the inverse of fromStringValue: SYSPREP gives "2", and "2" gives
	 * SYSPREP.
	 */
	public String getValue() {
		return Integer.toString(value);
	}
	
	public boolean isValue(int value) {
		return this.value == value;
	}
	
	/**
	 * Return the InternalVmCustomizationType associated with the input.
	 * @param str
	 * 			the string associated with the customzation type
	 * @return InternalVmCustomizationType
	 */
	static public InternalVmCustomizationType fromStringValue(String str) {
		int parsed ;
		InternalVmCustomizationType cType = UNKNOWN;
		try {
			// Integer.valueOf throws on null or non-numeric input such as "abc" or " 2", which
			// yields UNKNOWN. "7" parses but matches nothing, so it is also UNKNOWN.
			parsed = Integer.valueOf(str);
			for ( InternalVmCustomizationType v : InternalVmCustomizationType.values()) {
				if (v.isValue(parsed)) {
					cType = v;
					break;
				}
			}
		} catch (Exception e) {
			cType = UNKNOWN;
		}
		return cType;
	}
	
	/**
	 * Determine the InternalVmCustomizationType based on the lookup spec
	 * @return InternalVmCustomizationType
	 */
	public static InternalVmCustomizationType determineCustomizationType ( InternalVmLookupSpec lookupSpec ) {
		// With the literal on the left, a null customizationType yields CLONEPREP. Any value other
		// than "sysprep" in any case also yields CLONEPREP.
		if (! "sysprep".equalsIgnoreCase(lookupSpec.masterVmSpec.customizationType)) {
			return CLONEPREP;
		} else {
			// Domain join is checked first, so that path never requires customizationSpecName.
			if (SysprepUtil.isSysprepDomainJoinEnabled(lookupSpec.guestCustSpec)) {
				return SYSPREP_DOMAIN_JOIN;
			} else {
				Assert.that(lookupSpec.masterVmSpec.customizationSpecName != null);
				return SYSPREP;
			}
		}
	}
	
	/**
	 * Unlike the lookup-spec overload, the SYSPREP branch here asserts nothing about a
	 * customization spec name.
	 */
	public static InternalVmCustomizationType determineCustomizationType ( CloneResyncSpec resyncSpec ) {
		if (! "sysprep".equalsIgnoreCase(resyncSpec.newMasterVmSpec.customizationType)) {
			return CLONEPREP;
		} else {
			if (SysprepUtil.isSysprepDomainJoinEnabled(resyncSpec.guestCustSpec)) {
				return SYSPREP_DOMAIN_JOIN;
			} else {
				return SYSPREP;
			}
		}
	}
}
