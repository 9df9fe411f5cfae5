/*
 * Builds and sends View API audit events. create stamps an event with the caller's user and the
 * Vlsi module, createAndSend adds extra attributes and sends it, and createAndSendChanges sends
 * one event per attribute change, taken from an explicit list or from a ServerUtil diff of old and
 * new values. The static and instance helpers build desktop and farm attribute maps and fall back
 * to UNKNOWN or the internal id when an object, id or name is missing.
 */
package com.solbevo.vdi.vlsi.server.util;

import com.solbevo.vdi.common.winauth.UserContext;
import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventModule;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.FarmId;
import com.solbevo.vdi.vlsi.server.ChangeDescription;
import com.solbevo.vdi.vlsi.server.ServerUtil;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.DesktopIdX;
import com.solbevo.vdi.vlsi.server.entity.EntityIdX;
import com.solbevo.vdi.vlsi.server.entity.FarmIdX;

import java.util.Base64;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewAPIEventLogger extends EventLogger {

    public enum ChangeType {
        ADD,
        MODIFY,
        REMOVE
    }

    /**
     * Written into events in place of a missing object, id or name by the getId, getName,
     * getInternalId and DALPartialObject-based attribute helpers.
     */
    public static final String UNKNOWN = "(unknown)";

    public Event create(EventType type, ViewAPIContext ctx) {
        // User context is added before the module attribute, and createAndSend applies caller
        // attributes only after both are set.
        Event e = setupEvent(type, null);
        addUserContext(e, ctx);
        e.put(EventAttribute.PROP_MODULE, EventModule.Vlsi.name());
        return e;
    }

    public void createAndSend(EventType type, ViewAPIContext ctx, Map<EventAttribute, ?> attributes) {
        Event e = create(type, ctx);
        if (attributes != null) {
            // A null map is allowed and simply sends the event with only the user and module
            // attributes.
            addAll(e, attributes);
        }
        send(e);
    }

    public void createAndSendChanges(EventType type, ViewAPIContext ctx, Map<EventAttribute, ?> commonAttrs, List<ChangeDescription> changes) {
        // One EnumMap is reused for every change: the three change keys are overwritten on each
        // pass while the common attributes stay, so each sent event carries the common attributes
        // plus exactly one change; an empty change list sends nothing, and commonAttrs must be
        // non-null because EnumMap.putAll rejects null.
        Map<EventAttribute, Object> attributes = new EnumMap<>(EventAttribute.class);
        attributes.putAll(commonAttrs);
        for (ChangeDescription change : changes) {
            attributes.put(EventAttribute.PROP_ATTR_NAME, change.getName());
            // Access group values are ids, so the readable group name is logged instead; the name
            // match ignores case.
            if (change.getName().equalsIgnoreCase("data.accessGroup") || change.getName().equalsIgnoreCase("base.accessGroup")) {
                attributes.put(EventAttribute.PROP_ATTR_VALUE_NEW, getAccessGroupName(change.getNewValue()));
            } else {
                attributes.put(EventAttribute.PROP_ATTR_VALUE_NEW, change.getNewValue());
            }
            attributes.put(EventAttribute.PROP_ATTR_CHANGE_TYPE, change.getChangeType().name());
            createAndSend(type, ctx, attributes);
        }
    }

    // The third '/'-separated segment of the id is Base64 of "key=name"; returns the name part.
    private static String getAccessGroupName(String id) {
        if (id != null) {
            String[] strArr = id.split("/");
            // Anything other than exactly three segments yields null. For example, "a/b/c" passes,
            // while "a/b" or "a/b/c/d" do not.
            if (strArr.length == 3 && strArr[2] != null) {
                // Base64.getDecoder throws IllegalArgumentException on input that is not valid
                // Base64, and the bytes are read with the platform default charset.
                String name = new String(Base64.getDecoder().decode(strArr[2]));
                if (name != null) {
                    String[] arr = name.split("=");
                    // A decoded value with no '=' or with more than one '=' splits into other than
                    // two parts and returns null.
                    if (arr.length == 2 && arr[1] != null) {
                        return arr[1];
                    }
                }
            }
        }

        return null;
    }

    public void createAndSendChanges(EventType type, ViewAPIContext ctx, List<ChangeDescription> changes) {
        // Passes an empty map so the general overload's putAll has a non-null source.
        Map<EventAttribute, String> commonAttrs = Collections.emptyMap();
        createAndSendChanges(type, ctx, commonAttrs, changes);
    }

    public <T> void createAndSendChanges(EventType type, ViewAPIContext ctx, Map<EventAttribute, ?> commonAttrs, ServerUtil<T> util, T oldValue, T newValue) {
        // util.diff turns the old and new values into the ChangeDescription list, which is then
        // sent one event per entry.
        createAndSendChanges(type, ctx, commonAttrs, util.diff(oldValue, newValue));
    }

    public <T> void createAndSendChanges(EventType type, ViewAPIContext ctx, ServerUtil<T> util, T oldValue, T newValue) {
        createAndSendChanges(type, ctx, util.diff(oldValue, newValue));
    }

    public void addUserContext(Event e, ViewAPIContext ctx) {
        UserContext user = null;
        if ((ctx != null) && (ctx.getVDIContext() != null)) {
            user = ctx.getVDIContext().getUserContext();
        }

        // An event that already has a user display name keeps its existing user info, so an
        // explicit user set earlier is not replaced by the caller's context.
        if (user == null || e == null || e.containsKey(EventAttribute.PROP_USER_DISPLAY)) {
            return;
        }

        try {
            String userSID = user.getUserSID();
            // If getUserSID throws, neither attribute is added. If only getUserDisplayName throws,
            // the SID stays without a display name.
            e.put(EventAttribute.PROP_USER_SID, userSID);
            e.put(EventAttribute.PROP_USER_DISPLAY, user.getUserDisplayName());
        } catch (WinAuthException e1) {
        }
    }

    public void addChangeInfo(Event event, ChangeType type, String name, String newValue) {
        if (event == null) {
            return;
        }

        // For ChangeType, toString gives the constant name (ADD, MODIFY, REMOVE), the same form
        // createAndSendChanges gets from name().
        event.put(EventAttribute.PROP_ATTR_CHANGE_TYPE, type.toString());
        event.put(EventAttribute.PROP_ATTR_NAME, name);
        event.put(EventAttribute.PROP_ATTR_VALUE_NEW, newValue);
    }

    public Map<EventAttribute, String> getDesktopAttributes(DesktopIdX desktopIdX, String displayName) {
        final Map<EventAttribute, String> retVal = new HashMap<> ();

        String legacyId = null;
        if (desktopIdX != null) {
            legacyId = desktopIdX.getInternalId();
            retVal.put(EventAttribute.PROP_VIEW_API_DESKTOP_ID, desktopIdX.getId());
            // Pool details are looked up by the desktop's internal id. If no pool is found, only
            // the View API id, display, and pod attributes are set.
            PoolInformation poolInformation = DesktopTracker.getInstance().getPoolInformationByCn(desktopIdX.getInternalId());
            if (null!=poolInformation) {
                retVal.put(EventAttribute.PROP_POOL_ID, poolInformation.getDesktopPoolObjectGUID());
                retVal.put(EventAttribute.PROP_DESKTOP_ID, poolInformation.getName());
                retVal.put(EventAttribute.PROP_CLOUD_MANAGED, String.valueOf(poolInformation.isCloudManaged()));
                retVal.put(EventAttribute.PROP_POOL_TYPE, poolInformation.isFarm() ? "Farm" : "Desktop");
            }
        }
        // The display falls back to the internal id. With both desktopIdX and displayName null,
        // the HashMap holds a null display value.
        retVal.put(EventAttribute.PROP_DESKTOP_DISPLAY, displayName == null ? legacyId : displayName);
        // The pod id is added whether or not a desktop id was given.
        retVal.put(EventAttribute.PROP_POD_ID, DesktopTracker.getInstance().getClusterGuid());
        return retVal;
    }

    public Map<EventAttribute, String> getFarmAttributes(FarmIdX farmIdx, String displayName) {
        final Map<EventAttribute, String> retVal = new HashMap<> ();

        String internalId = null;
        if (farmIdx != null) {
            internalId = farmIdx.getInternalId();
            retVal.put(EventAttribute.PROP_VIEW_API_FARM_ID, farmIdx.getId());                 
        }
        // Put even when farmIdx is null, so the key is present with a null value rather than
        // absent.
        retVal.put(EventAttribute.PROP_FARM_ID, internalId);
        retVal.put(EventAttribute.PROP_FARM_DISPLAY_NAME, displayName == null ? internalId : displayName);

        return retVal;
    }

    public Map<EventAttribute, Object> getDesktopAttributes(DesktopId desktopId, DALObjectStore.DALPartialObject po, AttrDefn<String> displayNameAttr) {
        final Map<EventAttribute, Object> retVal = new EnumMap<>(EventAttribute.class);
        retVal.put(EventAttribute.PROP_VIEW_API_DESKTOP_ID, getId(desktopId));
        // Without the partial object, both the legacy id and the display are UNKNOWN. The View API
        // id still comes from desktopId, or is UNKNOWN if that is null.
        if (po == null) {
            retVal.put(EventAttribute.PROP_DESKTOP_ID, UNKNOWN);
            retVal.put(EventAttribute.PROP_DESKTOP_DISPLAY, UNKNOWN);
        } else {
            String legacyId = po.getObjectId();
            retVal.put(EventAttribute.PROP_DESKTOP_ID, legacyId);
            String displayName = po.get(displayNameAttr);
            // A missing display-name attribute falls back to the object's legacy id rather than
            // UNKNOWN.
            retVal.put(EventAttribute.PROP_DESKTOP_DISPLAY, displayName == null ? legacyId : displayName);
        }

        return retVal;
    }

    public Map<EventAttribute, Object> getFarmAttributes(FarmId farmId, DALObjectStore.DALPartialObject po, AttrDefn<String> displayNameAttr) {
        final Map<EventAttribute, Object> retVal = new EnumMap<> (EventAttribute.class);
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
     * Copies every entry into the event, so later callers' values for a key replace earlier ones
     * as Event.put decides.
     */
    public static void addAll(Event event, Map<EventAttribute, ?> attributes) {
        for (Map.Entry<EventAttribute, ?> entry : attributes.entrySet()) {
            event.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Gives UNKNOWN both when the object is missing and when it lacks the name attribute, so
     * callers always get a non-null string.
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

    public static String getId(EntityId id) {
        return id == null ? UNKNOWN : id.getId();
    }

    /**
     * A present object whose id attribute is null also yields UNKNOWN, through getId(EntityId).
     */
    public static String getId(DALObjectStore.DALPartialObject po, AttrDefn<? extends EntityId> idAttr) {
        if (po == null) {
            return UNKNOWN;
        }
        return getId(po.get(idAttr));
    }

    public static String getInternalId(EntityIdX idX) {
        return idX == null ? UNKNOWN : idX.getInternalId();
    }
}
