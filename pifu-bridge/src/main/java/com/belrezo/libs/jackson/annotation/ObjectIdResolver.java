/*
 * Maps object ids read during deserialization to instances: bindItem records the object for an id,
 * resolveId looks it up, and newForDeserialization and canUseFor let a resolver be created per
 * context or reused.
 */
package com.belrezo.libs.jackson.annotation;

/**
 * Interface used for resolving Object Identifiers into POJO instances
 * during deserialization.
 */
public interface ObjectIdResolver
{
    /**
     * Binds an item to the given id.
     */
    void bindItem(ObjectIdGenerator.IdKey id, Object ob);

    Object resolveId(ObjectIdGenerator.IdKey id);

    /**
     * Method called to create a resolver instance for deserialization.
     */
    ObjectIdResolver newForDeserialization(Object context);

    /**
     * Method for checking whether this instance can be used in place of
     * the given resolver.
     *
     * @param resolverType Resolver to check against
     */
    boolean canUseFor(ObjectIdResolver resolverType);
}
