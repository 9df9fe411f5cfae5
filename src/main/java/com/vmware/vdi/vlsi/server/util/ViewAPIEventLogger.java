package com.vmware.vdi.vlsi.server.util;

import com.vmware.vdi.common.winauth.UserContext;
import com.vmware.vdi.common.winauth.WinAuthException;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.client.EventLogger;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventModule;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.server.ChangeDescription;
import com.vmware.vdi.vlsi.server.ServerUtil;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.EntityIdX;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;

import java.util.Base64;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class wraps the functionality of EventLogger to enable easier logging of events.
 */
public class ViewAPIEventLogger extends EventLogger {

   /* To be used when the app cannot compute the object name */
   public static final String UNKNOWN = "(unknown)"; //$NON-NLS-1$

   /**
    * Change kinds for addChangeInfo. toString gives the constant name, e.g. "MODIFY", and that is
    * the text the event carries.
    */
   public enum ChangeType {
      ADD,
      MODIFY,
      REMOVE
   }

   /**
    * Creates the event and adds all the common attributes: user context and module.
    *
    * @param type The type of the event to create
    * @param ctx The VDI context
    *
    * @return The created event, with some properties already set.
    */
   public Event create(EventType type, ViewAPIContext ctx) {
      Event e = setupEvent(type, null);
      addUserContext(e, ctx);
      e.put(EventAttribute.PROP_MODULE, EventModule.Vlsi.name());
      return e;
   }

   /**
    * Creates the event and adds the attributes.
    */
   public void createAndSend(EventType type, ViewAPIContext ctx, Map<EventAttribute, ?> attributes) {
      Event e = create(type, ctx);
      if (attributes != null) {
         // The map is added after create, so a caller value replaces the user or module attribute
         // under the same key.
         addAll(e, attributes);
      }
      send(e);
   }

   /**
    * Sends one event per change. Each event carries the common attributes plus that change's name,
    * new value and change type. An empty list sends nothing.
    */
   public void createAndSendChanges(EventType type,
                                    ViewAPIContext ctx,
                                    Map<EventAttribute, ?> commonAttrs,
                                    List<ChangeDescription> changes) {

      // One map is reused for every change. The three change keys are overwritten on each pass, so
      // no value from an earlier change carries over. A common attribute under any of those keys
      // is replaced. commonAttrs and changes must not be null.
      Map<EventAttribute, Object> attributes = new EnumMap<EventAttribute, Object>(EventAttribute.class);
      attributes.putAll(commonAttrs);

      for (ChangeDescription change : changes) {
         attributes.put(EventAttribute.PROP_ATTR_NAME, change.getName());
         // Access group values arrive as ids, so the event shows the decoded name instead, or null
         // when the id has an unexpected shape.
         if (change.getName().equalsIgnoreCase("data.accessGroup")
                 || change.getName().equalsIgnoreCase("base.accessGroup")) {
            attributes.put(EventAttribute.PROP_ATTR_VALUE_NEW, getAccessGroupName(change.getNewValue()));
         } else {
            attributes.put(EventAttribute.PROP_ATTR_VALUE_NEW, change.getNewValue());
         }
         attributes.put(EventAttribute.PROP_ATTR_CHANGE_TYPE, change.getChangeType().name());
         createAndSend(type, ctx, attributes);
      }
   }

   /**
    * Expects exactly three slash-separated segments, where the third is Base64 of "key=value", and
    * returns the value. A third segment encoding "cn=Root" gives "Root". A trailing slash leaves
    * two segments, because split drops trailing empty strings, and this returns null. A decoded
    * name with a second '=' also returns null. The third segment must be valid Base64, or the
    * decoder throws IllegalArgumentException.
    */
   private static String getAccessGroupName(String id) {
      if (id != null) {
         // In-cases field does not have value.
         String[] parts = id.split("/");
         if (parts.length == 3 && parts[2] != null) {
            String name = new String(Base64.getDecoder().decode(parts[2]));
            if (name != null) {
               String[] nameParts = name.split("=");
               if (nameParts.length == 2 && nameParts[1] != null) {
                  return nameParts[1];
               }
            }
         }
      }
      return null;
   }

   public void createAndSendChanges(EventType type, ViewAPIContext ctx, List<ChangeDescription> changes) {
      Map<EventAttribute, String> commonAttrs = Collections.emptyMap();
      createAndSendChanges(type, ctx, commonAttrs, changes);
   }

   /**
    * For each change in the diff, creates and sends one event.
    */
   public <T> void createAndSendChanges(EventType type, ViewAPIContext ctx,
                                        Map<EventAttribute,?> commonAttrs, ServerUtil<T> util, T oldValue, T newValue) {

      createAndSendChanges(type, ctx, commonAttrs,
              util.diff(oldValue, newValue));
   }

