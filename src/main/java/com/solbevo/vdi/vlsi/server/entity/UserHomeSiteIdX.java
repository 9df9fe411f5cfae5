/*
 * Identifies a user's home site with a federated entity id of type "UserHomeSite" and provides a
 * single-attribute transform that maps a stored string object id to a UserHomeSiteId and back.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.transform.AbstractSingleAttrTransform;
import com.solbevo.vdi.vlsi.binding.vdi.entity.UserHomeSiteId;

public class UserHomeSiteIdX extends FederatedEntityIdX implements UserHomeSiteId {
    private static final long serialVersionUID = 1L;

    @Override
    protected String getEntityType() {
        return "UserHomeSite";
    }

    public UserHomeSiteIdX() {
    }

    public UserHomeSiteIdX(String internalId) {
        super(internalId);
    }

    public UserHomeSiteIdX(UserHomeSiteId userHomeSiteId) {
        super(userHomeSiteId);
    }

    public static class UserHomeSiteIdTransform extends AbstractSingleAttrTransform<UserHomeSiteId, String> {
        public UserHomeSiteIdTransform(AttrDefn<String> objectIdAttr) {
            super(objectIdAttr);
        }

        @Override
        protected UserHomeSiteId get(String objectId) {
            // A null stored value reads as no id.
            return objectId == null ? null : new UserHomeSiteIdX(objectId);
        }

        @Override
        protected String update(UserHomeSiteId entityId, String storedValue) {
            if (entityId == null) {
                return null;
            }

            UserHomeSiteIdX idX;
            if (entityId instanceof UserHomeSiteIdX) {
                idX = (UserHomeSiteIdX) entityId;
            } else {
                idX = new UserHomeSiteIdX(entityId);
            }

            return idX.getInternalId();
        }
    }
}
