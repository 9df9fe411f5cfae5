package com.vmware.daas.cloneprep.ldap;

/**
 * Enum containing different types of ldap search filters.
 */
public enum LdapSearchFilter {

  ALL_COMPUTERS("(objectClass=computer)"),
  /**
   * The argument is the name without the trailing $: format("PC01") gives
   * "(&(objectClass=computer)(sAMAccountName=PC01$))".
   */
  COMPUTER_BY_NAME("(&(objectClass=computer)(sAMAccountName=%s$))"),
  SITE("(objectClass=site)"),
  SUBNET("(objectClass=subnet)"),
  GROUP("(objectclass=group)"),
  /**
   * %s takes further filter components ANDed with the user and person conditions; pass "" for
   * none.
   */
  USER("(&(objectClass=user)(objectCategory=person)%s)"),
  ALL("(objectClass=*)");

  private final String filterTemplate;

  LdapSearchFilter(String filterTemplate) {
    this.filterTemplate = filterTemplate;
  }

  /**
   * Format the string with variable number of arguments.
   *
   * @param args variable number of arguments
   * @return the formatted string
   */
  public String format(Object... args) {
    return String.format(filterTemplate, args);
  }
}
