// Stand-in for the vapi tagging service (no registry serves it): written from its callers.
package com.vmware.cis.tagging;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.std.DynamicID;

import java.util.List;

public interface TagAssociation extends Service {
   void attach(String tagId, DynamicID objectId);

   void detach(String tagId, DynamicID objectId);

   TagAssociationTypes.BatchResult attachTagToMultipleObjects(String tagId, List<DynamicID> objectIds);

   TagAssociationTypes.BatchResult detachTagFromMultipleObjects(String tagId, List<DynamicID> objectIds);

   List<String> listAttachedTags(DynamicID objectId);

   List<TagAssociationTypes.TagToObjects> listAttachedObjectsOnTags(List<String> tagIds);
}
