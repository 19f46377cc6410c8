/*
 * Defines the immutable protobuf message for an estree try statement, with three optional Node
 * fields: block (1), handler (2) and finalizer (3). Each field's presence is tracked by one bit in
 * bitField0_, and serialization, equality and hashing only consider fields whose bit is set.
 * Instances are made only through the nested Builder, whose buildPartial copies the set fields and
 * their bits into a new message, or through PARSER, which fills a Builder from the wire format.
 * Serialized size and hash code are cached on first use, which relies on a built message never
 * changing afterwards.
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

/**
 * Read accessors never return null: an absent field reads as Node's default instance, so use
 * hasBlock, hasHandler and hasFinalizer to tell "not set" from "set to an empty node".
 */
public final class TryStatement extends
    GeneratedMessage implements
    // @@protoc_insertion_point(message_implements:estree.TryStatement)
    TryStatementOrBuilder {
  private static final long serialVersionUID = 0L;
  static {
    // Runs once at class load and rejects a protobuf runtime that is incompatible with what this
    // class was built against, before any message can be used.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 36,
      /* patch= */ 2,
      /* suffix= */ "",
      "TryStatement");
  }
  // Use TryStatement.newBuilder() to construct.
  private TryStatement(GeneratedMessage.Builder<?> builder) {
    // The base constructor only takes the builder's unknown fields; the three Node fields and
    // their presence bits are copied afterwards by Builder.buildPartial0.
    super(builder);
  }
  /**
   * Used only to create DEFAULT_INSTANCE, which has no fields set and therefore bitField0_ equal
   * to 0.
   */
  private TryStatement() {
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    // The descriptor is owned by Estree and shared with Builder.getDescriptor, so both sides
    // reflect the same schema.
    return Estree.internal_static_estree_TryStatement_descriptor;
  }

  @Override
  public Descriptors.Descriptor getDescriptorForType() {
    return Estree.internal_static_estree_TryStatement_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // The reflective accessor table is initialized on first request and binds both this class and
    // Builder, so reflection works on either side.
    return Estree.internal_static_estree_TryStatement_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            TryStatement.class, Builder.class);
  }

  /**
   * Presence bits: 0x1 block, 0x2 handler, 0x4 finalizer. For example, a try with a finally and no
   * catch holds 0x1 | 0x4 = 0x5.
   */
  private int bitField0_;
  public static final int BLOCK_FIELD_NUMBER = 1;
  /**
   * Stays null when the field is absent; the getters below replace null with the default Node.
   */
  private Node block_;
  @Override
  public boolean hasBlock() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  @Override
  public Node getBlock() {
    // Falls back to the shared default Node, so callers can chain calls without a null check even
    // when hasBlock() is false.
    return block_ == null ? Node.getDefaultInstance() : block_;
  }
  @Override
  public NodeOrBuilder getBlockOrBuilder() {
    return block_ == null ? Node.getDefaultInstance() : block_;
  }

  public static final int HANDLER_FIELD_NUMBER = 2;
  private Node handler_;
  @Override
  public boolean hasHandler() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  @Override
  public Node getHandler() {
    return handler_ == null ? Node.getDefaultInstance() : handler_;
  }
  @Override
  public NodeOrBuilder getHandlerOrBuilder() {
    return handler_ == null ? Node.getDefaultInstance() : handler_;
  }

  public static final int FINALIZER_FIELD_NUMBER = 3;
  private Node finalizer_;
  @Override
  public boolean hasFinalizer() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  @Override
  public Node getFinalizer() {
    return finalizer_ == null ? Node.getDefaultInstance() : finalizer_;
  }
  @Override
  public NodeOrBuilder getFinalizerOrBuilder() {
    return finalizer_ == null ? Node.getDefaultInstance() : finalizer_;
  }

  /**
   * Caches the result of isInitialized: -1 means not yet checked, 0 means false and 1 means true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // The message declares no required fields, so the first check always succeeds and caches true.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Fields are written in field-number order, and only when their presence bit is set; an absent
    // field adds no bytes at all.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(1, getBlock());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeMessage(2, getHandler());
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeMessage(3, getFinalizer());
    }
    // Unknown fields read during parsing are written back, so a parse-and-write round trip keeps
    // data this schema does not declare.
    getUnknownFields().writeTo(output);
  }

  /**
   * Each present field adds its tag, a length prefix and the nested Node's own size, all computed
   * by computeMessageSize.
   */
  private int computeSerializedSize_0() {
    int size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream
        .computeMessageSize(1, getBlock());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream
        .computeMessageSize(2, getHandler());
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += CodedOutputStream
        .computeMessageSize(3, getFinalizer());
    }
    return size;
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first call; the cached total is valid only because a built
    // message never changes.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    size += computeSerializedSize_0();
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    // Identity short-circuit. A value of another type is handed to the base class comparison
    // instead of being rejected here.
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof TryStatement)) {
      return super.equals(obj);
    }
    TryStatement other = (TryStatement) obj;

    // Presence is compared before the values, so an absent block is not equal to a block
    // explicitly set to an empty Node.
    if (hasBlock() != other.hasBlock()) return false;
    if (hasBlock()) {
      if (!getBlock()
          .equals(other.getBlock())) return false;
    }
    if (hasHandler() != other.hasHandler()) return false;
    if (hasHandler()) {
      if (!getHandler()
          .equals(other.getHandler())) return false;
    }
    if (hasFinalizer() != other.hasFinalizer()) return false;
    if (hasFinalizer()) {
      if (!getFinalizer()
          .equals(other.getFinalizer())) return false;
    }
    // Unknown fields also take part in equality, so two messages that differ only in undeclared
    // data are not equal.
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // A stored value of 0 counts as "not computed", so a hash that happens to be 0 is recomputed
    // on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // With no fields and no unknown data this yields 29 * (19 * 41 + d) + u, where d is the
    // descriptor hash and u is the unknown-fields hash; each present field then mixes in its
    // number and its value.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasBlock()) {
      hash = (37 * hash) + BLOCK_FIELD_NUMBER;
      hash = (53 * hash) + getBlock().hashCode();
    }
    if (hasHandler()) {
      hash = (37 * hash) + HANDLER_FIELD_NUMBER;
      hash = (53 * hash) + getHandler().hashCode();
    }
    if (hasFinalizer()) {
      hash = (37 * hash) + FINALIZER_FIELD_NUMBER;
      hash = (53 * hash) + getFinalizer().hashCode();
    }
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Each parseFrom overload delegates to PARSER, which builds a partial message and attaches it to
   * any InvalidProtocolBufferException it throws.
   */
  public static TryStatement parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static TryStatement parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static TryStatement parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static TryStatement parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static TryStatement parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static TryStatement parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * Stream-based variants go through parseWithIOException, so plain I/O failures reach the caller
   * as IOException rather than wrapped parse errors.
   */
  public static TryStatement parseFrom(java.io.InputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static TryStatement parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * Reads a varint length prefix first and then exactly that many bytes, so several messages can
   * be read one after another from one stream.
   */
  public static TryStatement parseDelimitedFrom(java.io.InputStream input)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static TryStatement parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static TryStatement parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static TryStatement parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Every fresh builder starts from the default instance, so it begins with all three fields
    // absent.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(TryStatement prototype) {
    // Copies only the fields set in prototype; Node fields already present are merged rather than
    // replaced.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // Avoids a pointless merge when converting the empty default instance.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // A builder with a parent notifies that parent when it changes, which lets a nested edit mark
    // the enclosing builder as modified.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Mutable counterpart of TryStatement. Each Node field lives either as a plain value (block_) or
   * inside a SingleFieldBuilder (blockBuilder_), never both. The switch to the field builder
   * happens the first time a nested builder is requested, and it is one-way until the field is
   * cleared.
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:estree.TryStatement)
      TryStatementOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return Estree.internal_static_estree_TryStatement_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return Estree.internal_static_estree_TryStatement_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              TryStatement.class, Builder.class);
    }

    // Construct using TryStatement.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // When the base class flag alwaysUseFieldBuilders is set, all three field builders are
      // created eagerly instead of on first use.
      if (TryStatement.alwaysUseFieldBuilders) {
        internalGetBlockFieldBuilder();
        internalGetHandlerFieldBuilder();
        internalGetFinalizerFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      // Resets presence bits and values, and disposes nested builders so they stop reporting
      // changes to this builder.
      super.clear();
      bitField0_ = 0;
      block_ = null;
      if (blockBuilder_ != null) {
        blockBuilder_.dispose();
        blockBuilder_ = null;
      }
      handler_ = null;
      if (handlerBuilder_ != null) {
        handlerBuilder_.dispose();
        handlerBuilder_ = null;
      }
      finalizer_ = null;
      if (finalizerBuilder_ != null) {
        finalizerBuilder_.dispose();
        finalizerBuilder_ = null;
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return Estree.internal_static_estree_TryStatement_descriptor;
    }

    @Override
    public TryStatement getDefaultInstanceForType() {
      return TryStatement.getDefaultInstance();
    }

    @Override
    public TryStatement build() {
      // Because isInitialized is always true, this never throws here; build and buildPartial give
      // the same result.
      TryStatement result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public TryStatement buildPartial() {
      TryStatement result = new TryStatement(this);
      // Skips copying when no field is set; the result then keeps all fields null and reads them
      // as default Nodes.
      if (bitField0_ != 0) { buildPartial0(result); }
      // Lets the base builder record that a message was built, so later edits by nested builders
      // are reported to the parent again.
      onBuilt();
      return result;
    }

    private void buildPartial0(TryStatement result) {
      // Works on local copies of the bits and ORs the result in once at the end, so only the
      // fields set in this builder get marked present.
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        // Takes the field builder's built value when one exists, because block_ was nulled when
        // that field builder took over.
        result.block_ = blockBuilder_ == null
            ? block_
            : blockBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.handler_ = handlerBuilder_ == null
            ? handler_
            : handlerBuilder_.build();
        to_bitField0_ |= 0x00000002;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.finalizer_ = finalizerBuilder_ == null
            ? finalizer_
            : finalizerBuilder_.build();
        to_bitField0_ |= 0x00000004;
      }
      result.bitField0_ |= to_bitField0_;
    }

    @Override
    public Builder mergeFrom(Message other) {
      // A TryStatement is merged field by field below; any other message type goes through the
      // base class's reflective merge.
      if (other instanceof TryStatement) {
        return mergeFrom((TryStatement)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(TryStatement other) {
      // Merging the default instance cannot change anything, so it returns early without firing
      // onChanged.
      if (other == TryStatement.getDefaultInstance()) return this;
      if (other.hasBlock()) {
        mergeBlock(other.getBlock());
      }
      if (other.hasHandler()) {
        mergeHandler(other.getHandler());
      }
      if (other.hasFinalizer()) {
        mergeFinalizer(other.getFinalizer());
      }
      // Unknown fields are merged as well, so undeclared data from other survives in the result.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // With no required fields there is nothing to verify, so this always returns true.
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // A null registry is rejected before any bytes are read.
      Objects.requireNonNull(extensionRegistry);
      try {
        boolean done = false;
        while (!done) {
          // Each tag is (field number << 3) | wire type, and wire type 2 means length-delimited. A
          // tag of 0 means the input has ended.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // Tag 10 = (1 << 3) | 2, the block field. A repeated occurrence merges into the same
            // nested builder instead of replacing it.
            case 10: {
              input.readMessage(
                  internalGetBlockFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            // Tag 18 = (2 << 3) | 2, the handler field.
            case 18: {
              input.readMessage(
                  internalGetHandlerFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000002;
              break;
            } // case 18
            // Tag 26 = (3 << 3) | 2, the finalizer field.
            case 26: {
              input.readMessage(
                  internalGetFinalizerFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000004;
              break;
            } // case 26
            default: {
              // Unrecognized tags are kept as unknown fields. A false return means an end-group
              // tag was seen, which ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // Restores an underlying IOException if the parse error wraps one, so callers see the
        // original I/O failure.
        throw e.unwrapIOException();
      } finally {
        // Runs even on failure, so a parent builder learns about fields that were read before the
        // error.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Same bit layout as the message's bitField0_, and copied into it by buildPartial0.
     */
    private int bitField0_;

    private Node block_;
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder> blockBuilder_;
    public boolean hasBlock() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    public Node getBlock() {
      // Reads from the field builder once it exists, because block_ is nulled at that point.
      if (blockBuilder_ == null) {
        return block_ == null ? Node.getDefaultInstance() : block_;
      } else {
        return blockBuilder_.getMessage();
      }
    }
    public Builder setBlock(Node value) {
      if (blockBuilder_ == null) {
        // A null value is rejected only on this path; once a field builder exists, the call is
        // handed to setMessage.
        Objects.requireNonNull(value);
        block_ = value;
      } else {
        blockBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    public Builder setBlock(
        Node.Builder builderForValue) {
      if (blockBuilder_ == null) {
        // The passed builder is built immediately, so changing it later does not affect this
        // field.
        block_ = builderForValue.build();
      } else {
        blockBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    public Builder mergeBlock(Node value) {
      if (blockBuilder_ == null) {
        if (((bitField0_ & 0x00000001) != 0) &&
          block_ != null &&
          block_ != Node.getDefaultInstance()) {
          // Only a present, non-default current value is merged with the incoming one, one nested
          // field at a time. An absent or default value is simply replaced by the incoming node.
          getBlockBuilder().mergeFrom(value);
        } else {
          block_ = value;
        }
      } else {
        blockBuilder_.mergeFrom(value);
      }
      if (block_ != null) {
        bitField0_ |= 0x00000001;
        onChanged();
      }
      return this;
    }
    public Builder clearBlock() {
      // Clearing the bit and dropping the field builder returns the field to its plain-value
      // state, so a later set stores a plain Node again.
      bitField0_ = (bitField0_ & ~0x00000001);
      block_ = null;
      if (blockBuilder_ != null) {
        blockBuilder_.dispose();
        blockBuilder_ = null;
      }
      onChanged();
      return this;
    }
    public Node.Builder getBlockBuilder() {
      // The field is marked present as soon as a nested builder is requested, even if that builder
      // is never modified.
      bitField0_ |= 0x00000001;
      onChanged();
      return internalGetBlockFieldBuilder().getBuilder();
    }
    public NodeOrBuilder getBlockOrBuilder() {
      // Prefers the live nested builder so callers see edits that have not been built yet.
      if (blockBuilder_ != null) {
        return blockBuilder_.getMessageOrBuilder();
      } else {
        return block_ == null ?
            Node.getDefaultInstance() : block_;
      }
    }
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder>
        internalGetBlockFieldBuilder() {
      if (blockBuilder_ == null) {
        // Moves the current value, or the default Node, into a new field builder that reports to
        // this builder. block_ is then nulled so the value has only one owner.
        blockBuilder_ = new SingleFieldBuilder<>(
            getBlock(),
            getParentForChildren(),
            isClean());
        block_ = null;
      }
      return blockBuilder_;
    }

    /**
     * The handler field follows exactly the same value-or-field-builder rules as block, using
     * presence bit 0x2.
     */
    private Node handler_;
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder> handlerBuilder_;
    public boolean hasHandler() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    public Node getHandler() {
      if (handlerBuilder_ == null) {
        return handler_ == null ? Node.getDefaultInstance() : handler_;
      } else {
        return handlerBuilder_.getMessage();
      }
    }
    public Builder setHandler(Node value) {
      if (handlerBuilder_ == null) {
        Objects.requireNonNull(value);
        handler_ = value;
      } else {
        handlerBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    public Builder setHandler(
        Node.Builder builderForValue) {
      if (handlerBuilder_ == null) {
        handler_ = builderForValue.build();
      } else {
        handlerBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    public Builder mergeHandler(Node value) {
      if (handlerBuilder_ == null) {
        if (((bitField0_ & 0x00000002) != 0) &&
          handler_ != null &&
          handler_ != Node.getDefaultInstance()) {
          getHandlerBuilder().mergeFrom(value);
        } else {
          handler_ = value;
        }
      } else {
        handlerBuilder_.mergeFrom(value);
      }
      if (handler_ != null) {
        bitField0_ |= 0x00000002;
        onChanged();
      }
      return this;
    }
    public Builder clearHandler() {
      bitField0_ = (bitField0_ & ~0x00000002);
      handler_ = null;
      if (handlerBuilder_ != null) {
        handlerBuilder_.dispose();
        handlerBuilder_ = null;
      }
      onChanged();
      return this;
    }
    public Node.Builder getHandlerBuilder() {
      bitField0_ |= 0x00000002;
      onChanged();
      return internalGetHandlerFieldBuilder().getBuilder();
    }
    public NodeOrBuilder getHandlerOrBuilder() {
      if (handlerBuilder_ != null) {
        return handlerBuilder_.getMessageOrBuilder();
      } else {
        return handler_ == null ?
            Node.getDefaultInstance() : handler_;
      }
    }
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder>
        internalGetHandlerFieldBuilder() {
      if (handlerBuilder_ == null) {
        handlerBuilder_ = new SingleFieldBuilder<>(
            getHandler(),
            getParentForChildren(),
            isClean());
        handler_ = null;
      }
      return handlerBuilder_;
    }

    /**
     * The finalizer field follows the same rules again, using presence bit 0x4.
     */
    private Node finalizer_;
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder> finalizerBuilder_;
    public boolean hasFinalizer() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    public Node getFinalizer() {
      if (finalizerBuilder_ == null) {
        return finalizer_ == null ? Node.getDefaultInstance() : finalizer_;
      } else {
        return finalizerBuilder_.getMessage();
      }
    }
    public Builder setFinalizer(Node value) {
      if (finalizerBuilder_ == null) {
        Objects.requireNonNull(value);
        finalizer_ = value;
      } else {
        finalizerBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    public Builder setFinalizer(
        Node.Builder builderForValue) {
      if (finalizerBuilder_ == null) {
        finalizer_ = builderForValue.build();
      } else {
        finalizerBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    public Builder mergeFinalizer(Node value) {
      if (finalizerBuilder_ == null) {
        if (((bitField0_ & 0x00000004) != 0) &&
          finalizer_ != null &&
          finalizer_ != Node.getDefaultInstance()) {
          getFinalizerBuilder().mergeFrom(value);
        } else {
          finalizer_ = value;
        }
      } else {
        finalizerBuilder_.mergeFrom(value);
      }
      if (finalizer_ != null) {
        bitField0_ |= 0x00000004;
        onChanged();
      }
      return this;
    }
    public Builder clearFinalizer() {
      bitField0_ = (bitField0_ & ~0x00000004);
      finalizer_ = null;
      if (finalizerBuilder_ != null) {
        finalizerBuilder_.dispose();
        finalizerBuilder_ = null;
      }
      onChanged();
      return this;
    }
    public Node.Builder getFinalizerBuilder() {
      bitField0_ |= 0x00000004;
      onChanged();
      return internalGetFinalizerFieldBuilder().getBuilder();
    }
    public NodeOrBuilder getFinalizerOrBuilder() {
      if (finalizerBuilder_ != null) {
        return finalizerBuilder_.getMessageOrBuilder();
      } else {
        return finalizer_ == null ?
            Node.getDefaultInstance() : finalizer_;
      }
    }
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder>
        internalGetFinalizerFieldBuilder() {
      if (finalizerBuilder_ == null) {
        finalizerBuilder_ = new SingleFieldBuilder<>(
            getFinalizer(),
            getParentForChildren(),
            isClean());
        finalizer_ = null;
      }
      return finalizerBuilder_;
    }

    // @@protoc_insertion_point(builder_scope:estree.TryStatement)
  }

  // @@protoc_insertion_point(class_scope:estree.TryStatement)
  private static final TryStatement DEFAULT_INSTANCE;
  static {
    // Shared empty instance: every getter on it returns default Nodes and every has-method returns
    // false.
    DEFAULT_INSTANCE = new TryStatement();
  }

  public static TryStatement getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<TryStatement>
      PARSER = new AbstractParser<>() {
    @Override
    public TryStatement parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Parsing always fills a fresh builder and returns buildPartial, so a message with no fields
      // present is still a valid result.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // Every failure path attaches whatever was read so far, so callers can inspect the partial
        // message through the exception.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        // A plain I/O failure is wrapped so this method only ever throws
        // InvalidProtocolBufferException.
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      return builder.buildPartial();
    }
  };

  public static Parser<TryStatement> parser() {
    // The same parser instance backs the static parseFrom methods and getParserForType.
    return PARSER;
  }

  @Override
  public Parser<TryStatement> getParserForType() {
    return PARSER;
  }

  @Override
  public TryStatement getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
