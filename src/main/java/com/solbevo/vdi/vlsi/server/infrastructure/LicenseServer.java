/*
 * Exposes the license operations as a remote managed object. Each method builds a new
 * LicenseManager from the current request's ViewAPIContext and delegates to it. It then completes
 * the Future with the result, or passes any Throwable to FaultUtil to set on the Future. No state
 * is kept between calls apart from what the base class holds.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.License;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class LicenseServer extends ManagedObjectBase implements License {

   public LicenseServer(
            String moId,
            AdapterServer server) {

      super(moId, server);
   }

   @Override
   public void get(
            Future<LicenseInfo> f) {

      try {
         // The context is looked up on every call, and the manager is built from it so that its
         // object store matches this request.
         ViewAPIContext ctx = ViewAPIContext.get();
         LicenseManager manager = new LicenseManager(ctx);
         f.set(manager.get());
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void set(
            String licenseKey,
            boolean consent,
            Future<Void> f) {

      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         LicenseManager manager = new LicenseManager(ctx);
         manager.set(licenseKey, consent);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void setLicenseMode(
            String licenseMode,
            Future<LicenseInfo> f) {

      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         LicenseManager manager = new LicenseManager(ctx);
         f.set(manager.setLicenseMode(licenseMode));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   public void setSubscriptionLicenseDataKey(String keyBlob, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         LicenseManager manager = new LicenseManager(ctx);
         manager.setSubscriptionLicenseDataKey(keyBlob);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void setSubscriptionLicense(String subscriptionLicensePayload, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         LicenseManager manager = new LicenseManager(ctx);
         manager.setSubscriptionLicense(subscriptionLicensePayload);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
