/*
 * Holds one unary expression as an immutable protobuf message: the operator text, a prefix flag
 * and one nested Node argument. Bytes enter through PARSER, which fills a Builder tag by tag in
 * mergeFrom(CodedInputStream); buildPartial then copies the fields that were set into a new
 * message. writeTo and computeSerializedSize_0 walk the fields in the same order and under the
 * same conditions, so the cached size matches the bytes written. The operator is stored either as
 * a String or as UTF-8 bytes, and each getter converts to the form it needs and caches the result.
 */
package org.sonar.plugins.javascript.bridge.protobuf;

import com.google.protobuf.AbstractMessage;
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
import com.google.protobuf.SingleFieldBuilder;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

public final class UnaryExpression extends GeneratedMessage implements UnaryExpressionOrBuilder {

  private static final long serialVersionUID = 0L;

  static {
    // Runs once when the class loads and checks the listed version numbers against the protobuf
    // runtime on the classpath, so an incompatible runtime fails here rather than during parsing.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      4,
      36,
      2,
      "",
      "UnaryExpression");
  }

  /**
   * Used by Builder.buildPartial; the superclass constructor takes the builder's unknown fields,
   * and buildPartial0 copies the declared fields afterwards.
   */
  private UnaryExpression(GeneratedMessage.Builder<?> builder) {
    super(builder);
  }

  /**
   * Used only for DEFAULT_INSTANCE, so every field keeps its default: empty operator, prefix
   * false, no argument.
   */
  private UnaryExpression() {
    operator_ = "";
  }

  public static final Descriptors.Descriptor getDescriptor() {
    return Estree.internal_static_estree_UnaryExpression_descriptor;
  }

  @Override
  public Descriptors.Descriptor getDescriptorForType() {
    return Estree.internal_static_estree_UnaryExpression_descriptor;
  }

  @Override
  protected FieldAccessorTable internalGetFieldAccessorTable() {
    // The accessor table is bound to the message and builder classes on first use; it backs
    // reflective field access.
    return Estree.internal_static_estree_UnaryExpression_fieldAccessorTable
      .ensureFieldAccessorsInitialized(UnaryExpression.class, Builder.class);
  }

  /**
   * In the message only bit 0x1 is used, and it records whether argument is present; operator and
   * prefix have no presence bit, so a default value cannot be told apart from an unset one.
   */
  private int bitField0_;
  public static final int OPERATOR_FIELD_NUMBER = 1;

  @SuppressWarnings("serial")
  private volatile Object operator_ = "";

  @Override
  public String getOperator() {
    // A ByteString placed here by parsing is decoded as UTF-8 once, and the String replaces it so
    // later calls skip the decoding.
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

  @Override
  public ByteString getOperatorBytes() {
    // Mirrors getOperator: the String is encoded to UTF-8 once and the bytes are cached.
    Object ref = operator_;
    if (ref instanceof String) {
      ByteString b = ByteString.copyFromUtf8((String) ref);
      operator_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int PREFIX_FIELD_NUMBER = 2;
  /**
   * false is the default and is not written to the wire.
   */
  private boolean prefix_ = false;

  @Override
  public boolean getPrefix() {
    return prefix_;
  }

  public static final int ARGUMENT_FIELD_NUMBER = 3;
  /**
   * null means no argument; the getters below return Node.getDefaultInstance() in that case, so
   * callers never receive null.
   */
  private Node argument_;

  @Override
  public boolean hasArgument() {
    // Presence comes from the bit, which buildPartial0 sets together with argument_.
    return ((bitField0_ & 0x00000001) != 0);
  }

  @Override
  public Node getArgument() {
    return argument_ == null ? Node.getDefaultInstance() : argument_;
  }

  @Override
  public NodeOrBuilder getArgumentOrBuilder() {
    return argument_ == null ? Node.getDefaultInstance() : argument_;
  }

  /**
   * -1 means not yet computed, 1 true, 0 false; this message has no required fields, so the first
   * call stores 1 and returns true.
   */
  private byte memoizedIsInitialized = -1;

  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) {
      return true;
    }
    if (isInitialized == 0) {
      return false;
    }

    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output) throws IOException {
    // Fields go out in number order, then unknown fields; an empty operator and a false prefix are
    // skipped, while a present argument is written even if it equals the default Node.
    if (!isStringEmpty(operator_)) {
      writeString(output, 1, operator_);
    }
    if (prefix_ != false) {
      output.writeBool(2, prefix_);
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(3, getArgument());
    }
    getUnknownFields().writeTo(output);
  }

  /**
   * Applies the same conditions as writeTo. For example, prefix true adds computeBoolSize(2, true)
   * = 2 bytes: one tag byte (16) and one value byte.
   */
  private int computeSerializedSize_0() {
    int memoizedSize = 0;
    if (!isStringEmpty(operator_)) {
      memoizedSize += computeStringSize(1, operator_);
    }
    if (prefix_ != false) {
      memoizedSize += CodedOutputStream.computeBoolSize(2, prefix_);
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      memoizedSize += CodedOutputStream.computeMessageSize(3, getArgument());
    }
    return memoizedSize;
  }

  @Override
  public int getSerializedSize() {
    // -1 means the size has not been computed; fields do not change after build, so the stored
    // total stays valid.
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
    if (!(obj instanceof UnaryExpression other)) {
      return super.equals(obj);
    }

    if (!getOperator()
      .equals(other.getOperator())) {
      return false;
    }
    if (getPrefix()
      != other.getPrefix()) {
      return false;
    }
    // Presence is checked first because getArgument returns the default Node both for an absent
    // argument and for a set-but-default one, and these must compare unequal.
    if (hasArgument() != other.hasArgument()) {
      return false;
    }
    if (hasArgument()) {
      if (!getArgument()
        .equals(other.getArgument())) {
        return false;
      }
    }
    if (!getUnknownFields().equals(other.getUnknownFields())) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // 0 means not computed; a message whose hash really is 0 is simply recomputed on each call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Mixes the descriptor, each field number and each value with fixed primes; the argument
    // contributes only when present, keeping hashCode consistent with equals.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + OPERATOR_FIELD_NUMBER;
    hash = (53 * hash) + getOperator().hashCode();
    hash = (37 * hash) + PREFIX_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashBoolean(
      getPrefix());
    if (hasArgument()) {
      hash = (37 * hash) + ARGUMENT_FIELD_NUMBER;
      hash = (53 * hash) + getArgument().hashCode();
    }
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Each parseFrom overload delegates to PARSER and throws InvalidProtocolBufferException for
   * malformed input.
   */
  public static UnaryExpression parseFrom(
    ByteBuffer data)
    throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static UnaryExpression parseFrom(
    ByteBuffer data,
    ExtensionRegistryLite extensionRegistry)
    throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static UnaryExpression parseFrom(
    ByteString data)
    throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static UnaryExpression parseFrom(
    ByteString data,
    ExtensionRegistryLite extensionRegistry)
    throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static UnaryExpression parseFrom(byte[] data)
    throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static UnaryExpression parseFrom(
    byte[] data,
    ExtensionRegistryLite extensionRegistry)
    throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static UnaryExpression parseFrom(InputStream input)
    throws IOException {
    // parseWithIOException unwraps an IOException raised by the stream, so the caller gets the
    // stream's own exception rather than a protobuf one.
    return GeneratedMessage.parseWithIOException(PARSER, input);
  }

  public static UnaryExpression parseFrom(
    InputStream input,
    ExtensionRegistryLite extensionRegistry)
    throws IOException {
    return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
  }

  public static UnaryExpression parseDelimitedFrom(InputStream input)
    throws IOException {
    // Reads a varint length prefix and then exactly that many bytes, so several messages can be
    // read in turn from one stream.
    return GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
  }

  public static UnaryExpression parseDelimitedFrom(
    InputStream input,
    ExtensionRegistryLite extensionRegistry)
    throws IOException {
    return GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }

  public static UnaryExpression parseFrom(CodedInputStream input)
    throws IOException {
    return GeneratedMessage.parseWithIOException(PARSER, input);
  }

  public static UnaryExpression parseFrom(
    CodedInputStream input,
    ExtensionRegistryLite extensionRegistry)
    throws IOException {
    return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() {
    return newBuilder();
  }

  public static Builder newBuilder() {
    // Starting from DEFAULT_INSTANCE gives a builder with every field at its default.
    return DEFAULT_INSTANCE.toBuilder();
  }

  public static Builder newBuilder(UnaryExpression prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }

  @Override
  public Builder toBuilder() {
    // The default instance gets a fresh Builder directly, since merging all-default fields would
    // change nothing.
    return this == DEFAULT_INSTANCE
      ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(AbstractMessage.BuilderParent parent) {
    // A builder made with a parent reports its changes to that parent through onChanged.
    Builder builder = new Builder(parent);
    return builder;
  }

  /**
   * Unlike the message, the builder records whether each field was set: bit 0x1 operator, 0x2
   * prefix, 0x4 argument.
   */
  public static final class Builder extends GeneratedMessage.Builder<Builder> implements UnaryExpressionOrBuilder {

    private int bitField0_;

    public static final Descriptors.Descriptor getDescriptor() {
      return Estree.internal_static_estree_UnaryExpression_descriptor;
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
      return Estree.internal_static_estree_UnaryExpression_fieldAccessorTable
        .ensureFieldAccessorsInitialized(UnaryExpression.class, Builder.class);
    }

    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(AbstractMessage.BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }

    private void maybeForceBuilderInitialization() {
      // When alwaysUseFieldBuilders is set, the argument field builder is created at construction
      // instead of on first use.
      if (alwaysUseFieldBuilders) {
        internalGetArgumentFieldBuilder();
      }
    }

    @Override
    public Builder clear() {
      // Resets every field and disposes the nested argument builder so it no longer notifies this
      // builder.
      super.clear();
      bitField0_ = 0;
      operator_ = "";
      prefix_ = false;
      argument_ = null;
      if (argumentBuilder_ != null) {
        argumentBuilder_.dispose();
        argumentBuilder_ = null;
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor getDescriptorForType() {
      return Estree.internal_static_estree_UnaryExpression_descriptor;
    }

    @Override
    public UnaryExpression getDefaultInstanceForType() {
      return UnaryExpression.getDefaultInstance();
    }

    @Override
    public UnaryExpression build() {
      UnaryExpression result = buildPartial();
      // isInitialized returns true for this message, so build returns the same result as
      // buildPartial.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public UnaryExpression buildPartial() {
      UnaryExpression result = new UnaryExpression(this);
      // A zero bit field means nothing was set, so the copy is skipped and the new message keeps
      // its constructor defaults.
      if (bitField0_ != 0) {
        buildPartial0(result);
      }
      onBuilt();
      return result;
    }

    /**
     * Copies only fields whose builder bit is set and maps builder bit 0x4 to message bit 0x1; for
     * example, builder bits 0x5 copy operator and argument, set message bit 0x1 and leave prefix
     * false. The argument comes from the nested builder when one exists.
     */
    private void buildPartial0(UnaryExpression result) {
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.operator_ = operator_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.prefix_ = prefix_;
      }
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.argument_ = argumentBuilder_ == null
          ? argument_
          : argumentBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      result.bitField0_ |= to_bitField0_;
    }

    @Override
    public Builder mergeFrom(Message other) {
      // Messages of this type take the typed merge; other types go through the superclass's
      // reflective merge.
      if (other instanceof UnaryExpression) {
        return mergeFrom((UnaryExpression) other);
      }
      super.mergeFrom(other);
      return this;
    }

    public Builder mergeFrom(UnaryExpression other) {
      if (other == UnaryExpression.getDefaultInstance()) {
        return this;
      }
      // Follows proto3 merge rules: a non-empty operator and a true prefix overwrite, the argument
      // merges field by field, and unknown fields are added. The operator is copied in its stored
      // form without conversion.
      if (!other.getOperator().isEmpty()) {
        operator_ = other.operator_;
        bitField0_ |= 0x00000001;
        onChanged();
      }
      if (other.getPrefix() != false) {
        setPrefix(other.getPrefix());
      }
      if (other.hasArgument()) {
        mergeArgument(other.getArgument());
      }
      mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      return true;
    }

    @Override
    public Builder mergeFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
      // Reads tags until tag 0 marks the end of input. A tag is field number shifted left three
      // bits plus wire type: 10 is field 1 length-delimited, 16 is field 2 varint, 26 is field 3
      // length-delimited. A repeated operator or prefix tag overwrites the earlier value.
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
              // Invalid UTF-8 in the operator is rejected here with
              // InvalidProtocolBufferException.
              operator_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            case 16: {
              prefix_ = input.readBool();
              bitField0_ |= 0x00000002;
              break;
            } // case 16
            case 26: {
              // Parsing into the nested builder means a second occurrence of field 3 merges into
              // the first instead of replacing it.
              input.readMessage(
                internalGetArgumentFieldBuilder().getBuilder(),
                extensionRegistry);
              bitField0_ |= 0x00000004;
              break;
            } // case 26
            default: {
              // Unrecognized tags are kept as unknown fields and written back by writeTo; a false
              // return, as for an end-group tag, stops the loop.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // Restores the IOException raised by the input so callers see the stream's own exception.
        throw e.unwrapIOException();
      } finally {
        // Runs even when parsing fails, so fields read before the error stay in the builder and
        // any parent is notified.
        onChanged();
      }
      return this;
    }

    /**
     * Same String-or-ByteString storage as the message field, but not volatile.
     */
    private Object operator_ = "";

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

    @Override
    public ByteString getOperatorBytes() {
      Object ref = operator_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8((String) ref);
        operator_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public Builder setOperator(
      String value) {
      // null is rejected; an empty string still sets the bit, and writeTo will still skip it.
      Objects.requireNonNull(value);
      operator_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }

    public Builder clearOperator() {
      // Takes the default from the default instance and clears the presence bit.
      operator_ = getDefaultInstance().getOperator();
      bitField0_ = (bitField0_ & ~0x00000001);
      onChanged();
      return this;
    }

    public Builder setOperatorBytes(
      ByteString value) {
      Objects.requireNonNull(value);
      // Invalid UTF-8 throws IllegalArgumentException here, so stored bytes can always be decoded
      // by getOperator.
      checkByteStringIsUtf8(value);
      operator_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }

    private boolean prefix_;

    @Override
    public boolean getPrefix() {
      return prefix_;
    }

    public Builder setPrefix(boolean value) {
      // setPrefix(false) still sets the bit; buildPartial0 copies the value, but writeTo does not
      // write it.
      prefix_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }

    public Builder clearPrefix() {
      bitField0_ = (bitField0_ & ~0x00000002);
      prefix_ = false;
      onChanged();
      return this;
    }

    /**
     * Only one of argument_ and argumentBuilder_ holds the value: once the field builder exists,
     * argument_ is set to null.
     */
    private Node argument_;
    private SingleFieldBuilder<Node, Node.Builder, NodeOrBuilder> argumentBuilder_;

    @Override
    public boolean hasArgument() {
      return ((bitField0_ & 0x00000004) != 0);
    }

    @Override
    public Node getArgument() {
      if (argumentBuilder_ == null) {
        return argument_ == null ? Node.getDefaultInstance() : argument_;
      } else {
        return argumentBuilder_.getMessage();
      }
    }

    public Builder setArgument(Node value) {
      // Without a field builder null is rejected here; otherwise setMessage receives the value.
      if (argumentBuilder_ == null) {
        Objects.requireNonNull(value);
        argument_ = value;
      } else {
        argumentBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }

    public Builder setArgument(
      Node.Builder builderForValue) {
      if (argumentBuilder_ == null) {
        // The given builder is built immediately, so later edits to builderForValue do not reach
        // this field.
        argument_ = builderForValue.build();
      } else {
        argumentBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }

    public Builder mergeArgument(Node value) {
      if (argumentBuilder_ == null) {
        // If a non-default argument is already set, the new value is merged into it field by
        // field; otherwise it simply replaces the field.
        if (((bitField0_ & 0x00000004) != 0)
          && argument_ != null
          && argument_ != Node.getDefaultInstance()) {
          getArgumentBuilder().mergeFrom(value);
        } else {
          argument_ = value;
        }
      } else {
        argumentBuilder_.mergeFrom(value);
      }
      if (argument_ != null) {
        bitField0_ |= 0x00000004;
        onChanged();
      }
      return this;
    }

    public Builder clearArgument() {
      // Clears presence, drops the stored value and disposes the nested builder.
      bitField0_ = (bitField0_ & ~0x00000004);
      argument_ = null;
      if (argumentBuilder_ != null) {
        argumentBuilder_.dispose();
        argumentBuilder_ = null;
      }
      onChanged();
      return this;
    }

    public Node.Builder getArgumentBuilder() {
      // Marks the argument present even if the caller never edits the returned builder, and
      // switches the field to builder mode.
      bitField0_ |= 0x00000004;
      onChanged();
      return internalGetArgumentFieldBuilder().getBuilder();
    }

    @Override
    public NodeOrBuilder getArgumentOrBuilder() {
      // When a nested builder exists its live view is returned, so reads reflect later edits.
      if (argumentBuilder_ != null) {
        return argumentBuilder_.getMessageOrBuilder();
      } else {
        return argument_ == null ? Node.getDefaultInstance()
          : argument_;
      }
    }

    private SingleFieldBuilder<Node, Node.Builder, NodeOrBuilder> internalGetArgumentFieldBuilder() {
      if (argumentBuilder_ == null) {
        // The field builder is seeded with the current argument, and argument_ is then nulled so
        // the field builder holds the only copy.
        argumentBuilder_ = new SingleFieldBuilder<>(getArgument(), getParentForChildren(), isClean());
        argument_ = null;
      }
      return argumentBuilder_;
    }

    // @@protoc_insertion_point(builder_scope:estree.UnaryExpression)
  }

  // @@protoc_insertion_point(class_scope:estree.UnaryExpression)
  private static final UnaryExpression DEFAULT_INSTANCE;
  static {
    // Shared default instance; mergeFrom and toBuilder check for it by identity.
    DEFAULT_INSTANCE = new UnaryExpression();
  }

  public static UnaryExpression getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<UnaryExpression> PARSER = new AbstractParser<UnaryExpression>() {
    @Override
    public UnaryExpression parsePartialFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
      // Any failure attaches the partially built message to the thrown
      // InvalidProtocolBufferException, so callers can inspect the fields read so far.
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
      // buildPartial skips the initialization check, which isInitialized makes moot here.
      return builder.buildPartial();
    }
  };

  /**
   * Returns the same shared parser that the parseFrom overloads use.
   */
  public static Parser<UnaryExpression> parser() {
    return PARSER;
  }

  @Override
  public Parser<UnaryExpression> getParserForType() {
    return PARSER;
  }

  @Override
  public UnaryExpression getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
