// Stand-in for the managed-object server framework (no registry serves it): written from its callers.
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.binding.vmodl.privilege;
import com.vmware.vim.binding.vmodl.wsdlName;

import java.lang.reflect.Method;

/**
 * A method of a managed type. Its WSDL name is the one the binding gives it, else
 * "<type>_<Method>"; its privilege is the one the binding gives it, else none.
 */
public class VmodlMethod {
   private final Method method;
   private final String wsdlName;
   private final String privilegeId;

   public VmodlMethod(Method method, String typeWsdlName) {
      this.method = method;
      wsdlName name = method.getAnnotation(wsdlName.class);
      String javaName = method.getName();
      this.wsdlName = name != null ? name.value()
            : typeWsdlName + "_" + Character.toUpperCase(javaName.charAt(0)) + javaName.substring(1);
      privilege priv = method.getAnnotation(privilege.class);
      this.privilegeId = priv != null ? priv.value() : null;
   }

   public Method getMethod() {
      return method;
   }

   public String getWsdlName() {
      return wsdlName;
   }

   public String getPrivilegeId() {
      return privilegeId;
   }
}
