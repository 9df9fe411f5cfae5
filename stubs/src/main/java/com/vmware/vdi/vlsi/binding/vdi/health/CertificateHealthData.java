// Stand-in for the VLSI bindings' data type (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.health;

import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;

import java.util.Calendar;

public class CertificateHealthData extends DynamicDataImpl {
   private static final long serialVersionUID = 1L;

   public String certificateType;
   public String connectionServerCertificate;
   public Calendar expirationTime;
   public String invalidReason;
   public boolean managed;
   public Calendar startTime;
   public boolean valid;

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

   public String getInvalidReason() {
      return invalidReason;
   }

   public void setInvalidReason(String invalidReason) {
      this.invalidReason = invalidReason;
   }

   public boolean getManaged() {
      return managed;
   }

   public void setManaged(boolean managed) {
      this.managed = managed;
   }

   public Calendar getStartTime() {
      return startTime;
   }

   public void setStartTime(Calendar startTime) {
      this.startTime = startTime;
   }

   public boolean getValid() {
      return valid;
   }

   public void setValid(boolean valid) {
      this.valid = valid;
   }
}
