/*
 * Implements a managed object for domain-administrator operations in which every operation fails
 * the same way. Each method throws UnsupportedOperationException inside its own try block, and the
 * matching catch passes it to FaultUtil.setExceptionInFuture with that call's future. Callers
 * therefore learn of the failure through the future, not from an exception thrown by the method.
 * No method reads its arguments, and the class keeps no state beyond what ManagedObjectBase holds.
 */
package com.vmware.vdi.vlsi.server.utils.viewcomposer;

import com.vmware.vdi.vlsi.binding.vdi.entity.ViewComposerDomainAdministratorId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.binding.vdi.utils.Certificate;
import com.vmware.vdi.vlsi.binding.vdi.utils.viewcomposer.ViewComposerDomainAdministrator;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class ViewComposerDomainAdministratorServer extends ManagedObjectBase implements ViewComposerDomainAdministrator {

    /**
     * Passes the managed object id and adapter server unchanged to ManagedObjectBase; no other
     * setup is needed, since no method reads any field.
     */
    public ViewComposerDomainAdministratorServer(String moId, AdapterServer server) {
        super(moId, server);
    }

    @Override
    public void create(ViewComposerDomainAdministratorSpec spec, Future<ViewComposerDomainAdministratorId> f) {
        // The exception is thrown and caught here so that it reaches the future through the same
        // catch path that any other Throwable would take.
        try {
            throw new UnsupportedOperationException("Create operation failed. View Composer is no longer " + "supported from 8.1 onwards.");
        } catch (Throwable t) {
            // Catching Throwable routes the failure into f through FaultUtil instead of letting it
            // escape the method, so create itself returns normally.
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void createByServerDefinition(Certificate.ServerDefinition server, DomainAdministratorBase base, Future<ViewComposerDomainAdministratorId> f) {
        try {
           // The message starts with the operation name, so a caller holding several failed
           // futures can tell which call produced each one.
           throw new UnsupportedOperationException("CreateByServerDefinition operation failed. View Composer is no longer " + "supported from 8.1 onwards.");
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void delete(ViewComposerDomainAdministratorId viewComposerAdminId, Future<Void> f) {
        try {
            throw new UnsupportedOperationException("Delete operation failed. View Composer is no longer " + "supported from 8.1 onwards.");
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void deleteByServerDefinition(ViewComposerDomainAdministratorId viewComposerAdminId, Certificate.ServerDefinition serverDefinition, Future<Void> f) {
        try {
            throw new UnsupportedOperationException("DeleteByServerDefinition operation failed. View Composer " + "is no longer supported from 8.1 onwards.");
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    /**
     * The changes array is never read, so a null, empty or duplicate entry list gives the same
     * failed future.
     */
    @Override
    public void update(ViewComposerDomainAdministratorId viewComposerAdminId, MapEntry[] changes, Future<Void> f) {
        try {
            throw new UnsupportedOperationException("Update operation failed. View Composer is no longer " + "supported from 8.1 onwards.");
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void updateByServerDefinition(ViewComposerDomainAdministratorId id, Certificate.ServerDefinition serverDefinition, MapEntry[] changes, Future<Void> f) {
        try {
            throw new UnsupportedOperationException("UpdateByServerDefinition operation failed. View " + "Composer is no longer supported from 8.1 onwards.");
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void get(ViewComposerDomainAdministratorId id, Future<ViewComposerDomainAdministratorInfo> f) {
        try {
            throw new UnsupportedOperationException("Get operation failed. View Composer is no longer " + "supported from 8.1 onwards.");
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    /**
     * virtualCenterId is ignored; the caller gets a failed future, never an empty array, even when
     * there is nothing to list.
     */
    @Override
    public void list(VirtualCenterId virtualCenterId, Future<ViewComposerDomainAdministratorInfo[]> f) {
        try {
            throw new UnsupportedOperationException("List operation failed. View Composer is no longer " + "supported from 8.1 onwards.");
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    /**
     * The Id argument is never read, so any value, including null, leads to the same failure.
     */
    @Override
    public void listFarmAndDesktopNames(ViewComposerDomainAdministratorId Id, Future<String[]> f) {
        try {
            throw new UnsupportedOperationException("ListFarmAndDesktopNames operation failed. View " + "Composer is no longer supported from 8.1 onwards.");
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void listByServerDefinition(Certificate.ServerDefinition serverDefinition, Future<ViewComposerDomainAdministratorInfo[]> f) {
        try {
            throw new UnsupportedOperationException("ListByServerDefinition operation failed. View " + "Composer is no longer supported from 8.1 onwards.");
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }
}
