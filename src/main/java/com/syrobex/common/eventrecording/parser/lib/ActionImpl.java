package com.syrobex.common.eventrecording.parser.lib;

/**
 * No-op base class: perform always returns null, so subclasses must override it to pass data on.
 */
public class ActionImpl implements Action
{

    @Override
    public Object perform(Object input)
    {
        return null;
    }

    @Override
    public void last()
    {
    // do nothing for the base impl.
    // this allows for new implementations of Action to be added without needing an
    // explicit empty last method implementation.
    }

}
