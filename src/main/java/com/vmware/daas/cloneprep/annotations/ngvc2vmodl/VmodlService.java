/*
 * Runtime-visible method annotation that carries the type key of the service a factory getter
 * returns.
 */
package com.vmware.daas.cloneprep.annotations.ngvc2vmodl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a factory getter that hands out one of the API's services, with the service's type key.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface VmodlService {
   // Required, with no default value.
   String type();
}
