// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.linkedmode.security;

public class LinkedModeCertificateGeneration {

   public static Object getInstance() { return null; }
}
