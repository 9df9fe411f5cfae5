// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.infrastructure;

import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

import java.util.Calendar;

public interface JwtToken extends ManagedObject {
   void generate(@name("generationSpec") JwtTokenGenerationSpec generationSpec, Future<JwtTokenInfo> f);

   void getPublicKeys(Future<JwtPublicKeyInfo[]> f);

   public static class JwtPublicKeyInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String connectionServerName;
      public String[] keys;
   }

   public static class JwtTokenData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String token;
   }

   public static class JwtTokenGenerationSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer validityTime;
   }

   public static class JwtTokenInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Calendar expiryTime;
      public String token;
   }
}
