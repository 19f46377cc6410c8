/*
 * Holds an estree ExportAllDeclaration as an immutable protobuf message with two optional nested
 * Node fields, exported (field 1) and source (field 2), whose presence is tracked by bits 0x1 and
 * 0x2 of bitField0_. Instances come from the static parsers, which stream tags into a fresh
 * Builder and then call buildPartial, or from a Builder filled through setters and merges. The
 * Builder keeps each field either as a plain Node or, once a nested builder is requested, inside a
 * SingleFieldBuilder, and buildPartial copies from whichever one holds the value into the new
 * message. Serialized size and hash code are cached on the immutable message after first use.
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
 * Protobuf type {@code estree.ExportAllDeclaration}
 */
public final class ExportAllDeclaration extends
    GeneratedMessage implements
    // @@protoc_insertion_point(message_implements:estree.ExportAllDeclaration)
    ExportAllDeclarationOrBuilder {
  private static final long serialVersionUID = 0L;
  static {
    // Runs once at class load and throws if the protobuf runtime on the classpath is incompatible
    // with the version numbers given here, so a mismatch fails at load time instead of during
    // parsing.
    RuntimeVersion.validateProtobufGencodeVersion(
        RuntimeVersion.RuntimeDomain.PUBLIC,
        /* major= */ 4,
        /* minor= */ 36,
        /* patch= */ 2,
        /* suffix= */ "",
        "ExportAllDeclaration");
  }
  // Use ExportAllDeclaration.newBuilder() to construct.
  private ExportAllDeclaration(GeneratedMessage.Builder<?> builder) {
    // The superclass constructor takes the builder's unknown fields; field values and presence
    // bits are copied afterwards by Builder.buildPartial0.
    super(builder);
  }
  /**
   * Used only for DEFAULT_INSTANCE: both fields stay null and bitField0_ stays 0, so every has
   * method returns false.
   */
  private ExportAllDeclaration() {
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    return Estree.internal_static_estree_ExportAllDeclaration_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // The accessor table drives reflective field access and is bound to this class and its Builder
    // on first call.
    return Estree.internal_static_estree_ExportAllDeclaration_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            ExportAllDeclaration.class, ExportAllDeclaration.Builder.class);
  }

  /**
   * Presence bits: 0x1 marks exported and 0x2 marks source as set; a field whose bit is clear is
   * not written, hashed or compared.
   */
  private int bitField0_;
  public static final int EXPORTED_FIELD_NUMBER = 1;
  /**
   * Null when unset; the getters substitute Node's default instance.
   */
  private Node exported_;
  /**
   * <code>optional .estree.Node exported = 1;</code>
   * @return Whether the exported field is set.
   */
  @Override
  public boolean hasExported() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>optional .estree.Node exported = 1;</code>
   * @return The exported.
   */
  @Override
  public Node getExported() {
    // Returns the default Node rather than null when unset, so a caller must use hasExported to
    // tell an absent field from an empty one.
    return exported_ == null ? Node.getDefaultInstance() : exported_;
  }
  /**
   * <code>optional .estree.Node exported = 1;</code>
   */
  @Override
  public NodeOrBuilder getExportedOrBuilder() {
    return exported_ == null ? Node.getDefaultInstance() : exported_;
  }

  public static final int SOURCE_FIELD_NUMBER = 2;
  private Node source_;
  /**
   * <code>optional .estree.Node source = 2;</code>
   * @return Whether the source field is set.
   */
  @Override
  public boolean hasSource() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>optional .estree.Node source = 2;</code>
   * @return The source.
   */
  @Override
  public Node getSource() {
    return source_ == null ? Node.getDefaultInstance() : source_;
  }
  /**
   * <code>optional .estree.Node source = 2;</code>
   */
  @Override
  public NodeOrBuilder getSourceOrBuilder() {
    return source_ == null ? Node.getDefaultInstance() : source_;
  }

  /**
   * -1 means not yet computed, 1 means true and 0 means false.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // Nothing is checked for this type, so the answer is always true and is cached on first call.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output) throws IOException {
    // Fields are written in field-number order, each only when its presence bit is set, followed
    // by any unknown fields kept from parsing.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(1, getExported());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeMessage(2, getSource());
    }
    getUnknownFields().writeTo(output);
  }

  private int computeSerializedSize_0() {
    int size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      // computeMessageSize counts the tag, the length prefix and the nested message bytes.
      size += CodedOutputStream.computeMessageSize(1, getExported());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream.computeMessageSize(2, getSource());
    }
    return size;
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until first computed; caching holds because the message cannot change
    // after construction.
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
    // An object of any other type goes to the superclass comparison.
    if (!(obj instanceof ExportAllDeclaration)) {
      return super.equals(obj);
    }
    ExportAllDeclaration other = (ExportAllDeclaration) obj;

    // Presence is compared before values, so an unset field and one explicitly set to an empty
    // Node make the messages unequal.
    if (hasExported() != other.hasExported()) return false;
    if (hasExported()) {
      if (!getExported()
          .equals(other.getExported())) return false;
    }
    if (hasSource() != other.hasSource()) return false;
    if (hasSource()) {
      if (!getSource()
          .equals(other.getSource())) return false;
    }
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 marks the hash as not yet cached; a computed hash of exactly 0 is simply recomputed on
    // each call.
    int hash = memoizedHashCode;
    if (hash != 0) {
      return hash;
    }
    // Mixes the descriptor, then each set field's number and value, then unknown fields, using
    // distinct primes; with only source set, the field step is hash = 37*hash + 2 followed by hash
    // = 53*hash + the source hash.
    hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasExported()) {
      hash = (37 * hash) + EXPORTED_FIELD_NUMBER;
      hash = (53 * hash) + getExported().hashCode();
    }
    if (hasSource()) {
      hash = (37 * hash) + SOURCE_FIELD_NUMBER;
      hash = (53 * hash) + getSource().hashCode();
    }
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static ExportAllDeclaration parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Every parseFrom overload delegates to PARSER; malformed bytes raise
    // InvalidProtocolBufferException.
    return PARSER.parseFrom(data);
  }
  public static ExportAllDeclaration parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ExportAllDeclaration parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ExportAllDeclaration parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ExportAllDeclaration parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ExportAllDeclaration parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ExportAllDeclaration parseFrom(java.io.InputStream input)
      throws IOException {
    // parseWithIOException lets an I/O failure of the stream surface as a plain IOException rather
    // than a parse error.
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static ExportAllDeclaration parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  public static ExportAllDeclaration parseDelimitedFrom(java.io.InputStream input)
      throws IOException {
    // Reads a varint length prefix and then exactly that many bytes, so several messages can be
    // read one after another from one stream.
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static ExportAllDeclaration parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }

  public static ExportAllDeclaration parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static ExportAllDeclaration parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // toBuilder on the default instance yields an empty Builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(ExportAllDeclaration prototype) {
    // Starts empty and merges the prototype, so its set fields are copied into the new builder.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so the merge is skipped.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // The parent receives change notifications when this builder, used as a nested builder, is
    // edited.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code estree.ExportAllDeclaration}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:estree.ExportAllDeclaration)
      ExportAllDeclarationOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return Estree.internal_static_estree_ExportAllDeclaration_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return Estree.internal_static_estree_ExportAllDeclaration_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ExportAllDeclaration.class, ExportAllDeclaration.Builder.class);
    }

    // Construct using ExportAllDeclaration.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // When the inherited alwaysUseFieldBuilders flag is on, both nested SingleFieldBuilders are
      // created up front instead of on first request.
      if (alwaysUseFieldBuilders) {
        internalGetExportedFieldBuilder();
        internalGetSourceFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      // Resets presence bits and values, and disposes the nested builders so they are detached
      // from this builder; a later access creates new ones.
      super.clear();
      bitField0_ = 0;
      exported_ = null;
      if (exportedBuilder_ != null) {
        exportedBuilder_.dispose();
        exportedBuilder_ = null;
      }
      source_ = null;
      if (sourceBuilder_ != null) {
        sourceBuilder_.dispose();
        sourceBuilder_ = null;
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return Estree.internal_static_estree_ExportAllDeclaration_descriptor;
    }

    @Override
    public ExportAllDeclaration getDefaultInstanceForType() {
      return ExportAllDeclaration.getDefaultInstance();
    }

    @Override
    public ExportAllDeclaration build() {
      // isInitialized always yields true for this type, so build returns the same message as
      // buildPartial.
      ExportAllDeclaration result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public ExportAllDeclaration buildPartial() {
      ExportAllDeclaration result = new ExportAllDeclaration(this);
      // With no presence bits set there is nothing to copy, and the result keeps both fields null.
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartial0(ExportAllDeclaration result) {
      // Copies each field whose bit is set, taking the value from the nested builder when one
      // exists, since the plain field is null then; from bits 0x3 both fields are copied and
      // result.bitField0_ becomes 0x3.
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.exported_ = exportedBuilder_ == null
            ? exported_
            : exportedBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.source_ = sourceBuilder_ == null
            ? source_
            : sourceBuilder_.build();
        to_bitField0_ |= 0x00000002;
      }
      result.bitField0_ |= to_bitField0_;
    }

    @Override
    public Builder mergeFrom(Message other) {
      // Dispatches to the typed merge when possible; other message types go through the
      // superclass's reflective merge.
      if (other instanceof ExportAllDeclaration) {
        return mergeFrom((ExportAllDeclaration)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(ExportAllDeclaration other) {
      // Merging the default instance changes nothing, so it returns early without notifying
      // listeners.
      if (other == ExportAllDeclaration.getDefaultInstance()) return this;
      if (other.hasExported()) {
        // Set fields of other are merged into this builder's values, not substituted for them;
        // fields unset in other leave this builder's values alone.
        mergeExported(other.getExported());
      }
      if (other.hasSource()) {
        mergeSource(other.getSource());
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
      Objects.requireNonNull(extensionRegistry);
      try {
        boolean done = false;
        while (!done) {
          // Each tag is the field number times eight plus the wire type: 10 is field 1 with
          // length-delimited type 2 (1*8+2), 18 is field 2 (2*8+2), and 0 means end of input.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 10: {
              // Reads the nested Node straight into the field's nested builder, so a field 1 that
              // repeats in the input merges into the earlier value instead of replacing it.
              input.readMessage(
                  internalGetExportedFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            case 18: {
              input.readMessage(
                  internalGetSourceFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000002;
              break;
            } // case 18
            default: {
              // Other tags are kept as unknown fields; false signals an end-group tag, which ends
              // this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // unwrapIOException restores an IOException that was wrapped during reading, so callers
        // see the original I/O failure.
        throw e.unwrapIOException();
      } finally {
        // Runs even on failure, so a parent is notified of whatever fields were read before the
        // error.
        onChanged();
      } // finally
      return this;
    }
    /**
     * The Builder's own presence bits, with the same layout as the message: 0x1 for exported and
     * 0x2 for source.
     */
    private int bitField0_;

    private Node exported_;
    /**
     * Once created, this holds the exported value and exported_ stays null; the getters and
     * buildPartial0 check it first.
     */
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder> exportedBuilder_;
    /**
     * <code>optional .estree.Node exported = 1;</code>
     * @return Whether the exported field is set.
     */
    public boolean hasExported() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>optional .estree.Node exported = 1;</code>
     * @return The exported.
     */
    public Node getExported() {
      if (exportedBuilder_ == null) {
        return exported_ == null ? Node.getDefaultInstance() : exported_;
      } else {
        return exportedBuilder_.getMessage();
      }
    }
    /**
     * <code>optional .estree.Node exported = 1;</code>
     */
    public Builder setExported(Node value) {
      if (exportedBuilder_ == null) {
        // A null Node is rejected here; when a nested builder exists, setMessage receives the
        // value instead.
        Objects.requireNonNull(value);
        exported_ = value;
      } else {
        exportedBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node exported = 1;</code>
     */
    public Builder setExported(
        Node.Builder builderForValue) {
      if (exportedBuilder_ == null) {
        // The given builder is built at once, so later edits to it do not reach this field.
        exported_ = builderForValue.build();
      } else {
        exportedBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node exported = 1;</code>
     */
    public Builder mergeExported(Node value) {
      if (exportedBuilder_ == null) {
        // Merges into the current value only when the field is set and not the default instance;
        // otherwise the argument simply becomes the value, e.g. with exported unset,
        // mergeExported(n) stores n as is.
        if (((bitField0_ & 0x00000001) != 0) &&
          exported_ != null &&
          exported_ != Node.getDefaultInstance()) {
          // getExportedBuilder moves the current value into a nested builder and sets the presence
          // bit itself, leaving exported_ null.
          getExportedBuilder().mergeFrom(value);
        } else {
          exported_ = value;
        }
      } else {
        exportedBuilder_.mergeFrom(value);
      }
      // The bit is set here only when exported_ holds a value; on the paths above that go through
      // a nested builder, exported_ is null and the bit is left as it was.
      if (exported_ != null) {
        bitField0_ |= 0x00000001;
        onChanged();
      }
      return this;
    }
    /**
     * <code>optional .estree.Node exported = 1;</code>
     */
    public Builder clearExported() {
      // Clears the bit and drops both the plain value and the nested builder, detaching that
      // builder from this one.
      bitField0_ = (bitField0_ & ~0x00000001);
      exported_ = null;
      if (exportedBuilder_ != null) {
        exportedBuilder_.dispose();
        exportedBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node exported = 1;</code>
     */
    public Node.Builder getExportedBuilder() {
      // Requesting the builder marks the field as set even if nothing is changed afterwards, so
      // the built message then carries an empty Node.
      bitField0_ |= 0x00000001;
      onChanged();
      return internalGetExportedFieldBuilder().getBuilder();
    }
    /**
     * <code>optional .estree.Node exported = 1;</code>
     */
    public NodeOrBuilder getExportedOrBuilder() {
      if (exportedBuilder_ != null) {
        return exportedBuilder_.getMessageOrBuilder();
      } else {
        return exported_ == null ?
            Node.getDefaultInstance() : exported_;
      }
    }
    /**
     * <code>optional .estree.Node exported = 1;</code>
     */
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder>
        internalGetExportedFieldBuilder() {
      if (exportedBuilder_ == null) {
        // Wraps the current value (the default Node if unset), registers this builder as parent
        // for change notifications and passes the clean state; exported_ is then nulled so the
        // nested builder alone holds the value.
        exportedBuilder_ = new SingleFieldBuilder<>(
            getExported(),
            getParentForChildren(),
            isClean());
        exported_ = null;
      }
      return exportedBuilder_;
    }

    private Node source_;
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder> sourceBuilder_;
    /**
     * <code>optional .estree.Node source = 2;</code>
     * @return Whether the source field is set.
     */
    public boolean hasSource() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>optional .estree.Node source = 2;</code>
     * @return The source.
     */
    public Node getSource() {
      // Prefers the nested builder's message whenever one exists, because source_ is null from
      // that point on.
      if (sourceBuilder_ == null) {
        return source_ == null ? Node.getDefaultInstance() : source_;
      } else {
        return sourceBuilder_.getMessage();
      }
    }
    /**
     * <code>optional .estree.Node source = 2;</code>
     */
    public Builder setSource(Node value) {
      if (sourceBuilder_ == null) {
        // Same contract as setExported: a null Node is rejected when no nested builder exists.
        Objects.requireNonNull(value);
        source_ = value;
      } else {
        sourceBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node source = 2;</code>
     */
    public Builder setSource(
        Node.Builder builderForValue) {
      if (sourceBuilder_ == null) {
        source_ = builderForValue.build();
      } else {
        sourceBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node source = 2;</code>
     */
    public Builder mergeSource(Node value) {
      if (sourceBuilder_ == null) {
        // Same rule as mergeExported: merging into a set, non-default value goes through
        // getSourceBuilder, which sets bit 0x2; otherwise the argument becomes the value.
        if (((bitField0_ & 0x00000002) != 0) &&
          source_ != null &&
          source_ != Node.getDefaultInstance()) {
          getSourceBuilder().mergeFrom(value);
        } else {
          source_ = value;
        }
      } else {
        sourceBuilder_.mergeFrom(value);
      }
      if (source_ != null) {
        bitField0_ |= 0x00000002;
        onChanged();
      }
      return this;
    }
    /**
     * <code>optional .estree.Node source = 2;</code>
     */
    public Builder clearSource() {
      // Clears bit 0x2 and drops both the plain value and any nested builder.
      bitField0_ = (bitField0_ & ~0x00000002);
      source_ = null;
      if (sourceBuilder_ != null) {
        sourceBuilder_.dispose();
        sourceBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node source = 2;</code>
     */
    public Node.Builder getSourceBuilder() {
      // Marks source as set before handing out the builder, so the built message includes the
      // field even if the builder is left untouched.
      bitField0_ |= 0x00000002;
      onChanged();
      return internalGetSourceFieldBuilder().getBuilder();
    }
    /**
     * <code>optional .estree.Node source = 2;</code>
     */
    public NodeOrBuilder getSourceOrBuilder() {
      if (sourceBuilder_ != null) {
        return sourceBuilder_.getMessageOrBuilder();
      } else {
        return source_ == null ?
            Node.getDefaultInstance() : source_;
      }
    }
    /**
     * <code>optional .estree.Node source = 2;</code>
     */
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder>
        internalGetSourceFieldBuilder() {
      if (sourceBuilder_ == null) {
        // Moves the current source value into a new nested builder and nulls source_, so the
        // builder becomes the only holder of the value.
        sourceBuilder_ = new SingleFieldBuilder<>(
            getSource(),
            getParentForChildren(),
            isClean());
        source_ = null;
      }
      return sourceBuilder_;
    }
    // @@protoc_insertion_point(builder_scope:estree.ExportAllDeclaration)
  }

  // @@protoc_insertion_point(class_scope:estree.ExportAllDeclaration)
  private static final ExportAllDeclaration DEFAULT_INSTANCE;
  static {
    // Built by the private no-argument constructor with no fields set; toBuilder and the typed
    // mergeFrom compare against it by identity.
    DEFAULT_INSTANCE = new ExportAllDeclaration();
  }

  public static ExportAllDeclaration getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<ExportAllDeclaration>
      PARSER = new AbstractParser<ExportAllDeclaration>() {
    @Override
    public ExportAllDeclaration parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Fills a fresh builder from the stream and builds without an initialization check.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // Each failure carries the partly decoded message, so a caller can inspect what was read
        // before the error; plain IOExceptions are wrapped as InvalidProtocolBufferException.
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

  public static Parser<ExportAllDeclaration> parser() {
    return PARSER;
  }

  @Override
  public Parser<ExportAllDeclaration> getParserForType() {
    // Returns the same shared parser instance on every call.
    return PARSER;
  }

  @Override
  public ExportAllDeclaration getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
