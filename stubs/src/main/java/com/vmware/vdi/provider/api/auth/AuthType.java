// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api.auth;

/** How a client signs in to the provider. */
public enum AuthType {
   USERNAME_PASSWORD
}
