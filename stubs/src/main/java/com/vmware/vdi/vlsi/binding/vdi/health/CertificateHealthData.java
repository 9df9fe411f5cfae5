// Stand-in for the VLSI bindings' data type (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.health;

import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;

import java.util.Calendar;

public class CertificateHealthData extends DynamicDataImpl {
   private static final long serialVersionUID = 1L;

   public String certificateType;
   public String connectionServerCertificate;
   public Calendar expirationTime;
   public Boolean ignoreSecureGatewayCertStatus;
   public String invalidReason;
   public Boolean managed;
   public Calendar startTime;
   public Boolean valid;

   public String getCertificateType() {
      return certificateType;
   }

   public void setCertificateType(String certificateType) {
      this.certificateType = certificateType;
   }

   public String getConnectionServerCertificate() {
      return connectionServerCertificate;
   }

   public void setConnectionServerCertificate(String connectionServerCertificate) {
      this.connectionServerCertificate = connectionServerCertificate;
   }

   public Calendar getExpirationTime() {
      return expirationTime;
   }

   public void setExpirationTime(Calendar expirationTime) {
      this.expirationTime = expirationTime;
   }

   public Boolean getIgnoreSecureGatewayCertStatus() {
      return ignoreSecureGatewayCertStatus;
   }

   public void setIgnoreSecureGatewayCertStatus(Boolean ignoreSecureGatewayCertStatus) {
      this.ignoreSecureGatewayCertStatus = ignoreSecureGatewayCertStatus;
   }

   public String getInvalidReason() {
      return invalidReason;
   }

   public void setInvalidReason(String invalidReason) {
      this.invalidReason = invalidReason;
   }

   public Boolean getManaged() {
      return managed;
   }

   public void setManaged(Boolean managed) {
      this.managed = managed;
   }

   public Calendar getStartTime() {
      return startTime;
   }

   public void setStartTime(Calendar startTime) {
      this.startTime = startTime;
   }

   public Boolean getValid() {
      return valid;
   }

   public void setValid(Boolean valid) {
      this.valid = valid;
   }
}
