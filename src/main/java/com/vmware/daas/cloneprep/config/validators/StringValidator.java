/*
 * Passes config text through unchanged, including null, and validate accepts every value.
 */
package com.vmware.daas.cloneprep.config.validators;

import com.vmware.daas.cloneprep.common.CPInvalidConfigPropertyException;
import com.vmware.daas.cloneprep.config.ConfigProperty;
import com.vmware.daas.cloneprep.config.ConfigPropertyValidator;

public class StringValidator implements ConfigPropertyValidator<String> {

	@Override
	public void validate(ConfigProperty<String> configProperty, String value) throws CPInvalidConfigPropertyException {
	}

	@Override
	public String parseValue(ConfigProperty<String> configProperty, String value) throws CPInvalidConfigPropertyException {
		return value;
	}

}
