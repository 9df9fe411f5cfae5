/*
 * Root helpdesk managed object that gives out references to six sub-objects: performance, view
 * client, remote assistant ticket, logon timing, remote process and remote application. The
 * references are taken once in the constructor and stored in final fields. Each getter completes
 * the caller's future with one of them and does no lookup or privilege check.
 */
package com.vmware.vdi.vlsi.server.helpdesk;

import com.vmware.vdi.vlsi.binding.vdi.helpdesk.Helpdesk;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.LogonTiming;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.Performance;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.RemoteApplication;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.RemoteAssistantTicket;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.RemoteProcess;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.ViewClient;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class HelpdeskImpl extends ManagedObjectBase implements Helpdesk {

    /**
     * These fields hold references rather than implementations, because each getter's future
     * carries a ManagedObjectReference.
     */
    private final ManagedObjectReference performance;
    private final ManagedObjectReference viewClient;
    private final ManagedObjectReference remoteAssistantTicket;
    private final ManagedObjectReference logonTiming;
    private final ManagedObjectReference remoteProcess;
    private final ManagedObjectReference remoteApplication;


    public HelpdeskImpl(String moId,
                        AdapterServer server,
                        Performance performance,
                        ViewClient viewClient,
                        RemoteAssistantTicket remoteAssistantTicket,
                        LogonTiming logonTiming,
                        RemoteProcess remoteProcess,
                        RemoteApplication remoteApplication) {
        // The base class takes the identifier and the server; Java requires this call to come
        // before any field is set.
        super(moId, server);

        // Every sub-object argument must be non-null, since _getRef is called on each one here.
        this.performance = performance._getRef();
        this.viewClient = viewClient._getRef();
        this.remoteAssistantTicket = remoteAssistantTicket._getRef();
        this.logonTiming = logonTiming._getRef();
        this.remoteProcess = remoteProcess._getRef();
        this.remoteApplication = remoteApplication._getRef();
    }


    @Override
    public void getPerformance(Future<ManagedObjectReference> f) {
        // Completes synchronously and sets the same reference on every call.
        f.set(this.performance);
    }


    @Override
    public void getRemoteAssistantTicket(Future<ManagedObjectReference> f) {
        f.set(this.remoteAssistantTicket);
    }


    @Override
    public void getViewClient(Future<ManagedObjectReference> f) {
        f.set(this.viewClient);
    }

    @Override
    public void getLogonTiming(Future<ManagedObjectReference> f) {
        f.set(this.logonTiming);
    }

    @Override
    public void getRemoteProcess(Future<ManagedObjectReference> f) {
        f.set(this.remoteProcess);
    }

    @Override
    public void getRemoteApplication(Future<ManagedObjectReference> f) {
        f.set(this.remoteApplication);
    }
}
