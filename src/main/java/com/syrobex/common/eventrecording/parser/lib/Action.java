package com.syrobex.common.eventrecording.parser.lib;

/**
 * A step of a parser recipe.
 * <br>
 * There are 2 types of actions - single actions and block actions.
 * A block action represents multiple field extractions at once.
 */
public interface Action
{
    /**
     * perform action...
     * @param input is a data that was accumulated so far
     */
    public Object perform(Object input);

    /**
     * call last after all actions is done...
     */
    public void last();
}
