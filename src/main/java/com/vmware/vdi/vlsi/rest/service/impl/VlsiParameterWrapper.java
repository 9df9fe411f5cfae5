/*
 * Holds a parameter's type, body name and optional flag, fixed at construction, for the request to
 * read.
 */
package com.vmware.vdi.vlsi.rest.service.impl;

import com.vmware.vdi.vlsi.rest.service.ParameterWrapper;

/**
 * A parameter of a VLSI managed object method.
 */
public class VlsiParameterWrapper implements ParameterWrapper {
   private final Class<?> type;
   private final String name;
   private final boolean optional;

   public VlsiParameterWrapper(Class<?> type, String name, boolean optional) {
      this.type = type;
      this.name = name;
      this.optional = optional;
   }

   @Override
   public Class<?> getType() {
      return type;
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public boolean isOptional() {
      return optional;
   }

   /**
    * Renders name:Type with a trailing ? when optional, e.g. count:int?, as it appears in the
    * engine's debug log.
    */
   @Override
   public String toString() {
      return name + ":" + type.getSimpleName() + (optional ? "?" : "");
   }
}
