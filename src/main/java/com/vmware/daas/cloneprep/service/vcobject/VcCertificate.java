/*
 * Result of validateVcCertificate: whether the connection succeeded and a reason, plus the
 * certificate's subject, issuer, key details and validity dates. It holds two thumbprints,
 * thumbprint and vcThumbprint. The dates are mutable java.util.Date values.
 */
package com.vmware.daas.cloneprep.service.vcobject;

import java.util.Date;
import java.util.List;

public class VcCertificate {
   public boolean connectionSuccessful;
   public String issuedBy;
   public String issuer;
   public List<String> keyUsage;
   public String publicKey;
   public String publicKeyAlgorithm;
   public String reason;
   public String serialNumber;
   public String signatureAlgorithm;
   public String subject;
   public List<String> subjectAlternativeNames;
   public String thumbprint;
   public String thumbprintAlgorithm;
   public Date validAfter;
   public Date validUntil;
   public String vcThumbprint;
   public int version;
}