   /**
    * For each change in the diff, creates and sends one event.
    */
   public <T> void createAndSendChanges(EventType type, ViewAPIContext ctx,
                                        ServerUtil<T> util, T oldValue, T newValue) {

      createAndSendChanges(type, ctx,
              util.diff(oldValue, newValue));
   }

   /**
    * Extracts the user context information from the VDI context and adds it into the event.
    * If there is no user context, nothing is added.
    *
    * @param e The event to which the information needs to be added
    * @param ctx The VDI context
    */
   public void addUserContext(Event e, ViewAPIContext ctx) {
      UserContext user = null;
      if ((ctx != null) && (ctx.getVDIContext() != null)) {
         user = ctx.getVDIContext().getUserContext();
      }
      if ((user != null) && (e != null)) {
         // An event that already has a display user keeps its existing user attributes.
         if (!e.containsKey(EventAttribute.PROP_USER_DISPLAY)) {
            // If the SID lookup throws, neither attribute is set. If only the display name lookup
            // throws, the SID stays set without a display name.
            try {
               String userSID = user.getUserSID();
               e.put(EventAttribute.PROP_USER_SID, userSID);
               e.put(EventAttribute.PROP_USER_DISPLAY, user.getUserDisplayName());
            } catch (WinAuthException ex) {
               // ignore
            }
         }
      }
   }

   /**
    * Adds necessary attributes that describes the change into an event.
    *
    * @param event The event to which to the attributes need to be added
    * @param name The name of the attribute that has changed
    * @param newValue The new value of the attribute
    */
   public void addChangeInfo(Event event, ChangeType type, String name, String newValue) {
      // A null event is ignored, so callers need not check the result of event creation.
      if (event == null) {
         return;
      }
      event.put(EventAttribute.PROP_ATTR_CHANGE_TYPE, type.toString());
      event.put(EventAttribute.PROP_ATTR_NAME, name);
      event.put(EventAttribute.PROP_ATTR_VALUE_NEW, newValue);
   }

   /**
    * Creates the attributes necessary for identifying a desktop.
    *
    * @param desktopIdX The desktop ID object from which to extract the desktop ID
    * @param displayName The desktop name to display
    * @return A map with the desktop ID and display name attributes
    */
   public Map<EventAttribute, String> getDesktopAttributes(DesktopIdX desktopIdX, String displayName) {
      // HashMap keeps null values. With a null desktopIdX, the View API id key is absent and the
      // desktop id is stored as null. The display then falls back to displayName, or to the
      // internal id when displayName is null.
      Map<EventAttribute, String> retVal = new HashMap<>();
      String legacyId = null;
      if (desktopIdX != null) {
         legacyId = desktopIdX.getInternalId();
         retVal.put(EventAttribute.PROP_VIEW_API_DESKTOP_ID, desktopIdX.getId());
      }
      retVal.put(EventAttribute.PROP_DESKTOP_ID, legacyId);
      retVal.put(EventAttribute.PROP_DESKTOP_DISPLAY, displayName == null ? legacyId : displayName);
      return retVal;
   }

   /**
    * Creates the attributes necessary for identifying a farm.
    *
    * @param farmIdx The farm ID object from which to extract the farm ID
    * @param displayName The farm name to display
    * @return A map with farm id and display name attributes
    */
   public Map<EventAttribute, String> getFarmAttributes(FarmIdX farmIdx, String displayName) {

      // Same rules as the DesktopIdX variant. With a null farmIdx, the View API farm id key is
      // absent and the farm id is stored as null.
      Map<EventAttribute, String> retVal = new HashMap<>();
      String internalId = null;
      if (farmIdx != null) {
         internalId = farmIdx.getInternalId();
         retVal.put(EventAttribute.PROP_VIEW_API_FARM_ID, farmIdx.getId());
      }
      retVal.put(EventAttribute.PROP_FARM_ID, internalId);
      retVal.put(EventAttribute.PROP_FARM_DISPLAY_NAME, displayName == null ? internalId : displayName);
      return retVal;
   }

