/*
 * Hands out one fixed managed object reference: the constructor takes the domain administrator
 * object and stores its reference, and each getViewComposerDomainAdministrator call completes its
 * Future with that same stored value.
 */
package com.solbevo.vdi.vlsi.server.utils.viewcomposer;

import com.solbevo.vdi.vlsi.binding.vdi.utils.viewcomposer.ViewComposer;
import com.solbevo.vdi.vlsi.binding.vdi.utils.viewcomposer.ViewComposerDomainAdministrator;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class ViewComposerImpl extends ManagedObjectBase implements ViewComposer {

    private final ManagedObjectReference viewComposerDomainAdministrator;

    public ViewComposerImpl(String moId, AdapterServer server, ViewComposerDomainAdministrator viewComposerDomainAdministrator) {
        super(moId, server);
        // The reference is taken once here, so a null administrator throws NullPointerException at
        // construction rather than on a later request.
        this.viewComposerDomainAdministrator = viewComposerDomainAdministrator._getRef();
    }

    @Override
    public void getViewComposerDomainAdministrator(Future<ManagedObjectReference> f) {
        f.set(viewComposerDomainAdministrator);
    }
}
