/*
 * Holds one setting's current value and sets it by passing text through its validator; reset feeds
 * the default text through that same path.
 */
package com.vmware.daas.cloneprep.config;

import com.vmware.daas.cloneprep.common.CPInvalidConfigPropertyException;

/**
 * One setting: its key, the validator that reads its text, its default and its current value.
 */
public class ConfigProperty<T> {
   private final ConfigKey key;
   private final ConfigPropertyValidator<T> validator;
   private final String defaultValue;
   /**
    * Null until reset or setValue succeeds for the first time.
    */
   private T value;

   public ConfigProperty(final ConfigKey key, final ConfigPropertyValidator<T> validator,
                         final String defaultValue) {
      this.key = key;
      this.validator = validator;
      this.defaultValue = defaultValue;
   }

   public ConfigKey getKey() {
      return key;
   }

   public T getValue() {
      return value;
   }

   /**
    * Parses and validates the text, then keeps the value.
    */
   public void setValue(final String text) throws CPInvalidConfigPropertyException {
      // Both steps run before the assignment, so when either throws the previous value stays in
      // place.
      T parsed = validator.parseValue(this, text);
      validator.validate(this, parsed);
      this.value = parsed;
   }

   public void reset() throws CPInvalidConfigPropertyException {
      // The default must pass the same validator as client text, or reset throws.
      setValue(defaultValue);
   }
}
