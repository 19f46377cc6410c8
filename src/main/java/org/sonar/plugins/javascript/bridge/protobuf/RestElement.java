/*
 * Holds one estree RestElement message, whose only field is an optional Node called argument, and
 * converts it to and from the protobuf wire format. An immutable RestElement is produced by its
 * nested Builder: setters and mergers fill the Builder, and buildPartial copies the set field
 * across along with its presence bit. The static PARSER runs the Builder's mergeFrom over a
 * CodedInputStream, which reads tag 10 into the argument and keeps every other tag as an unknown
 * field. Presence is tracked in bitField0_ rather than by nullness, and serialized size and hash
 * code are computed once and cached on the instance.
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
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.SingleFieldBuilder;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;

/**
 * Protobuf type {@code estree.RestElement}
 */
public final class RestElement extends GeneratedMessage
  implements RestElementOrBuilder {
private static final long serialVersionUID = 0L;
  // Use RestElement.newBuilder() to construct.
  private RestElement(GeneratedMessage.Builder<?> builder) {
    // The superclass takes the builder's unknown fields; argument and its presence bit are copied
    // in afterwards by buildPartial0.
    super(builder);
  }
  /**
   * Creates the empty message used as DEFAULT_INSTANCE, with no bits set and argument_ left null.
   */
  private RestElement() {
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    return Estree.internal_static_estree_RestElement_descriptor;
  }

  @Override
  public Descriptors.Descriptor
      getDescriptorForType() {
    return Estree.internal_static_estree_RestElement_descriptor;
  }

  @Override
  protected GeneratedMessage.FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Accessors are bound on first use, so reflective field access works for both this message and
    // its Builder.
    return Estree.internal_static_estree_RestElement_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            RestElement.class, RestElement.Builder.class);
  }

  /**
   * Bit 0x1 records whether argument was set; every presence check reads this bit instead of
   * testing argument_ for null.
   */
  private int bitField0_;
  /**
   * Field 1 with length-delimited wire type 2 gives the tag 10 that the Builder's parse loop
   * matches, since (1 << 3) | 2 = 10.
   */
  public static final int ARGUMENT_FIELD_NUMBER = 1;
  private Node argument_;
  /**
   * <code>optional .estree.Node argument = 1;</code>
   * @return Whether the argument field is set.
   */
  @Override
  public boolean hasArgument() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>optional .estree.Node argument = 1;</code>
   * @return The argument.
   */
  @Override
  public Node getArgument() {
    // Never returns null: an unset argument yields the shared default Node, so callers must use
    // hasArgument to tell an absent argument from a present empty one.
    return argument_ == null ? Node.getDefaultInstance() : argument_;
  }
  /**
   * <code>optional .estree.Node argument = 1;</code>
   */
  @Override
  public NodeOrBuilder getArgumentOrBuilder() {
    return argument_ == null ? Node.getDefaultInstance() : argument_;
  }

  /**
   * -1 means not yet computed, 1 true and 0 false; this message has no required fields, so the
   * check always settles on true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Only a set argument is written; unknown fields kept from parsing are written after it so
    // they survive a round trip.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(1, getArgument());
    }
    getUnknownFields().writeTo(output);
  }

  private int computeSerializedSize_0() {
    int size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      // Counts the tag, the length prefix and the nested Node's bytes.
      size += CodedOutputStream
        .computeMessageSize(1, getArgument());
    }
    return size;
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize starts at -1; the message is immutable, so the first computed size is reused on
    // later calls.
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
    if (obj == this) {
     return true;
    }
    // An object of another class falls back to the superclass comparison instead of returning
    // false here.
    if (!(obj instanceof RestElement)) {
      return super.equals(obj);
    }
    RestElement other = (RestElement) obj;

    // Presence must match first, so an unset argument and a set empty Node compare unequal even
    // though getArgument returns equal values for both.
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
    // Zero marks "not computed", so a hash that happens to be zero is recomputed on each call but
    // is still correct.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Mixing in the descriptor keeps messages of other types with the same fields from sharing
    // hashes.
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasArgument()) {
      // The field number is added only when argument is set, so set and unset states hash
      // differently.
      hash = (37 * hash) + ARGUMENT_FIELD_NUMBER;
      hash = (53 * hash) + getArgument().hashCode();
    }
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static RestElement parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Every parseFrom overload delegates to the shared PARSER and throws
    // InvalidProtocolBufferException on malformed bytes.
    return PARSER.parseFrom(data);
  }
  public static RestElement parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static RestElement parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static RestElement parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static RestElement parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static RestElement parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static RestElement parseFrom(java.io.InputStream input)
      throws IOException {
    // The stream overloads let a read failure of the underlying stream surface as a plain
    // IOException rather than a parse error.
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static RestElement parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static RestElement parseDelimitedFrom(java.io.InputStream input)
      throws IOException {
    // Reads a varint length prefix before the message, so several messages can be read back to
    // back from one stream.
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static RestElement parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static RestElement parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static RestElement parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // DEFAULT_INSTANCE.toBuilder takes the branch that returns a fresh empty Builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(RestElement prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy; any other instance is merged into a new Builder,
    // which copies argument only if its bit is set.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      AbstractMessage.BuilderParent parent) {
    // The parent is notified when this nested Builder changes, so an enclosing builder can refresh
    // its cached state.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code estree.RestElement}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      RestElementOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return Estree.internal_static_estree_RestElement_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return Estree.internal_static_estree_RestElement_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              RestElement.class, RestElement.Builder.class);
    }

    // Construct using RestElement.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        AbstractMessage.BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // With the runtime flag alwaysUseFieldBuilders on, the nested argument builder is created
      // eagerly instead of on first use.
      if (GeneratedMessage.alwaysUseFieldBuilders) {
        internalGetArgumentFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      super.clear();
      bitField0_ = 0;
      argument_ = null;
      // Disposing detaches the nested builder from this parent before it is dropped.
      if (argumentBuilder_ != null) {
        argumentBuilder_.dispose();
        argumentBuilder_ = null;
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return Estree.internal_static_estree_RestElement_descriptor;
    }

    @Override
    public RestElement getDefaultInstanceForType() {
      return RestElement.getDefaultInstance();
    }

    @Override
    public RestElement build() {
      RestElement result = buildPartial();
      // isInitialized always returns true for this message, so build never throws here and returns
      // the same result as buildPartial.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public RestElement buildPartial() {
      RestElement result = new RestElement(this);
      // When no bit is set the copy is skipped, leaving the result's argument_ null and its bits
      // zero.
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartial0(RestElement result) {
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        // Once a nested builder exists it owns the current value, so it is built; otherwise the
        // stored Node is used as is.
        result.argument_ = argumentBuilder_ == null
            ? argument_
            : argumentBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      result.bitField0_ |= to_bitField0_;
    }

    @Override
    public Builder mergeFrom(Message other) {
      if (other instanceof RestElement) {
        return mergeFrom((RestElement)other);
      } else {
        // Messages of other types are merged reflectively by their descriptor.
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(RestElement other) {
      // Merging the default instance changes nothing, so it returns early without merging unknown
      // fields or notifying.
      if (other == RestElement.getDefaultInstance()) return this;
      if (other.hasArgument()) {
        // A set argument is merged field by field into any existing argument instead of replacing
        // it.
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
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // readTag returns 0 at end of input, which ends the loop.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 10: {
                // Reading into the nested builder merges, so a field 1 that appears twice in the
                // input merges with its earlier occurrence rather than replacing it.
                input.readMessage(
                    internalGetArgumentFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000001;
                break;
              } // case 10
            default: {
                // Other tags are kept as unknown fields; parseUnknownField returns false on an
                // end-group tag, which also ends this message.
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // Restores an IOException that was wrapped during parsing, so callers see the stream's own
        // failure.
        throw e.unwrapIOException();
      } finally {
        // Runs even when parsing fails, so a parent builder learns about a partial merge.
        onChanged();
      } // finally
      return this;
    }
    private int bitField0_;

    /**
     * argument_ and argumentBuilder_ are used in turn: once the nested builder exists, argument_
     * is null and the builder holds the value.
     */
    private Node argument_;
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder> argumentBuilder_;
    /**
     * <code>optional .estree.Node argument = 1;</code>
     * @return Whether the argument field is set.
     */
    public boolean hasArgument() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>optional .estree.Node argument = 1;</code>
     * @return The argument.
     */
    public Node getArgument() {
      // A nested builder, when present, holds the current value, so the answer is read from it.
      if (argumentBuilder_ == null) {
        return argument_ == null ? Node.getDefaultInstance() : argument_;
      } else {
        return argumentBuilder_.getMessage();
      }
    }
    /**
     * <code>optional .estree.Node argument = 1;</code>
     */
    public Builder setArgument(Node value) {
      if (argumentBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        // Without a nested builder the value is stored directly; with one, the builder takes it so
        // outstanding child builders see the change.
        argument_ = value;
      } else {
        argumentBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node argument = 1;</code>
     */
    public Builder setArgument(
        Node.Builder builderForValue) {
      if (argumentBuilder_ == null) {
        // The given builder is built now, so later changes to it do not affect this field.
        argument_ = builderForValue.build();
      } else {
        argumentBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node argument = 1;</code>
     */
    public Builder mergeArgument(Node value) {
      if (argumentBuilder_ == null) {
        // Merges into an existing non-default argument; otherwise the value is adopted. Example:
        // argument unset, mergeArgument(n) stores n itself; argument already m, the fields of n
        // are merged into a builder seeded with m.
        if (((bitField0_ & 0x00000001) != 0) &&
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
        bitField0_ |= 0x00000001;
        onChanged();
      }
      return this;
    }
    /**
     * <code>optional .estree.Node argument = 1;</code>
     */
    public Builder clearArgument() {
      // Clears the bit and both stores, disposing any nested builder, so hasArgument turns false
      // and getArgument returns the default Node.
      bitField0_ = (bitField0_ & ~0x00000001);
      argument_ = null;
      if (argumentBuilder_ != null) {
        argumentBuilder_.dispose();
        argumentBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node argument = 1;</code>
     */
    public Node.Builder getArgumentBuilder() {
      // Marks the field present even if nothing is set on the returned builder, so an empty Node
      // will then be serialized.
      bitField0_ |= 0x00000001;
      onChanged();
      return internalGetArgumentFieldBuilder().getBuilder();
    }
    /**
     * <code>optional .estree.Node argument = 1;</code>
     */
    public NodeOrBuilder getArgumentOrBuilder() {
      if (argumentBuilder_ != null) {
        return argumentBuilder_.getMessageOrBuilder();
      } else {
        return argument_ == null ?
            Node.getDefaultInstance() : argument_;
      }
    }
    /**
     * <code>optional .estree.Node argument = 1;</code>
     */
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder>
        internalGetArgumentFieldBuilder() {
      // Created on first use, seeded from getArgument, so an unset field starts as the default
      // Node; argument_ is nulled because the nested builder now holds the value.
      if (argumentBuilder_ == null) {
        argumentBuilder_ = new SingleFieldBuilder<>(
            getArgument(),
            getParentForChildren(),
            isClean());
        argument_ = null;
      }
      return argumentBuilder_;
    }
  }

  private static final RestElement DEFAULT_INSTANCE;
  static {
    // Checks the protobuf runtime on the classpath against the version numbers given here before
    // the default instance is created.
    RuntimeVersion.validateProtobufGencodeVersion(
        RuntimeVersion.RuntimeDomain.PUBLIC,
        4,
        36,
        2,
        "",
        "RestElement");
    DEFAULT_INSTANCE = new RestElement();
  }

  public static RestElement getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<RestElement>
      PARSER = new AbstractParser<RestElement>() {
    @Override
    public RestElement parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each call parses into a fresh Builder, so the shared PARSER keeps no state between calls.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On any failure the partly read message is attached to the exception, so callers can
        // inspect what was parsed before the error.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial skips the initialization check; for this message that check always passes
      // anyway.
      return builder.buildPartial();
    }
  };

  public static Parser<RestElement> parser() {
    // Returns the single shared parser also used by every parseFrom overload.
    return PARSER;
  }

  @Override
  public Parser<RestElement> getParserForType() {
    return PARSER;
  }

  @Override
  public RestElement getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
