/*
 * Serves as an entry managed object that hands out references to the federation objects: pod
 * federation, site, pod, pod endpoint, global entitlement, user home site, pod assignment and
 * global application entitlement. The constructor captures each object's managed object reference
 * once through _getRef(). Every getter then completes its future immediately with the stored
 * reference, so clients can reach the other objects from this one. No state changes after
 * construction.
 */
package com.vmware.vdi.vlsi.server.federation;

import com.vmware.vdi.vlsi.binding.vdi.federation.Federation;
import com.vmware.vdi.vlsi.binding.vdi.federation.GlobalApplicationEntitlement;
import com.vmware.vdi.vlsi.binding.vdi.federation.GlobalEntitlement;
import com.vmware.vdi.vlsi.binding.vdi.federation.Pod;
import com.vmware.vdi.vlsi.binding.vdi.federation.PodAssignment;
import com.vmware.vdi.vlsi.binding.vdi.federation.PodEndpoint;
import com.vmware.vdi.vlsi.binding.vdi.federation.PodFederation;
import com.vmware.vdi.vlsi.binding.vdi.federation.Site;
import com.vmware.vdi.vlsi.binding.vdi.federation.UserHomeSite;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class FederationImpl extends ManagedObjectBase implements Federation {

    /**
     * These references are set in the constructor and never reassigned, so each getter returns the
     * same reference for the life of this object.
     */
    private final ManagedObjectReference podFederation;
    private final ManagedObjectReference site;
    private final ManagedObjectReference pod;
    private final ManagedObjectReference podEndpoint;
    private final ManagedObjectReference globalEntitlement;
    private final ManagedObjectReference userHomeSite;
    private final ManagedObjectReference podAssignment;
    private final ManagedObjectReference globalApplicationEntitlement;

    /**
     * Every argument except moId and server is dereferenced through _getRef(), so passing null for
     * any of the eight objects throws NullPointerException. moId and server go to
     * ManagedObjectBase.
     */
    public FederationImpl(String moId,
            AdapterServer server,
            PodFederation podFederation,
            Site site,
            Pod pod,
            PodEndpoint podEndpoint,
            GlobalEntitlement globalEntitlement,
            UserHomeSite userHomeSite,
            PodAssignment podAssignment,
            GlobalApplicationEntitlement globalApplicationEntitlement) {
        super(moId, server);
        this.podFederation = podFederation._getRef();
        this.site = site._getRef();
        this.pod = pod._getRef();
        this.userHomeSite = userHomeSite._getRef();
        this.podEndpoint = podEndpoint._getRef();
        this.globalEntitlement = globalEntitlement._getRef();
        this.podAssignment = podAssignment._getRef();
        this.globalApplicationEntitlement = globalApplicationEntitlement._getRef();
    }

    /**
     * Each getter below completes the future synchronously with a stored reference and never sets
     * an exception, because nothing here can fail.
     */
    @Override
    public void getGlobalEntitlement(Future<ManagedObjectReference> f) {
        f.set(this.globalEntitlement);
    }

    @Override
    public void getPodFederation(Future<ManagedObjectReference> f) {
        f.set(this.podFederation);
    }

    @Override
    public void getSite(Future<ManagedObjectReference> f) {
        f.set(this.site);
    }

    @Override
    public void getPod(Future<ManagedObjectReference> f) {
        f.set(this.pod);
    }

    @Override
    public void getUserHomeSite(Future<ManagedObjectReference> f) {
        f.set(this.userHomeSite);
    }

    @Override
    public void getPodEndpoint(Future<ManagedObjectReference> f) { f.set(this.podEndpoint); }

    @Override
    public void getPodAssignment(Future<ManagedObjectReference> f) { f.set(this.podAssignment); }

    @Override
    public void getGlobalApplicationEntitlement(Future<ManagedObjectReference> f) { f.set(this.globalApplicationEntitlement); }
}
