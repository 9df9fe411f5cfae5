/*
 * Exposes space reclamation checks as a managed object with Future-based results. Each call builds
 * a SpaceReclamationManager from ViewAPIContext.get(), runs the matching check and puts the status
 * string into the future.
 */
package com.vmware.vdi.vlsi.server.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.utils.Certificate;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.SpaceReclamation;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class SpaceReclamationServer extends ManagedObjectBase implements SpaceReclamation {
    public SpaceReclamationServer(final String moId,
                                  final AdapterServer server) {
        super(moId, server);
    }

	@Override
   public void isSupportedByVirtualCenter(final VirtualCenterId entityId,
                                          final Future<String> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();

         final SpaceReclamationManager spaceReclamationManager = new SpaceReclamationManager(ctx);
         final String isSupported =
                  spaceReclamationManager.isSupportedByVirtualCenter(entityId);

         f.set(isSupported);
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

	@Override
   public void isSupportedByServerDefinition(final Certificate.ServerDefinition serverDef,
                                             final Future<String> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();

         final SpaceReclamationManager spaceReclamationManager = new SpaceReclamationManager(ctx);
         final String isSupported =
                  spaceReclamationManager.isSupportedByServerDefinition(serverDef);

         // The status string is passed on unchanged, for example SR_FEATURE_DISABLED.
         f.set(isSupported);
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

}
