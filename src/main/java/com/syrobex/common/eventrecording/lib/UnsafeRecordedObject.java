package com.syrobex.common.eventrecording.lib;

/**
 * Many persisted {@link EmitterArgument}s are defined as named parameters, with an associated
 * type in the event recording database schema. These named parameters are rendered with
 * {@link Object#toString()} or, if the parameter is of a domain type,
 * {@link Object#toString()}(value.{@link DomainValue#getValue()}).
 *
 * <p/>
 *
 * There are likely cases where it is more reasonable to pass in an object such that its render method
 * returns something like a JSON/XML, but is stored as a string type in the schema. The downside to such
 * methods/structures is that the content may not be parsed intelligently.
 */
public interface UnsafeRecordedObject
{
    /**
     * The object that the rendered string was produced from.
     */
    public Object getObject();
    /**
     * Replaces toString() for storage. The result is kept as a plain string and is not parsed.
     */
    public String render();
}
