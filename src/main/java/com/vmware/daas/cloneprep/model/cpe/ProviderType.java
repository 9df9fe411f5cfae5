/*
 * Provider kinds; NutanixException and NutanixActionShares pass Nutanix_Prism to their base
 * classes.
 */
package com.vmware.daas.cloneprep.model.cpe;

public enum ProviderType {
   Generic_Provider,
   Nutanix_Prism
}
