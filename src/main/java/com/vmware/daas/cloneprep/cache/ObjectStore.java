/*
 * Base for the per-type cache stores that fetch managed-object properties from VC and apply them
 * to cached objects. Each store declares its VC type and optional basic and extended property
 * names, and the constructor combines these with the core properties into two fixed path sets. A
 * refresh picks one of those sets, has the cache manager fetch the properties, and hands the
 * returned content to the subclass's handleObject. The shared handlers copy core properties onto a
 * cached object's core bean by reflection, after checking their types.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.SafeConcurrentHashMap;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.PropertySpec;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;

public abstract class ObjectStore {
    protected static final CPLogger log = new CPLogger(ObjectStore.class);

    /**
     * Each constant ties a VC property name to the bean property it sets on the cached object's
     * core, the type it must have, and a transform applied to the raw value first.
     */
    private enum CORE_PROPS {
        NAME("name", String.class, "name"),
        PARENT("parent", CachedObject.ParentAttr.class, "parentAttr", new Util.Transformable<Object, CachedObject.ParentAttr>() {
            @Override
            public CachedObject.ParentAttr transform(Object param) {
                // The parent arrives as a managed object reference and is stored as its value and
                // type pair.
                ManagedObjectReference mor = (ManagedObjectReference)param;
                return new CachedObject.ParentAttr(mor.getValue(), mor.getType());
            }});

        private String val;
        private Class<?> clazz;
        private String propName;
        private Util.Transformable<Object, ?> trans;

        CORE_PROPS(String val, Class<?> clazz, String propName) {
            this(val, clazz, propName, Util.NO_TRANSFORM);
        }

        CORE_PROPS(String val, Class<?> clazz, String propName, Util.Transformable<Object, ?> tr) {
            this.val = val;
            this.clazz = clazz;
            this.propName = propName;
            this.trans = tr;
        }
    }

    /**
     * Keyed by VC property name, such as "name" or "parent", so handleParentProperty can find a
     * constant directly from a returned property.
     */
    private static Map<String, CORE_PROPS> CORE_PROPS_MAP = new SafeConcurrentHashMap<>();

    static {
        for (CORE_PROPS prop :  CORE_PROPS.values()) {
            CORE_PROPS_MAP.put(prop.val, prop);
        }
    }

    private String[] basicPathSet;
    private String[] extendedPathSet;

    protected final CacheManager cm;

    public ObjectStore(CacheManager cm) {
        this.cm = cm;

        // The extended set is built from the same list after the basic one, so it always contains
        // every basic path. A store with no extra properties ends up with both sets holding just
        // the two core names. The overridden list getters run during this base constructor, before
        // subclass fields are initialized, so they must not depend on subclass instance state.
        List<String> propsList = new LinkedList<>();
        propsList.addAll(CORE_PROPS_MAP.keySet());
        propsList.addAll(getBasicPropsList());
        basicPathSet = propsList.toArray(new String[propsList.size()]);
        propsList.addAll(getExtendedPropsList());
        extendedPathSet = propsList.toArray(new String[propsList.size()]);
    }

    protected PropertySpec getBasicPropertySpec() {
        PropertySpec ps = new PropertySpec();
        // Setting all to false limits the request to the listed paths for this store's type.
        ps.setAll(false);
        ps.setType(getType());
        ps.getPathSet().addAll(Arrays.asList(basicPathSet));
        return ps;
    }

    protected String[] getBasicPathSet() {
        return basicPathSet;
    }

    public String[] getExtendedPathSet() {
        return extendedPathSet;
    }

    /**
     * Get basic properties, overriding classes should override this method (along with super’s set) to add on its own basic proeprties
     */
    protected Collection<String> getBasicPropsList() {
        return Collections.emptyList();
    }

    /**
     * Get extended properties, overriding classes should override this method (along with super’s set) to add on its own extended proeprties
     */
    protected Collection<String> getExtendedPropsList() {
        return Collections.emptyList();
    }

    protected abstract String getType();

    protected void handleParentProperty(CachedObject co, DynamicProperty dProp) {
        if (CORE_PROPS_MAP.containsKey(dProp.getName())) {
            CORE_PROPS prop = CORE_PROPS_MAP.get(dProp.getName());
            // The raw value is transformed before the type check in setAttribute, so the check
            // applies to the transformed value, for example ParentAttr rather than a managed
            // object reference.
            setAttribute(co.core, prop.propName, prop.clazz, prop.trans.transform(dProp.getVal()));
        } else {
            log.warn("Unknown property type " + dProp.getName()+". Ignoring.");
        }
    }

    protected void setAttribute(Object obj, String propName, Class<?> clazz, Object val) {
        try {
            // A null value passes the check and is written as null. A value of the wrong type is
            // logged and skipped, so the previous value stays in place.
            if (val != null && !clazz.isAssignableFrom(val.getClass())) {
                log.warn("Current property type: "+ val.getClass().getName() +
                        " for "+propName+" is not correct property type: "+clazz.getName()+". Ignoring.");
            } else {
                BeanUtils.setProperty(obj, propName, clazz.cast(val));
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            // Reflection failures are routed to Assert.fail rather than being returned as an
            // error.
            Assert.fail("Unable to set " + propName, e);
        }
    }

    protected abstract CachedObject handleObject(ObjectContent obj);

    public abstract CachedObject refreshObject(String moid, boolean extended)
        throws CPVcSubsystemException, CPVcException;

    protected CachedObject refreshObject(ManagedObjectReference moRef, boolean extended)
        throws CPVcSubsystemException, CPVcException {
        // Extended refreshes request basic plus extended paths, while basic refreshes request only
        // the core and basic paths.
        String[] pathSet = extended ? getExtendedPathSet() : getBasicPathSet();
        ObjectContent obj = cm.populateProperties(moRef, pathSet);
        return handleObject(obj);
    }

    public CachedObject getObject(String type, String moid)
            throws CPVcSubsystemException, CPVcException {
        // Delegates to the cache manager so callers can look up objects of any type, not only this
        // store's type.
        return cm.getObject(type, moid);
    }
}
