package com.syrobex.common.eventrecording.lib;

/**
 * Interface for all Event Tags.
 * To create a new EventTag, create a new enum. For example:
 * <pre><code>
 *  public enum Granularity implements EventTag
 *  {
 *      FINE, COARSE
 *  }
 * </code></pre>
 *
 * @see EventRecorder Applying EventTags
 */
public interface EventTag
{
    // no additional behaviour required
}
