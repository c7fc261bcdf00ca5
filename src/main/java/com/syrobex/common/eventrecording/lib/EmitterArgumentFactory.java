/*
 * Declares overloads that wrap a value either as a NamedValue keyed by a name or as a DomainValue
 * keyed by a domain. The unit variants pair a long value with an enum unit.
 */
package com.syrobex.common.eventrecording.lib;

public interface EmitterArgumentFactory
{

    <T> NamedValue<T> newArgument(String name, T value);

    /**
     * Primitive overloads win over the generic one at compile time, so newArgument("n", 5)
     * resolves here and returns NamedValue<Integer>.
     */
    NamedValue<Integer> newArgument(String name, int value);

    NamedValue<Long> newArgument(String name, long value);

    NamedValue<Boolean> newArgument(String name, boolean value);

    NamedValue<Float> newArgument(String name, float value);

    NamedValue<Double> newArgument(String name, double value);

    <T extends Enum<T>> NamedValue<UnitValue<T>> newArgument(String name, long value, T unit);

    <T> DomainValue<T> newArgument(EventRecordingDomain domain, T value);

    /**
     * The same resolution applies to the domain variants, so newArgument(domain, 2.5) picks the
     * double overload.
     */
    DomainValue<Integer> newArgument(EventRecordingDomain domain, int value);

    DomainValue<Long> newArgument(EventRecordingDomain domain, long value);

    DomainValue<Boolean> newArgument(EventRecordingDomain domain, boolean value);

    DomainValue<Float> newArgument(EventRecordingDomain domain, float value);

    DomainValue<Double> newArgument(EventRecordingDomain domain, double value);

    <T extends Enum<T>> DomainValue<UnitValue<T>> newArgument(EventRecordingDomain domain, long value, T unit);

}
