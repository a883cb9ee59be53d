package com.lanritec.platform.serviceregistry.internal.database.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

/**
 * Marks the persistence that the registry's background tasks use: one that runs with the engine's
 * thread, as they run outside any request.
 */
@Qualifier
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD})
public @interface PrThreadAwareImplementation {
}
