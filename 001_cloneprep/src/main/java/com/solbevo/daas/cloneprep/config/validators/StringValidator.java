package com.solbevo.daas.cloneprep.config.validators;

import com.solbevo.daas.cloneprep.common.CPInvalidConfigPropertyException;
import com.solbevo.daas.cloneprep.config.ConfigProperty;
import com.solbevo.daas.cloneprep.config.ConfigPropertyValidator;

public class StringValidator implements ConfigPropertyValidator<String> {

	@Override
	public void validate(ConfigProperty<String> configProperty, String value) throws CPInvalidConfigPropertyException {
	}

	/**
	 * Returns the input unchanged, so null, empty and whitespace-only values are all accepted as
	 * given.
	 */
	@Override
	public String parseValue(ConfigProperty<String> configProperty, String value) throws CPInvalidConfigPropertyException {
		return value;
	}

}
