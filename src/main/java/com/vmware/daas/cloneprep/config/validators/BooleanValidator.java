/*
 * Turns a config value into a Boolean when it reads true or false in any letter case, and any
 * other text is rejected; validate accepts every parsed value.
 */
package com.vmware.daas.cloneprep.config.validators;

import com.vmware.daas.cloneprep.common.CPInvalidConfigPropertyException;
import com.vmware.daas.cloneprep.config.ConfigProperty;
import com.vmware.daas.cloneprep.config.ConfigPropertyValidator;

public class BooleanValidator implements ConfigPropertyValidator<Boolean> {

	@Override
	public void validate(ConfigProperty<Boolean> configProperty, Boolean value) throws CPInvalidConfigPropertyException {
	}

	@Override
	public Boolean parseValue(ConfigProperty<Boolean> configProperty, String value) throws CPInvalidConfigPropertyException {
		
		// Calling equalsIgnoreCase on the literal means a null value does not throw here and
		// instead falls through to the exception, like "yes" or "1".
		if ("true".equalsIgnoreCase(value)) {
			return true;
		}
		if ("false".equalsIgnoreCase(value)) {
			return false;
		}
		
		throw new CPInvalidConfigPropertyException(
			configProperty.getKey().toString(), 
			value, 
			String.format("invalid config property value: %s, value for %s must be true or false", 
				value,
					configProperty.getKey().toString()));
	}

}
