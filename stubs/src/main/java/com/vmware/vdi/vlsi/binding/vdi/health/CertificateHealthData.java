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
}
