/*
 * Binds ServerUtil to three ADDomain binding types, one nested subclass each: the domain info, the
 * domain spec and the service account credentials info. Every constructor takes no arguments and
 * only passes the matching class literal up.
 */
package com.vmware.vdi.vlsi.server.vdi.utils;

import com.vmware.vdi.vlsi.binding.vdi.utils.ADDomain;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the ADDomain data objects onto the directory through their entity definitions.
 */
public class ADDomainUtil {
   public static class ADDomainInfoUtil extends ServerUtil<ADDomain.ADDomainInfo> {
      public ADDomainInfoUtil() {
         super(ADDomain.ADDomainInfo.class);
      }
   }

   public static class ADDomainSpecUtil extends ServerUtil<ADDomain.ADDomainSpec> {
      public ADDomainSpecUtil() {
         super(ADDomain.ADDomainSpec.class);
      }
   }

   public static class ServiceAccountCredentialsInfoUtil extends ServerUtil<ADDomain.ServiceAccountCredentialsInfo> {
      public ServiceAccountCredentialsInfoUtil() {
         super(ADDomain.ServiceAccountCredentialsInfo.class);
      }
   }
}
