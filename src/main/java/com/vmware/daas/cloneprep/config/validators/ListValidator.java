/*
 * Splits a comma-separated config value into a list of strings, and blank input yields an empty
 * list. validate accepts every list, so no element is checked.
 */
package com.vmware.daas.cloneprep.config.validators;

import com.vmware.daas.cloneprep.common.CPInvalidConfigPropertyException;
import com.vmware.daas.cloneprep.config.ConfigProperty;
import com.vmware.daas.cloneprep.config.ConfigPropertyValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ListValidator implements ConfigPropertyValidator<List<String>> {

	@Override
	public void validate(ConfigProperty<List<String>> config, List<String> parsedValue)
			throws CPInvalidConfigPropertyException {
	}

	@Override
	public List<String> parseValue(ConfigProperty<List<String>> config, String value)
			throws CPInvalidConfigPropertyException {
		// Null, empty and whitespace-only input all give a new empty ArrayList.
		if (StringUtils.isBlank(value)) {
			return new ArrayList<>();
		}

		// Elements are not trimmed and trailing empty strings are dropped, so "a, b,," gives "a"
		// and " b", and ",," gives no elements at all.
		String[] elements = value.split(",");
		if (elements == null || elements.length == 0) {
			return new ArrayList<>();
		}

		// Arrays.asList returns a fixed-size list, so callers cannot add or remove elements here,
		// unlike the ArrayList returned for blank input.
		return Arrays.asList(elements);
	}

}
