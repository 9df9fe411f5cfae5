/*
 * Exposes the License managed object to the API server by passing each call to a new
 * LicenseManager built from the current request's ViewAPIContext. Every result or Throwable goes
 * into the call's Future instead of being thrown, so faults such as permission or invalid-license
 * errors reach the client through the Future.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.License;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class LicenseServer extends ManagedObjectBase implements License {

   public LicenseServer(final String moId, final AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void get(final Future<LicenseInfo> f) {
      try {
         // The context is looked up per call, so each request is checked against its own session's
         // privileges.
         final ViewAPIContext ctx = ViewAPIContext.get();
         final LicenseManager manager = new LicenseManager(ctx);
         f.set(manager.get());
      } catch (final Throwable t) {
         // Catching Throwable means even runtime errors complete the Future with an exception
         // instead of leaving it unset.
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void set(final String licenseKey, boolean consent,
                   final Future<Void> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final LicenseManager manager = new LicenseManager(ctx);
         manager.set(licenseKey, consent);
         // Completes the Future with no value only after the key has been stored and the audit
         // event sent.
         f.set();
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void setLicenseMode(String licenseMode, Future<LicenseInfo> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final LicenseManager manager = new LicenseManager(ctx);
         // Returns the license view as read after the mode switch.
         f.set(manager.setLicenseMode(licenseMode));
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }


   @Override
   public void setSubscriptionLicenseDataKey(String keyBlob, Future<Void> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final LicenseManager manager = new LicenseManager(ctx);
         manager.setSubscriptionLicenseDataKey(keyBlob);
         f.set();
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void setSubscriptionLicense(String subscriptionLicensePayload, Future<Void> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final LicenseManager manager = new LicenseManager(ctx);
         manager.setSubscriptionLicense(subscriptionLicensePayload);
         f.set();
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

}
