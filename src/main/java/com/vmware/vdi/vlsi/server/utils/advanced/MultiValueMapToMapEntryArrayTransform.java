/*
 * Converts between a stored multi-valued string map and an array of single key/value MapEntry
 * objects, as a DAL attribute transform over a source attribute definition. get flattens each
 * key's set into one entry per value, and update regroups entries into a new map of sets. A null
 * input yields null in both directions.
 */
package com.vmware.vdi.vlsi.server.utils.advanced;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.transform.AbstractSingleAttrTransform;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Transforms an AttrDefn&lt;Map&lt;String, Set&lt;String&gt;&gt;&gt; into
 * AttrDefn&lt;MapEntry[]&gt;
 *
 */
class MultiValueMapToMapEntryArrayTransform extends AbstractSingleAttrTransform<MapEntry[], Map<String, Set<String>>> {

    /**
     * Constructor.
     *
     * @param sourceDefn the AttrDefn&lt;Map&lt;String, Set&lt;String&gt;&gt;&gt; source to transform
     */
    public MultiValueMapToMapEntryArrayTransform(final AttrDefn<Map<String, Set<String>>> sourceDefn) {
        super(sourceDefn);
    }

    /**
     * Flattens the map. Example: {"a":{"x","y"}} gives two entries, a=x and a=y. Order follows the
     * map's and sets' iteration, and an empty map gives an empty array.
     */
    @Override
    protected MapEntry[] get(final Map<String, Set<String>> multiValueStringMap) {
        if (multiValueStringMap == null) {
            return null;
        }

        final List<MapEntry> retValList = new ArrayList<>();
        for (final Map.Entry<String, Set<String>> multiValueStringMapEntry : multiValueStringMap.entrySet()) {
            for (final String value : multiValueStringMapEntry.getValue()) {
                final MapEntry mapEntry = new MapEntry();
                mapEntry.setKey(multiValueStringMapEntry.getKey());
                mapEntry.setValue(value);
                retValList.add(mapEntry);
            }
        }
        return retValList.toArray(new MapEntry[retValList.size()]);
    }

    /**
     * Builds the map purely from the given entries. Entries with an empty or null key or a null
     * value are skipped, and values are stored through toString. Example: [a=1, a=1, ""=2, b=null]
     * becomes {a={"1"}}, because the duplicate collapses in the set.
     */
    @Override
    protected Map<String, Set<String>> update(final MapEntry[] mapEntries,
         final Map<String, Set<String>> inputMultiValueStringMap) {
        if (mapEntries == null) {
            return null;
        }

        final Map<String, Set<String>> retVal = new HashMap<>();
        for (final MapEntry mapEntry : mapEntries) {
            final String key = mapEntry.getKey();
            if (StringUtils.isEmpty(key)) {
                continue;
            }

            final Object value = mapEntry.getValue();
            if (value == null) {
                continue;
            }

            // Non-string values are converted, so an Integer 1 and the string "1" under the same
            // key collapse into one value.
            final String stringValue = value.toString();
            Set<String> valueSet = retVal.get(key);
            if (valueSet == null) {
                valueSet = new HashSet<>();
                retVal.put(key, valueSet);
            }
            valueSet.add(stringValue);
        }
        return retVal;
    }
}
