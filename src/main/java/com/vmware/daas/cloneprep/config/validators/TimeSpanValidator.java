/*
 * Parses config text with TimeSpan.valueOf and checks the result against optional lower and upper
 * bounds. The bounds are set from text through the chained setters. validate rejects a value only
 * when shorterThan(min) or longerThan(max) is true, so how it treats a value equal to a bound
 * depends on those two TimeSpan methods. A null bound skips its check.
 */
package com.vmware.daas.cloneprep.config.validators;

import com.vmware.daas.cloneprep.common.CPInvalidConfigPropertyException;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.config.ConfigProperty;
import com.vmware.daas.cloneprep.config.ConfigPropertyValidator;

public class TimeSpanValidator implements ConfigPropertyValidator<TimeSpan> {
	private TimeSpan min;
	private TimeSpan max;

	@Override
	public void validate(ConfigProperty<TimeSpan> configProperty, TimeSpan value) throws CPInvalidConfigPropertyException {
		// A null value causes a NullPointerException here once min is set, because the call is
		// made on the value itself.
		if (this.min != null && value.shorterThan(this.min)) {
			throw new CPInvalidConfigPropertyException(
					configProperty.getKey().toString(),
					value,
					String.format(
							"invalid config property value: %s, value for %s must be longer than %s",
							value.toString(),
							configProperty.getKey().toString(),
							this.min.toString()));
		}

		if (this.max != null && value.longerThan(this.max)) {
			throw new CPInvalidConfigPropertyException(
					configProperty.getKey().toString(),
					value,
					String.format(
							"invalid config property value: %s, value for %s must be shorter than %s",
							value.toString(),
							configProperty.getKey().toString(),
							this.max.toString()));
		}
	}

	@Override
	public TimeSpan parseValue(ConfigProperty<TimeSpan> configProperty, String value)
			throws CPInvalidConfigPropertyException {
		try {
			// Only IllegalArgumentException from TimeSpan.valueOf is turned into the config
			// exception, and any other exception passes to the caller unchanged.
			return TimeSpan.valueOf(value);
		} catch (IllegalArgumentException e) {
			throw new CPInvalidConfigPropertyException(
					configProperty.getKey().toString(),
					value,
					String.format("invalid config property value: %s, value for %s must be a valid TimeSpan",
							value,
							configProperty.getKey().toString()));
		}
	}

	/**
	 * The text goes straight to TimeSpan.valueOf without the conversion done in parseValue, so bad
	 * text here raises whatever valueOf throws.
	 */
	public TimeSpanValidator setMin(String min) {
		this.min = TimeSpan.valueOf(min);
		return this;
	}

	public TimeSpanValidator setMax(String max) {
		this.max = TimeSpan.valueOf(max);
		return this;
	}
}
