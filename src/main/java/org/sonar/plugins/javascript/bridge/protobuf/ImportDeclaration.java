/*
 * Models an ESTree import declaration as an immutable protobuf message with a repeated list of
 * Node specifiers (field 1) and an optional Node source (field 2). The message supports
 * wire-format writing, parsing, equality and hashing. New instances come from the nested Builder.
 * The Builder keeps a plain list and value until a nested field builder is requested, and from
 * then on RepeatedFieldBuilder or SingleFieldBuilder owns that field. Parsing goes from the static
 * parseFrom overloads through PARSER into Builder.mergeFrom(CodedInputStream), which reads tags 10
 * and 18 and keeps unknown fields. Message and Builder use different presence bits, which
 * buildPartial0 maps; serialized size and hash are computed once and cached.
 */
package org.sonar.plugins.javascript.bridge.protobuf;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilder;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.SingleFieldBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <pre>
 * Node of type ImportDeclaration
 * </pre>
 *
 * Protobuf type {@code estree.ImportDeclaration}
 */
public final class ImportDeclaration extends
    GeneratedMessage implements
    // @@protoc_insertion_point(message_implements:estree.ImportDeclaration)
    ImportDeclarationOrBuilder {
private static final long serialVersionUID = 0L;
  static {
    // Checks at class load that the protobuf runtime on the classpath is compatible with the
    // version given in these arguments, so a mismatch fails class initialization instead of
    // showing up later during parsing.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 36,
      /* patch= */ 2,
      /* suffix= */ "",
      "ImportDeclaration");
  }
  // Use ImportDeclaration.newBuilder() to construct.
  private ImportDeclaration(GeneratedMessage.Builder<?> builder) {
    // Used by Builder.buildPartial; the field values are filled in afterwards by
    // buildPartialRepeatedFields and buildPartial0, not here.
    super(builder);
  }
  private ImportDeclaration() {
    // Only the default instance is made this way; the empty list keeps count, writeTo and equals
    // working, and source_ stays null so getSource falls back to Node's default instance.
    specifiers_ = Collections.emptyList();
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    return Estree.internal_static_estree_ImportDeclaration_descriptor;
  }

  @Override
  public Descriptors.Descriptor getDescriptorForType() {
    return Estree.internal_static_estree_ImportDeclaration_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // The accessor table backs reflective field access; ensureFieldAccessorsInitialized binds it
    // to this class and Builder on first use.
    return Estree.internal_static_estree_ImportDeclaration_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            ImportDeclaration.class, Builder.class);
  }

  /**
   * Message-side presence bits: only 0x1 is used, meaning source was set. The builder uses another
   * layout, which buildPartial0 translates.
   */
  private int bitField0_;
  public static final int SPECIFIERS_FIELD_NUMBER = 1;
  @SuppressWarnings("serial")
  private List<Node> specifiers_;
  /**
   * <code>repeated .estree.Node specifiers = 1;</code>
   */
  @Override
  public List<Node> getSpecifiersList() {
    // Returns the stored list itself, with no copy; the builder freezes it with unmodifiableList
    // or gets it from RepeatedFieldBuilder.build before handing it over.
    return specifiers_;
  }
  /**
   * <code>repeated .estree.Node specifiers = 1;</code>
   */
  @Override
  public List<? extends NodeOrBuilder>
      getSpecifiersOrBuilderList() {
    return specifiers_;
  }
  /**
   * <code>repeated .estree.Node specifiers = 1;</code>
   */
  @Override
  public int getSpecifiersCount() {
    return specifiers_.size();
  }
  /**
   * <code>repeated .estree.Node specifiers = 1;</code>
   */
  @Override
  public Node getSpecifiers(int index) {
    // Index must lie in 0..count-1; outside that range the list's get throws
    // IndexOutOfBoundsException.
    return specifiers_.get(index);
  }
  /**
   * <code>repeated .estree.Node specifiers = 1;</code>
   */
  @Override
  public NodeOrBuilder getSpecifiersOrBuilder(
      int index) {
    return specifiers_.get(index);
  }

  public static final int SOURCE_FIELD_NUMBER = 2;
  private Node source_;
  /**
   * <code>optional .estree.Node source = 2;</code>
   * @return Whether the source field is set.
   */
  @Override
  public boolean hasSource() {
    // Presence comes from the bit, not from source_ being non-null, so an explicitly set default
    // Node still reports true.
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>optional .estree.Node source = 2;</code>
   * @return The source.
   */
  @Override
  public Node getSource() {
    // Never returns null: an unset source reads as Node's default instance, so only hasSource
    // tells unset from empty.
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
   * Cache for isInitialized: -1 not yet checked, 0 false, 1 true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // Neither field is required and nested Nodes are not checked here, so the first call always
    // stores 1.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(com.google.protobuf.CodedOutputStream output)
                      throws java.io.IOException {
    // Specifiers are written in list order, each as a length-delimited field 1, before source;
    // parsing appends them back in the same order.
    for (int i = 0; i < specifiers_.size(); i++) {
      output.writeMessage(1, specifiers_.get(i));
    }
    // Source is written only when its bit is set, so a cleared or never-set source adds no bytes.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(2, getSource());
    }
    // Unknown fields kept from parsing are written back, so fields this schema does not know
    // survive a round trip.
    getUnknownFields().writeTo(output);
  }

  private int computeSerializedSize_0() {
    int size = 0;
    // computeMessageSizeNoTag counts the length varint plus the nested Node's own bytes, but not
    // the field tag.
    for (int i = 0, count = specifiers_.size(); i < count; ++i) {
      size +=
        com.google.protobuf.CodedOutputStream.computeMessageSizeNoTag(specifiers_.get(i));
    }
    // Field 1 with wire type 2 has tag 10, which fits in one byte, so each element adds exactly
    // one tag byte. Example: two specifiers with 3-byte bodies cost (1+3)+(1+3)=8, plus 2 tag
    // bytes, giving 10.
    size += (1 * specifiers_.size());
    if (((bitField0_ & 0x00000001) != 0)) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(2, getSource());
    }
    return size;
  }

  @Override
  public int getSerializedSize() {
    // -1 means not yet computed; since the message cannot change, the size is computed once and
    // reused.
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
    // Objects of any other type, including other Message types, are left to the base class
    // comparison.
    if (!(obj instanceof ImportDeclaration)) {
      return super.equals(obj);
    }
    ImportDeclaration other = (ImportDeclaration) obj;

    // List equality is element by element in order, so the same specifiers in another order make
    // messages unequal.
    if (!getSpecifiersList()
        .equals(other.getSpecifiersList())) return false;
    // Presence is compared before values so that an unset source and an explicitly set default
    // Node count as different.
    if (hasSource() != other.hasSource()) return false;
    if (hasSource()) {
      if (!getSource()
          .equals(other.getSource())) return false;
    }
    // Unknown fields take part in equality, so messages with equal known fields but different
    // unknown bytes are unequal.
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 stands for not yet computed; the result is stored after the first call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Mixing in the descriptor keeps hashes of different message types apart even when their field
    // values match.
    hash = (19 * hash) + getDescriptor().hashCode();
    // A field adds its number and value only when non-empty or present, matching what equals
    // compares, so equal messages hash equally.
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

  public static ImportDeclaration parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    // These overloads only pick the input form; all decoding happens in PARSER.
    return PARSER.parseFrom(data);
  }
  public static ImportDeclaration parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ImportDeclaration parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ImportDeclaration parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ImportDeclaration parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ImportDeclaration parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ImportDeclaration parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    // Stream variants go through parseWithIOException so that read failures from the stream
    // surface as IOException.
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static ImportDeclaration parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Expects a varint length prefix before the message, so several messages can be read one after
   * another from one stream.
   */
  public static ImportDeclaration parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static ImportDeclaration parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static ImportDeclaration parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static ImportDeclaration parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Starting from the default instance yields a fresh, empty Builder, as the identity check in
    // toBuilder shows.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(ImportDeclaration prototype) {
    // Copies the prototype's fields into a new builder; later edits to the builder do not touch
    // the immutable prototype.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so the merge is skipped; any other instance is
    // merged into a fresh builder.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // The parent is notified through onChanged when this nested builder changes, so an enclosing
    // builder can mark itself changed too.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * <pre>
   * Node of type ImportDeclaration
   * </pre>
   *
   * Protobuf type {@code estree.ImportDeclaration}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:estree.ImportDeclaration)
      ImportDeclarationOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return Estree.internal_static_estree_ImportDeclaration_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return Estree.internal_static_estree_ImportDeclaration_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ImportDeclaration.class, Builder.class);
    }

    // Construct using org.sonar.plugins.javascript.bridge.protobuf.ImportDeclaration.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // When the runtime flag asks for eager field builders, both nested builders are created up
      // front and every later edit goes through them.
      if (GeneratedMessage.alwaysUseFieldBuilders) {
        internalGetSpecifiersFieldBuilder();
        internalGetSourceFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      super.clear();
      // Clearing every bit drops both source presence and ownership of the specifiers list, so the
      // next specifier edit copies first.
      bitField0_ = 0;
      if (specifiersBuilder_ == null) {
        specifiers_ = Collections.emptyList();
      } else {
        // A RepeatedFieldBuilder already in place stays the owner, so specifiers_ remains null and
        // the field builder is emptied instead.
        specifiers_ = null;
        specifiersBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000001);
      source_ = null;
      if (sourceBuilder_ != null) {
        // Disposing detaches the nested source builder from this parent before it is dropped.
        sourceBuilder_.dispose();
        sourceBuilder_ = null;
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return Estree.internal_static_estree_ImportDeclaration_descriptor;
    }

    @Override
    public ImportDeclaration getDefaultInstanceForType() {
      return ImportDeclaration.getDefaultInstance();
    }

    @Override
    public ImportDeclaration build() {
      // build adds an initialization check on top of buildPartial; with no required fields it
      // always passes here.
      ImportDeclaration result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public ImportDeclaration buildPartial() {
      ImportDeclaration result = new ImportDeclaration(this);
      // The repeated field is handed over first and unconditionally, since the result needs a
      // specifiers list even when no bits are set.
      buildPartialRepeatedFields(result);
      // buildPartialRepeatedFields has just cleared 0x1, so a non-zero value here means the source
      // bit 0x2 is set.
      if (bitField0_ != 0) { buildPartial0(result); }
      // onBuilt tells the base builder that a message was produced, so the next change notifies
      // the parent again.
      onBuilt();
      return result;
    }

    private void buildPartialRepeatedFields(ImportDeclaration result) {
      if (specifiersBuilder_ == null) {
        if (((bitField0_ & 0x00000001) != 0)) {
          // Freezes the list and gives up ownership: the message and builder now share it
          // read-only, and the next builder edit copies it through ensureSpecifiersIsMutable,
          // leaving the built message unchanged.
          specifiers_ = Collections.unmodifiableList(specifiers_);
          bitField0_ = (bitField0_ & ~0x00000001);
        }
        result.specifiers_ = specifiers_;
      } else {
        // With a field builder, build produces the list for the message, including values from any
        // nested Node builders still open.
        result.specifiers_ = specifiersBuilder_.build();
      }
    }

    private void buildPartial0(ImportDeclaration result) {
      // Builder bit 0x2 (source set) becomes message bit 0x1; the result's bits are ORed in, so
      // bits set earlier are kept.
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000002) != 0)) {
        // When a nested builder exists it holds the current value and source_ is null, so the
        // value is built from it.
        result.source_ = sourceBuilder_ == null
            ? source_
            : sourceBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      result.bitField0_ |= to_bitField0_;
    }

    @Override
    public Builder mergeFrom(Message other) {
      if (other instanceof ImportDeclaration) {
        return mergeFrom((ImportDeclaration)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(ImportDeclaration other) {
      // Merging the default instance adds nothing, so it returns early on identity.
      if (other == ImportDeclaration.getDefaultInstance()) return this;
      if (specifiersBuilder_ == null) {
        if (!other.specifiers_.isEmpty()) {
          if (specifiers_.isEmpty()) {
            // An empty own list simply adopts other's list without copying; clearing the ownership
            // bit forces a copy before the next edit, so the other message is never changed.
            specifiers_ = other.specifiers_;
            bitField0_ = (bitField0_ & ~0x00000001);
          } else {
            // Both lists have elements: take a mutable copy and append other's specifiers after
            // ours, keeping order.
            ensureSpecifiersIsMutable();
            specifiers_.addAll(other.specifiers_);
          }
          onChanged();
        }
      } else {
        if (!other.specifiers_.isEmpty()) {
          if (specifiersBuilder_.isEmpty()) {
            // An empty field builder is dropped and replaced by other's list, which avoids adding
            // messages one by one; it is recreated only when eager field builders are forced.
            specifiersBuilder_.dispose();
            specifiersBuilder_ = null;
            specifiers_ = other.specifiers_;
            bitField0_ = (bitField0_ & ~0x00000001);
            specifiersBuilder_ =
              GeneratedMessage.alwaysUseFieldBuilders ?
                 internalGetSpecifiersFieldBuilder() : null;
          } else {
            specifiersBuilder_.addAllMessages(other.specifiers_);
          }
        }
      }
      // Source is merged, not replaced: when both sides set it, mergeSource merges other's Node
      // into ours field by field.
      if (other.hasSource()) {
        mergeSource(other.getSource());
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
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      // A null registry is rejected up front; callers with no extensions pass an empty registry
      // instead.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      boolean done = false;
      try {
        while (!done) {
          // readTag returns 0 at the end of input, which ends the loop.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // Tag 10 is field 1 with the length-delimited wire type (1<<3 | 2); each occurrence
            // appends one Node, so entries accumulate in input order.
            case 10: {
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
            } // case 10
            // Tag 18 is field 2, length-delimited (2<<3 | 2); reading into the nested builder
            // merges with any source already read, so a repeated source tag merges rather than
            // overwrites.
            case 18: {
              input.readMessage(
                  internalGetSourceFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000002;
              break;
            } // case 18
            default: {
              // Unknown tags are kept for re-serialization; parseUnknownField returns false only
              // for an end-group tag, which ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // unwrapIOException rethrows the underlying IOException when the failure came from the
        // stream, otherwise the parse exception itself.
        throw e.unwrapIOException();
      } finally {
        // Runs on failure too, so the parent learns of whatever fields were read before the error.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Builder bits: 0x1 means specifiers_ is a private ArrayList this builder may change in place;
     * 0x2 means source is set.
     */
    private int bitField0_;

    /**
     * Starts as the shared immutable empty list; no copy is made until the first edit.
     */
    private List<Node> specifiers_ =
      Collections.emptyList();
    private void ensureSpecifiersIsMutable() {
      if (!((bitField0_ & 0x00000001) != 0)) {
        // Copy-on-write: the list may be shared with a built message or adopted from another one
        // by mergeFrom, so it is copied once before the first in-place change.
        specifiers_ = new ArrayList<Node>(specifiers_);
        bitField0_ |= 0x00000001;
      }
    }

    /**
     * Once created it takes over the specifiers and specifiers_ is null; every accessor checks it
     * first to choose its path.
     */
    private RepeatedFieldBuilder<
        Node, Node.Builder, NodeOrBuilder> specifiersBuilder_;

    /**
     * <code>repeated .estree.Node specifiers = 1;</code>
     */
    public List<Node> getSpecifiersList() {
      if (specifiersBuilder_ == null) {
        // Wrapped read-only so callers cannot change builder state without going through methods
        // that call onChanged.
        return Collections.unmodifiableList(specifiers_);
      } else {
        return specifiersBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .estree.Node specifiers = 1;</code>
     */
    public int getSpecifiersCount() {
      if (specifiersBuilder_ == null) {
        return specifiers_.size();
      } else {
        return specifiersBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .estree.Node specifiers = 1;</code>
     */
    public Node getSpecifiers(int index) {
      if (specifiersBuilder_ == null) {
        return specifiers_.get(index);
      } else {
        return specifiersBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .estree.Node specifiers = 1;</code>
     */
    public Builder setSpecifiers(
        int index, Node value) {
      if (specifiersBuilder_ == null) {
        // Null is rejected before the list is touched, so a failed call leaves the builder
        // unchanged.
        if (value == null) {
          throw new NullPointerException();
        }
        ensureSpecifiersIsMutable();
        specifiers_.set(index, value);
        onChanged();
      } else {
        specifiersBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node specifiers = 1;</code>
     */
    public Builder setSpecifiers(
        int index, Node.Builder builderForValue) {
      if (specifiersBuilder_ == null) {
        ensureSpecifiersIsMutable();
        // The given builder is built at this point; later edits to builderForValue do not reach
        // this list.
        specifiers_.set(index, builderForValue.build());
        onChanged();
      } else {
        specifiersBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node specifiers = 1;</code>
     */
    public Builder addSpecifiers(Node value) {
      if (specifiersBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureSpecifiersIsMutable();
        specifiers_.add(value);
        onChanged();
      } else {
        specifiersBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node specifiers = 1;</code>
     */
    public Builder addSpecifiers(
        int index, Node value) {
      if (specifiersBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureSpecifiersIsMutable();
        specifiers_.add(index, value);
        onChanged();
      } else {
        specifiersBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node specifiers = 1;</code>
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
     * <code>repeated .estree.Node specifiers = 1;</code>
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
     * <code>repeated .estree.Node specifiers = 1;</code>
     */
    public Builder addAllSpecifiers(
        Iterable<? extends Node> values) {
      if (specifiersBuilder_ == null) {
        ensureSpecifiersIsMutable();
        // Elements of values are appended after the existing ones, in their iteration order.
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, specifiers_);
        onChanged();
      } else {
        specifiersBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node specifiers = 1;</code>
     */
    public Builder clearSpecifiers() {
      if (specifiersBuilder_ == null) {
        // Going back to the shared empty list means this builder no longer owns a private copy, so
        // the ownership bit is cleared too.
        specifiers_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
        onChanged();
      } else {
        specifiersBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node specifiers = 1;</code>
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
     * <code>repeated .estree.Node specifiers = 1;</code>
     */
    public Node.Builder getSpecifiersBuilder(
        int index) {
      // Asking for a nested builder switches the field for good to the RepeatedFieldBuilder path;
      // edits to the returned builder show up in this builder.
      return internalGetSpecifiersFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .estree.Node specifiers = 1;</code>
     */
    public NodeOrBuilder getSpecifiersOrBuilder(
        int index) {
      if (specifiersBuilder_ == null) {
        return specifiers_.get(index);  } else {
        return specifiersBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .estree.Node specifiers = 1;</code>
     */
    public List<? extends NodeOrBuilder>
         getSpecifiersOrBuilderList() {
      if (specifiersBuilder_ != null) {
        return specifiersBuilder_.getMessageOrBuilderList();
      } else {
        return Collections.unmodifiableList(specifiers_);
      }
    }
    /**
     * <code>repeated .estree.Node specifiers = 1;</code>
     */
    public Node.Builder addSpecifiersBuilder() {
      // Appends a default Node and returns its builder for editing in place; the element stays the
      // default Node until edited.
      return internalGetSpecifiersFieldBuilder().addBuilder(
          Node.getDefaultInstance());
    }
    /**
     * <code>repeated .estree.Node specifiers = 1;</code>
     */
    public Node.Builder addSpecifiersBuilder(
        int index) {
      return internalGetSpecifiersFieldBuilder().addBuilder(
          index, Node.getDefaultInstance());
    }
    /**
     * <code>repeated .estree.Node specifiers = 1;</code>
     */
    public List<Node.Builder>
         getSpecifiersBuilderList() {
      return internalGetSpecifiersFieldBuilder().getBuilderList();
    }
    private RepeatedFieldBuilder<
        Node, Node.Builder, NodeOrBuilder>
        internalGetSpecifiersFieldBuilder() {
      if (specifiersBuilder_ == null) {
        // Hands over the current list and whether this builder owns it, so an owned list can be
        // changed without copying; isClean tells the field builder whether changes must notify the
        // parent.
        specifiersBuilder_ = new RepeatedFieldBuilder<
            Node, Node.Builder, NodeOrBuilder>(
                specifiers_,
                ((bitField0_ & 0x00000001) != 0),
                getParentForChildren(),
                isClean());
        // The plain list is nulled so the field builder alone holds the specifiers from now on.
        specifiers_ = null;
      }
      return specifiersBuilder_;
    }

    /**
     * Plain source value while no nested builder exists; it is null once
     * internalGetSourceFieldBuilder takes over.
     */
    private Node source_;
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder> sourceBuilder_;
    /**
     * <code>optional .estree.Node source = 2;</code>
     * @return Whether the source field is set.
     */
    public boolean hasSource() {
      // Presence is the 0x2 bit rather than source_ being non-null, because source_ is null
      // whenever the nested builder is in use.
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>optional .estree.Node source = 2;</code>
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
     * <code>optional .estree.Node source = 2;</code>
     */
    public Builder setSource(Node value) {
      // Replaces any earlier source, including one being edited through a nested builder; bit 0x2
      // is set on both paths.
      if (sourceBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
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
        // A field-wise merge happens only when a real source is already set; otherwise value is
        // stored as given. Example: with no source set, mergeSource(x) ends up like setSource(x).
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
      // On the getSourceBuilder path source_ is null here, but getSourceBuilder has already set
      // bit 0x2; on the plain path source_ now holds the value.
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
      // Clears presence and both storage paths, so hasSource becomes false and getSource returns
      // the default Node.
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
      // Marks source present as soon as it is requested, even if the returned builder is never
      // edited; the built message then has hasSource true with a default Node.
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
        sourceBuilder_ = new SingleFieldBuilder<
            Node, Node.Builder, NodeOrBuilder>(
                getSource(),
                getParentForChildren(),
                isClean());
        // The nested builder now owns the value; source_ stays null until clearSource or clear
        // discards the builder.
        source_ = null;
      }
      return sourceBuilder_;
    }

    // @@protoc_insertion_point(builder_scope:estree.ImportDeclaration)
  }

  // @@protoc_insertion_point(class_scope:estree.ImportDeclaration)
  private static final ImportDeclaration DEFAULT_INSTANCE;
  static {
    // The shared empty message; toBuilder and mergeFrom compare against it by identity as a fast
    // path.
    DEFAULT_INSTANCE = new ImportDeclaration();
  }

  public static ImportDeclaration getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<ImportDeclaration>
      PARSER = new AbstractParser<ImportDeclaration>() {
    @Override
    public ImportDeclaration parsePartialFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // Parses into a fresh builder and returns buildPartial, which skips the initialization check
      // and leaves it to the caller.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // On failure the fields read so far are attached as the unfinished message, so callers can
        // inspect partial input.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (com.google.protobuf.UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (java.io.IOException e) {
        // Plain IOExceptions are wrapped, so this method only throws
        // InvalidProtocolBufferException.
        throw new com.google.protobuf.InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      return builder.buildPartial();
    }
  };

  public static Parser<ImportDeclaration> parser() {
    return PARSER;
  }

  @Override
  public Parser<ImportDeclaration> getParserForType() {
    return PARSER;
  }

  @Override
  public ImportDeclaration getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
