/*
 * Adapts a stored Set<String> attribute so it can be read and written as a String[], with null
 * passing through unchanged in both directions.
 */
package com.solbevo.vdi.vlsi.server.utils.advanced;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.transform.AbstractSingleAttrTransform;
import com.solbevo.vdi.vlsi.server.util.Util;

import java.util.Set;

class StringSetToArrayTransform extends
AbstractSingleAttrTransform<String[], Set<String>> {

    public StringSetToArrayTransform(AttrDefn<Set<String>> orig) {
        super(orig);
    }

    @Override
    protected String[] get(Set<String> orig) {
        if (orig == null) {
            return null;
        }

        // The array order follows the set's iteration order.
        return orig.toArray(new String[orig.size()]);
    }

    @Override
    protected Set<String> update(String[] vals, Set<String> orig) {
        if (vals == null) {
            return null;
        }

        // The existing set is ignored; the new value is built only from vals.
        return Util.asSet(vals);
    }
}
