package com.syrobex.common.eventrecording.parser.lib;

import java.util.List;

/**
 * This interface represents a pipeline of actions used to parse new format...
 * Each action in the pipeline should know what type is expected as an input and what type should be passed as output,
 * but it should crash if it can't...
 */
public interface ParserRecipe
{

    /**
     * Actions run in list order, and each one receives the output of the action before it.
     */
    public List<Action> getParserRecipe();

    public Action getDefaultAction();

    public boolean hasParams();

    public void setParams(String params);

    public String getParamUsage();
}
