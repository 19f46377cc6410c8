/*
 * A protobuf message with one optional field, argument, which holds a Node at field number 1 and
 * keeps any unknown fields it reads. A nested Builder assembles it, and the static PARSER reads it
 * from bytes, buffers and streams. Parsing goes through PARSER.parsePartialFrom, which creates a
 * Builder, runs its tag loop in mergeFrom and then builds the message; writeTo and
 * getSerializedSize handle output. Bit 0 of bitField0_ records whether argument is present, in
 * both the message and the builder, apart from whether the reference is null.
 */
package org.sonar.plugins.javascript.bridge.protobuf;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.SingleFieldBuilder;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;
import java.util.Objects;

public  final class JSXSpreadAttribute extends
    GeneratedMessage implements
    JSXSpreadAttributeOrBuilder {
private static final long serialVersionUID = 0L;
  static {
    // Runs once when the class loads; the protobuf runtime throws here if it cannot serve code
    // expecting this gencode version, so a library mismatch fails early rather than while parsing.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 36,
      /* patch= */ 2,
      /* suffix= */ "",
      "JSXSpreadAttribute");
  }
  // Use JSXSpreadAttribute.newBuilder() to construct.
  private JSXSpreadAttribute(GeneratedMessage.Builder<?> builder) {
    super(builder);
  }
  /**
   * Used only for DEFAULT_INSTANCE: bitField0_ stays 0 and argument_ stays null, so hasArgument()
   * is false.
   */
  private JSXSpreadAttribute() {
  }

