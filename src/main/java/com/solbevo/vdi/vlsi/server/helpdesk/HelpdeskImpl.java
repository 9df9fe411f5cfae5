/*
 * Root helpdesk managed object that hands out references to its six sub-objects: performance,
 * client, remote assistant ticket, logon timing, process and application. The references are taken
 * once in the constructor, so the sub-objects must already exist when it is built. Each getter
 * then completes the caller's future with the stored reference and does no other work.
 */
package com.solbevo.vdi.vlsi.server.helpdesk;

import com.solbevo.vdi.vlsi.binding.vdi.helpdesk.Helpdesk;
import com.solbevo.vdi.vlsi.binding.vdi.helpdesk.LogonTiming;
import com.solbevo.vdi.vlsi.binding.vdi.helpdesk.Performance;
import com.solbevo.vdi.vlsi.binding.vdi.helpdesk.RemoteApplication;
import com.solbevo.vdi.vlsi.binding.vdi.helpdesk.RemoteAssistantTicket;
import com.solbevo.vdi.vlsi.binding.vdi.helpdesk.RemoteProcess;
import com.solbevo.vdi.vlsi.binding.vdi.helpdesk.ViewClient;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class HelpdeskImpl extends ManagedObjectBase implements Helpdesk {

   /**
    * These fields hold managed object references rather than the objects themselves. They are
    * captured via _getRef() and never reassigned.
    */
   private final ManagedObjectReference performance;
   private final ManagedObjectReference viewClient;
   private final ManagedObjectReference remoteAssistantTicket;
   private final ManagedObjectReference logonTiming;
   private final ManagedObjectReference remoteProcess;
   private final ManagedObjectReference remoteApplication;

   public HelpdeskImpl(String moId, AdapterServer server,
           Performance performance,
           ViewClient viewClient,
           RemoteAssistantTicket remoteAssistantTicket,
           LogonTiming logonTiming,
           RemoteProcess remoteProcess,
           RemoteApplication remoteApplication) {
      // Registers this object under moId with the adapter server through the base class, before
      // the references are captured.
      super(moId, server);
      this.performance = performance._getRef();
      this.viewClient = viewClient._getRef();
      this.remoteAssistantTicket = remoteAssistantTicket._getRef();
      this.logonTiming = logonTiming._getRef();
      this.remoteProcess = remoteProcess._getRef();
      this.remoteApplication = remoteApplication._getRef();
   }
   
    /**
     * All six getters follow one pattern: they set the future synchronously with the cached
     * reference, with no privilege check or error path here.
     */
    @Override
    public void getPerformance(Future<ManagedObjectReference> f) {
        f.set(performance);
    }

    @Override
    public void getRemoteAssistantTicket(Future<ManagedObjectReference> f) {
        f.set(remoteAssistantTicket);
    }

    @Override
    public void getViewClient(Future<ManagedObjectReference> f) {
        f.set(viewClient);
    }

    @Override
    public void getLogonTiming(Future<ManagedObjectReference> f) {
        f.set(logonTiming);
    }

   @Override
   public void getRemoteProcess(Future<ManagedObjectReference> f) {
      f.set(remoteProcess);
   }

   @Override
   public void getRemoteApplication(Future<ManagedObjectReference> f) {
      f.set(remoteApplication);
   }
}
