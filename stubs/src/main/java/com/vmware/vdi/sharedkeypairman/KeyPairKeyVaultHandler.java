// Stand-in for the product's shared key pair library (no registry serves it): real RSA keys with the JDK, written from its callers.
package com.vmware.vdi.sharedkeypairman;

/** Where a service's private keys are kept; this stand-in keeps them in memory. */
public class KeyPairKeyVaultHandler {
}
