/*
 * Declares no members, so it serves only as a type.
 */
package com.syrobex.common.utilities.lib;

public interface AtlasApplication
{
}
