/*
 * Translates a client QueryFilter tree into the data layer's AttrFilter tree, and checks sort
 * members, for one entity definition. Each leaf looks up its member name in the entity definition
 * and converts its value through serverUtil.checkForQuery. The runtime type of the converted value
 * then picks the AttrFilter form: string values compare case-insensitively, collections of strings
 * use the ignore-case collection variants, and other values compare exactly. And, Or and Not
 * recurse into their children, so a leaf that fails anywhere in the tree aborts the whole build
 * with a fault.
 */
package com.solbevo.vdi.vlsi.server.query;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.binding.vdi.query.QueryFilter;
import com.solbevo.vdi.vlsi.server.ServerUtil;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class DALQueryUtils {

    /**
     * Classes a sort member may have; canSortType accepts any type assignable to an entry, so a
     * subclass of Calendar qualifies.
     */
    private static final Class<?>[] SORT_BY_TYPES = {
        EntityId.class,
        String.class,
        Boolean.class,
        Byte.class,
        Short.class,
        Integer.class,
        Long.class,
        Calendar.class
    };

    private final DALEntityDefinition entityDefinition;
    private final ServerUtil<?> serverUtil;

    public DALQueryUtils(DALEntityDefinition entityDefinition, ServerUtil<?> serverUtil) {
        this.entityDefinition = entityDefinition;
        this.serverUtil = serverUtil;
    }

    /**
     * A missing top-level filter means no filtering and yields null, whereas a null nested inside
     * And, Or or Not is rejected by buildAttrFilterInternal.
     */
    public AttrFilter buildAttrFilter(QueryFilter.Filter filter) {
        return (filter == null) ? null : buildAttrFilterInternal(filter);
    }

    private AttrFilter buildAttrFilterInternal(QueryFilter.Filter filter) {
        AttrFilter result;
        if (filter == null) {
            throw FaultUtil.createInvalidQuery("Subfilters cannot be null");
        }

        // Check for boolean operator filters
        if (filter instanceof QueryFilter.And) {
            // Children are converted in order, and the first child that fails aborts the whole
            // conjunction.
            result = AttrFilter.And(buildAttrFilters(((QueryFilter.And)filter).getFilters()));
        } else if (filter instanceof QueryFilter.Or) {
            result = AttrFilter.Or(buildAttrFilters(((QueryFilter.Or)filter).getFilters()));
        } else if (filter instanceof QueryFilter.Not) {
            result = AttrFilter.Not(buildAttrFilterInternal(((QueryFilter.Not)filter).getFilter()));

        // Check for simple comparison filters
        } else if (filter instanceof QueryFilter.Equals) {
            QueryFilter.Equals eqFilter = (QueryFilter.Equals) filter;
            result = buildEqualsFilter(eqFilter);
        } else if (filter instanceof QueryFilter.NotEquals) {
            QueryFilter.NotEquals neqFilter = (QueryFilter.NotEquals) filter;
            Object value = getValue(neqFilter.memberName, neqFilter.value);
            result = buildNotEqualsFilter(getAttrDefn(neqFilter.memberName), value);

        // Check for string and collection filters
        } else if (filter instanceof QueryFilter.StartsWith) {
            result = buildStartsWithFilter((QueryFilter.StartsWith) filter);
        } else if (filter instanceof QueryFilter.Contains) {
            result = buildContainsFilter((QueryFilter.Contains) filter);

        } else {
            throw FaultUtil.createInvalidQuery("Invalid filter type: %s", filter.getClass().getName());
        }
        return result;
    }

    /**
     * Returns a new list in the same order as the input array; an empty array produces an empty
     * list.
     */
    private List<AttrFilter> buildAttrFilters(QueryFilter.Filter[] filters) {
        List<AttrFilter> attrFilters = new ArrayList<>();
        for (QueryFilter.Filter filter : filters) {
            attrFilters.add(buildAttrFilterInternal(filter));
        }
        return attrFilters;
    }

    /**
     * Empty collections become an is-empty check rather than an equality test, so Equals with []
     * matches members whose list or set is empty. Non-empty collections are sorted by
     * isStringCollection: ["a","B"] takes the ignore-case path, [1,2] the exact path.
     */
    private <T> AttrFilter buildEqualsFilter(QueryFilter.Equals filter) {
        AttrDefn attrDefn = getAttrDefn(filter.memberName);
        Object value = getValue(filter.memberName, filter.value);

        if (value instanceof List<?>) {
            if (((List<?>)value).isEmpty()) {
                return Util.buildListIsEmptyFilter(attrDefn);
            } else if (isStringCollection((Collection<?>) value)) {
                return buildListEqualsFilter(attrDefn, value);
            } else {
                return AttrFilter.checkIsEquals(attrDefn, value);
            }
        } else if (value instanceof Set<?>) {
            if (((Set<?>)value).isEmpty()) {
                return Util.buildSetIsEmptyFilter(attrDefn);
            } else if (isStringCollection((Collection<?>) value)) {
                return buildSetEqualsFilter(attrDefn, value);
            } else {
                return AttrFilter.checkIsEquals(attrDefn, value);
            }
        } else if (value instanceof String) {
            return AttrFilter.EqualsIgnoreCase(attrDefn, (String)value);
        } else {
            return AttrFilter.checkIsEquals(attrDefn, value);
        }
    }

    /**
     * Mirrors buildEqualsFilter branch by branch with the negated form; an empty collection
     * becomes the negation of the is-empty check.
     */
    private <T> AttrFilter buildNotEqualsFilter(AttrDefn<T> attrDefn, Object value) {
        if (value instanceof List<?>) {
            if (((List<?>)value).isEmpty()) {
                return AttrFilter.Not(Util.buildListIsEmptyFilter(attrDefn));
            } else if (isStringCollection((Collection<?>) value)) {
                return buildListNotEqualsFilter((AttrDefn) attrDefn, value);
            } else {
                return AttrFilter.NotEquals(attrDefn, value);
            }
        } else if (value instanceof Set<?>) {
            if (((Set<?>)value).isEmpty()) {
                return AttrFilter.Not(Util.buildSetIsEmptyFilter(attrDefn));
            } else if (isStringCollection((Collection<?>) value)) {
                return buildSetNotEqualsFilter((AttrDefn) attrDefn, value);
            } else {
                return AttrFilter.NotEquals(attrDefn, value);
            }
        } else if (value instanceof String) {
            return AttrFilter.NotEqualsIgnoreCase(attrDefn, (String)value);
        } else {
            return AttrFilter.NotEquals(attrDefn, value);
        }
    }

    /**
     * These four helpers bind T to a typed collection, so the raw value can be cast to the
     * parameter type the ignore-case overloads take. The cast is unchecked, so the element type
     * rests only on the first-element test in isStringCollection.
     */
    private <T extends Set<String>> AttrFilter buildSetEqualsFilter(AttrDefn<T> attrDefn, Object value) {
        return AttrFilter.EqualsIgnoreCase(attrDefn, (T)value);
    }

    private <T extends List<String>> AttrFilter buildListEqualsFilter(AttrDefn<T> attrDefn, Object value) {
        return AttrFilter.EqualsIgnoreCase(attrDefn, (T)value);
    }

    private <T extends Set<String>> AttrFilter buildSetNotEqualsFilter(AttrDefn<T> attrDefn, Object value) {
        return AttrFilter.NotEqualsIgnoreCase(attrDefn, (T)value);
    }

    private <T extends List<String>> AttrFilter buildListNotEqualsFilter(AttrDefn<T> attrDefn, Object value) {
        return AttrFilter.NotEqualsIgnoreCase(attrDefn, (T)value);
    }

    private AttrFilter buildStartsWithFilter(QueryFilter.StartsWith filter) {
        // Null is rejected before the member is looked up, so a null value is reported even when
        // the member name is also unknown.
        if (filter.value == null) {
            throw FaultUtil.createInvalidQuery("Argument to starts with filter cannot be null.");
        }

        AttrDefn attrDefn = getAttrDefn(filter.memberName);
        Object value = getValue(filter.memberName, filter.value);

        // Lists use the case-sensitive StartsWith and strings the ignore-case form; sets and any
        // other type fall through to the fault below.
        if (value instanceof List<?>) {
            return buildListStartsWithFilter(attrDefn, value);
        } else if (value instanceof String) {
            return buildStringStartsWithFilter(attrDefn, value);
        }
        throw FaultUtil.createInvalidQuery("Starts with filter can only be used with Lists or Strings.");
    }

    private AttrFilter buildStringStartsWithFilter(AttrDefn<?> attrDefn, Object value) {
        return AttrFilter.StartsWithIgnoreCase(attrDefn, (String)value);
    }

    private <T extends List<?>> AttrFilter buildListStartsWithFilter(AttrDefn<T> attrDefn, Object value) {
        return AttrFilter.StartsWith(attrDefn, (T)value);
    }

    private AttrFilter buildContainsFilter(QueryFilter.Contains filter) {
        if (filter.value == null) {
            throw FaultUtil.createInvalidQuery("Argument to contains filter cannot be null.");
        }

        AttrDefn attrDefn = getAttrDefn(filter.memberName);
        Object value = getValue(filter.memberName, filter.value);

        // Unlike Equals, any Collection qualifies here, sets included. An empty collection is not
        // string-typed, so it takes the exact Contains path.
        if (value instanceof Collection<?>) {
            if (isStringCollection((Collection<?>) value)) {
                return buildCollectionContainsIgnoreCaseFilter(attrDefn, value);
            }
            return buildCollectionContainsFilter(attrDefn, value);
        } else if (value instanceof String) {
            return buildStringContainsFilter(attrDefn, value);
        }
        throw FaultUtil.createInvalidQuery("Contains filter can only be used with Arrays or Strings.");
    }

    private AttrFilter buildStringContainsFilter(AttrDefn<?> attrDefn, Object value) {
        return AttrFilter.ContainsIgnoreCase(attrDefn, (String)value);
    }

    private <T extends Collection<String>> AttrFilter buildCollectionContainsIgnoreCaseFilter(AttrDefn<T> attrDefn,
            Object value) {
        return AttrFilter.ContainsIgnoreCase(attrDefn, (T)value);

    }

    private <T extends Collection<?>> AttrFilter buildCollectionContainsFilter(AttrDefn<T> attrDefn, Object value) {
        return AttrFilter.Contains(attrDefn, (T)value);
    }

    /**
     * A name absent from the entity definition becomes an invalid-query fault instead of a null
     * attribute reaching the filter builders.
     */
    private AttrDefn<?> getAttrDefn(String name) {
        AttrDefn<?> attrDefn = entityDefinition.getAttrDefn(name);
        if (attrDefn == null) {
            throw FaultUtil.createInvalidQuery("'%s' is not a valid member name for this query", name);
        }
        return attrDefn;
    }

    /**
     * Linear scan of SORT_BY_TYPES. A primitive class such as int.class does not match, because
     * Integer.class is not assignable from it.
     */
    private static boolean canSortType(Class<?> type) {
        for (Class<?> sortableType : SORT_BY_TYPES) {
            if (sortableType.isAssignableFrom(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The type reported by serverUtil is checked before the attribute lookup, so an unsortable
     * type is reported as an invalid-type fault without consulting the entity definition.
     * Attributes that are DALAttrFilterWalker.FakeAttribute instances are refused as sort keys. A
     * null name means no sort and returns null.
     */
    public AttrDefn<?> getSortByAttrDefn(String name) {
        if (name == null) {
            return null;
        }

        Class<?> type = serverUtil.getClass(name);
        if (!canSortType(type)) {
            throw FaultUtil.createInvalidType(name, type, "Type of specified attribute does not support sorting.");
        }

        AttrDefn<?> attrDefn = entityDefinition.getAttrDefn(name);
        if ((attrDefn == null) || (attrDefn instanceof DALAttrFilterWalker.FakeAttribute)) {
            throw FaultUtil.createInvalidQuery("Cannot sort by member '%s'", name);
        }
        return attrDefn;
    }

    private Object getValue(String name, Object value) {
        // The raw cast lets checkForQuery take the Object value. The object it returns, not the
        // original value, drives every type branch above.
        return ((ServerUtil)serverUtil).checkForQuery(name, value);
    }

    /**
     * Only the first element is inspected: ["a", 1] counts as a string collection and [1, "a"]
     * does not. An empty collection returns false.
     */
    private boolean isStringCollection(Collection<?> value) {
        if (value.size() == 0) {
            return false;
        }
        final Object obj = value.toArray()[0];
        if (obj instanceof String) {
            return true;
        }
        return false;
    }
}
