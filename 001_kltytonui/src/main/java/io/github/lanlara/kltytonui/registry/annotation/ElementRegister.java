package io.github.lanlara.kltytonui.registry.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks an element class as the one created for the tag named by value. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ElementRegister {
    /**
     * The tag name, matched exactly by LanlaraUIRegistry.create.
     */
    String value();
}
