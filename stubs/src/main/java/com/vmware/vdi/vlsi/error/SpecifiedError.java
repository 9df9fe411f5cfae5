// Stand-in for the VLSI bindings' error interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.error;

import java.util.Map;

/**
 * An error that carries an error code and the attributes that go with it.
 */
public interface SpecifiedError {
   ErrorCode getErrorCode();

   Map<ErrorAttribute, Object> getErrorAttributes();
}