   /**
    * Creates the attributes necessary for identifying a desktop.
    * Tips: if you have already the DesktopIdX, call the version that takes that argument
    * Doesn't throw any exception, instead using UNKNOWN
    *
    * @param desktopId The desktop ID from which the desktop ID and DALObject ID will be obtained
    * @param po The partial object obtained from DAL. Can be null, in this case UNKNOWN is used
    * @param displayNameAttr The display name attribute
    *
    * @return A EnumMap with the desktop ID and display name attributes
    */
   public Map<EventAttribute, Object> getDesktopAttributes(DesktopId desktopId,
                                                           DALObjectStore.DALPartialObject po,
                                                           AttrDefn<String> displayNameAttr) {
      // Unlike the DesktopIdX variant, every key is always present. UNKNOWN is used for a null id
      // or partial object, and the display falls back to the object id when the name attribute is
      // null.
      Map<EventAttribute, Object> retVal = new EnumMap<EventAttribute, Object>(EventAttribute.class);
      retVal.put(EventAttribute.PROP_VIEW_API_DESKTOP_ID, getId(desktopId));
      if (po == null) {
         retVal.put(EventAttribute.PROP_DESKTOP_ID, UNKNOWN);
         retVal.put(EventAttribute.PROP_DESKTOP_DISPLAY, UNKNOWN);
      } else {
         String legacyId = po.getObjectId();
         retVal.put(EventAttribute.PROP_DESKTOP_ID, legacyId);
         String displayName = po.get(displayNameAttr);
         retVal.put(EventAttribute.PROP_DESKTOP_DISPLAY, displayName == null ? legacyId : displayName);
      }
      return retVal;
   }

   /**
    * Creates the attributes necessary for identifying a farm.
    * Tips: if you have already the FarmIdX, call the version that takes that argument
    * Doesn't throw any exception, instead using UNKNOWN
    *
    * @param farmId The farm ID from which the farm ID and DALObject ID will be obtained
    * @param po The partial object obtained from DAL, can be null, in this case UNKNOWN is used
    * @param displayNameAttr The display name attribute
    *
    * @return A EnumMap with the farm ID and display name attributes
    */
   public Map<EventAttribute, Object> getFarmAttributes(FarmId farmId,
                                                        DALObjectStore.DALPartialObject po,
                                                        AttrDefn<String> displayNameAttr) {

      // Same fallbacks as the DesktopId variant above.
      Map<EventAttribute, Object> retVal = new EnumMap<>(EventAttribute.class);
      retVal.put(EventAttribute.PROP_VIEW_API_FARM_ID, getId(farmId));
      if (po == null) {
         retVal.put(EventAttribute.PROP_FARM_ID, UNKNOWN);
         retVal.put(EventAttribute.PROP_FARM_DISPLAY_NAME, UNKNOWN);
      } else {
         String legacyId = po.getObjectId();
         retVal.put(EventAttribute.PROP_FARM_ID, legacyId);
         String displayName = po.get(displayNameAttr);
         retVal.put(EventAttribute.PROP_FARM_DISPLAY_NAME, displayName == null ? legacyId : displayName);
      }
      return retVal;
   }

   /**
    * Adds all attributes from the map into an event.
    * TODO: see if this can be handled by the eventing framework
    */
   public static void addAll(Event event, Map<EventAttribute, ?> attributes) {
      // Entries are copied one by one, so the event keeps no reference to the map. Later changes
      // to the map do not reach an event already built.
      for ( Map.Entry<EventAttribute, ?> entry : attributes.entrySet() ) {
         event.put(entry.getKey(), entry.getValue());
      }
   }

   /**
    * Extracts the name of an object from the corresponding PartialObject
    * Doesn't throw any exception, instead using UNKNOWN
    *
    * @param po The partial object from which to get the name
    * @param nameAttr The attribute definition for extracting the name
    *
    * @return The name of the object
    */
   public static String getName(DALObjectStore.DALPartialObject po, AttrDefn<String> nameAttr) {
      if (po == null) {
         return UNKNOWN;
      }
      String name = po.get(nameAttr);
      if (name == null) {
         return UNKNOWN;
      }
      return name;
   }

   /**
    * Returns the id of the object from an EntityId, doesn't throw any exceptions, without any log messages
    *
    * @param id The EntityId to use for getting the Object ID
    *
    * @return The ID of the object
    */
   public static String getId(EntityId id) {
      // Only a null id maps to UNKNOWN. Otherwise the id's own value is returned unchanged.
      return (id == null) ? UNKNOWN : id.getId();
   }

   /**
    * Extracts the id of an object from the corresponding PartialObject
    * Doesn't throw any exception, instead using UNKNOWN
    *
    * @param po The partial object from which to get the id
    * @param idAttr The EntityId attribute definition for extracting the id
    *
    * @return The ID of the object
    */
   public static String getId(DALObjectStore.DALPartialObject po,
                              AttrDefn<? extends EntityId> idAttr) {
      if (po == null) {
         return UNKNOWN;
      }

      // An object without the id attribute set also yields UNKNOWN, through getId(EntityId).
      return getId(po.get(idAttr));
   }

   public static String getInternalId(EntityIdX idX) {
      // Only a null idX maps to UNKNOWN. The internal id is returned unchanged.
      return (idX == null) ? UNKNOWN : idX.getInternalId();
   }
}
