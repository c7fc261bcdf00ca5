package com.syrobex.common.utilities.lib;

import com.google.protobuf.InvalidProtocolBufferException;

/**
 * A caller's own request context message, sent as the generic {@link CommonStructures.GenericRequestContext}.
 */
public interface RequestContextMessage {

  /**
   * Converts this message to the generic form, failing with InvalidProtocolBufferException.
   */
  CommonStructures.GenericRequestContext toGenericParent() throws InvalidProtocolBufferException;
}
