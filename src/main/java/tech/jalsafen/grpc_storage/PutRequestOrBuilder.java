/*
 * Read-only view of PutRequest, shared by the message and its builder. For each message field the
 * getter returns a default instance when the field is unset, so the has-methods are how a caller
 * tells that a field is absent.
 */
package tech.jalsafen.grpc_storage;

import com.google.protobuf.MessageLiteOrBuilder;

public interface PutRequestOrBuilder extends
    MessageLiteOrBuilder {

  /**
   * <code>ObjectIdentifier id = 1;</code>
   */
  boolean hasId();
  /**
   * <code>ObjectIdentifier id = 1;</code>
   */
  ObjectIdentifier getId();

  /**
   * <code>Object object = 2;</code>
   */
  boolean hasObject();
  /**
   * <code>Object object = 2;</code>
   */
  Object getObject();

  /**
   * <code>DidAuth auth = 3;</code>
   */
  boolean hasAuth();
  /**
   * <code>DidAuth auth = 3;</code>
   */
  DidAuth getAuth();
}
