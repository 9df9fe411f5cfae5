// Stand-in for the managed-object server framework (no registry serves it): written from its callers.
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.binding.vmodl.TypeName;

/**
 * A vmodl type, known by its WSDL name. The type map hands out one instance a type, so instances
 * compare by identity.
 */
public class VmodlType {
   private final Class<?> typeClass;
   private final String wsdlName;

   VmodlType(Class<?> typeClass, String wsdlName) {
      this.typeClass = typeClass;
      this.wsdlName = wsdlName;
   }

   public Class<?> getTypeClass() {
      return typeClass;
   }

   public String getWsdlName() {
      return wsdlName;
   }

   public TypeName getTypeName() {
      return new TypeName(wsdlName);
   }

   @Override
   public String toString() {
      return wsdlName;
   }
}
