/*
 * Declares how URL redirection settings map onto LDAP attributes and bundles them into a local and
 * a global DAL entity definition. Six of the seven attributes in each entity use a stock LDAP
 * transform directly. The handler set goes through a nested transform: on read it parses each
 * stored string of the form TYPE?SCHEME?ID into a scheme-and-handler object, and on write it
 * formats the objects back into such strings. The local entity resolves ID to an application or
 * desktop id, and the global one to a global application entitlement or global entitlement id; all
 * other attributes are shared.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.transform.AbstractSingleAttrTransform;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.URLRedirection;
import com.vmware.vdi.vlsi.cname.vdi.infrastructure.URLRedirectionCName;
import com.vmware.vdi.vlsi.server.entity.ApplicationIdX;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalApplicationEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalEntitlementIdX;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class URLRedirectionEntityDefinition {
    /**
     * Source of the cname paths that name each attribute definition on the entity side.
     */
    private final static URLRedirectionCName.URLRedirectionInfoCName INFO = new URLRedirectionCName.URLRedirectionInfoCName();
    private static final Logger log = Logger.getLogger(URLRedirectionEntityDefinition.class);

    private URLRedirectionEntityDefinition() {
        // Utility class constructor
    }

    public final static AttrDefn<String> BASE_DISPLAY_NAME = new AttrDefn<>(
            INFO.urlRedirectionData.displayName.cname(), "pae-DisplayName",
            LDAPAttrTransform.STRING, null);

    public final static AttrDefn<String> BASE_DESCRIPTION = new AttrDefn<>(
            INFO.urlRedirectionData.description.cname(), "description",
            LDAPAttrTransform.STRING, null);

    /**
     * Unlike the string attributes, this definition passes true rather than null as its final
     * argument.
     */
    public final static AttrDefn<Boolean> BASE_URL_REDIRECTION_ENABLED = new AttrDefn<>(
            INFO.urlRedirectionData.enabled.cname(), "pae-URLRedirectionEnabled",
            LDAPAttrTransform.BOOLEAN, true);

    /**
     * Bridges BASE_URL_SCHEMES_STORED, the raw handler strings, and BASE_URL_SCHEMES, the
     * URLSchemeAndHandler objects: get turns stored strings into objects and update turns objects
     * back into strings.
     */
    private static class URLSchemeTransForm extends AbstractSingleAttrTransform<Set<URLRedirection.URLSchemeAndHandler>, Set<String>> {
        public URLSchemeTransForm(AttrDefn<Set<String>> storedAttr) {
            super(storedAttr);
        }

        @Override
        protected Set<URLRedirection.URLSchemeAndHandler> get(Set<String> storedValue) {
            // A null stored value maps to null, not to an empty set.
            if (storedValue == null) {
                return null;
            }
            // Sized for every stored string, but malformed entries are dropped, so the result can
            // be smaller than the input.
            Set<URLRedirection.URLSchemeAndHandler> retVal = new HashSet<URLRedirection.URLSchemeAndHandler>(storedValue.size());
            for (String value : storedValue) {
                URLRedirection.URLSchemeAndHandler urlSchemeType;
                urlSchemeType = new URLRedirection.URLSchemeAndHandler();
                //The value takes the form <TYPE>?<URLSCHEME>?<INERNALID>
                String[] split = value.split("\\?"); //NOTE: Pattern, so this means a literal ?
                // Example: "APPLICATION?mailto?app7" splits into three parts and is kept.
                // "DESKTOP?http", or a value with an extra ?, has a different length and is only
                // logged. So is "DESKTOP?http?", because split drops trailing empty strings.
                if (split.length == 3) {
                    String identifer = split[0];
                    String schemeName = split[1];
                    String handlerName = split[2];
                    urlSchemeType.urlScheme = schemeName;
                    // The type match is case-sensitive, so a stored "application" falls to the
                    // else branch and the entry is skipped.
                    if ("APPLICATION".equals(identifer)) {
                        ApplicationIdX idX = new ApplicationIdX(handlerName);
                        urlSchemeType.urlSchemeHandler = idX;
                        urlSchemeType.type = "APPLICATION";
                    }
                    else if ("DESKTOP".equals(identifer)){
                        DesktopIdX idX = new DesktopIdX(handlerName);
                        urlSchemeType.desktopSchemeHandler = idX;
                        urlSchemeType.type = "DESKTOP";
                    }
                    else {
                        log.debug("Invalid type value in LDAP: " + identifer);
                        // continue bypasses the add below, so the partly filled object, with only
                        // urlScheme set, is discarded.
                        continue; //Skip entry
                    }
                    retVal.add(urlSchemeType);
                } else {
                    log.debug("Invalid URL scheme and ResourceHandler data in LDAP: " + value);
                }
            }
            return retVal;
        }

        @Override
        protected Set<String> update(Set<URLRedirection.URLSchemeAndHandler> newValue, Set<String> storedValue) {
            // Writing null returns null for the stored attribute instead of an empty set.
            if (newValue == null) {
                return null;
            }
            // Case-insensitive ordering means strings that differ only in case collapse: of
            // "DESKTOP?HTTP?d1" and "DESKTOP?http?d1", only the first one added is kept.
            Set<String> retVal = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            for (URLRedirection.URLSchemeAndHandler value : newValue) {
                // Null elements in the incoming set are ignored.
                if (value == null) {
                    continue;
                }
                String result = null;
                String schemeName = value.urlScheme;
                // Inverse of get: the handler id is reduced to its internal id and joined with the
                // scheme, so a handler whose internal id is app7 under scheme mailto becomes
                // "APPLICATION?mailto?app7".
                if ("APPLICATION".equals(value.type)) {
                    ApplicationIdX idx = new ApplicationIdX(value.urlSchemeHandler);
                    String appName = idx.getInternalId();
                    result = "APPLICATION?" + schemeName + "?" + appName;
                }
                else if ("DESKTOP".equals(value.type)){
                    DesktopIdX idx = new DesktopIdX(value.desktopSchemeHandler);
                    String desktopName = idx.getInternalId();
                    result = "DESKTOP?" + schemeName + "?" + desktopName;
                }
                retVal.add(result);
            }
            return retVal;
        }
    }

    /**
     * Uses the same string format and parsing rules as URLSchemeTransForm, but the third part is
     * wrapped as a global application entitlement or global entitlement id and stored in the gae
     * or ge handler field.
     */
    private static class GlobalURLSchemeTransForm extends AbstractSingleAttrTransform<Set<URLRedirection.GlobalURLSchemeAndHandler>, Set<String>> {
        public GlobalURLSchemeTransForm(AttrDefn<Set<String>> storedAttr) {
            super(storedAttr);
        }

        @Override
        protected Set<URLRedirection.GlobalURLSchemeAndHandler> get(Set<String> storedValue) {
            if (storedValue == null) {
                return null;
            }
            Set<URLRedirection.GlobalURLSchemeAndHandler> retVal = new HashSet<URLRedirection.GlobalURLSchemeAndHandler>(storedValue.size());
            for (String value : storedValue) {
                URLRedirection.GlobalURLSchemeAndHandler urlSchemeType;
                urlSchemeType = new URLRedirection.GlobalURLSchemeAndHandler();
                //The value takes the form <TYPE>?<URLSCHEME>?<INERNALID>
                String[] split = value.split("\\?"); //NOTE: Pattern, so this means a literal ?
                // Only values that split into exactly three parts are parsed; anything else is
                // logged at debug level and left out of the result.
                if (split.length == 3) {
                    String identifer = split[0];
                    String schemeName = split[1];
                    String handlerCN = split[2];
                    urlSchemeType.urlScheme = schemeName;
                    if ("APPLICATION".equals(identifer)) {
                        GlobalApplicationEntitlementIdX gaeIdx = new GlobalApplicationEntitlementIdX(handlerCN);
                        urlSchemeType.gaeSchemeHandler = gaeIdx;
                        urlSchemeType.type = "APPLICATION";
                    }
                    else if ("DESKTOP".equals(identifer)){
                        GlobalEntitlementIdX geIdx = new GlobalEntitlementIdX(handlerCN);
                        urlSchemeType.geSchemeHandler = geIdx;
                        urlSchemeType.type = "DESKTOP";
                    }
                    else {
                        log.debug("Invalid type value in LDAP: " + identifer);
                        // Skipping here leaves an unknown TYPE out of the result rather than
                        // returning an object with no handler.
                        continue; //Skip entry
                    }
                    retVal.add(urlSchemeType);
                } else {
                    log.debug("Invalid Data in LDAP. Not Splitting in 3 pieces :" + value);
                }
            }
            return retVal;
        }

        @Override
        protected Set<String> update(Set<URLRedirection.GlobalURLSchemeAndHandler> newValue, Set<String> storedValue) {
            if (newValue == null) {
                return null;
            }
            // Strings that are equal ignoring case are kept once, as in URLSchemeTransForm.update.
            Set<String> retVal = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            for (URLRedirection.GlobalURLSchemeAndHandler value : newValue) {
                if (value == null) {
                    continue;
                }
                String result = null;
                String schemeName = value.urlScheme;
                if ("APPLICATION".equals(value.type)) {
                    // The entitlement id's internal id becomes the third part, giving
                    // "APPLICATION?<scheme>?<internal id>" to match what get parses.
                    GlobalApplicationEntitlementIdX gaeIdx = new GlobalApplicationEntitlementIdX(value.gaeSchemeHandler);
                    String gaeCN = gaeIdx.getInternalId();
                    result = "APPLICATION?" + schemeName + "?" + gaeCN;
                }
                else if ("DESKTOP".equals(value.type)){
                    GlobalEntitlementIdX geIdx = new GlobalEntitlementIdX(value.geSchemeHandler);
                    String geCN = geIdx.getInternalId();
                    result = "DESKTOP?" + schemeName + "?" + geCN;
                }
                retVal.add(result);
            }
            return retVal;
        }
    }

    /**
     * Holds the raw values of pae-URLRedirectionHandler as a set of strings; BASE_URL_SCHEMES
     * reads and writes through this definition via URLSchemeTransForm.
     */
    public final static AttrDefn<Set<String>> BASE_URL_SCHEMES_STORED = new AttrDefn<>("$schemeStored",
            new AttrDefn.StoreAttrDefn[] { new LDAPAttrDefn("pae-URLRedirectionHandler", LDAPAttrTransform.SET, null) });
    public final static AttrDefn<Set<URLRedirection.URLSchemeAndHandler>> BASE_URL_SCHEMES = new AttrDefn<>(
            INFO.urlRedirectionData.urlSchemeAndHandlers.cname(), new URLSchemeTransForm(BASE_URL_SCHEMES_STORED));

    /**
     * Maps the same LDAP attribute as BASE_URL_SCHEMES_STORED under its own logical name, so the
     * global entity parses identical strings with global id types.
     */
    public final static AttrDefn<Set<String>> GLOBAL_BASE_URL_SCHEMES_STORED = new AttrDefn<>("$globalSchemeStored",
            new AttrDefn.StoreAttrDefn[] { new LDAPAttrDefn("pae-URLRedirectionHandler", LDAPAttrTransform.SET, null) });
    public final static AttrDefn<Set<URLRedirection.GlobalURLSchemeAndHandler>> GLOBAL_BASE_URL_SCHEMES = new AttrDefn<>(
            INFO.urlRedirectionData.globalURLSchemeAndHandlers.cname(), new GlobalURLSchemeTransForm(GLOBAL_BASE_URL_SCHEMES_STORED));

    public final static AttrDefn<Set<String>> BASE_AGENT_PATTERNS = new AttrDefn<>(
            INFO.urlRedirectionData.urlAgentPatterns.cname(), "pae-URLRedirectionRemotePattern",
            LDAPAttrTransform.SET, null);

    public final static AttrDefn<Set<String>> BASE_CLIENT_PATTERNS = new AttrDefn<>(
            INFO.urlRedirectionData.urlClientPatterns.cname(), "pae-URLRedirectionLocalPattern",
            LDAPAttrTransform.SET, null);

    /**
     * Membership from the LDAP member attribute, converted by the SID change-tracking set
     * transform and shared by both entities.
     */
    public static final AttrDefn<ChangeTrackingSet<String>> MEMBER_SIDS = new AttrDefn<ChangeTrackingSet<String>>(
            "MEMBER_DNS", new AttrDefn.StoreAttrDefn[] { new LDAPAttrDefn("member", LDAPAttrTransform.SID_CHANGE_TRACKING_SET, null) });

    /**
     * Local entity stored through the local URL redirection object store;
     * URLRedirectionInfoQueryHandler reads this one.
     */
    public final static DALEntityDefinition URL_REDIRECTION_ENTITY = new DALEntityDefinition(
            LocalLDAPObjectStoreFactories.URL_REDIRECTION, new AttrDefn<?>[] {
                    BASE_DISPLAY_NAME,
                    BASE_DESCRIPTION,
                    BASE_URL_REDIRECTION_ENABLED,
                    BASE_URL_SCHEMES,
                    BASE_AGENT_PATTERNS,
                    BASE_CLIENT_PATTERNS,
                    MEMBER_SIDS });

    /**
     * Global entity: the same attribute list, except that GLOBAL_BASE_URL_SCHEMES replaces
     * BASE_URL_SCHEMES, backed by the global object store factory.
     */
    public final static DALEntityDefinition URL_REDIRECTION_GLOBAL_ENTITY = new DALEntityDefinition(
        GlobalLDAPObjectStoreFactories.URL_REDIRECTION_GLOBAL, new AttrDefn<?>[] {
                    BASE_DISPLAY_NAME,
                    BASE_DESCRIPTION,
                    BASE_URL_REDIRECTION_ENABLED,
                    GLOBAL_BASE_URL_SCHEMES,
                    BASE_AGENT_PATTERNS,
                    BASE_CLIENT_PATTERNS,
                    MEMBER_SIDS });

}
