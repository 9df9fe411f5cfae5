// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.servercommon.auth;

public class CertificateExtractedValues {

   public Object signature;
   public Object sid;
   public Object customStrings;
   public Object legacyUpns;
}
