package tech.jalsafen.grpc_storage;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Protobuf type {@code PutRequest}
 */
public final class PutRequest extends
    GeneratedMessageLite<PutRequest, PutRequest.Builder> implements
    PutRequestOrBuilder {
  private PutRequest() {
  }

  public static final int ID_FIELD_NUMBER = 1;
  private ObjectIdentifier id_;
  /**
   * <code>ObjectIdentifier id = 1;</code>
   */
  @java.lang.Override
  public boolean hasId() {
    return id_ != null;
  }
  /**
   * <code>ObjectIdentifier id = 1;</code>
   */
  @java.lang.Override
  public ObjectIdentifier getId() {
    return id_ == null ? ObjectIdentifier.getDefaultInstance() : id_;
  }
  /**
   * <code>ObjectIdentifier id = 1;</code>
   */
  private void setId(ObjectIdentifier value) {
    value.getClass();
  id_ = value;
  }
  /**
   * <code>ObjectIdentifier id = 1;</code>
   */
  @SuppressWarnings({"ReferenceEquality", "UnusedVariable"})
  private void mergeId(ObjectIdentifier value) {
    value.getClass();
  if (id_ != null &&
      id_ != ObjectIdentifier.getDefaultInstance()) {
    id_ =
      ObjectIdentifier.newBuilder(id_).mergeFrom(value).buildPartial();
  } else {
    id_ = value;
  }

  }
  /**
   * <code>ObjectIdentifier id = 1;</code>
   */
  private void clearId() {  id_ = null;

  }

  public static final int OBJECT_FIELD_NUMBER = 2;
  private Object object_;
  /**
   * <code>Object object = 2;</code>
   */
  @java.lang.Override
  public boolean hasObject() {
    return object_ != null;
  }
  /**
   * <code>Object object = 2;</code>
   */
  @java.lang.Override
  public Object getObject() {
    return object_ == null ? Object.getDefaultInstance() : object_;
  }
  /**
   * <code>Object object = 2;</code>
   */
  private void setObject(Object value) {
    value.getClass();
  object_ = value;
  }
  /**
   * <code>Object object = 2;</code>
   */
  @SuppressWarnings({"ReferenceEquality", "UnusedVariable"})
  private void mergeObject(Object value) {
    value.getClass();
  if (object_ != null &&
      object_ != Object.getDefaultInstance()) {
    object_ =
      Object.newBuilder(object_).mergeFrom(value).buildPartial();
  } else {
    object_ = value;
  }

  }
  /**
   * <code>Object object = 2;</code>
   */
  private void clearObject() {  object_ = null;

  }

  public static final int AUTH_FIELD_NUMBER = 3;
  private DidAuth auth_;
  /**
   * <code>DidAuth auth = 3;</code>
   */
  @java.lang.Override
  public boolean hasAuth() {
    return auth_ != null;
  }
  /**
   * <code>DidAuth auth = 3;</code>
   */
  @java.lang.Override
  public DidAuth getAuth() {
    return auth_ == null ? DidAuth.getDefaultInstance() : auth_;
  }
  /**
   * <code>DidAuth auth = 3;</code>
   */
  private void setAuth(DidAuth value) {
    value.getClass();
  auth_ = value;
  }
  /**
   * <code>DidAuth auth = 3;</code>
   */
  @SuppressWarnings({"ReferenceEquality", "UnusedVariable"})
  private void mergeAuth(DidAuth value) {
    value.getClass();
  if (auth_ != null &&
      auth_ != DidAuth.getDefaultInstance()) {
    auth_ =
      DidAuth.newBuilder(auth_).mergeFrom(value).buildPartial();
  } else {
    auth_ = value;
  }

  }
  /**
   * <code>DidAuth auth = 3;</code>
   */
  private void clearAuth() {  auth_ = null;

  }

  public static PutRequest parseFrom(java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static PutRequest parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static PutRequest parseFrom(ByteString data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static PutRequest parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static PutRequest parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static PutRequest parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static PutRequest parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
  }
  public static PutRequest parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static PutRequest parseDelimitedFrom(InputStream input)
      throws IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static PutRequest parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static PutRequest parseFrom(CodedInputStream input)
      throws IOException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
  }
  public static PutRequest parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(PutRequest prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  /**
   * Protobuf type {@code PutRequest}
   */
  public static final class Builder extends
      GeneratedMessageLite.Builder<
        PutRequest, Builder> implements
      PutRequestOrBuilder {
    // Construct using PutRequest.newBuilder()
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


    /**
     * <code>ObjectIdentifier id = 1;</code>
     */
    @java.lang.Override
    public boolean hasId() {
      return instance.hasId();
    }
    /**
     * <code>ObjectIdentifier id = 1;</code>
     */
    @java.lang.Override
    public ObjectIdentifier getId() {
      return instance.getId();
    }
    /**
     * <code>ObjectIdentifier id = 1;</code>
     */
    public Builder setId(ObjectIdentifier value) {
      copyOnWrite();
      instance.setId(value);
      return this;
      }
    /**
     * <code>ObjectIdentifier id = 1;</code>
     */
    public Builder setId(
        ObjectIdentifier.Builder builderForValue) {
      copyOnWrite();
      instance.setId(builderForValue.build());
      return this;
    }
    /**
     * <code>ObjectIdentifier id = 1;</code>
     */
    public Builder mergeId(ObjectIdentifier value) {
      copyOnWrite();
      instance.mergeId(value);
      return this;
    }
    /**
     * <code>ObjectIdentifier id = 1;</code>
     */
    public Builder clearId() {  copyOnWrite();
      instance.clearId();
      return this;
    }

    /**
     * <code>Object object = 2;</code>
     */
    @java.lang.Override
    public boolean hasObject() {
      return instance.hasObject();
    }
    /**
     * <code>Object object = 2;</code>
     */
    @java.lang.Override
    public Object getObject() {
      return instance.getObject();
    }
    /**
     * <code>Object object = 2;</code>
     */
    public Builder setObject(Object value) {
      copyOnWrite();
      instance.setObject(value);
      return this;
      }
    /**
     * <code>Object object = 2;</code>
     */
    public Builder setObject(
        Object.Builder builderForValue) {
      copyOnWrite();
      instance.setObject(builderForValue.build());
      return this;
    }
    /**
     * <code>Object object = 2;</code>
     */
    public Builder mergeObject(Object value) {
      copyOnWrite();
      instance.mergeObject(value);
      return this;
    }
    /**
     * <code>Object object = 2;</code>
     */
    public Builder clearObject() {  copyOnWrite();
      instance.clearObject();
      return this;
    }

    /**
     * <code>DidAuth auth = 3;</code>
     */
    @java.lang.Override
    public boolean hasAuth() {
      return instance.hasAuth();
    }
    /**
     * <code>DidAuth auth = 3;</code>
     */
    @java.lang.Override
    public DidAuth getAuth() {
      return instance.getAuth();
    }
    /**
     * <code>DidAuth auth = 3;</code>
     */
    public Builder setAuth(DidAuth value) {
      copyOnWrite();
      instance.setAuth(value);
      return this;
      }
    /**
     * <code>DidAuth auth = 3;</code>
     */
    public Builder setAuth(
        DidAuth.Builder builderForValue) {
      copyOnWrite();
      instance.setAuth(builderForValue.build());
      return this;
    }
    /**
     * <code>DidAuth auth = 3;</code>
     */
    public Builder mergeAuth(DidAuth value) {
      copyOnWrite();
      instance.mergeAuth(value);
      return this;
    }
    /**
     * <code>DidAuth auth = 3;</code>
     */
    public Builder clearAuth() {  copyOnWrite();
      instance.clearAuth();
      return this;
    }

  }
  @java.lang.Override
  @SuppressWarnings({"unchecked", "fallthrough"})
  protected final java.lang.Object dynamicMethod(
      MethodToInvoke method,
      java.lang.Object arg0, java.lang.Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new PutRequest();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          java.lang.Object[] objects = new java.lang.Object[] {
            "id_",
            "object_",
            "auth_",
          };
          java.lang.String info =
              "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\t\u0002\t\u0003" +
              "\t";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.protobuf.Parser<PutRequest> parser = PARSER;
        if (parser == null) {
          synchronized (PutRequest.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<PutRequest>(
                      DEFAULT_INSTANCE);
              PARSER = parser;
            }
          }
        }
        return parser;
    }
    case GET_MEMOIZED_IS_INITIALIZED: {
      return (byte) 1;
    }
    case SET_MEMOIZED_IS_INITIALIZED: {
      return null;
    }
    }
    throw new UnsupportedOperationException();
  }


  private static final PutRequest DEFAULT_INSTANCE;
  static {
    PutRequest defaultInstance = new PutRequest();
    // New instances are implicitly immutable so no need to make
    // immutable.
    DEFAULT_INSTANCE = defaultInstance;
    GeneratedMessageLite.registerDefaultInstance(
      PutRequest.class, defaultInstance);
  }

  public static PutRequest getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile com.google.protobuf.Parser<PutRequest> PARSER;

  public static com.google.protobuf.Parser<PutRequest> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
