/*
 * Turns a setting's text into its typed value, then checks that value against the setting's rules.
 */
package com.vmware.daas.cloneprep.config;

import com.vmware.daas.cloneprep.common.CPInvalidConfigPropertyException;

/**
 * Parses the text of one setting into its type and checks the value.
 */
public interface ConfigPropertyValidator<T> {

   T parseValue(ConfigProperty<T> configProperty, String value) throws CPInvalidConfigPropertyException;

   void validate(ConfigProperty<T> configProperty, T value) throws CPInvalidConfigPropertyException;
}
