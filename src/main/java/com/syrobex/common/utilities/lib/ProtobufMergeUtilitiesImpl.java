/*
 * Empty implementation of the ProtobufMergeUtilities interface; it adds no members.
 */
package com.syrobex.common.utilities.lib;

public class ProtobufMergeUtilitiesImpl implements ProtobufMergeUtilities {
}
