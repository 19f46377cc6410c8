/*
 * Holds an immutable protobuf message with an optional declaration Node, a repeated list of
 * specifier Nodes and an optional source Node. It also holds the Builder that assembles the
 * message and a parser that reads it from the wire. Every static parseFrom overload goes to
 * PARSER, which runs Builder.mergeFrom over a coded stream and then buildPartial. In the other
 * direction, writeTo and getSerializedSize emit fields in number order 1, 2, 3, followed by
 * unknown fields. Presence of the singular fields is tracked in bitField0_, whose bit layout
 * differs between message and builder, and buildPartial0 translates between the two; builders hold
 * each field either as a plain value or as a nested field builder, and each accessor checks which
 * form is live.
 */
package org.sonar.plugins.javascript.bridge.protobuf;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.AbstractMessageLite;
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
import com.google.protobuf.RepeatedFieldBuilder;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.SingleFieldBuilder;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Protobuf type {@code estree.ExportNamedDeclaration}
 */
public final class ExportNamedDeclaration extends
    GeneratedMessage implements
    // @@protoc_insertion_point(message_implements:estree.ExportNamedDeclaration)
    ExportNamedDeclarationOrBuilder {
private static final long serialVersionUID = 0L;
  static {
    // Runs once at class load and fails if the protobuf runtime on the classpath cannot serve the
    // encoding this class was built against, so a mismatch surfaces before any message is created.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 36,
      /* patch= */ 2,
      /* suffix= */ "",
      "ExportNamedDeclaration");
  }
  // Use ExportNamedDeclaration.newBuilder() to construct.
  private ExportNamedDeclaration(GeneratedMessage.Builder<?> builder) {
    // Only Builder.buildPartial calls this; the field values are then assigned directly into the
    // new instance by buildPartialRepeatedFields and buildPartial0.
    super(builder);
  }
  private ExportNamedDeclaration() {
    // Used only for DEFAULT_INSTANCE: specifiers start as an empty immutable list so list
    // accessors never see null, while declaration_ and source_ stay null and their getters
    // substitute Node's default instance.
    specifiers_ = java.util.Collections.emptyList();
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    // The descriptor comes from the Estree holder and is the same object Builder.getDescriptor
    // returns, so message and builder describe one schema.
    return Estree.internal_static_estree_ExportNamedDeclaration_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // ensureFieldAccessorsInitialized binds the reflective accessors to this class and its Builder
    // on first use; reflection-based field access by descriptor goes through this table.
    return Estree.internal_static_estree_ExportNamedDeclaration_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            ExportNamedDeclaration.class, Builder.class);
  }

  /**
   * Presence bits for a built message: 0x1 means declaration is set and 0x2 means source is set.
   * The builder uses 0x4 for source, and buildPartial0 remaps it to 0x2 here.
   */
  private int bitField0_;
  public static final int DECLARATION_FIELD_NUMBER = 1;
  /**
   * Null when unset, but the getters return Node's default instance instead, so presence must be
   * tested with hasDeclaration rather than a null check.
   */
  private Node declaration_;
  /**
   * <code>.estree.Node declaration = 1;</code>
   * @return Whether the declaration field is set.
   */
  @Override
  public boolean hasDeclaration() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>.estree.Node declaration = 1;</code>
   * @return The declaration.
   */
  @Override
  public Node getDeclaration() {
    // An unset declaration and one set to an empty Node both return an empty Node here; only
    // hasDeclaration tells them apart.
    return declaration_ == null ? Node.getDefaultInstance() : declaration_;
  }
  /**
   * <code>.estree.Node declaration = 1;</code>
   */
  @Override
  public NodeOrBuilder getDeclarationOrBuilder() {
    return declaration_ == null ? Node.getDefaultInstance() : declaration_;
  }

  public static final int SPECIFIERS_FIELD_NUMBER = 2;
  /**
   * In a built message this is the shared empty list, a list wrapped unmodifiable by
   * buildPartialRepeatedFields, or the list produced by the builder's field builder, and the
   * getters below return it as-is.
   */
  @SuppressWarnings("serial")
  private List<Node> specifiers_;
  /**
   * <code>repeated .estree.Node specifiers = 2;</code>
   */
  @Override
  public List<Node> getSpecifiersList() {
    return specifiers_;
  }
  /**
   * <code>repeated .estree.Node specifiers = 2;</code>
   */
  @Override
  public List<? extends NodeOrBuilder>
      getSpecifiersOrBuilderList() {
    return specifiers_;
  }
  /**
   * <code>repeated .estree.Node specifiers = 2;</code>
   */
  @Override
  public int getSpecifiersCount() {
    return specifiers_.size();
  }
  /**
   * <code>repeated .estree.Node specifiers = 2;</code>
   */
  @Override
  public Node getSpecifiers(int index) {
    // The index must lie in 0..count-1, otherwise List.get throws IndexOutOfBoundsException.
    return specifiers_.get(index);
  }
  /**
   * <code>repeated .estree.Node specifiers = 2;</code>
   */
  @Override
  public NodeOrBuilder getSpecifiersOrBuilder(
      int index) {
    return specifiers_.get(index);
  }

  public static final int SOURCE_FIELD_NUMBER = 3;
  private Node source_;
  /**
   * <code>.estree.Node source = 3;</code>
   * @return Whether the source field is set.
   */
  @Override
  public boolean hasSource() {
    // In the message, source presence is bit 0x2, even though the builder tracks it as 0x4.
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>.estree.Node source = 3;</code>
   * @return The source.
   */
  @Override
  public Node getSource() {
    return source_ == null ? Node.getDefaultInstance() : source_;
  }
  /**
   * <code>.estree.Node source = 3;</code>
   */
  @Override
  public NodeOrBuilder getSourceOrBuilder() {
    return source_ == null ? Node.getDefaultInstance() : source_;
  }

  /**
   * Cache for isInitialized: -1 means not yet computed, 1 means true, 0 means false.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // This message declares no required fields, so the first call caches and returns true with
    // nothing to check.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Declaration and source are written only when their presence bit is set. A present but empty
    // Node therefore still emits a zero-length submessage, while an unset one emits nothing.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(1, getDeclaration());
    }
    // Each specifier is written as its own field-2 entry in list order; an empty list emits
    // nothing.
    for (int i = 0; i < specifiers_.size(); i++) {
      output.writeMessage(2, specifiers_.get(i));
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeMessage(3, getSource());
    }
    // Unknown fields kept from parsing are written last, so fields this schema does not know
    // survive a parse followed by reserialization.
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize caches the result, with -1 meaning not computed; the cache relies on the
    // message not changing after buildPartial.
    int size = memoizedSize;
    if (size != -1) return size;

    // The total must match exactly what writeTo emits, because an enclosing message uses it as the
    // length prefix; computeMessageSize counts the tag, the length varint and the body.
    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream.computeMessageSize(1, getDeclaration());
    }
    for (int i = 0; i < specifiers_.size(); i++) {
      size += CodedOutputStream.computeMessageSize(2, specifiers_.get(i));
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream.computeMessageSize(3, getSource());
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
    if (!(obj instanceof ExportNamedDeclaration)) {
      // Objects of another type fall back to the superclass equality rather than returning false
      // directly.
      return super.equals(obj);
    }
    ExportNamedDeclaration other = (ExportNamedDeclaration) obj;

    // Presence is compared before values, so an unset declaration differs from one set to an empty
    // Node even though both getters return the same default instance.
    if (hasDeclaration() != other.hasDeclaration()) return false;
    if (hasDeclaration()) {
      if (!getDeclaration()
          .equals(other.getDeclaration())) return false;
    }
    // List equality is element-wise and order-sensitive, so the same specifiers in a different
    // order make the messages unequal.
    if (!getSpecifiersList()
        .equals(other.getSpecifiersList())) return false;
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
    // Zero doubles as the "not computed" marker, so a hash that really is 0 is recomputed on each
    // call, yielding the same value.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Mixes each present field's number and value using distinct primes. With nothing set, the
    // result is 29 * (19 * 41 + d) + u, which is 29 * (779 + d) + u, where d is the descriptor
    // hash and u is the unknown-fields hash.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasDeclaration()) {
      hash = (37 * hash) + DECLARATION_FIELD_NUMBER;
      hash = (53 * hash) + getDeclaration().hashCode();
    }
    // Empty specifiers contribute nothing, consistent with equals treating two empty lists as
    // equal.
    if (getSpecifiersCount() > 0) {
      hash = (37 * hash) + SPECIFIERS_FIELD_NUMBER;
      hash = (53 * hash) + getSpecifiersList().hashCode();
    }
    if (hasSource()) {
      hash = (37 * hash) + SOURCE_FIELD_NUMBER;
      hash = (53 * hash) + getSource().hashCode();
    }
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Each in-memory overload delegates to PARSER, which reports malformed bytes as
   * InvalidProtocolBufferException.
   */
  public static ExportNamedDeclaration parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ExportNamedDeclaration parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ExportNamedDeclaration parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ExportNamedDeclaration parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ExportNamedDeclaration parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ExportNamedDeclaration parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * Stream variants go through parseWithIOException so that a real read failure reaches the caller
   * as IOException instead of being wrapped as a protocol error.
   */
  public static ExportNamedDeclaration parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessage.parseWithIOException(PARSER, input);
  }
  public static ExportNamedDeclaration parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * Reads a varint length prefix and then exactly that many bytes, so several messages can be read
   * back-to-back from one stream.
   */
  public static ExportNamedDeclaration parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
  }

  public static ExportNamedDeclaration parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static ExportNamedDeclaration parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessage.parseWithIOException(PARSER, input);
  }
  public static ExportNamedDeclaration parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // toBuilder on the default instance yields a fresh empty Builder without any merge.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(ExportNamedDeclaration prototype) {
    // Because the new builder starts empty, merging the prototype into it amounts to copying all
    // of its fields, unknown fields included.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so mergeFrom is skipped for it; any other message
    // is copied field by field into the new builder.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // Used when this message is edited as a nested field of another builder; passing the parent
    // lets changes here be reported upward.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code estree.ExportNamedDeclaration}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:estree.ExportNamedDeclaration)
      ExportNamedDeclarationOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return Estree.internal_static_estree_ExportNamedDeclaration_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return Estree.internal_static_estree_ExportNamedDeclaration_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ExportNamedDeclaration.class, Builder.class);
    }

    // Construct using org.sonar.plugins.javascript.bridge.protobuf.ExportNamedDeclaration.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    /**
     * When the runtime's alwaysUseFieldBuilders flag is on, all three nested field builders are
     * created eagerly and the plain-value paths in the accessors are bypassed. Otherwise each
     * field builder is created lazily on first request.
     */
    private void maybeForceBuilderInitialization() {
      if (GeneratedMessage.alwaysUseFieldBuilders) {
        internalGetDeclarationFieldBuilder();
        internalGetSpecifiersFieldBuilder();
        internalGetSourceFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      super.clear();
      bitField0_ = 0;
      declaration_ = null;
      if (declarationBuilder_ != null) {
        // dispose detaches the old field builder from this parent, so edits to a nested builder
        // obtained earlier no longer reach this one.
        declarationBuilder_.dispose();
        declarationBuilder_ = null;
      }
      // Without a field builder the list is replaced by the shared empty list. Otherwise the field
      // builder is cleared in place and specifiers_ stays null, because the field builder owns the
      // elements while it exists.
      if (specifiersBuilder_ == null) {
        specifiers_ = java.util.Collections.emptyList();
      } else {
        specifiers_ = null;
        specifiersBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000002);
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
      return Estree.internal_static_estree_ExportNamedDeclaration_descriptor;
    }

    @Override
    public ExportNamedDeclaration getDefaultInstanceForType() {
      return ExportNamedDeclaration.getDefaultInstance();
    }

    @Override
    public ExportNamedDeclaration build() {
      // The message's isInitialized always returns true, so for this type build behaves like
      // buildPartial.
      ExportNamedDeclaration result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public ExportNamedDeclaration buildPartial() {
      // The repeated field is handed over first, then the singular fields only if some builder bit
      // is set. onBuilt then marks the builder clean, because the new message may now share its
      // list.
      ExportNamedDeclaration result = new ExportNamedDeclaration(this);
      buildPartialRepeatedFields(result);
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartialRepeatedFields(ExportNamedDeclaration result) {
      if (specifiersBuilder_ == null) {
        if (((bitField0_ & 0x00000002) != 0)) {
          // Wrapping the list as unmodifiable and clearing mutable bit 0x2 lets message and
          // builder share one list. The next builder edit then goes through
          // ensureSpecifiersIsMutable and copies it, leaving the built message untouched.
          specifiers_ = java.util.Collections.unmodifiableList(specifiers_);
          bitField0_ = (bitField0_ & ~0x00000002);
        }
        result.specifiers_ = specifiers_;
      } else {
        // With a field builder, each element builder is built and the resulting message list is
        // given to the result.
        result.specifiers_ = specifiersBuilder_.build();
      }
    }

    private void buildPartial0(ExportNamedDeclaration result) {
      // Translates builder bits to message bits: builder 0x1 (declaration) stays 0x1, builder 0x4
      // (source) becomes 0x2, and builder 0x2 (specifiers mutable) is not carried over. For
      // example, builder bits 0x7 become message bits 0x3.
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        // A live field builder is built into a Node; otherwise the stored plain value is used
        // directly.
        result.declaration_ = declarationBuilder_ == null
            ? declaration_
            : declarationBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.source_ = sourceBuilder_ == null
            ? source_
            : sourceBuilder_.build();
        to_bitField0_ |= 0x00000002;
      }
      result.bitField0_ |= to_bitField0_;
    }

    @Override
    public Builder mergeFrom(Message other) {
      // Messages of other types go through the superclass's reflective merge, which rejects a
      // message whose descriptor differs from this one.
      if (other instanceof ExportNamedDeclaration) {
        return mergeFrom((ExportNamedDeclaration)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(ExportNamedDeclaration other) {
      // Merging the default instance would change nothing, so this identity check returns early.
      if (other == ExportNamedDeclaration.getDefaultInstance()) return this;
      // Singular Node fields are merged recursively into any existing value rather than replaced,
      // while specifiers from the other message are appended after the current ones.
      if (other.hasDeclaration()) {
        mergeDeclaration(other.getDeclaration());
      }
      if (specifiersBuilder_ == null) {
        if (!other.specifiers_.isEmpty()) {
          if (specifiers_.isEmpty()) {
            // When this builder's list is empty, the other message's immutable list is shared
            // instead of copied. Clearing bit 0x2 means the first local edit will copy it.
            specifiers_ = other.specifiers_;
            bitField0_ = (bitField0_ & ~0x00000002);
          } else {
            ensureSpecifiersIsMutable();
            specifiers_.addAll(other.specifiers_);
          }
          onChanged();
        }
      } else {
        if (!other.specifiers_.isEmpty()) {
          if (specifiersBuilder_.isEmpty()) {
            // An empty field builder is discarded and the other list is shared directly; a new
            // field builder is created at once only when alwaysUseFieldBuilders requires it.
            specifiersBuilder_.dispose();
            specifiersBuilder_ = null;
            specifiers_ = other.specifiers_;
            bitField0_ = (bitField0_ & ~0x00000002);
            specifiersBuilder_ = 
              GeneratedMessage.alwaysUseFieldBuilders
                 ? internalGetSpecifiersFieldBuilder()
                 : null;
          } else {
            specifiersBuilder_.addAllMessages(other.specifiers_);
          }
        }
      }
      if (other.hasSource()) {
        mergeSource(other.getSource());
      }
      // Unknown fields from the other message are merged last, and onChanged then notifies any
      // parent builder once for the whole merge.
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
      // Each tag is fieldNumber << 3 | wireType, and wire type 2 is length-delimited. So tags 10,
      // 18 and 26 are fields 1, 2 and 3 carrying submessages, and 0 marks end of input.
      Objects.requireNonNull(extensionRegistry);
      boolean done = false;
      try {
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 10: {
              // The declaration is merged into the nested builder rather than replaced, so if
              // field 1 appears twice on the wire the two contents combine.
              input.readMessage(
                  internalGetDeclarationFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            case 18: {
              // Each specifier is parsed into a standalone Node and appended, so repeated field-2
              // entries accumulate in wire order.
              Node m =
                  input.readMessage(
                      Node.parser(),
                      extensionRegistry);
              if (specifiersBuilder_ == null) {
                ensureSpecifiersIsMutable();
                specifiers_.add(m);
              } else {
                specifiersBuilder_.addMessage(m);
              }
              break;
            } // case 18
            case 26: {
              input.readMessage(
                  internalGetSourceFieldBuilder().getBuilder(),
                  extensionRegistry);
              // Builder bit 0x4 records source presence; buildPartial0 later maps it to the
              // message's 0x2.
              bitField0_ |= 0x00000004;
              break;
            } // case 26
            default: {
              // parseUnknownField keeps unrecognized fields for reserialization; it returns false
              // on an end-group tag, which also ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // IOExceptions that the stream wrapped as protocol errors are unwrapped and rethrown as
        // the original IOException.
        throw e.unwrapIOException();
      } finally {
        // onChanged runs even when parsing fails, so a parent builder is told about whatever was
        // read before the error.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Builder bits: 0x1 means declaration is set, 0x2 means specifiers_ is a private mutable
     * ArrayList, and 0x4 means source is set.
     */
    private int bitField0_;

    private Node declaration_;
    /**
     * Only one of declaration_ and declarationBuilder_ holds the value at a time;
     * internalGetDeclarationFieldBuilder moves the value into the field builder and nulls the
     * plain field.
     */
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder> declarationBuilder_;
    /**
     * <code>.estree.Node declaration = 1;</code>
     * @return Whether the declaration field is set.
     */
    public boolean hasDeclaration() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>.estree.Node declaration = 1;</code>
     * @return The declaration.
     */
    public Node getDeclaration() {
      if (declarationBuilder_ == null) {
        return declaration_ == null ? Node.getDefaultInstance() : declaration_;
      } else {
        // Once a field builder exists it is the only holder of the value, so declaration_ is not
        // consulted.
        return declarationBuilder_.getMessage();
      }
    }
    /**
     * <code>.estree.Node declaration = 1;</code>
     */
    public Builder setDeclaration(Node value) {
      if (declarationBuilder_ == null) {
        // On the plain-value path null is rejected with NullPointerException before anything is
        // stored.
        Objects.requireNonNull(value);
        declaration_ = value;
      } else {
        declarationBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>.estree.Node declaration = 1;</code>
     */
    public Builder setDeclaration(
        Node.Builder builderForValue) {
      if (declarationBuilder_ == null) {
        // The passed builder is built immediately, so later edits to it do not affect this field.
        declaration_ = builderForValue.build();
      } else {
        declarationBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>.estree.Node declaration = 1;</code>
     */
    public Builder mergeDeclaration(Node value) {
      // The value is merged only into an existing non-default declaration. When nothing or an
      // empty default is stored, the incoming Node is taken as-is, which gives the same result as
      // merging into an empty Node.
      if (declarationBuilder_ == null) {
        if (((bitField0_ & 0x00000001) != 0) &&
          declaration_ != null &&
          declaration_ != Node.getDefaultInstance()) {
          // getDeclarationBuilder moves the current value into a field builder and the merge
          // happens there, so later reads go through declarationBuilder_.
          getDeclarationBuilder().mergeFrom(value);
        } else {
          declaration_ = value;
        }
      } else {
        declarationBuilder_.mergeFrom(value);
      }
      if (declaration_ != null) {
        bitField0_ |= 0x00000001;
        onChanged();
      }
      return this;
    }
    /**
     * <code>.estree.Node declaration = 1;</code>
     */
    public Builder clearDeclaration() {
      // Clearing also disposes any field builder, returning the field to plain-value form.
      bitField0_ = (bitField0_ & ~0x00000001);
      declaration_ = null;
      if (declarationBuilder_ != null) {
        declarationBuilder_.dispose();
        declarationBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>.estree.Node declaration = 1;</code>
     */
    public Node.Builder getDeclarationBuilder() {
      // Requesting the nested builder marks the field present even if nothing is written to it, so
      // the built message will carry an empty declaration.
      bitField0_ |= 0x00000001;
      onChanged();
      return internalGetDeclarationFieldBuilder().getBuilder();
    }
    /**
     * <code>.estree.Node declaration = 1;</code>
     */
    public NodeOrBuilder getDeclarationOrBuilder() {
      if (declarationBuilder_ != null) {
        return declarationBuilder_.getMessageOrBuilder();
      } else {
        return declaration_ == null ?
            Node.getDefaultInstance() : declaration_;
      }
    }
    /**
     * <code>.estree.Node declaration = 1;</code>
     */
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder>
        internalGetDeclarationFieldBuilder() {
      if (declarationBuilder_ == null) {
        // The field builder is seeded with the current value, or Node's default instance when
        // unset; declaration_ is then nulled so the field builder is the only owner.
        declarationBuilder_ = new SingleFieldBuilder<>(
            getDeclaration(),
            getParentForChildren(),
            isClean());
        declaration_ = null;
      }
      return declarationBuilder_;
    }

    /**
     * Starts as the shared immutable empty list; with bit 0x2 off it must be copied before any
     * in-place change.
     */
    private List<Node> specifiers_ =
      java.util.Collections.emptyList();
    private void ensureSpecifiersIsMutable() {
      // Copy-on-write: the first edit after sharing copies the list into a new ArrayList and sets
      // 0x2, and later edits reuse that copy. For example, after mergeFrom shares another
      // message's three specifiers, addSpecifiers copies those three before appending a fourth.
      if (!((bitField0_ & 0x00000002) != 0)) {
        specifiers_ = new ArrayList<Node>(specifiers_);
        bitField0_ |= 0x00000002;
       }
    }

    private RepeatedFieldBuilder<
        Node, Node.Builder, NodeOrBuilder> specifiersBuilder_;

    /**
     * <code>repeated .estree.Node specifiers = 2;</code>
     */
    public List<Node> getSpecifiersList() {
      if (specifiersBuilder_ == null) {
        // Wrapped so callers cannot modify the builder's internal list through the returned list.
        return java.util.Collections.unmodifiableList(specifiers_);
      } else {
        return specifiersBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .estree.Node specifiers = 2;</code>
     */
    public int getSpecifiersCount() {
      if (specifiersBuilder_ == null) {
        return specifiers_.size();
      } else {
        return specifiersBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .estree.Node specifiers = 2;</code>
     */
    public Node getSpecifiers(int index) {
      if (specifiersBuilder_ == null) {
        return specifiers_.get(index);
      } else {
        return specifiersBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .estree.Node specifiers = 2;</code>
     */
    public Builder setSpecifiers(
        int index, Node value) {
      if (specifiersBuilder_ == null) {
        Objects.requireNonNull(value);
        ensureSpecifiersIsMutable();
        // The index must lie in 0..count-1, otherwise List.set throws IndexOutOfBoundsException.
        specifiers_.set(index, value);
        onChanged();
      } else {
        specifiersBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node specifiers = 2;</code>
     */
    public Builder setSpecifiers(
        int index, Node.Builder builderForValue) {
      if (specifiersBuilder_ == null) {
        ensureSpecifiersIsMutable();
        specifiers_.set(index, builderForValue.build());
        onChanged();
      } else {
        specifiersBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node specifiers = 2;</code>
     */
    public Builder addSpecifiers(Node value) {
      if (specifiersBuilder_ == null) {
        Objects.requireNonNull(value);
        ensureSpecifiersIsMutable();
        specifiers_.add(value);
        onChanged();
      } else {
        specifiersBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node specifiers = 2;</code>
     */
    public Builder addSpecifiers(
        int index, Node value) {
      if (specifiersBuilder_ == null) {
        Objects.requireNonNull(value);
        ensureSpecifiersIsMutable();
        specifiers_.add(index, value);
        onChanged();
      } else {
        specifiersBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node specifiers = 2;</code>
     */
    public Builder addSpecifiers(
        Node.Builder builderForValue) {
      if (specifiersBuilder_ == null) {
        ensureSpecifiersIsMutable();
        specifiers_.add(builderForValue.build());
        onChanged();
      } else {
        specifiersBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node specifiers = 2;</code>
     */
    public Builder addSpecifiers(
        int index, Node.Builder builderForValue) {
      if (specifiersBuilder_ == null) {
        ensureSpecifiersIsMutable();
        specifiers_.add(index, builderForValue.build());
        onChanged();
      } else {
        specifiersBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node specifiers = 2;</code>
     */
    public Builder addAllSpecifiers(
        Iterable<? extends Node> values) {
      if (specifiersBuilder_ == null) {
        ensureSpecifiersIsMutable();
        // AbstractMessageLite.Builder.addAll appends the values in iteration order and rejects
        // null elements with NullPointerException.
        AbstractMessageLite.Builder.addAll(
            values, specifiers_);
        onChanged();
      } else {
        specifiersBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node specifiers = 2;</code>
     */
    public Builder clearSpecifiers() {
      if (specifiersBuilder_ == null) {
        // Without a field builder the list is reset to the shared empty list and the mutable bit
        // cleared; with one, the field builder is emptied in place.
        specifiers_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000002);
        onChanged();
      } else {
        specifiersBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node specifiers = 2;</code>
     */
    public Builder removeSpecifiers(int index) {
      if (specifiersBuilder_ == null) {
        ensureSpecifiersIsMutable();
        specifiers_.remove(index);
        onChanged();
      } else {
        specifiersBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node specifiers = 2;</code>
     */
    public Node.Builder getSpecifiersBuilder(
        int index) {
      // Switches specifiers to field-builder form for good, after which specifiers_ stays null and
      // all list accessors read from specifiersBuilder_.
      return internalGetSpecifiersFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .estree.Node specifiers = 2;</code>
     */
    public NodeOrBuilder getSpecifiersOrBuilder(
        int index) {
      if (specifiersBuilder_ == null) {
        return specifiers_.get(index);
      } else {
        return specifiersBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .estree.Node specifiers = 2;</code>
     */
    public List<? extends NodeOrBuilder>
         getSpecifiersOrBuilderList() {
      if (specifiersBuilder_ != null) {
        return specifiersBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(specifiers_);
      }
    }
    /**
     * <code>repeated .estree.Node specifiers = 2;</code>
     */
    public Node.Builder addSpecifiersBuilder() {
      // Appends an empty Node builder and returns it so the caller can fill it in place; its
      // contents appear in the next build.
      return internalGetSpecifiersFieldBuilder().addBuilder(
          Node.getDefaultInstance());
    }
    /**
     * <code>repeated .estree.Node specifiers = 2;</code>
     */
    public Node.Builder addSpecifiersBuilder(
        int index) {
      return internalGetSpecifiersFieldBuilder().addBuilder(
          index, Node.getDefaultInstance());
    }
    /**
     * <code>repeated .estree.Node specifiers = 2;</code>
     */
    public List<Node.Builder>
         getSpecifiersBuilderList() {
      return internalGetSpecifiersFieldBuilder().getBuilderList();
    }
    private RepeatedFieldBuilder<
        Node, Node.Builder, NodeOrBuilder>
        internalGetSpecifiersFieldBuilder() {
      if (specifiersBuilder_ == null) {
        // The field builder takes over the current list and is told via bit 0x2 whether the list
        // is already a private copy, so it knows whether to copy before editing. specifiers_ is
        // then nulled so there is one owner.
        specifiersBuilder_ = new RepeatedFieldBuilder<
            Node, Node.Builder, NodeOrBuilder>(
                specifiers_,
                ((bitField0_ & 0x00000002) != 0),
                getParentForChildren(),
                isClean());
        specifiers_ = null;
      }
      return specifiersBuilder_;
    }

    private Node source_;
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder> sourceBuilder_;
    /**
     * <code>.estree.Node source = 3;</code>
     * @return Whether the source field is set.
     */
    public boolean hasSource() {
      // The builder tracks source with bit 0x4, not the message's 0x2.
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>.estree.Node source = 3;</code>
     * @return The source.
     */
    public Node getSource() {
      if (sourceBuilder_ == null) {
        return source_ == null ? Node.getDefaultInstance() : source_;
      } else {
        return sourceBuilder_.getMessage();
      }
    }
    /**
     * <code>.estree.Node source = 3;</code>
     */
    public Builder setSource(Node value) {
      if (sourceBuilder_ == null) {
        Objects.requireNonNull(value);
        source_ = value;
      } else {
        sourceBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>.estree.Node source = 3;</code>
     */
    public Builder setSource(
        Node.Builder builderForValue) {
      if (sourceBuilder_ == null) {
        source_ = builderForValue.build();
      } else {
        sourceBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>.estree.Node source = 3;</code>
     */
    public Builder mergeSource(Node value) {
      if (sourceBuilder_ == null) {
        if (((bitField0_ & 0x00000004) != 0) &&
          source_ != null &&
          source_ != Node.getDefaultInstance()) {
          // As with mergeDeclaration, an existing non-default source is merged through a field
          // builder, while an empty or unset one is simply replaced by the incoming Node.
          getSourceBuilder().mergeFrom(value);
        } else {
          source_ = value;
        }
      } else {
        sourceBuilder_.mergeFrom(value);
      }
      if (source_ != null) {
        bitField0_ |= 0x00000004;
        onChanged();
      }
      return this;
    }
    /**
     * <code>.estree.Node source = 3;</code>
     */
    public Builder clearSource() {
      bitField0_ = (bitField0_ & ~0x00000004);
      source_ = null;
      if (sourceBuilder_ != null) {
        sourceBuilder_.dispose();
        sourceBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>.estree.Node source = 3;</code>
     */
    public Node.Builder getSourceBuilder() {
      // Marks source present even if the returned builder is left empty.
      bitField0_ |= 0x00000004;
      onChanged();
      return internalGetSourceFieldBuilder().getBuilder();
    }
    /**
     * <code>.estree.Node source = 3;</code>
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
     * <code>.estree.Node source = 3;</code>
     */
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder>
        internalGetSourceFieldBuilder() {
      if (sourceBuilder_ == null) {
        // Seeds the field builder with the current source or Node's default instance, then nulls
        // source_ so only the field builder holds the value.
        sourceBuilder_ = new SingleFieldBuilder<>(
            getSource(),
            getParentForChildren(),
            isClean());
        source_ = null;
      }
      return sourceBuilder_;
    }

    // @@protoc_insertion_point(builder_scope:estree.ExportNamedDeclaration)
  }

  // @@protoc_insertion_point(class_scope:estree.ExportNamedDeclaration)
  private static final ExportNamedDeclaration DEFAULT_INSTANCE;
  static {
    // Created with the private no-arg constructor, so it has no fields set and an empty specifier
    // list; newBuilder, toBuilder and mergeFrom compare against this single instance by identity.
    DEFAULT_INSTANCE = new ExportNamedDeclaration();
  }

  public static ExportNamedDeclaration getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<ExportNamedDeclaration>
      PARSER = new AbstractParser<ExportNamedDeclaration>() {
    @Override
    public ExportNamedDeclaration parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Parses into a fresh builder and returns buildPartial without an initialization check. On
      // failure, the partly read message is attached to the exception so the caller can see what
      // was read.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        // An UninitializedMessageException is converted to InvalidProtocolBufferException, so
        // callers handle a single parse error type.
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        // Plain IO errors are also wrapped as a protocol exception that carries the unfinished
        // message.
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      return builder.buildPartial();
    }
  };

  public static Parser<ExportNamedDeclaration> parser() {
    // The parser holds no state between calls, since each parse creates its own builder, so this
    // one instance serves every caller.
    return PARSER;
  }

  @Override
  public Parser<ExportNamedDeclaration> getParserForType() {
    return PARSER;
  }

  @Override
  public ExportNamedDeclaration getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
