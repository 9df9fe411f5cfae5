/*
 * Serves a fixed reference to the domain-administrator managed object. The constructor captures
 * that object's reference once through _getRef(), and getViewComposerDomainAdministrator completes
 * each request's future with that stored reference.
 */
package com.vmware.vdi.vlsi.server.utils.viewcomposer;

import com.vmware.vdi.vlsi.binding.vdi.utils.viewcomposer.ViewComposer;
import com.vmware.vdi.vlsi.binding.vdi.utils.viewcomposer.ViewComposerDomainAdministrator;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class ViewComposerImpl extends ManagedObjectBase implements ViewComposer {

    private final ManagedObjectReference viewComposerDomainAdministrator;

    public ViewComposerImpl(String moId, AdapterServer server, ViewComposerDomainAdministrator viewComposerDomainAdministrator) {
        super(moId, server);
        // Taking the reference at construction means a null administrator throws
        // NullPointerException here, not on a later get call.
        this.viewComposerDomainAdministrator = viewComposerDomainAdministrator._getRef();
    }

    @Override
    public void getViewComposerDomainAdministrator(Future<ManagedObjectReference> f) {
        f.set(viewComposerDomainAdministrator);
    }

}
