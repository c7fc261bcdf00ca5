/*
 * Holds one protobuf message and its command metadata in two final fields, each set once in the
 * constructor. Both values are checked against null up front. A null therefore fails with
 * NullPointerException where the pair is built, not later where it is read, and neither getter can
 * return null.
 */
package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;
import com.google.protobuf.Message;

/**
 * A protobuf message together with the {@link CommonStructures.CommandMetadata} it travels with.
 */
public final class ProtobufAndMetadata
{
    private final Message mMessage;
    private final CommonStructures.CommandMetadata mMetadata;

    public ProtobufAndMetadata(final Message message, final CommonStructures.CommandMetadata metadata)
    {
        mMessage = Preconditions.checkNotNull(message);
        mMetadata = Preconditions.checkNotNull(metadata);
    }

    public Message getMessage()
    {
        return mMessage;
    }

    public CommonStructures.CommandMetadata getMetadata()
    {
        return mMetadata;
    }
}
