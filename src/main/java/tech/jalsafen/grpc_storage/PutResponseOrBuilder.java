/*
 * Read-only view of PutResponse; an unset size reads as 0.
 */
package tech.jalsafen.grpc_storage;

import com.google.protobuf.MessageLiteOrBuilder;

public interface PutResponseOrBuilder extends
    MessageLiteOrBuilder {

  /**
   * <code>int64 size = 1;</code>
   */
  long getSize();
}
