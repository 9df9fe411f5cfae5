package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.vcobject.VcObject;

/**
 * External representation of an object. This is typically used to represent the value
 * that will be returned to the outside world (i.e., a web service caller).
 */
public interface External<TypeExternal> {

   /**
    * Retrieves external representation of this object.
    *
    * @return External object
    */
   TypeExternal transform();

   /**
    * Updates the configuration of this object to reflect the configuration of the given external object.
    */
   void transform(VcObject vcObject);
}
