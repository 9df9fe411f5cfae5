/*
 * Parses config text as an int and then checks it against an optional inclusive minimum, an
 * optional inclusive maximum and a set of banned values. These limits come from the two-argument
 * constructor or from the chained setters. validate checks the minimum first, then the maximum,
 * then the banned set, and a null field skips its check.
 */
package com.vmware.daas.cloneprep.config.validators;

import com.vmware.daas.cloneprep.common.CPInvalidConfigPropertyException;
import com.vmware.daas.cloneprep.config.ConfigProperty;
import com.vmware.daas.cloneprep.config.ConfigPropertyValidator;

import java.util.HashSet;
import java.util.Set;

public class IntegerValidator implements ConfigPropertyValidator<Integer> {

	private Integer min;
	private Integer max;
	private Set<Integer> invalidValues;

	/**
	 * With no arguments no limits are set, so validate accepts any value until the setters add
	 * some.
	 */
	public IntegerValidator() {
	}

	public IntegerValidator(int min, int max) {
		this.min = min;
		this.max = max;
	}

	@Override
	public void validate(ConfigProperty<Integer> configProperty, Integer value) throws CPInvalidConfigPropertyException {
		// The comparison unboxes value, so a null value throws NullPointerException once any limit
		// is set. With min 1 and max 60, 0 fails here and 61 fails the next check.
		if (this.min != null && value < this.min) {
			throw new CPInvalidConfigPropertyException(
					configProperty.getKey().toString(),
					value,
					String.format(
							"invalid config property value: %d, value for %s must be greater than or equal to %d",
							value,
							configProperty.getKey().toString(),
							this.min));
		}

		if (this.max != null && value > this.max) {
			throw new CPInvalidConfigPropertyException(
					configProperty.getKey().toString(),
					value,
					String.format(
							"invalid config property value: %d, value for %s must be less than or equal to %d",
							value,
							configProperty.getKey().toString(),
							this.max));
		}

		if (this.invalidValues != null && this.invalidValues.contains(value)) {
			throw new CPInvalidConfigPropertyException(
					configProperty.getKey().toString(),
					value,
					String.format("invalid config property value: %d, value for %s cannot this value.",
							value,
							configProperty.getKey().toString()));
		}
	}

	@Override
	public Integer parseValue(ConfigProperty<Integer> configProperty, String value)
			throws CPInvalidConfigPropertyException {
		try {
			// Integer.valueOf accepts a leading sign but rejects "1.5", surrounding spaces, null
			// and anything outside the int range such as "2147483648", and each of these ends in
			// the exception below.
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			throw new CPInvalidConfigPropertyException(
					configProperty.getKey().toString(),
					value,
					String.format("invalid config property value: %s, value for %s must be a valid integer",
							value,
							configProperty.getKey().toString()));
		}
	}

	public IntegerValidator setMin(int min) {
		this.min = min;
		return this;
	}

	public IntegerValidator setMax(int max) {
		this.max = max;
		return this;
	}

	/**
	 * The set is created on first use, and adding the same value twice has no extra effect.
	 */
	public IntegerValidator addInvalidValue(int v) {
		if (this.invalidValues == null) {
			this.invalidValues = new HashSet<Integer>();
		}
		this.invalidValues.add(v);
		return this;
	}
}
