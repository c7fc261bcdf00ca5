package com.syrobex.common.utilities.lib;

import com.google.protobuf.InvalidProtocolBufferException;

/**
 * A caller's own client info message, sent as the generic {@link CommonStructures.GenericClientInfo}.
 */
public interface ClientInfoMessage {

  /**
   * Conversion can fail with InvalidProtocolBufferException, so callers must handle or propagate
   * it.
   */
  CommonStructures.GenericClientInfo toGenericParent() throws InvalidProtocolBufferException;
}
