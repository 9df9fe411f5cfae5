/*
 * Answers every View Composer domain administrator request with a failure and does no other work.
 * Each method throws an UnsupportedOperationException that names its own operation inside a try
 * block, and the catch passes it to FaultUtil.setExceptionInFuture. Callers therefore receive the
 * error through the Future they supplied instead of as a thrown exception. None of the arguments
 * are read, and the class holds nothing beyond what the ManagedObjectBase constructor receives.
 */
package com.solbevo.vdi.vlsi.server.utils.viewcomposer;

import com.solbevo.vdi.vlsi.binding.vdi.entity.ViewComposerDomainAdministratorId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.binding.vdi.utils.Certificate;
import com.solbevo.vdi.vlsi.binding.vdi.utils.viewcomposer.ViewComposerDomainAdministrator;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class ViewComposerDomainAdministratorServer extends ManagedObjectBase implements ViewComposerDomainAdministrator {

   /**
    * Only forwards the managed object id and adapter server to ManagedObjectBase; nothing else is
    * set up because no operation uses it.
    */
   public ViewComposerDomainAdministratorServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void create(ViewComposerDomainAdministratorSpec spec, Future<ViewComposerDomainAdministratorId> f) {
      try {
         // Throwing inside the try makes the catch block the only exit, so the Future is completed
         // exceptionally on every call and is never left unset.
         throw new UnsupportedOperationException("Create operation failed. View Composer is no longer supported from 8.1 onwards.");
      } catch (Throwable x) {
         // Catching Throwable rather than only the thrown type keeps any other error on the same
         // path into the Future.
         FaultUtil.setExceptionInFuture(f, x);
      }
   }

   @Override
   public void createByServerDefinition(Certificate.ServerDefinition server, DomainAdministratorBase base,
           Future<ViewComposerDomainAdministratorId> f) {
       try {
           // The server definition and base values are ignored; the failure reaches the caller
           // only through f.
           throw new UnsupportedOperationException("CreateByServerDefinition operation failed. View Composer is no longer supported from 8.1 onwards.");
       } catch (Throwable x) {
          FaultUtil.setExceptionInFuture(f, x);
       }
   }

   @Override
   public void delete(ViewComposerDomainAdministratorId viewComposerAdminId, Future<Void> f) {
       try {
           // Both delete variants reject the request without looking up the id, so an unknown or
           // null id gets the same fault as a valid one.
           throw new UnsupportedOperationException("Delete operation failed. View Composer is no longer supported from 8.1 onwards.");
       } catch (Throwable x) {
           FaultUtil.setExceptionInFuture(f, x);
       }
   }

   @Override
   public void deleteByServerDefinition(ViewComposerDomainAdministratorId viewComposerAdminId, 
           Certificate.ServerDefinition server, Future<Void> f) {
       try {
           throw new UnsupportedOperationException("DeleteByServerDefinition operation failed. View Composer is no longer supported from 8.1 onwards.");
       } catch (Throwable x) {
           FaultUtil.setExceptionInFuture(f, x);
       }
   }

   @Override
   public void update(ViewComposerDomainAdministratorId viewComposerAdminId, MapEntry[] changes, Future<Void> f) {
       try {
           // The changes array is never inspected, so an empty or null array fails in the same
           // way.
           throw new UnsupportedOperationException("Update operation failed. View Composer is no longer supported from 8.1 onwards.");
       } catch (Throwable x) {
          FaultUtil.setExceptionInFuture(f, x);
       }
   }

   @Override
   public void updateByServerDefinition(ViewComposerDomainAdministratorId id, Certificate.ServerDefinition server, MapEntry[] changes,
           Future<Void> f) {
       try {
           throw new UnsupportedOperationException("UpdateByServerDefinition operation failed. View Composer is no longer supported from 8.1 onwards.");
       } catch (Throwable x) {
         FaultUtil.setExceptionInFuture(f, x);
       }
   }

   @Override
   public void get(ViewComposerDomainAdministratorId vc,
           Future<ViewComposerDomainAdministratorInfo> f) {
       try {
           // Read operations fail as well, so get and the list variants deliver no data, not even
           // an empty array.
           throw new UnsupportedOperationException("Get operation failed. View Composer is no longer supported from 8.1 onwards.");
       } catch (Throwable x) {
         FaultUtil.setExceptionInFuture(f, x);
       }
   }

   @Override
   public void list(VirtualCenterId virtualCenterId, 
           Future<ViewComposerDomainAdministratorInfo[]> f) {
       try {
           throw new UnsupportedOperationException("List operation failed. View Composer is no longer supported from 8.1 onwards.");
       } catch (Throwable x) {
         FaultUtil.setExceptionInFuture(f, x);
       }
   }

   @Override
   public void listFarmAndDesktopNames(ViewComposerDomainAdministratorId Id, Future<String[]> f) {
       try {
           // Id is not used and no names are produced.
           throw new UnsupportedOperationException("ListFarmAndDesktopNames operation failed. View Composer is no longer supported from 8.1 onwards.");
       } catch (Throwable x) {
         FaultUtil.setExceptionInFuture(f, x);
       }
   }

    @Override
    public void listByServerDefinition(Certificate.ServerDefinition server, Future<ViewComposerDomainAdministratorInfo[]> f) {
        try {
            throw new UnsupportedOperationException("ListByServerDefinition operation failed. View Composer is no longer supported from 8.1 onwards.");
        } catch (Throwable x) {
         FaultUtil.setExceptionInFuture(f, x);
        }
    }
}