public static final Descriptors.Descriptor
      getDescriptor() {
    return Estree.internal_static_estree_JSXSpreadAttribute_descriptor;
  }

  @Override
  public Descriptors.Descriptor getDescriptorForType() {
    return Estree.internal_static_estree_JSXSpreadAttribute_descriptor;
  }

  @Override
  protected GeneratedMessage.FieldAccessorTable
      internalGetFieldAccessorTable() {
    // The accessor table is bound lazily on first use, and reflection-based field access relies on
    // it.
    return Estree.internal_static_estree_JSXSpreadAttribute_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            JSXSpreadAttribute.class, JSXSpreadAttribute.Builder.class);
  }

  /**
   * Bit 0x1 is set when argument was present at build or parse time; no other bits are used.
   */
  private int bitField0_;
  public static final int ARGUMENT_FIELD_NUMBER = 1;
  private Node argument_;
  @Override
  public boolean hasArgument() {
    // Presence comes from the bit, not a null check, so an argument explicitly set to the default
    // Node still counts as present.
    return ((bitField0_ & 0x00000001) != 0);
  }
  @Override
  public Node getArgument() {
    // Never returns null; an unset argument reads as the default Node, so use hasArgument() to
    // tell unset from empty.
    return argument_ == null ? Node.getDefaultInstance() : argument_;
  }
  @Override
  public NodeOrBuilder getArgumentOrBuilder() {
    return argument_ == null ? Node.getDefaultInstance() : argument_;
  }

  /**
   * Cache with three states: -1 not yet checked, 1 initialized, 0 not initialized.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // The message has no required fields, so the check always succeeds and caches 1.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    if (((bitField0_ & 0x00000001) != 0)) {
      // Field 1 is written only when its bit is set, and unknown fields go after it so that fields
      // this class does not know survive a round trip.
      output.writeMessage(1, getArgument());
    }
    getUnknownFields().writeTo(output);
  }

  /**
   * Counts only known fields; getSerializedSize adds the unknown fields.
   */
  private int computeSerializedSize_0() {
    int size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream.computeMessageSize(1, getArgument());
    }
    return size;
  }

  @Override
  public int getSerializedSize() {
    int size = memoizedSize;
    // Any value other than -1 is a size cached by an earlier call.
    if (size != -1) return size;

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
    if (!(obj instanceof JSXSpreadAttribute)) {
      // Objects of any other type are left to the superclass comparison.
      return super.equals(obj);
    }
    JSXSpreadAttribute other = (JSXSpreadAttribute) obj;

    // Presence must match before values are compared, so an unset argument and one set to the
    // default Node make the messages unequal.
    if (hasArgument() != other.hasArgument()) return false;
    if (hasArgument()) {
      if (!getArgument()
          .equals(other.getArgument())) return false;
    }
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 means not yet computed, so a hash that happens to come out as 0 is recomputed on every
    // call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Mixes the descriptor, the field number and value when present, and the unknown fields, each
    // step with its own prime multiplier.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasArgument()) {
      hash = (37 * hash) + ARGUMENT_FIELD_NUMBER;
      hash = (53 * hash) + getArgument().hashCode();
    }
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static JSXSpreadAttribute parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    // The in-memory overloads delegate to PARSER and throw InvalidProtocolBufferException on
    // malformed input.
    return PARSER.parseFrom(data);
  }
  public static JSXSpreadAttribute parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static JSXSpreadAttribute parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static JSXSpreadAttribute parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static JSXSpreadAttribute parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static JSXSpreadAttribute parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static JSXSpreadAttribute parseFrom(java.io.InputStream input)
      throws IOException {
    // The stream overloads go through parseWithIOException so that read failures surface as plain
    // IOException.
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static JSXSpreadAttribute parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  public static JSXSpreadAttribute parseDelimitedFrom(java.io.InputStream input)
      throws IOException {
    // Reads a varint length prefix first and then only that many bytes, so several messages can
    // follow one another in one stream.
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static JSXSpreadAttribute parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static JSXSpreadAttribute parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static JSXSpreadAttribute parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Builders start from the default instance, so a new builder has no argument set.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(JSXSpreadAttribute prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so it gets a fresh Builder without a merge.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // The parent is used by a builder nested inside another message's builder and is told when
    // this one changes.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code estree.JSXSpreadAttribute}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      JSXSpreadAttributeOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return Estree.internal_static_estree_JSXSpreadAttribute_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return Estree.internal_static_estree_JSXSpreadAttribute_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              JSXSpreadAttribute.class, JSXSpreadAttribute.Builder.class);
    }

    // Construct using org.sonar.plugins.javascript.bridge.protobuf.JSXSpreadAttribute.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // When the runtime asks for field builders to be used at all times, the nested argument
      // builder is created now rather than on first access.
      if (alwaysUseFieldBuilders) {
        internalGetArgumentFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      // Drops both the plain value and the nested builder; dispose detaches the builder from this
      // parent.
      super.clear();
      bitField0_ = 0;
      argument_ = null;
      if (argumentBuilder_ != null) {
        argumentBuilder_.dispose();
        argumentBuilder_ = null;
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return Estree.internal_static_estree_JSXSpreadAttribute_descriptor;
    }

    @Override
    public JSXSpreadAttribute getDefaultInstanceForType() {
      return JSXSpreadAttribute.getDefaultInstance();
    }

    @Override
    public JSXSpreadAttribute build() {
      // isInitialized is always true for this type, so build never throws here and behaves like
      // buildPartial.
      JSXSpreadAttribute result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public JSXSpreadAttribute buildPartial() {
      JSXSpreadAttribute result = new JSXSpreadAttribute(this);
      // With no bits set there is nothing to copy, and the new message keeps its defaults.
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartial0(JSXSpreadAttribute result) {
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        // Takes the value from whichever holder is active, the nested builder or the plain field,
        // and carries the presence bit over.
        result.argument_ = argumentBuilder_ == null
            ? argument_ : argumentBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      result.bitField0_ |= to_bitField0_;
    }

    @Override
    public Builder mergeFrom(Message other) {
      if (other instanceof JSXSpreadAttribute) {
        return mergeFrom((JSXSpreadAttribute)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(JSXSpreadAttribute other) {
      // Compared by identity: merging the shared default instance changes nothing and does not
      // call onChanged.
      if (other == JSXSpreadAttribute.getDefaultInstance()) return this;
      if (other.hasArgument()) {
        // Merges rather than replaces, so fields of an existing Node are combined with those of
        // the incoming one.
        mergeArgument(other.getArgument());
      }
      this.mergeUnknownFields(other.getUnknownFields());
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
      // A null registry throws NullPointerException before any input is read.
      Objects.requireNonNull(extensionRegistry);
      boolean done = false;
      try {
        while (!done) {
          // readTag returns 0 at end of input. A tag is fieldNumber << 3 | wireType, so field 1
          // with the length-delimited wire type 2 gives 1 << 3 | 2 = 10.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 10: {
              // Reads into the nested builder, so repeated occurrences of field 1 merge into one
              // Node instead of keeping only the last.
              input.readMessage(
                  internalGetArgumentFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            default: {
              // Unrecognized fields are kept as unknown fields; false means an end-group tag was
              // read, which ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // If the parse error wraps an IOException from the stream, that underlying exception is
        // rethrown.
        throw e.unwrapIOException();
      } finally {
        // Runs even when parsing fails partway, so parent builders still learn that this one
        // changed.
        onChanged();
      } // finally
      return this;
    }
    private int bitField0_;

    private Node argument_;
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder> argumentBuilder_;
    @Override
    public boolean hasArgument() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    @Override
    public Node getArgument() {
      // Once a nested builder exists it holds the value and argument_ is null, so reads must go to
      // it.
      if (argumentBuilder_ == null) {
        return argument_ == null ? Node.getDefaultInstance() : argument_;
      } else {
        return argumentBuilder_.getMessage();
      }
    }
    public Builder setArgument(Node value) {
      if (argumentBuilder_ == null) {
        // In the plain path a null value throws NullPointerException before anything changes.
        Objects.requireNonNull(value);
        argument_ = value;
      } else {
        argumentBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    public Builder setArgument(
        Node.Builder builderForValue) {
      if (argumentBuilder_ == null) {
        // The given builder is built at once, so later edits to it do not reach this builder.
        argument_ = builderForValue.build();
      } else {
        argumentBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    public Builder mergeArgument(Node value) {
      if (argumentBuilder_ == null) {
        // Merges only into an existing non-default value; otherwise the incoming value is stored
        // as it is. For example, with argument unset, mergeArgument(n) just stores n.
        if (((bitField0_ & 0x00000001) != 0) &&
          argument_ != null &&
          argument_ != Node.getDefaultInstance()) {
          // getArgumentBuilder switches to the nested builder, which nulls argument_ and has
          // already set the presence bit.
          getArgumentBuilder().mergeFrom(value);
        } else {
          argument_ = value;
        }
      } else {
        argumentBuilder_.mergeFrom(value);
      }
      if (argument_ != null) {
        bitField0_ |= 0x00000001;
        onChanged();
      }
      return this;
    }
    public Builder clearArgument() {
      // Clears the bit and drops both holders, so hasArgument() is false and getArgument() returns
      // the default Node.
      bitField0_ = (bitField0_ & ~0x00000001);
      argument_ = null;
      if (argumentBuilder_ != null) {
        argumentBuilder_.dispose();
        argumentBuilder_ = null;
      }
      onChanged();
      return this;
    }
    public Node.Builder getArgumentBuilder() {
      // Marks argument present even if the caller never edits the returned builder.
      bitField0_ |= 0x00000001;
      onChanged();
      return internalGetArgumentFieldBuilder().getBuilder();
    }
    @Override
    public NodeOrBuilder getArgumentOrBuilder() {
      if (argumentBuilder_ != null) {
        return argumentBuilder_.getMessageOrBuilder();
      } else {
        return argument_ == null ?
            Node.getDefaultInstance() : argument_;
      }
    }
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder>
        internalGetArgumentFieldBuilder() {
      if (argumentBuilder_ == null) {
        // The nested builder is seeded with the current value, and isClean tells it whether the
        // parent must be notified of changes. argument_ is then nulled so the value lives in one
        // place.
        argumentBuilder_ = new SingleFieldBuilder<>(
                getArgument(),
                getParentForChildren(),
                isClean());
        argument_ = null;
      }
      return argumentBuilder_;
    }
  }

  private static final JSXSpreadAttribute DEFAULT_INSTANCE;
  static {
    // One shared instance with no argument and no unknown fields; newBuilder, the getters and the
    // merge short-cut all rely on it.
    DEFAULT_INSTANCE = new JSXSpreadAttribute();
  }

  public static JSXSpreadAttribute getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<JSXSpreadAttribute>
      PARSER = new AbstractParser<JSXSpreadAttribute>() {
    @Override
    public JSXSpreadAttribute parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // On any failure the partly built message is attached to the thrown
      // InvalidProtocolBufferException, and other IOExceptions are wrapped in one, so callers can
      // look at what was read before the error.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(
            builder.buildPartial());
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial skips the initialization check, which cannot fail for this type anyway.
      return builder.buildPartial();
    }
  };

  public static Parser<JSXSpreadAttribute> parser() {
    return PARSER;
  }

  @Override
  public Parser<JSXSpreadAttribute> getParserForType() {
    return PARSER;
  }

  @Override
  public JSXSpreadAttribute getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
