/*
 * Holds the protobuf message estree.ImportNamespaceSpecifier, whose only field is an optional Node
 * called local, together with its Builder and a shared PARSER. Every static parseFrom and
 * parseDelimitedFrom method goes through PARSER, which fills a fresh Builder through
 * Builder.mergeFrom and returns its buildPartial result. Builders keep the value either as a plain
 * Node or inside a nested field builder, and buildPartial0 copies whichever is active into the
 * message. Presence of local is kept in bit 0 of bitField0_, and the getters return Node's default
 * instance when it is absent. The serialized size and the hash code are computed once and then
 * cached on the instance.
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
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code estree.ImportNamespaceSpecifier}
 */
public final class ImportNamespaceSpecifier extends
    GeneratedMessage implements ImportNamespaceSpecifierOrBuilder {
private static final long serialVersionUID = 0L;

  // Use ImportNamespaceSpecifier.newBuilder() to construct.
  private ImportNamespaceSpecifier(GeneratedMessage.Builder<?> builder) {
    // Only superclass state is taken from the builder here; local_ and bitField0_ are filled in
    // afterwards by Builder.buildPartial0.
    super(builder);
  }

  /**
   * Called only to create DEFAULT_INSTANCE, which has no presence bits set and a null local_.
   */
  private ImportNamespaceSpecifier() {
  }

  public static final Descriptors.Descriptor getDescriptor() {
    return Estree.internal_static_estree_ImportNamespaceSpecifier_descriptor;
  }

  @Override
  public Descriptors.Descriptor getDescriptorForType() {
    return Estree.internal_static_estree_ImportNamespaceSpecifier_descriptor;
  }

  @Override
  protected FieldAccessorTable internalGetFieldAccessorTable() {
    // Binds the reflection accessors for this type to this class and its Builder; the shared table
    // from Estree is initialized on first use.
    return Estree.internal_static_estree_ImportNamespaceSpecifier_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            ImportNamespaceSpecifier.class, ImportNamespaceSpecifier.Builder.class);
  }

  /**
   * Presence bits for the fields; bit 0 (0x00000001) means local was set, which lets hasLocal tell
   * an explicitly set default Node apart from an absent one.
   */
  private int bitField0_;
  public static final int LOCAL_FIELD_NUMBER = 1;
  private Node local_;
  /**
   * <code>.estree.Node local = 1;</code>
   * @return Whether the local field is set.
   */
  @Override
  public boolean hasLocal() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>.estree.Node local = 1;</code>
   * @return The local.
   */
  @Override
  public Node getLocal() {
    // Never returns null: an absent field reads as Node's default instance, so callers must use
    // hasLocal to detect absence.
    return local_ == null ? Node.getDefaultInstance() : local_;
  }
  /**
   * <code>.estree.Node local = 1;</code>
   */
  @Override
  public NodeOrBuilder getLocalOrBuilder() {
    return local_ == null ? Node.getDefaultInstance() : local_;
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

    // No field is required, so the check always succeeds and is cached as 1.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Field 1 is written only when its presence bit is set, so an unset local costs no bytes;
    // unknown fields kept from parsing are written after it so they survive a round trip.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(1, getLocal());
    }
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until first computed; later calls return the cached value, since nothing
    // in the message changes after it is built.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      // computeMessageSize counts the tag, the length prefix and the nested Node's bytes, matching
      // what writeTo emits.
      size += CodedOutputStream.computeMessageSize(1, getLocal());
    }
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof ImportNamespaceSpecifier)) {
      return super.equals(obj);
    }
    ImportNamespaceSpecifier other = (ImportNamespaceSpecifier) obj;

    // Presence is compared first, so a set default Node differs from an unset field even though
    // both getters return the same value.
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
    // A stored 0 means not yet computed; a hash that really comes out as 0 is recomputed on every
    // call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Mixing in the descriptor, and then the field number before the value, makes messages of
    // other types or other fields with equal contents less likely to collide.
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasLocal()) {
      hash = (37 * hash) + LOCAL_FIELD_NUMBER;
      hash = (53 * hash) + getLocal().hashCode();
    }
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Each parseFrom overload hands the bytes to PARSER; on malformed input the
   * InvalidProtocolBufferException carries whatever was read before the error.
   */
  public static ImportNamespaceSpecifier parseFrom(ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ImportNamespaceSpecifier parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ImportNamespaceSpecifier parseFrom(ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ImportNamespaceSpecifier parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ImportNamespaceSpecifier parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ImportNamespaceSpecifier parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * The stream overloads go through parseWithIOException, so a failure of the stream itself
   * surfaces as IOException instead of wrapped as a parse error.
   */
  public static ImportNamespaceSpecifier parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessage.parseWithIOException(PARSER, input);
  }
  public static ImportNamespaceSpecifier parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * Reads a varint length prefix first and then exactly that many bytes, so several messages can
   * be read one after another from one stream.
   */
  public static ImportNamespaceSpecifier parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
  }

  public static ImportNamespaceSpecifier parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static ImportNamespaceSpecifier parseFrom(CodedInputStream input)
      throws IOException {
    return GeneratedMessage.parseWithIOException(PARSER, input);
  }
  public static ImportNamespaceSpecifier parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Starts from the default instance, which toBuilder turns into a plain empty Builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(ImportNamespaceSpecifier prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so the merge is skipped for it.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      AbstractMessage.BuilderParent parent) {
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code estree.ImportNamespaceSpecifier}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:estree.ImportNamespaceSpecifier)
      ImportNamespaceSpecifierOrBuilder {
    public static final Descriptors.Descriptor getDescriptor() {
      return Estree.internal_static_estree_ImportNamespaceSpecifier_descriptor;
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
      return Estree.internal_static_estree_ImportNamespaceSpecifier_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ImportNamespaceSpecifier.class, ImportNamespaceSpecifier.Builder.class);
    }

    // Construct using org.sonar.plugins.javascript.bridge.protobuf.ImportNamespaceSpecifier.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        AbstractMessage.BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // alwaysUseFieldBuilders is a library flag; when it is set, the nested field builder is
      // created up front instead of on first use.
      if (alwaysUseFieldBuilders) {
        internalGetLocalFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      // Resets to the empty state: clears presence, drops the plain value and disposes of any
      // nested builder, detaching it from this one.
      super.clear();
      bitField0_ = 0;
      local_ = null;
      if (localBuilder_ != null) {
        localBuilder_.dispose();
        localBuilder_ = null;
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor getDescriptorForType() {
      return Estree.internal_static_estree_ImportNamespaceSpecifier_descriptor;
    }

    @Override
    public ImportNamespaceSpecifier getDefaultInstanceForType() {
      return ImportNamespaceSpecifier.getDefaultInstance();
    }

    @Override
    public ImportNamespaceSpecifier build() {
      // Differs from buildPartial only by the isInitialized check, which cannot fail for this type
      // because it has no required fields.
      ImportNamespaceSpecifier result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public ImportNamespaceSpecifier buildPartial() {
      ImportNamespaceSpecifier result = new ImportNamespaceSpecifier(this);
      // buildPartial0 is skipped when no bit is set, leaving the result with a null local_ and no
      // presence bits.
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartial0(ImportNamespaceSpecifier result) {
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        // The active holder supplies the value: the plain local_ or, once a nested builder exists,
        // the Node built from it.
        result.local_ = localBuilder_ == null
            ? local_
            : localBuilder_.build();
        // Only bits actually copied are ORed into the result, so hasLocal on the result matches
        // hasLocal on the builder.
        to_bitField0_ |= 0x00000001;
      }
      result.bitField0_ |= to_bitField0_;
    }

    @Override
    public Builder mergeFrom(Message other) {
      // A message of another type is merged by the superclass through descriptor-based reflection.
      if (other instanceof ImportNamespaceSpecifier) {
        return mergeFrom((ImportNamespaceSpecifier)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(ImportNamespaceSpecifier other) {
      // Merging the default instance changes nothing, since it has no set field and no unknown
      // fields.
      if (other == ImportNamespaceSpecifier.getDefaultInstance()) return this;
      if (other.hasLocal()) {
        // local is merged rather than replaced, so fields of this builder's Node stay unless set
        // fields of other's Node overwrite them.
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
      // Throws NullPointerException at once when no extension registry is passed.
      extensionRegistry.getClass();
      try {
        boolean done = false;
        while (!done) {
          // readTag returns 0 at the end of input, which ends the loop.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // Tag 10 is field number 1 with wire type 2 (length-delimited): (1 << 3) | 2 = 10. The
            // bytes are merged into the nested builder, so a second occurrence of field 1 merges
            // into the Node read before it instead of replacing it.
            case 10: {
              input.readMessage(
                  internalGetLocalFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            default: {
              // Unrecognized tags are kept as unknown fields; false means an end-group tag, which
              // ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // Rethrows the underlying IOException when the parse error wraps one, otherwise the parse
        // error itself.
        throw e.unwrapIOException();
      } finally {
        // Runs on failure too, so the parent is told about the fields read before the error.
        onChanged();
      } // finally
      return this;
    }
    /**
     * The builder's own presence bits, copied into the message by buildPartial0.
     */
    private int bitField0_;

    /**
     * Holds the value only while localBuilder_ is null; once the nested builder exists it owns the
     * value and local_ stays null.
     */
    private Node local_;
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder> localBuilder_;
    /**
     * <code>.estree.Node local = 1;</code>
     * @return Whether the local field is set.
     */
    public boolean hasLocal() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>.estree.Node local = 1;</code>
     * @return The local.
     */
    public Node getLocal() {
      // Reads from whichever holder is active and, like the message getter, never returns null.
      if (localBuilder_ == null) {
        return local_ == null ? Node.getDefaultInstance() : local_;
      } else {
        return localBuilder_.getMessage();
      }
    }
    /**
     * <code>.estree.Node local = 1;</code>
     */
    public Builder setLocal(Node value) {
      if (localBuilder_ == null) {
        // A null Node is rejected with NullPointerException; clearLocal is the way to unset the
        // field.
        if (value == null) {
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
     * <code>.estree.Node local = 1;</code>
     */
    public Builder setLocal(
        Node.Builder builderForValue) {
      if (localBuilder_ == null) {
        // The given builder is built at this moment, so later changes to builderForValue do not
        // reach this field.
        local_ = builderForValue.build();
      } else {
        localBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>.estree.Node local = 1;</code>
     */
    public Builder mergeLocal(Node value) {
      if (localBuilder_ == null) {
        // Merges into the existing Node only when one is set and is not the default instance;
        // otherwise value is stored as is, so merging into an unset field just sets it.
        if (((bitField0_ & 0x00000001) != 0) &&
          local_ != null &&
          local_ != Node.getDefaultInstance()) {
          // getLocalBuilder moves the current value into the nested builder before value's fields
          // are merged into it.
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
     * <code>.estree.Node local = 1;</code>
     */
    public Builder clearLocal() {
      // Clears the presence bit and both holders; disposing detaches the nested builder from this
      // one.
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
     * <code>.estree.Node local = 1;</code>
     */
    public Node.Builder getLocalBuilder() {
      // Asking for the nested builder counts as setting the field, so local is present after build
      // even if the returned builder is never changed.
      bitField0_ |= 0x00000001;
      onChanged();
      return internalGetLocalFieldBuilder().getBuilder();
    }
    /**
     * <code>.estree.Node local = 1;</code>
     */
    public NodeOrBuilder getLocalOrBuilder() {
      if (localBuilder_ != null) {
        return localBuilder_.getMessageOrBuilder();
      } else {
        return local_ == null ?
            Node.getDefaultInstance() : local_;
      }
    }
    /**
     * <code>.estree.Node local = 1;</code>
     */
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder>
        internalGetLocalFieldBuilder() {
      if (localBuilder_ == null) {
        // The nested builder starts from the current value, or Node's default when unset, reports
        // changes to this builder and is told whether this builder is currently clean.
        localBuilder_ = new SingleFieldBuilder<>(
                getLocal(),
                getParentForChildren(),
                isClean());
        // local_ is dropped so the nested builder is the only holder from here on.
        local_ = null;
      }
      return localBuilder_;
    }

    // @@protoc_insertion_point(builder_scope:estree.ImportNamespaceSpecifier)
  }

  // @@protoc_insertion_point(class_scope:estree.ImportNamespaceSpecifier)
  private static final ImportNamespaceSpecifier DEFAULT_INSTANCE;
  static {
    // Checks that the protobuf runtime on the classpath supports this class and throws if it does
    // not, so the class fails to load before DEFAULT_INSTANCE exists.
    RuntimeVersion.validateProtobufGencodeVersion(
        RuntimeVersion.RuntimeDomain.PUBLIC,
        4,
        36,
        2,
        "",
        "ImportNamespaceSpecifier");
    // Shared empty instance: no field is set, so getLocal returns Node's default and it serializes
    // to zero bytes.
    DEFAULT_INSTANCE = new ImportNamespaceSpecifier();
  }

  public static ImportNamespaceSpecifier getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<ImportNamespaceSpecifier>
      PARSER = new AbstractParser<ImportNamespaceSpecifier>() {
    @Override
    public ImportNamespaceSpecifier parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Fills a fresh Builder and returns buildPartial without the initialization check; the
      // public parse methods of the parser add that check.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // Each failure path attaches the partially read message to the exception, so callers can
        // see what was decoded before the error.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        // Other I/O failures are wrapped into InvalidProtocolBufferException, the only checked
        // exception this method declares.
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      return builder.buildPartial();
    }
  };

  /**
   * The parser keeps no state between calls; each parse uses its own Builder.
   */
  public static Parser<ImportNamespaceSpecifier> parser() {
    return PARSER;
  }

  @Override
  public Parser<ImportNamespaceSpecifier> getParserForType() {
    return PARSER;
  }

  @Override
  public ImportNamespaceSpecifier getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
