/*
 * Builds local session summary views from classic session records as a DALQueryHandler. setup
 * creates the unauthenticated-user manager and, when the caller lacks the federated sessions view
 * privilege, narrows the query filter to folders where the caller holds desktop view. buildResult
 * turns each record into a view, dropping records that fail the validity check, and fills user
 * names for unauthenticated sessions.
 */
package com.vmware.vdi.vlsi.server.users.session;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.vlsi.binding.vdi.users.Session;
import com.vmware.vdi.vlsi.server.ServerUtil;
import com.vmware.vdi.vlsi.server.query.DALQueryHandler;
import com.vmware.vdi.vlsi.server.users.UnauthenticatedAccessUserManager;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.vdi.users.SessionUtil;

import org.apache.commons.lang3.BooleanUtils;

public class LocalSessionQueryHandler extends
                            DALQueryHandler<Session.SessionLocalSummaryView>{

   /**
    * The same converter instance is handed to the base class and used in buildResult to read each
    * record into a view.
    */
   private static final SessionUtil.SessionLocalSummaryViewUtil SESSION_UTIL =
                                       new SessionUtil.SessionLocalSummaryViewUtil();

   // Created in setup; used to fill in user names of unauthenticated sessions.
   private UnauthenticatedAccessUserManager uaUserManager;

   public LocalSessionQueryHandler() {
      super((ServerUtil) SESSION_UTIL, SessionEntityDefinition.CLASSIC_SESSION_ENTITY);
   }

   @Override
   protected void setup(QueryContext ctx) throws NoPossibleResults {
      uaUserManager = new UnauthenticatedAccessUserManager(ctx);

      // Without the federated sessions privilege, restrict the query to folders with desktop view.
      if (!PermissionUtil.checkPrivilege(ctx, AdminPrivilege.FEDERATED_SESSIONS_VIEW)) {
         // Combines the current filter with a folder condition on the session folder DN for
         // DESKTOP_VIEW; the result replaces the context's filter.
         AttrFilter filterWithFolders =
            PermissionUtil.addFolderPrivilegeToFilter(ctx, AdminPrivilege.DESKTOP_VIEW,
                                                      SessionEntityDefinition.CommonSessionAttrDefn.SESSION_FOLDER_DN,
                                                      ctx.getFilter(),
                                "Insufficient permission to query any sessions");
         ctx.setFilter(filterWithFolders);
      }
   }

   // Returns null for sessions that are not valid.
   @Override
   protected Session.SessionLocalSummaryView buildResult(QueryContext ctx,
                                                         DALObjectStore.DALPartialObject po) {

      // The validity check is applied only while the session live object store is enabled; when it
      // is disabled every record is converted.
      if (!com.vmware.vdi.vlsi.server.resources.SessionUtil.isSessionLiveObjectStoreDisabled()) {
         if (!com.vmware.vdi.vlsi.server.resources.SessionUtil.isValidSession(po)) {
            return null;
         }
      }

      Session.SessionLocalSummaryView view = new Session.SessionLocalSummaryView();
      SESSION_UTIL.read(view, SessionEntityDefinition.CLASSIC_SESSION_ENTITY, po);

      // The null check keeps views from being updated before setup has created the manager; a null
      // unauthenticated flag counts as false.
      if (uaUserManager != null && BooleanUtils.isTrue(view.getSessionData().getUnauthenticated())) {
         uaUserManager.updateUserNameforUnauthenticatedSession(view.getSessionData()
               .getSessionType(), view.getReferenceData().getBrokerUser(), view.getNamesData());
      }

      return view;
   }
}
