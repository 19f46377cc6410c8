/*
 * Holds one ESTree update expression as a protobuf message: a string operator, an optional Node
 * argument and a boolean prefix flag. Instances never change once built; they are made by the
 * nested Builder, or read from wire bytes by PARSER, which runs Builder.mergeFrom tag by tag and
 * then buildPartial. The Builder tracks which fields were set in its own bit mask, and
 * buildPartial0 maps that mask onto the message's smaller one. Serialization writes only fields
 * that differ from their defaults, plus any unknown fields. Because values never change after
 * build, the serialized size and the hash are cached after first use.
 */
package org.sonar.plugins.javascript.bridge.protobuf;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Protobuf type {@code estree.UpdateExpression}
 */
public final class UpdateExpression extends GeneratedMessage implements UpdateExpressionOrBuilder {
  private static final long serialVersionUID = 0L;

  static {
    // Runs once at class load and checks the protobuf runtime on the classpath against the PUBLIC
    // domain and the version numbers given here; an incompatible runtime makes it throw, so the
    // class fails to initialize.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 36,
      /* patch= */ 2,
      /* suffix= */ "",
      "UpdateExpression");
  }

  // Use UpdateExpression.newBuilder() to construct.
  private UpdateExpression(GeneratedMessage.Builder<?> builder) {
    super(builder);
  }

  /**
   * Used only to create DEFAULT_INSTANCE; argument_ stays null and prefix_ false, so the default
   * message serializes to zero bytes.
   */
  private UpdateExpression() {
    operator_ = "";
  }

  public static final Descriptors.Descriptor getDescriptor() {
    return Estree.internal_static_estree_UpdateExpression_descriptor;
  }

  @Override
  public Descriptors.Descriptor getDescriptorForType() {
    return Estree.internal_static_estree_UpdateExpression_descriptor;
  }

  /**
   * The accessor table maps descriptor fields to this class and Builder for reflective access; it
   * is set up lazily on first call.
   */
  @Override
  protected FieldAccessorTable internalGetFieldAccessorTable() {
    return Estree.internal_static_estree_UpdateExpression_fieldAccessorTable
      .ensureFieldAccessorsInitialized(
        UpdateExpression.class, Builder.class);
  }

  /**
   * In the message only bit 0x1 is used, meaning the argument is present; operator and prefix have
   * no presence bit and count as set only when they differ from "" and false.
   */
  private int bitField0_;
  public static final int OPERATOR_FIELD_NUMBER = 1;
  /**
   * Holds either a String or a UTF-8 ByteString, whichever form was last produced; the getters
   * swap in the converted form so each conversion happens once.
   */
  @SuppressWarnings("serial")
  private volatile Object operator_ = "";

  /**
   * <code>string operator = 1;</code>
   * @return The operator.
   */
  @Override
  public String getOperator() {
    // Decodes lazily: a message parsed from bytes keeps a ByteString here until the first call,
    // which stores the decoded String so later calls return it directly.
    Object ref = operator_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      operator_ = s;
      return s;
    }
  }

  /**
   * <code>string operator = 1;</code>
   * @return The bytes for operator.
   */
  @Override
  public ByteString getOperatorBytes() {
    // Mirror of getOperator: encodes a String to UTF-8 once and caches the ByteString in its
    // place.
    Object ref = operator_;
    if (ref instanceof String) {
      ByteString b = ByteString.copyFromUtf8((String) ref);
      operator_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int ARGUMENT_FIELD_NUMBER = 2;
  private Node argument_;

  /**
   * <code>.estree.Node argument = 2;</code>
   * @return Whether the argument field is set.
   */
  @Override
  public boolean hasArgument() {
    // Presence comes from the bit, not from a null check, so an argument explicitly set to an
    // empty Node still counts as present.
    return ((bitField0_ & 0x00000001) != 0);
  }

  /**
   * <code>.estree.Node argument = 2;</code>
   * @return The argument.
   */
  @Override
  public Node getArgument() {
    // Never returns null: an unset argument reads as the shared default Node.
    return argument_ == null ? Node.getDefaultInstance() : argument_;
  }

  /**
   * <code>.estree.Node argument = 2;</code>
   */
  @Override
  public NodeOrBuilder getArgumentOrBuilder() {
    return argument_ == null ? Node.getDefaultInstance() : argument_;
  }

  public static final int PREFIX_FIELD_NUMBER = 3;
  private boolean prefix_ = false;

  /**
   * <code>bool prefix = 3;</code>
   * @return The prefix.
   */
  @Override
  public boolean getPrefix() {
    return prefix_;
  }

  /**
   * Cache for isInitialized: -1 not yet computed, 0 false, 1 true.
   */
  private byte memoizedIsInitialized = -1;

  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // No required fields exist in this type, so the check always settles on true.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output) throws IOException {
    // Fields go out in ascending field-number order; an empty operator is skipped, so it reads
    // back as "" anyway.
    if (!GeneratedMessage.isStringEmpty(operator_)) {
      GeneratedMessage.writeString(output, 1, operator_);
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(2, getArgument());
    }
    // A false prefix is not written, because a missing field decodes to false.
    if (prefix_ != false) {
      output.writeBool(3, prefix_);
    }
    // Unknown fields read during parsing are written back, so bytes this class does not understand
    // survive a parse and reserialize round trip.
    getUnknownFields().writeTo(output);
  }

  /**
   * Must skip exactly the same fields as writeTo; if the two disagree, length prefixes computed
   * from this size will not match the bytes written.
   */
  private int computeSerializedSize_0() {
    int size = 0;
    if (!GeneratedMessage.isStringEmpty(operator_)) {
      size += GeneratedMessage.computeStringSize(1, operator_);
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream.computeMessageSize(2, getArgument());
    }
    if (prefix_ != false) {
      size += CodedOutputStream.computeBoolSize(3, prefix_);
    }
    return size;
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize of -1 means not computed yet; caching is valid because no field changes after
    // construction.
    int size = memoizedSize;
    if (size != -1) {
      return size;
    }

    size = 0;
    size += computeSerializedSize_0();
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    // Objects that are not UpdateExpression are handed to the superclass comparison.
    if (!(obj instanceof UpdateExpression other)) {
      return super.equals(obj);
    }

    // Operators are compared as decoded strings, so a message holding a ByteString equals one
    // holding the same text as a String.
    if (!getOperator()
        .equals(other.getOperator())) return false;
    // Presence is compared first, so an unset argument and one set to an empty Node make the
    // messages unequal even though both read back as the default Node.
    if (hasArgument() != other.hasArgument()) return false;
    if (hasArgument()) {
      if (!getArgument()
        .equals(other.getArgument())) {
        return false;
      }
    }
    if (getPrefix()
        != other.getPrefix()) return false;
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero means not computed, so a hash that happens to come out as 0 is recomputed on every
    // call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Mixes in the descriptor, then each field's number and value with fixed primes; the argument
    // is included only when present, in step with equals.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + OPERATOR_FIELD_NUMBER;
    hash = (53 * hash) + getOperator().hashCode();
    if (hasArgument()) {
      hash = (37 * hash) + ARGUMENT_FIELD_NUMBER;
      hash = (53 * hash) + getArgument().hashCode();
    }
    hash = (37 * hash) + PREFIX_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashBoolean(
        getPrefix());
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * All parseFrom overloads delegate to PARSER; the byte-array, ByteBuffer and ByteString forms
   * report malformed input as InvalidProtocolBufferException.
   */
  public static UpdateExpression parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static UpdateExpression parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static UpdateExpression parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static UpdateExpression parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static UpdateExpression parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static UpdateExpression parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * Stream forms go through parseWithIOException, so a failure of the stream itself surfaces as a
   * plain IOException rather than a protobuf exception.
   */
  public static UpdateExpression parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static UpdateExpression parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * Reads a varint length prefix first and parses only that many bytes, so several messages can be
   * read one after another from one stream.
   */
  public static UpdateExpression parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static UpdateExpression parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static UpdateExpression parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static UpdateExpression parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  /**
   * Starts from the default instance, which hands back an empty Builder.
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  /**
   * Copies only the prototype's non-default fields into a fresh Builder, following the merge rules
   * in mergeFrom(UpdateExpression).
   */
  public static Builder newBuilder(UpdateExpression prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so it skips the merge.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  /**
   * The parent is notified through onChanged when this builder is nested inside another message's
   * builder.
   */
  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code estree.UpdateExpression}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:estree.UpdateExpression)
      UpdateExpressionOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return Estree.internal_static_estree_UpdateExpression_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return Estree.internal_static_estree_UpdateExpression_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              UpdateExpression.class, Builder.class);
    }

    // Construct using org.sonar.plugins.javascript.bridge.protobuf.UpdateExpression.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    /**
     * When alwaysUseFieldBuilders is set, the argument field builder is created up front instead
     * of on first need.
     */
    private void maybeForceBuilderInitialization() {
      if (UpdateExpression.alwaysUseFieldBuilders) {
        internalGetArgumentFieldBuilder();
      }
    }
    /**
     * Disposing the nested argument builder detaches it, so later edits to it no longer reach this
     * builder.
     */
    @Override
    public Builder clear() {
      super.clear();
      bitField0_ = 0;
      operator_ = "";
      argument_ = null;
      if (argumentBuilder_ != null) {
        argumentBuilder_.dispose();
        argumentBuilder_ = null;
      }
      prefix_ = false;
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return Estree.internal_static_estree_UpdateExpression_descriptor;
    }

    @Override
    public UpdateExpression getDefaultInstanceForType() {
      return UpdateExpression.getDefaultInstance();
    }

    @Override
    public UpdateExpression build() {
      // isInitialized on the message is always true for this type, so build returns the same
      // result as buildPartial.
      UpdateExpression result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public UpdateExpression buildPartial() {
      // The constructor takes the unknown fields from the builder; with no bits set, the fields
      // keep their initial defaults and nothing is copied.
      UpdateExpression result = new UpdateExpression(this);
      if (bitField0_ != 0) { buildPartial0(result); }
      // Marks the builder clean, so the next change notifies the parent again.
      onBuilt();
      return result;
    }

    /**
     * The builder's bits are 0x1 operator, 0x2 argument and 0x4 prefix, while the message keeps
     * only argument as 0x1. Example: builder bits 0x6 copy the argument and the prefix and give
     * result.bitField0_ 0x1, and the operator stays "".
     */
    private void buildPartial0(UpdateExpression result) {
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.operator_ = operator_;
      }
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000002) != 0)) {
        // If a nested builder was in use, its current state is built into an immutable Node here.
        result.argument_ = argumentBuilder_ == null
            ? argument_
            : argumentBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.prefix_ = prefix_;
      }
      result.bitField0_ |= to_bitField0_;
    }

    @Override
    public Builder mergeFrom(Message other) {
      // Other message types are merged reflectively, field by field, by the superclass.
      if (other instanceof UpdateExpression) {
        return mergeFrom((UpdateExpression)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(UpdateExpression other) {
      // Compares by identity with the default instance, which has nothing to merge.
      if (other == UpdateExpression.getDefaultInstance()) return this;
      // Only a non-empty operator overwrites; the getOperator call caches other's decoded String,
      // so the reference copied next is that String.
      if (!other.getOperator().isEmpty()) {
        operator_ = other.operator_;
        bitField0_ |= 0x00000001;
        onChanged();
      }
      // The argument is merged field by field into any existing one rather than replacing it.
      if (other.hasArgument()) {
        mergeArgument(other.getArgument());
      }
      // A false prefix in other never clears a true prefix already set in this builder.
      if (other.getPrefix() != false) {
        setPrefix(other.getPrefix());
      }
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      return true;
    }

    /**
     * Tags are field number shifted left by three, ORed with the wire type: 10 is field 1
     * length-delimited, 18 is field 2 length-delimited, 24 is field 3 varint, and 0 marks end of
     * input.
     */
    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      Objects.requireNonNull(extensionRegistry);
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 10: {
              // Throws InvalidProtocolBufferException if the bytes are not valid UTF-8.
              operator_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            case 18: {
              // Parses into the nested builder, so a second occurrence of field 2 merges into the
              // first instead of replacing it.
              input.readMessage(
                  internalGetArgumentFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000002;
              break;
            } // case 18
            case 24: {
              prefix_ = input.readBool();
              bitField0_ |= 0x00000004;
              break;
            } // case 24
            default: {
              // Unknown tags are kept as unknown fields; false comes back only for an end-group
              // tag, which ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // If the parse error wraps an IOException from the stream, the underlying IOException is
        // rethrown instead.
        throw e.unwrapIOException();
      } finally {
        // Runs on failure too, so a parent builder still learns of the fields read before the
        // error.
        onChanged();
      } // finally
      return this;
    }
    private int bitField0_;

    /**
     * Same String or ByteString representation as the message field, with the same lazy conversion
     * in the getters.
     */
    private Object operator_ = "";
    /**
     * <code>string operator = 1;</code>
     * @return The operator.
     */
    @Override
    public String getOperator() {
      Object ref = operator_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        operator_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string operator = 1;</code>
     * @return The bytes for operator.
     */
    @Override
    public ByteString
        getOperatorBytes() {
      Object ref = operator_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        operator_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string operator = 1;</code>
     * @param value The operator to set.
     * @return This builder for chaining.
     */
    public Builder setOperator(
        String value) {
      // Null is rejected, but an empty string is accepted; it counts as unset when serialized.
      if (value == null) { throw new NullPointerException(); }
      operator_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>string operator = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearOperator() {
      operator_ = getDefaultInstance().getOperator();
      bitField0_ = (bitField0_ & ~0x00000001);
      onChanged();
      return this;
    }
    /**
     * <code>string operator = 1;</code>
     * @param value The bytes for operator to set.
     * @return This builder for chaining.
     */
    public Builder setOperatorBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Throws IllegalArgumentException if the bytes are not valid UTF-8, so a later decode cannot
      // fail.
      checkByteStringIsUtf8(value);
      operator_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }

    /**
     * The argument lives either in argument_ or, once created, in argumentBuilder_; creating the
     * builder nulls argument_, so only one of them holds the value at a time.
     */
    private Node argument_;
    private com.google.protobuf.SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder> argumentBuilder_;
    /**
     * <code>.estree.Node argument = 2;</code>
     * @return Whether the argument field is set.
     */
    @Override
    public boolean hasArgument() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>.estree.Node argument = 2;</code>
     * @return The argument.
     */
    @Override
    public Node getArgument() {
      if (argumentBuilder_ == null) {
        return argument_ == null ? Node.getDefaultInstance() : argument_;
      } else {
        return argumentBuilder_.getMessage();
      }
    }
    /**
     * <code>.estree.Node argument = 2;</code>
     */
    public Builder setArgument(Node value) {
      if (argumentBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        argument_ = value;
      } else {
        argumentBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>.estree.Node argument = 2;</code>
     */
    public Builder setArgument(
        Node.Builder builderForValue) {
      // The supplied builder is built immediately, so later changes to it do not affect this
      // field.
      if (argumentBuilder_ == null) {
        argument_ = builderForValue.build();
      } else {
        argumentBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>.estree.Node argument = 2;</code>
     */
    public Builder mergeArgument(Node value) {
      // Merges only into a set, non-default argument, going through getArgumentBuilder, which sets
      // the presence bit itself. Otherwise value simply replaces the field; for example, merging
      // into an unset argument stores value as given.
      if (argumentBuilder_ == null) {
        if (((bitField0_ & 0x00000002) != 0) &&
          argument_ != null &&
          argument_ != Node.getDefaultInstance()) {
          getArgumentBuilder().mergeFrom(value);
        } else {
          argument_ = value;
        }
      } else {
        argumentBuilder_.mergeFrom(value);
      }
      if (argument_ != null) {
        bitField0_ |= 0x00000002;
        onChanged();
      }
      return this;
    }
    /**
     * <code>.estree.Node argument = 2;</code>
     */
    public Builder clearArgument() {
      bitField0_ = (bitField0_ & ~0x00000002);
      argument_ = null;
      if (argumentBuilder_ != null) {
        argumentBuilder_.dispose();
        argumentBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>.estree.Node argument = 2;</code>
     */
    public Node.Builder getArgumentBuilder() {
      // Marks the argument present even if the caller never edits the returned builder, so an
      // empty Node is then serialized.
      bitField0_ |= 0x00000002;
      onChanged();
      return internalGetArgumentFieldBuilder().getBuilder();
    }
    /**
     * <code>.estree.Node argument = 2;</code>
     */
    @Override
    public NodeOrBuilder getArgumentOrBuilder() {
      if (argumentBuilder_ != null) {
        return argumentBuilder_.getMessageOrBuilder();
      } else {
        return argument_ == null ?
            Node.getDefaultInstance() : argument_;
      }
    }
    /**
     * <code>.estree.Node argument = 2;</code>
     */
    private com.google.protobuf.SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder>
        internalGetArgumentFieldBuilder() {
      // Created on first need from the current argument value; isClean tells it whether this
      // builder has changed since it was last built.
      if (argumentBuilder_ == null) {
        argumentBuilder_ = new com.google.protobuf.SingleFieldBuilder<
            Node, Node.Builder, NodeOrBuilder>(
            getArgument(),
            getParentForChildren(),
            isClean());
        argument_ = null;
      }
      return argumentBuilder_;
    }

    private boolean prefix_ ;
    /**
     * <code>bool prefix = 3;</code>
     * @return The prefix.
     */
    @Override
    public boolean getPrefix() {
      return prefix_;
    }
    /**
     * <code>bool prefix = 3;</code>
     * @param value The prefix to set.
     * @return This builder for chaining.
     */
    public Builder setPrefix(boolean value) {

      // Setting false still sets the bit, but the message keeps false either way and writeTo skips
      // false, so the bytes written are the same as when unset.
      prefix_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>bool prefix = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearPrefix() {
      bitField0_ = (bitField0_ & ~0x00000004);
      prefix_ = false;
      onChanged();
      return this;
    }

    // @@protoc_insertion_point(builder_scope:estree.UpdateExpression)
  }

  // @@protoc_insertion_point(class_scope:estree.UpdateExpression)
  private static final UpdateExpression DEFAULT_INSTANCE;
  static {
    // Shared empty instance, returned by getDefaultInstance and used as the start point for every
    // new Builder.
    DEFAULT_INSTANCE = new UpdateExpression();
  }

  public static UpdateExpression getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Always returns buildPartial's result; on any failure the partly parsed message is attached to
   * the thrown InvalidProtocolBufferException so callers can inspect what was read.
   */
  private static final Parser<UpdateExpression>
      PARSER = new AbstractParser<>() {
    @Override
    public UpdateExpression parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      return builder.buildPartial();
    }
  };

  public static Parser<UpdateExpression> parser() {
    return PARSER;
  }

  @Override
  public Parser<UpdateExpression> getParserForType() {
    return PARSER;
  }

  @Override
  public UpdateExpression getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
