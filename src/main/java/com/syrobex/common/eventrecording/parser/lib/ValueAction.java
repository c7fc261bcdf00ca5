package com.syrobex.common.eventrecording.parser.lib;

import java.util.Map;

/**
 * Manipulates values of a row. If the implementation handles a value, then the value is modified and the new
 * value is passed along.
 */
public interface ValueAction
{

    /**
     * Returns the value to pass on. Values this action does not handle come back unchanged.
     */
    public Object handleValueAction(Integer rowNumber, Object value, Map<String, Object> globalRowStat);

}
