/*
 * Represents one import default specifier as an immutable protobuf message with a single optional
 * Node field, local, plus any unknown fields read from the wire, together with its mutable
 * Builder. Every static parseFrom and parseDelimitedFrom variant delegates to PARSER, which fills
 * a fresh Builder tag by tag and returns buildPartial. Bit 0x1 of bitField0_ marks whether local
 * is present, in both the message and the Builder, and writeTo, getSerializedSize, equals and
 * hashCode test that bit rather than a null check. The Builder stores local either in local_ or,
 * once one is created, in a nested SingleFieldBuilder, and local_ is set to null when that nested
 * builder is made.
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
 * <pre>
 * `import m from "mod";`
 * </pre>
 *
 * Protobuf type {@code estree.ImportDefaultSpecifier}
 */
@SuppressWarnings({"ProtoFieldNullComparison"})
public final class ImportDefaultSpecifier extends
    GeneratedMessage implements
    // @@protoc_insertion_point(message_implements:estree.ImportDefaultSpecifier)
    ImportDefaultSpecifierOrBuilder {
  private static final long serialVersionUID = 0L;
  static {
    // Runs when the class loads and makes class initialization fail if the protobuf runtime on the
    // classpath cannot serve code built against the version numbers passed here.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 36,
      /* patch= */ 2,
      /* suffix= */ "",
      "ImportDefaultSpecifier");
  }
  // Use ImportDefaultSpecifier.newBuilder() to construct.
  private ImportDefaultSpecifier(GeneratedMessage.Builder<?> builder) {
    // Used only by Builder.buildPartial, which then copies the local field and presence bits in
    // through buildPartial0.
    super(builder);
  }
  // Used only for DEFAULT_INSTANCE, so bitField0_ is 0 and local_ is null, and hasLocal reports
  // false.
  private ImportDefaultSpecifier() {
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    return Estree.internal_static_estree_ImportDefaultSpecifier_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Lazily binds the reflective field accessors to this class and its Builder the first time
    // reflection-based access needs them.
    return Estree.internal_static_estree_ImportDefaultSpecifier_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            ImportDefaultSpecifier.class, Builder.class);
  }

  // Bit 0x1 is set only by Builder.buildPartial0, and only when the builder had local marked
  // present.
  private int bitField0_;
  public static final int LOCAL_FIELD_NUMBER = 1;
  // Null when local was never set, so the getters fall back to Node.getDefaultInstance().
  private Node local_;
  /**
   * <pre>
   * local: The binding name.
   * </pre>
   *
   * <code>optional .estree.Node local = 1;</code>
   * @return Whether the local field is set.
   */
  @Override
  public boolean hasLocal() {
    // Presence is read from the bit, so an explicitly set default Node still counts as present,
    // while an unset field reads the same through getLocal.
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <pre>
   * local: The binding name.
   * </pre>
   *
   * <code>optional .estree.Node local = 1;</code>
   * @return The local.
   */
  @Override
  public Node getLocal() {
    // Never returns null, so callers must use hasLocal to tell an unset field from an empty Node.
    return local_ == null ? Node.getDefaultInstance() : local_;
  }
  /**
   * <pre>
   * local: The binding name.
   * </pre>
   *
   * <code>optional .estree.Node local = 1;</code>
   */
  @Override
  public NodeOrBuilder getLocalOrBuilder() {
    return local_ == null ? Node.getDefaultInstance() : local_;
  }

  // Caches the answer: -1 means not yet checked, 1 true, 0 false, and because this type has no
  // required fields the first call always stores 1.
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
    // Field 1 is written only when its presence bit is set, and unknown fields kept from parsing
    // are written after it so a parse and write round trip does not drop them.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(1, getLocal());
    }
    getUnknownFields().writeTo(output);
  }

  private int computeSerializedSize_0() {
    int size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      // computeMessageSize counts the tag, the length prefix and the nested Node's bytes together.
      size += CodedOutputStream.computeMessageSize(1, getLocal());
    }
    return size;
  }

  @Override
  public int getSerializedSize() {
    // A memoizedSize of -1 means not yet computed, and caching holds because a built message's
    // fields don't change.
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
    // Any other type is passed to the superclass comparison instead of being rejected here.
    if (!(obj instanceof ImportDefaultSpecifier)) {
      return super.equals(obj);
    }
    ImportDefaultSpecifier other = (ImportDefaultSpecifier) obj;

    // Comparing presence first makes an unset local unequal to an explicitly set default Node,
    // even though getLocal returns equal values for both.
    if (hasLocal() != other.hasLocal()) return false;
    if (hasLocal()) {
      if (!getLocal()
          .equals(other.getLocal())) return false;
    }
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero serves as the "not computed" marker, so a hash that really comes out as 0 is recomputed
    // on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // With local unset the result is 29 * (19 * 41 + descriptorHash) + unknownFieldsHash, and a
    // set local mixes in its field number and value hash between those steps.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasLocal()) {
      hash = (37 * hash) + LOCAL_FIELD_NUMBER;
      hash = (53 * hash) + getLocal().hashCode();
    }
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static ImportDefaultSpecifier parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Each ByteBuffer, ByteString and byte array overload goes straight to PARSER and throws
    // InvalidProtocolBufferException on malformed input.
    return PARSER.parseFrom(data);
  }
  public static ImportDefaultSpecifier parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ImportDefaultSpecifier parseFrom(ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ImportDefaultSpecifier parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ImportDefaultSpecifier parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ImportDefaultSpecifier parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ImportDefaultSpecifier parseFrom(java.io.InputStream input)
      throws IOException {
    // Stream overloads go through parseWithIOException so a read failure in the stream surfaces as
    // a plain IOException rather than a protobuf parse error.
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static ImportDefaultSpecifier parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static ImportDefaultSpecifier parseDelimitedFrom(java.io.InputStream input)
      throws IOException {
    // Reads a varint length prefix first and parses only that many bytes, so several messages can
    // be read one after another from one stream.
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static ImportDefaultSpecifier parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static ImportDefaultSpecifier parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static ImportDefaultSpecifier parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // The default instance's toBuilder returns an empty Builder, so this is the usual starting
    // point for construction.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(ImportDefaultSpecifier prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so an empty Builder is returned without a merge.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      AbstractMessage.BuilderParent parent) {
    // The parent receives change notifications when this builder is nested inside another
    // message's builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * <pre>
   * `import m from "mod";`
   * </pre>
   *
   * Protobuf type {@code estree.ImportDefaultSpecifier}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:estree.ImportDefaultSpecifier)
      ImportDefaultSpecifierOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return Estree.internal_static_estree_ImportDefaultSpecifier_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return Estree.internal_static_estree_ImportDefaultSpecifier_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ImportDefaultSpecifier.class, Builder.class);
    }

    // Construct using ImportDefaultSpecifier.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        AbstractMessage.BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // When the runtime's alwaysUseFieldBuilders flag is on, the nested builder for local is
      // created eagerly, otherwise only on first need.
      if (com.google.protobuf.GeneratedMessage
              .alwaysUseFieldBuilders) {
        internalGetLocalFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      super.clear();
      // Resets the presence bit and both storage forms, and dispose detaches the nested builder
      // from this parent before it is dropped.
      bitField0_ = 0;
      local_ = null;
      if (localBuilder_ != null) {
        localBuilder_.dispose();
        localBuilder_ = null;
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return Estree.internal_static_estree_ImportDefaultSpecifier_descriptor;
    }

    @Override
    public ImportDefaultSpecifier getDefaultInstanceForType() {
      return ImportDefaultSpecifier.getDefaultInstance();
    }

    @Override
    public ImportDefaultSpecifier build() {
      // isInitialized on this type always returns true, so the exception branch is not reached and
      // build behaves like buildPartial.
      ImportDefaultSpecifier result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public ImportDefaultSpecifier buildPartial() {
      ImportDefaultSpecifier result = new ImportDefaultSpecifier(this);
      // Skips copying when no field was set, leaving the result's local_ null and its bits 0.
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartial0(ImportDefaultSpecifier result) {
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        // Whichever storage is active holds the value: the nested builder is built into a message,
        // otherwise local_ is used as is.
        result.local_ = localBuilder_ == null
            ? local_
            : localBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      // Bits are ORed into the result, which starts at 0 from the builder constructor.
      result.bitField0_ |= to_bitField0_;
    }

    @Override
    public Builder mergeFrom(Message other) {
      // Dispatches to the typed overload for this type, and uses the reflective field-by-field
      // merge of the superclass for any other message.
      if (other instanceof ImportDefaultSpecifier) {
        return mergeFrom((ImportDefaultSpecifier)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(ImportDefaultSpecifier other) {
      // The default instance carries no fields or unknown fields, so returning early also skips
      // the onChanged notification.
      if (other == ImportDefaultSpecifier.getDefaultInstance()) return this;
      if (other.hasLocal()) {
        // mergeLocal combines with any value already present rather than replacing it.
        mergeLocal(other.getLocal());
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
      // A null registry is rejected before any input is read.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // A tag is the field number shifted left three bits ORed with the wire type, so 10 is (1
          // << 3) | 2, field 1 length-delimited, and 0 means end of input.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 10: {
              // Reading into the nested builder means a field 1 seen twice in the input is merged
              // into the first value, not overwritten.
              input.readMessage(
                  internalGetLocalFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            default: {
              // Stores unrecognized fields for later writing, and returns false only on an
              // end-group tag, which ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // If the parse error wraps an underlying IOException, that IOException is rethrown
        // instead.
        throw e.unwrapIOException();
      } finally {
        // Runs even after a failure so a parent builder still learns of fields merged before the
        // error.
        onChanged();
      } // finally
      return this;
    }
    private int bitField0_;

    private Node local_;
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder> localBuilder_;
    /**
     * <pre>
     * local: The binding name.
     * </pre>
     *
     * <code>optional .estree.Node local = 1;</code>
     * @return Whether the local field is set.
     */
    public boolean hasLocal() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <pre>
     * local: The binding name.
     * </pre>
     *
     * <code>optional .estree.Node local = 1;</code>
     * @return The local.
     */
    public Node getLocal() {
      // Reads from whichever storage form is active, falling back to the default Node when nothing
      // is stored.
      if (localBuilder_ == null) {
        return local_ == null ? Node.getDefaultInstance() : local_;
      } else {
        return localBuilder_.getMessage();
      }
    }
    /**
     * <pre>
     * local: The binding name.
     * </pre>
     *
     * <code>optional .estree.Node local = 1;</code>
     */
    public Builder setLocal(Node value) {
      if (localBuilder_ == null) {
        if (value == null) {
          // A null value is rejected on this path before any state changes.
          throw new NullPointerException();
        }
        local_ = value;
      } else {
        localBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * local: The binding name.
     * </pre>
     *
     * <code>optional .estree.Node local = 1;</code>
     */
    public Builder setLocal(
        Node.Builder builderForValue) {
      if (localBuilder_ == null) {
        // The given builder is built at once, so later edits to it do not reach this message.
        local_ = builderForValue.build();
      } else {
        localBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * local: The binding name.
     * </pre>
     *
     * <code>optional .estree.Node local = 1;</code>
     */
    public Builder mergeLocal(Node value) {
      if (localBuilder_ == null) {
        // An existing non-default value is merged field by field through the nested builder, while
        // an unset or default value is simply replaced by the argument.
        if (((bitField0_ & 0x00000001) != 0) &&
          local_ != null &&
          local_ != Node.getDefaultInstance()) {
          getLocalBuilder().mergeFrom(value);
        } else {
          local_ = value;
        }
      } else {
        localBuilder_.mergeFrom(value);
      }
      if (local_ != null) {
        bitField0_ |= 0x00000001;
        onChanged();
      }
      return this;
    }
    /**
     * <pre>
     * local: The binding name.
     * </pre>
     *
     * <code>optional .estree.Node local = 1;</code>
     */
    public Builder clearLocal() {
      // Clears the presence bit and both storage forms, so getLocal returns the default Node
      // afterwards.
      bitField0_ = (bitField0_ & ~0x00000001);
      local_ = null;
      if (localBuilder_ != null) {
        localBuilder_.dispose();
        localBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <pre>
     * local: The binding name.
     * </pre>
     *
     * <code>optional .estree.Node local = 1;</code>
     */
    public Node.Builder getLocalBuilder() {
      // Marks local present before returning the builder, so a later build reports hasLocal true
      // even if the caller never edits the returned builder.
      bitField0_ |= 0x00000001;
      onChanged();
      return internalGetLocalFieldBuilder().getBuilder();
    }
    /**
     * <pre>
     * local: The binding name.
     * </pre>
     *
     * <code>optional .estree.Node local = 1;</code>
     */
    public NodeOrBuilder getLocalOrBuilder() {
      // Returns the live nested builder when one exists, so reads reflect edits not yet built.
      if (localBuilder_ != null) {
        return localBuilder_.getMessageOrBuilder();
      } else {
        return local_ == null ?
            Node.getDefaultInstance() : local_;
      }
    }
    /**
     * <pre>
     * local: The binding name.
     * </pre>
     *
     * <code>optional .estree.Node local = 1;</code>
     */
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder>
        internalGetLocalFieldBuilder() {
      if (localBuilder_ == null) {
        // The nested builder is seeded with the current value and takes over storage, which is why
        // local_ is nulled next.
        localBuilder_ = new SingleFieldBuilder<>(
            getLocal(),
            getParentForChildren(),
            isClean());
        local_ = null;
      }
      return localBuilder_;
    }

    // @@protoc_insertion_point(builder_scope:estree.ImportDefaultSpecifier)
  }

  // @@protoc_insertion_point(class_scope:estree.ImportDefaultSpecifier)
  private static final ImportDefaultSpecifier DEFAULT_INSTANCE;
  static {
    // The shared empty instance returned by getDefaultInstance and used as the base for
    // newBuilder.
    DEFAULT_INSTANCE = new ImportDefaultSpecifier();
  }

  public static ImportDefaultSpecifier getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<ImportDefaultSpecifier>
      PARSER = new AbstractParser<ImportDefaultSpecifier>() {
    @Override
    public ImportDefaultSpecifier parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each parse uses a fresh builder, so no state is shared between calls.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // The partially filled message is attached to the exception so callers can inspect what
        // was read before the error.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        // Any other I/O failure is wrapped as a protobuf parse error carrying the partial message.
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial is used because this type has no required fields to check.
      return builder.buildPartial();
    }
  };

  public static Parser<ImportDefaultSpecifier> parser() {
    return PARSER;
  }

  @Override
  public Parser<ImportDefaultSpecifier> getParserForType() {
    return PARSER;
  }

  @Override
  public ImportDefaultSpecifier getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
