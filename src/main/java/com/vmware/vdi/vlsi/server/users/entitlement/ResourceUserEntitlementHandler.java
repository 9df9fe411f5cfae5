/*
 * Base class for per-resource entitlement handlers. It records the resource id class and a
 * transactional flag and declares an existence check. It also turns a single-SID request into a
 * one-element batch call, unwrapping a PartialFailureFault into the fault for that one SID. Its
 * batch method throws UnsupportedOperationException unless a subclass overrides it, and the
 * single-SID method then fails the same way.
 */
package com.vmware.vdi.vlsi.server.users.entitlement;

import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.fault.PartialFailureFault;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.binding.vmodl.RuntimeFault;

import java.util.Collections;
import java.util.List;

public abstract class ResourceUserEntitlementHandler<T extends EntityId> {

   private Class<T> resourceKind;
   private boolean isTransactional;

   public ResourceUserEntitlementHandler(Class<T> resourceKind,
         boolean isTransactional) {
      this.resourceKind = resourceKind;
      this.isTransactional = isTransactional;
   }

   public Class<T> getKind() {
      return resourceKind;
   }

   public boolean isTransactional() {
      return isTransactional;
   }

   // throws EntityNotFound if either the user entitlement or the resource
   // does not exist
   public abstract void enforceUserEntitlementExists(ViewAPIContext apiCtx,
         UserOrGroupId userId, T resourceId);

   // throws a proper fault for a single failure
   public UserEntitlementId createOrDeleteEntitlement(ViewAPIContext apiCtx,
         String userSid, T resourceId, boolean isCreate) {
      try {
         // With one SID, any partial failure means that SID failed, so result slot 0 holds its
         // fault. A RuntimeFault is rethrown as is, and any other exception is wrapped as an
         // unexpected fault.
         return createOrDeleteEntitlements(apiCtx,
               Collections.singletonList(userSid), resourceId, isCreate).get(0);
      } catch (PartialFailureFault pff) {
         Exception e = pff.getResults()[0].getFault();
         if (e instanceof RuntimeFault) {
            throw (RuntimeFault) e;
         } else {
            throw FaultUtil.createUnexpectedFault(e,
                  "Could not create or delete entitlement");
         }
      }
   }

   public List<UserEntitlementId> createOrDeleteEntitlements(ViewAPIContext apiCtx,
         List<String> userSids, T resourceId, boolean isCreate)
         throws PartialFailureFault {
      // Subclasses that support changing entitlements override this; otherwise
      // createOrDeleteEntitlement throws UnsupportedOperationException too.
      throw new UnsupportedOperationException();
   }

}
