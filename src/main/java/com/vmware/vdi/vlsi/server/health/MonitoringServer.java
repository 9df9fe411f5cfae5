/*
 * Serves the monitoring calls as a managed object that the adapter server dispatches to by its
 * moid. Each call reads the current request's ViewAPIContext, builds a new MonitoringManager on it
 * and completes the supplied Future with that manager's result. Nothing is kept on the server
 * object between calls, so each request works only with its own context. Any Throwable raised
 * while getting the context, building the manager or computing the result is passed into the
 * Future through FaultUtil instead of being thrown out of the method.
 */
package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.health.Monitoring;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class MonitoringServer extends ManagedObjectBase implements Monitoring {

    public MonitoringServer (String moid, AdapterServer server) {
        super(moid, server);
    }

    @Override
    public void getHealthCounters(Future<Monitoring.HealthCounter []> f) {
        try {
           /*
            * This method returns the Health Counters
            */
            ViewAPIContext ctx = ViewAPIContext.get();
            // A new manager is built for every call so that it works under this request's context
            // and not a context left over from another caller.
            MonitoringManager manager = new MonitoringManager(ctx);
            f.set(manager.getHealthCounters());
        } catch (Throwable t) {
            // Catching Throwable rather than Exception means errors as well as faults reach the
            // client through the Future, and the Future is not left unset when the manager fails.
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void getGECounter(GlobalEntitlementId id, Future<Monitoring.GECounter> f) {
        try {
           /*
            * This method returns the counter for the given global entitlement.
            */
            ViewAPIContext ctx = ViewAPIContext.get();
            MonitoringManager manager = new MonitoringManager(ctx);
            f.set(manager.getGECounter(id));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void getDesktopCounters(DesktopId[] ids, Future<Monitoring.DesktopCounter[]> f) {
        try {
           /*
            * This method returns the Desktop metrics for the given list of Desktop Ids
            */
            ViewAPIContext ctx = ViewAPIContext.get();
            MonitoringManager manager = new MonitoringManager(ctx);
            f.set(manager.getDesktopCounters(ids));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void listPodSessionCounters(Future<Monitoring.PodSessionCounter[]> f){
        try {
           /*
            * This method returns the session metrics for all the pods
            */
            ViewAPIContext ctx = ViewAPIContext.get();
            MonitoringManager manager = new MonitoringManager(ctx);
            f.set(manager.listPodSessionCounters());
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void getSystemStatusCounter(Future<Monitoring.SystemStatusCounter> f){
        try {
           /*
            * This method returns the System Health metrics.
            */
            ViewAPIContext ctx = ViewAPIContext.get();
            MonitoringManager manager = new MonitoringManager(ctx);
            // The remote name getSystemStatusCounter is served by the manager's
            // getSystemHealthCounters, so the two names refer to the same data.
            f.set(manager.getSystemHealthCounters());
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void getAPIMetrics(Future<Monitoring.APIMetricsInfo> f) {
        try {
           /*
            * This method returns the API Metrics
            */
            ViewAPIContext ctx = ViewAPIContext.get();
            MonitoringManager manager = new MonitoringManager(ctx);
            f.set(manager.getAPIMetricsInfo());
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }
}
