/*
 * Represents one import specifier as a protobuf message holding two optional Node values, imported
 * (field 1) and local (field 2). Presence of each is tracked in bitField0_, bit 0x1 for imported
 * and bit 0x2 for local, independently of whether the Node reference is null. The immutable
 * message only reads, serializes, compares and hashes these fields, and caches size and hash
 * because it never changes after building. The nested Builder accumulates values, holding each
 * either as a plain Node or through a lazily created SingleFieldBuilder, and buildPartial copies
 * the set fields and their bits into a new message. Parsing runs through PARSER, which feeds a
 * fresh Builder via mergeFrom and then calls buildPartial.
 */
package org.sonar.plugins.javascript.bridge.protobuf;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.SingleFieldBuilder;

import java.io.IOException;

/**
 * Protobuf type {@code estree.ImportSpecifier}
 */
public final class ImportSpecifier extends
    GeneratedMessage implements
    // @@protoc_insertion_point(message_implements:estree.ImportSpecifier)
    ImportSpecifierOrBuilder {
private static final long serialVersionUID = 0L;
  static {
    // Class initialization fails here if the protobuf runtime on the classpath is not compatible
    // with version 4.36.2, so a mismatch surfaces at class load rather than during parsing.
    com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
      com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 36,
      /* patch= */ 2,
      /* suffix= */ "",
      "ImportSpecifier");
  }
  // Use ImportSpecifier.newBuilder() to construct.
  private ImportSpecifier(GeneratedMessage.Builder<?> builder) {
    // Field values are not taken here; buildPartial0 writes imported_, local_ and the presence
    // bits into the new instance afterwards.
    super(builder);
  }
  /**
   * Used only for DEFAULT_INSTANCE: both fields stay null and bitField0_ stays zero, so every
   * getter returns the Node default and every has-method returns false.
   */
  private ImportSpecifier() {
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    // The descriptor is owned by the Estree class, so the message and its Builder share one schema
    // object.
    return Estree.internal_static_estree_ImportSpecifier_descriptor;
  }

  @Override
  public Descriptors.Descriptor
      getDescriptorForType() {
    return Estree.internal_static_estree_ImportSpecifier_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Reflection accessors are bound lazily on first use, against both the message class and the
    // Builder class.
    return Estree.internal_static_estree_ImportSpecifier_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            ImportSpecifier.class, Builder.class);
  }

  /**
   * Presence bits: 0x1 marks imported as set and 0x2 marks local as set; writeTo, equals and
   * hashCode consult these bits, not null checks.
   */
  private int bitField0_;
  public static final int IMPORTED_FIELD_NUMBER = 1;
  private Node imported_;
  /**
   * <code>optional .estree.Node imported = 1;</code>
   * @return Whether the imported field is set.
   */
  @Override
  public boolean hasImported() {
    // Only the bit decides presence, so a field explicitly set to the default Node still reports
    // true here.
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>optional .estree.Node imported = 1;</code>
   * @return The imported.
   */
  @Override
  public Node getImported() {
    // Never returns null: an unset field yields Node's default instance, so callers that must tell
    // unset from default have to call hasImported first.
    return imported_ == null ? Node.getDefaultInstance() : imported_;
  }
  /**
   * <code>optional .estree.Node imported = 1;</code>
   */
  @Override
  public NodeOrBuilder getImportedOrBuilder() {
    return imported_ == null ? Node.getDefaultInstance() : imported_;
  }

  public static final int LOCAL_FIELD_NUMBER = 2;
  private Node local_;
  /**
   * <code>optional .estree.Node local = 2;</code>
   * @return Whether the local field is set.
   */
  @Override
  public boolean hasLocal() {
    // Mirrors hasImported, using bit 0x2.
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>optional .estree.Node local = 2;</code>
   * @return The local.
   */
  @Override
  public Node getLocal() {
    // Like getImported, an unset local reads as Node's default instance rather than null.
    return local_ == null ? Node.getDefaultInstance() : local_;
  }
  /**
   * <code>optional .estree.Node local = 2;</code>
   */
  @Override
  public NodeOrBuilder getLocalOrBuilder() {
    return local_ == null ? Node.getDefaultInstance() : local_;
  }

  /**
   * Tri-state cache: -1 means not yet computed, 0 means false, 1 means true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // No field of this message is required, so the check always succeeds once it runs.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Only fields whose presence bit is set are written, in field-number order, so an unset field
    // costs no bytes on the wire.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(1, getImported());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeMessage(2, getLocal());
    }
    // Unrecognized fields kept from parsing are written last, so data from newer schemas
    // round-trips unchanged.
    getUnknownFields().writeTo(output);
  }

  /**
   * Sums, for each set field, the tag, the length prefix and the nested message bytes, mirroring
   * exactly what writeTo emits.
   */
  private int computeSerializedSize_0() {
    int size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream.computeMessageSize(1, getImported());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream.computeMessageSize(2, getLocal());
    }
    return size;
  }

  @Override
  public int getSerializedSize() {
    int size = memoizedSize;
    // -1 marks the size as not yet computed; because the message is immutable the cached value
    // stays correct.
    if (size != -1) return size;

    size = 0;
    size += computeSerializedSize_0();
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    // Presence is compared before values below, so an unset field and a field set to the default
    // Node make two messages unequal.
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof ImportSpecifier)) {
      // For a message of another type the check falls back to the superclass comparison.
      return super.equals(obj);
    }
    ImportSpecifier other = (ImportSpecifier) obj;

    if (hasImported() != other.hasImported()) return false;
    if (hasImported()) {
      if (!getImported()
          .equals(other.getImported())) return false;
    }
    if (hasLocal() != other.hasLocal()) return false;
    if (hasLocal()) {
      if (!getLocal()
          .equals(other.getLocal())) return false;
    }
    // Unknown fields take part in equality, so two messages differing only in unrecognized data
    // are not equal.
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero means not yet computed; if a hash ever comes out as zero it is simply recomputed on
    // each call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // With neither field set and no unknown fields the result is 29 * (19 * 41 + descriptorHash) +
    // unknownHash, that is 29 * (779 + descriptorHash) + unknownHash.
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasImported()) {
      // Mixing in the field number makes the same Node give different hashes depending on whether
      // it sits in imported or local.
      hash = (37 * hash) + IMPORTED_FIELD_NUMBER;
      hash = (53 * hash) + getImported().hashCode();
    }
    if (hasLocal()) {
      hash = (37 * hash) + LOCAL_FIELD_NUMBER;
      hash = (53 * hash) + getLocal().hashCode();
    }
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static ImportSpecifier parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    // Every parseFrom overload delegates to PARSER, which rejects the result if it is not
    // initialized; the overloads differ only in input source and extension registry.
    return PARSER.parseFrom(data);
  }
  public static ImportSpecifier parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ImportSpecifier parseFrom(
      ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ImportSpecifier parseFrom(
      ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ImportSpecifier parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ImportSpecifier parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ImportSpecifier parseFrom(java.io.InputStream input)
      throws IOException {
    // Stream-based variants rethrow underlying I/O failures as IOException instead of wrapping
    // them as protocol errors.
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static ImportSpecifier parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  public static ImportSpecifier parseDelimitedFrom(java.io.InputStream input)
      throws IOException {
    // Reads a varint length prefix first and then exactly that many bytes, so several messages can
    // be read one after another from the same stream.
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static ImportSpecifier parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static ImportSpecifier parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static ImportSpecifier parseFrom(
      CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Starting from the default instance yields a Builder with no fields set.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(ImportSpecifier prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance skips the merge because it has nothing to copy.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // A Builder with a parent notifies that parent on changes, which keeps an enclosing message's
    // builder aware of edits made through this one.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code estree.ImportSpecifier}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:estree.ImportSpecifier)
      ImportSpecifierOrBuilder {
    /**
     * Accumulates imported and local before producing an immutable ImportSpecifier. Each field
     * lives either in the plain Node field or in its SingleFieldBuilder, never in both: creating
     * the nested builder moves the value into it and nulls the plain field. Its bitField0_ uses
     * the same bits as the message and is copied over by buildPartial0.
     */
    public static final Descriptors.Descriptor
        getDescriptor() {
      return Estree.internal_static_estree_ImportSpecifier_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return Estree.internal_static_estree_ImportSpecifier_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ImportSpecifier.class, Builder.class);
    }

    // Construct using org.sonar.plugins.javascript.bridge.protobuf.ImportSpecifier.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // When the alwaysUseFieldBuilders flag is set, both nested builders are created eagerly
      // instead of on first access.
      if (ImportSpecifier.alwaysUseFieldBuilders) {
        internalGetImportedFieldBuilder();
        internalGetLocalFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      // Nested builders are disposed as well as dropped, detaching them from this Builder so later
      // edits to them no longer reach it.
      super.clear();
      bitField0_ = 0;
      imported_ = null;
      if (importedBuilder_ != null) {
        importedBuilder_.dispose();
        importedBuilder_ = null;
      }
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
      return Estree.internal_static_estree_ImportSpecifier_descriptor;
    }

    @Override
    public ImportSpecifier getDefaultInstanceForType() {
      return ImportSpecifier.getDefaultInstance();
    }

    @Override
    public ImportSpecifier build() {
      ImportSpecifier result = buildPartial();
      // isInitialized on this message always returns true, so build does not throw here in
      // practice.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public ImportSpecifier buildPartial() {
      ImportSpecifier result = new ImportSpecifier(this);
      // When no bit is set there is nothing to copy, and the result keeps the default null fields.
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartial0(ImportSpecifier result) {
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        // Reads from the nested builder when one exists, since in that case imported_ has been
        // nulled and the builder holds the current value.
        result.imported_ = importedBuilder_ == null
            ? imported_
            : importedBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.local_ = localBuilder_ == null
            ? local_
            : localBuilder_.build();
        to_bitField0_ |= 0x00000002;
      }
      // OR-ing only the bits that were copied keeps the result's presence in step with the values
      // actually assigned.
      result.bitField0_ |= to_bitField0_;
    }

    @Override
    public Builder mergeFrom(Message other) {
      if (other instanceof ImportSpecifier) {
        // Same-type input takes the typed path below; any other Message goes through the
        // superclass's descriptor-based merge.
        return mergeFrom((ImportSpecifier)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(ImportSpecifier other) {
      // Identity comparison with the default instance skips all work, since it has no fields set.
      if (other == ImportSpecifier.getDefaultInstance()) return this;
      if (other.hasImported()) {
        // Only fields present in other are merged, and each merges into any existing Node rather
        // than replacing it.
        mergeImported(other.getImported());
      }
      if (other.hasLocal()) {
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
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // Rejects a null registry up front, before any input is consumed.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // A tag is (fieldNumber << 3) | wireType: 10 is field 1 with wire type 2
          // (length-delimited), 18 is field 2 with wire type 2, and 0 signals end of input.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 10: {
              // Parses into the nested builder, so if field 1 occurs twice in the input the second
              // occurrence merges into the first instead of replacing it.
              input.readMessage(
                  internalGetImportedFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            case 18: {
              input.readMessage(
                  internalGetLocalFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000002;
              break;
            } // case 18
            default: {
              // Unrecognized tags are stored as unknown fields; a false return means an end-group
              // tag was reached, which ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // Surfaces an underlying I/O failure as the original IOException rather than as a protocol
        // error.
        throw e.unwrapIOException();
      } finally {
        // Runs even when parsing fails, so a parent builder still learns that this one changed
        // partway through.
        onChanged();
      } // finally
      return this;
    }
    private int bitField0_;

    private Node imported_;
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder> importedBuilder_;
    /**
     * <code>optional .estree.Node imported = 1;</code>
     * @return Whether the imported field is set.
     */
    public boolean hasImported() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>optional .estree.Node imported = 1;</code>
     * @return The imported.
     */
    public Node getImported() {
      if (importedBuilder_ == null) {
        return imported_ == null ? Node.getDefaultInstance() : imported_;
      } else {
        return importedBuilder_.getMessage();
      }
    }
    /**
     * <code>optional .estree.Node imported = 1;</code>
     */
    public Builder setImported(Node value) {
      if (importedBuilder_ == null) {
        if (value == null) {
          // In the plain-field path a null value is rejected before anything is stored.
          throw new NullPointerException();
        }
        imported_ = value;
      } else {
        importedBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node imported = 1;</code>
     */
    public Builder setImported(
        Node.Builder builderForValue) {
      if (importedBuilder_ == null) {
        // The given builder is built once, immediately, so later edits to it are not reflected
        // here.
        imported_ = builderForValue.build();
      } else {
        importedBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node imported = 1;</code>
     */
    public Builder mergeImported(Node value) {
      if (importedBuilder_ == null) {
        // Merges only into an existing non-default value; otherwise the value is taken as is. For
        // example, with imported unset, mergeImported(n) simply stores n.
        if (((bitField0_ & 0x00000001) != 0) &&
          imported_ != null &&
          imported_ != Node.getDefaultInstance()) {
          getImportedBuilder().mergeFrom(value);
        } else {
          imported_ = value;
        }
      } else {
        importedBuilder_.mergeFrom(value);
      }
      if (imported_ != null) {
        bitField0_ |= 0x00000001;
        onChanged();
      }
      return this;
    }
    /**
     * <code>optional .estree.Node imported = 1;</code>
     */
    public Builder clearImported() {
      // Clears the presence bit and the value, and disposes any nested builder so it no longer
      // reports changes to this Builder.
      bitField0_ = (bitField0_ & ~0x00000001);
      imported_ = null;
      if (importedBuilder_ != null) {
        importedBuilder_.dispose();
        importedBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node imported = 1;</code>
     */
    public Node.Builder getImportedBuilder() {
      // Obtaining the builder marks imported as present even if the caller never modifies it, so
      // it will then be serialized as an empty Node.
      bitField0_ |= 0x00000001;
      onChanged();
      return internalGetImportedFieldBuilder().getBuilder();
    }
    /**
     * <code>optional .estree.Node imported = 1;</code>
     */
    public NodeOrBuilder getImportedOrBuilder() {
      if (importedBuilder_ != null) {
        // Returns the live nested builder view when one exists, so the result reflects later
        // edits.
        return importedBuilder_.getMessageOrBuilder();
      } else {
        return imported_ == null ?
            Node.getDefaultInstance() : imported_;
      }
    }
    /**
     * <code>optional .estree.Node imported = 1;</code>
     */
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder>
        internalGetImportedFieldBuilder() {
      if (importedBuilder_ == null) {
        // Seeds the nested builder with the current value and then nulls imported_, making the
        // builder the single holder of the field from now on.
        importedBuilder_ = new SingleFieldBuilder<>(
            getImported(),
            getParentForChildren(),
            isClean());
        imported_ = null;
      }
      return importedBuilder_;
    }

    private Node local_;
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder> localBuilder_;
    /**
     * <code>optional .estree.Node local = 2;</code>
     * @return Whether the local field is set.
     */
    public boolean hasLocal() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>optional .estree.Node local = 2;</code>
     * @return The local.
     */
    public Node getLocal() {
      // As with imported, the nested builder, when present, is the source of truth for local.
      if (localBuilder_ == null) {
        return local_ == null ? Node.getDefaultInstance() : local_;
      } else {
        return localBuilder_.getMessage();
      }
    }
    /**
     * <code>optional .estree.Node local = 2;</code>
     */
    public Builder setLocal(Node value) {
      if (localBuilder_ == null) {
        // A null value is rejected here only on the plain-field path.
        if (value == null) {
          throw new NullPointerException();
        }
        local_ = value;
      } else {
        localBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node local = 2;</code>
     */
    public Builder setLocal(
        Node.Builder builderForValue) {
      if (localBuilder_ == null) {
        // Snapshot of the given builder at call time; later changes to it are not picked up.
        local_ = builderForValue.build();
      } else {
        localBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node local = 2;</code>
     */
    public Builder mergeLocal(Node value) {
      if (localBuilder_ == null) {
        // Merges into an existing non-default local; otherwise the incoming value becomes local
        // outright.
        if (((bitField0_ & 0x00000002) != 0) &&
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
        bitField0_ |= 0x00000002;
        onChanged();
      }
      return this;
    }
    /**
     * <code>optional .estree.Node local = 2;</code>
     */
    public Builder clearLocal() {
      // Drops bit 0x2 along with the value and detaches any nested builder.
      bitField0_ = (bitField0_ & ~0x00000002);
      local_ = null;
      if (localBuilder_ != null) {
        localBuilder_.dispose();
        localBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node local = 2;</code>
     */
    public Node.Builder getLocalBuilder() {
      // Marks local as present as a side effect, even if the returned builder is never touched.
      bitField0_ |= 0x00000002;
      onChanged();
      return internalGetLocalFieldBuilder().getBuilder();
    }
    /**
     * <code>optional .estree.Node local = 2;</code>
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
     * <code>optional .estree.Node local = 2;</code>
     */
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder>
        internalGetLocalFieldBuilder() {
      if (localBuilder_ == null) {
        // Moves the current local value into a new nested builder and nulls local_ so only one
        // place holds it.
        localBuilder_ = new SingleFieldBuilder<>(
            getLocal(),
            getParentForChildren(),
            isClean());
        local_ = null;
      }
      return localBuilder_;
    }

    // @@protoc_insertion_point(builder_scope:estree.ImportSpecifier)
  }

  // @@protoc_insertion_point(class_scope:estree.ImportSpecifier)
  private static final ImportSpecifier DEFAULT_INSTANCE;
  static {
    // Shared empty instance: no fields set, used as the start of every newBuilder and as the
    // identity shortcut in mergeFrom.
    DEFAULT_INSTANCE = new ImportSpecifier();
  }

  public static ImportSpecifier getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<ImportSpecifier>
      PARSER = new AbstractParser<>() {
    @Override
    public ImportSpecifier parsePartialFrom(
        CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // Parses into a fresh Builder; on any failure the thrown exception carries whatever had been
      // parsed so far as its unfinished message.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (com.google.protobuf.UninitializedMessageException e) {
        // A missing-field error is converted to a protocol error so callers see a single exception
        // type.
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        throw new com.google.protobuf.InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // Returns without an initialization check; the public parseFrom entry points apply that
      // check on top.
      return builder.buildPartial();
    }
  };

  public static Parser<ImportSpecifier> parser() {
    // Exposes the same single PARSER instance that getParserForType returns.
    return PARSER;
  }

  @Override
  public Parser<ImportSpecifier> getParserForType() {
    return PARSER;
  }

  @Override
  public ImportSpecifier getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
