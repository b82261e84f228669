package com.belrezo.libs.jackson.annotation;

import java.lang.annotation.Annotation;

/**
 * Interface for values that hold configuration for a specific {@link Annotation} type.
 */
public interface JacksonAnnotationValue<A extends Annotation> {
    /**
     * Accessor for the type (class) of annotation
     * for which this value contains configuration.
     *
     * @return Annotation type for which this value applies
     */
    public Class<A> valueFor();
}
