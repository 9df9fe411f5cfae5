// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.health.CertificateHealthData;
import com.vmware.vdi.vlsi.cname.CName;

import java.util.Calendar;

public class CertificateHealthDataCName extends CName<CertificateHealthData> {
   public final CName<String> connectionServerCertificate;
   public final CName<Calendar> expirationTime;
   public final CName<Boolean> ignoreSecureGatewayCertStatus;
   public final CName<String> invalidReason;
   public final CName<Calendar> startTime;
   public final CName<Boolean> valid;

   public CertificateHealthDataCName() {
      this("");
   }

   public CertificateHealthDataCName(String prefix) {
      super(prefix);
      this.connectionServerCertificate = new CName<>(child("connectionServerCertificate"));
      this.expirationTime = new CName<>(child("expirationTime"));
      this.ignoreSecureGatewayCertStatus = new CName<>(child("ignoreSecureGatewayCertStatus"));
      this.invalidReason = new CName<>(child("invalidReason"));
      this.startTime = new CName<>(child("startTime"));
      this.valid = new CName<>(child("valid"));
   }
}
