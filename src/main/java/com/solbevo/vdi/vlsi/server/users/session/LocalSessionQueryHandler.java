/*
 * Serves local session queries over the classic session entity, returning SessionLocalSummaryView
 * results. setup runs per query and narrows the DAL filter to the caller's permitted folders
 * unless the caller may view federated sessions. buildResult then turns each stored object into a
 * view, dropping sessions judged invalid.
 */
package com.solbevo.vdi.vlsi.server.users.session;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.vlsi.binding.vdi.users.Session;
import com.solbevo.vdi.vlsi.server.query.DALQueryHandler;
import com.solbevo.vdi.vlsi.server.users.UnauthenticatedAccessUserManager;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.vdi.users.SessionUtil;

import org.apache.commons.lang3.BooleanUtils;

public class LocalSessionQueryHandler
   extends DALQueryHandler<Session.SessionLocalSummaryView>
{

   private static final SessionUtil.SessionLocalSummaryViewUtil SESSION_UTIL =
      new SessionUtil.SessionLocalSummaryViewUtil();

   private UnauthenticatedAccessUserManager uaUserManager;

   public LocalSessionQueryHandler() {
      super(SESSION_UTIL, SessionEntityDefinition.CLASSIC_SESSION_ENTITY);
   }

   @Override
   protected void setup(DALQueryHandler.QueryContext ctx) throws DALQueryHandler.NoPossibleResults {
      // Created before the privilege check so that buildResult can fix unauthenticated user names
      // on both the full-access and the folder-limited path.
      this.uaUserManager = new UnauthenticatedAccessUserManager(ctx);
      if(PermissionUtil.checkPrivilege(ctx, AdminPrivilege.FEDERATED_SESSIONS_VIEW )) {
         return; // Full access
      }
      //if a user does not have the federated session view privilege, they must only get back sessions from folders
      //which they can access.  To do this we take the users folder permissions for the DESKTOP_VIEW privilege and
      //apply them as a filter
      AttrFilter filterWithFolders = PermissionUtil.addFolderPrivilegeToFilter(
         ctx, 
         AdminPrivilege.DESKTOP_VIEW,
         SessionEntityDefinition.CommonSessionAttrDefn.SESSION_FOLDER_DN, 
         ctx.getFilter(),
         "Insufficient permission to query any sessions"
      );
      ctx.setFilter(filterWithFolders);
   }

   @Override
   protected Session.SessionLocalSummaryView buildResult(DALQueryHandler.QueryContext ctx, DALObjectStore.DALPartialObject po) {
      // Validity is checked only while the live object store is enabled. Returning null drops the
      // object from the results.
      if(!com.solbevo.vdi.vlsi.server.resources.SessionUtil.isSessionLiveObjectStoreDisabled()
      && !com.solbevo.vdi.vlsi.server.resources.SessionUtil.isValidSession(po)) {
         return null;
      }
      Session.SessionLocalSummaryView view = new Session.SessionLocalSummaryView();
      SESSION_UTIL.read(view, SessionEntityDefinition.CLASSIC_SESSION_ENTITY, po);
      // The null check covers a buildResult call made without a prior setup.
      if (this.uaUserManager != null
      && BooleanUtils.isTrue(view.getSessionData().getUnauthenticated())) {
         uaUserManager.updateUserNameforUnauthenticatedSession(view.getSessionData().getSessionType(), view.getReferenceData().getBrokerUser(), view.getNamesData());
      }
      return view;
   }

}
