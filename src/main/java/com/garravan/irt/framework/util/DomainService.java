/*
 * Meta-annotation: because it carries Service, Spring's component scan picks up classes marked
 * with it as service beans, and its value sets the bean name through the alias.
 */
package com.garravan.irt.framework.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;
import org.springframework.stereotype.Service;

/**
 * Marks a domain service: a Spring service bean holding domain logic.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Service
public @interface DomainService {

    @AliasFor(annotation = Service.class)
    String value() default "";

}
