/*
 * Holds one JSX fragment node in the estree protobuf schema: an optional opening Node, an optional
 * closing Node and an ordered list of child Nodes. Immutable instances are read from bytes through
 * the shared PARSER, which feeds a fresh Builder's wire-format mergeFrom and then calls
 * buildPartial. They are written back by writeTo, with getSerializedSize supplying the cached
 * length. Presence of the two single fields is tracked in bitField0_, so an unset field and a
 * field set to the default Node stay distinct. The Builder keeps each field either as a plain
 * value or inside a nested field builder, and it switches only from the plain store to the field
 * builder.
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
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilder;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.SingleFieldBuilder;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Protobuf type {@code estree.JSXFragment}
 */
public final class JSXFragment extends GeneratedMessage implements
    // @@protoc_insertion_point(message_implements:estree.JSXFragment)
    JSXFragmentOrBuilder {
  private static final long serialVersionUID = 0L;
  static {
    // Fails class initialisation if the protobuf runtime on the classpath cannot support the
    // gencode version named here, so a mismatch surfaces when the class loads rather than during
    // parsing.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 36,
      /* patch= */ 2,
      /* suffix= */ "",
      "JSXFragment");
  }
  // Use JSXFragment.newBuilder() to construct.
  private JSXFragment(GeneratedMessage.Builder<?> builder) {
    // Used by buildPartial; the field values are copied in afterwards by the Builder, not here.
    super(builder);
  }
  /**
   * Only used for DEFAULT_INSTANCE: both optional nodes stay null, and the getters map null to
   * Node.getDefaultInstance().
   */
  private JSXFragment() {
    children_ = Collections.emptyList();
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    return Estree.internal_static_estree_JSXFragment_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Reflection access table, initialised lazily on first use for both the message and its
    // Builder.
    return Estree.internal_static_estree_JSXFragment_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            JSXFragment.class, JSXFragment.Builder.class);
  }

  /**
   * Presence bits: 0x1 means openingFragment was set and 0x2 means closingFragment was set. The
   * repeated field has no presence bit here; its emptiness is its state.
   */
  private int bitField0_;
  public static final int OPENINGFRAGMENT_FIELD_NUMBER = 1;
  private Node openingFragment_;
  /**
   * <code>optional .estree.Node openingFragment = 1;</code>
   * @return Whether the openingFragment field is set.
   */
  @Override
  public boolean hasOpeningFragment() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>optional .estree.Node openingFragment = 1;</code>
   * @return The openingFragment.
   */
  @Override
  public Node getOpeningFragment() {
    // Never returns null. An unset field reads as the default Node, so call hasOpeningFragment to
    // tell an unset field from one set to the default.
    return openingFragment_ == null ? Node.getDefaultInstance() : openingFragment_;
  }
  /**
   * <code>optional .estree.Node openingFragment = 1;</code>
   */
  @Override
  public NodeOrBuilder getOpeningFragmentOrBuilder() {
    return openingFragment_ == null ? Node.getDefaultInstance() : openingFragment_;
  }

  public static final int CLOSINGFRAGMENT_FIELD_NUMBER = 2;
  private Node closingFragment_;
  /**
   * <code>optional .estree.Node closingFragment = 2;</code>
   * @return Whether the closingFragment field is set.
   */
  @Override
  public boolean hasClosingFragment() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>optional .estree.Node closingFragment = 2;</code>
   * @return The closingFragment.
   */
  @Override
  public Node getClosingFragment() {
    return closingFragment_ == null ? Node.getDefaultInstance() : closingFragment_;
  }
  /**
   * <code>optional .estree.Node closingFragment = 2;</code>
   */
  @Override
  public NodeOrBuilder getClosingFragmentOrBuilder() {
    return closingFragment_ == null ? Node.getDefaultInstance() : closingFragment_;
  }

  public static final int CHILDREN_FIELD_NUMBER = 3;
  /**
   * Never null once built: either the shared empty list or the list handed over by the Builder.
   */
  @SuppressWarnings("serial")
  private List<Node> children_;
  /**
   * <code>repeated .estree.Node children = 3;</code>
   */
  @Override
  public List<Node> getChildrenList() {
    // Returns the stored list itself rather than a copy.
    return children_;
  }
  /**
   * <code>repeated .estree.Node children = 3;</code>
   */
  @Override
  public List<? extends NodeOrBuilder>
      getChildrenOrBuilderList() {
    return children_;
  }
  /**
   * <code>repeated .estree.Node children = 3;</code>
   */
  @Override
  public int getChildrenCount() {
    return children_.size();
  }
  /**
   * <code>repeated .estree.Node children = 3;</code>
   */
  @Override
  public Node getChildren(int index) {
    // Throws IndexOutOfBoundsException for an index outside 0 to getChildrenCount() - 1.
    return children_.get(index);
  }
  /**
   * <code>repeated .estree.Node children = 3;</code>
   */
  @Override
  public NodeOrBuilder getChildrenOrBuilder(
      int index) {
    return children_.get(index);
  }

  /**
   * Cache for isInitialized: -1 means not yet computed, 0 means false, 1 means true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // No field is checked, so the first call caches 1 and every later call returns true from the
    // cache.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Fields are written in field-number order. Each optional node is written only when its
    // presence bit is set, so a node set to the default still produces a field entry.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(1, getOpeningFragment());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeMessage(2, getClosingFragment());
    }
    // Each child is written as its own field-3 entry in list order, so parsing rebuilds the list
    // in the same order.
    for (int i = 0; i < children_.size(); i++) {
      output.writeMessage(3, children_.get(i));
    }
    // Unknown fields kept from parsing are written last, so fields this schema does not know
    // survive a parse-and-write round trip.
    getUnknownFields().writeTo(output);
  }

  /**
   * Sums the encoded sizes of the known fields only; getSerializedSize adds the unknown fields.
   */
  private int computeSerializedSize_0() {
  	int size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream.computeMessageSize(1, getOpeningFragment());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream.computeMessageSize(2, getClosingFragment());
    }
    for (int i = 0; i < children_.size(); i++) {
      // Adds each child's length prefix and body but not its tag; the tags are counted together
      // below.
      size += CodedOutputStream.computeMessageSizeNoTag(children_.get(i));
    }
    // Field 3 with the length-delimited wire type encodes as tag 26, which fits in one byte, so
    // each child costs one tag byte. For example, three children of 5 body bytes each give 3 * (1
    // length byte + 5) = 18 from the loop, plus 3 tag bytes, for 21.
    size += 1 * children_.size();
    return size;
  }
  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until computed. The message is immutable, so the first result is reused.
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
    if (!(obj instanceof JSXFragment)) {
      // An object that is not a JSXFragment is compared by the base class's generic rules instead
      // of field by field.
      return super.equals(obj);
    }
    JSXFragment other = (JSXFragment) obj;

    // Presence is compared before values, so an unset field and a field set to the default Node
    // are unequal.
    if (hasOpeningFragment() != other.hasOpeningFragment()) return false;
    if (hasOpeningFragment()) {
      if (!getOpeningFragment()
          .equals(other.getOpeningFragment())) return false;
    }
    if (hasClosingFragment() != other.hasClosingFragment()) return false;
    if (hasClosingFragment()) {
      if (!getClosingFragment()
          .equals(other.getClosingFragment())) return false;
    }
    // List equality compares the children in order, so the same nodes in a different order are
    // unequal.
    if (!getChildrenList()
        .equals(other.getChildrenList())) return false;
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 means not yet computed, so a hash that really is 0 is recomputed on each call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Seeds the hash with the message type, then folds in the number and value of each present
    // field. Unset optional fields and an empty children list contribute nothing, consistent with
    // what equals compares.
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasOpeningFragment()) {
      hash = (37 * hash) + OPENINGFRAGMENT_FIELD_NUMBER;
      hash = (53 * hash) + getOpeningFragment().hashCode();
    }
    if (hasClosingFragment()) {
      hash = (37 * hash) + CLOSINGFRAGMENT_FIELD_NUMBER;
      hash = (53 * hash) + getClosingFragment().hashCode();
    }
    if (getChildrenCount() > 0) {
      hash = (37 * hash) + CHILDREN_FIELD_NUMBER;
      hash = (53 * hash) + getChildrenList().hashCode();
    }
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every parseFrom overload delegates to PARSER. The in-memory forms throw
   * InvalidProtocolBufferException on malformed data.
   */
  public static JSXFragment parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static JSXFragment parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static JSXFragment parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static JSXFragment parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static JSXFragment parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static JSXFragment parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static JSXFragment parseFrom(java.io.InputStream input)
      throws IOException {
    // Stream forms go through parseWithIOException, so read failures from the stream reach the
    // caller as IOException.
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static JSXFragment parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix and then exactly that many bytes, so several messages can be read
   * one after another from one stream.
   */
  public static JSXFragment parseDelimitedFrom(java.io.InputStream input)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static JSXFragment parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static JSXFragment parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static JSXFragment parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Starts from the default instance, which toBuilder turns into a fresh empty Builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(JSXFragment prototype) {
    // Copies the prototype's set fields and children into a fresh builder; the prototype is not
    // modified.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // Skips the merge for the default instance, since it has nothing to copy.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // The parent link lets edits made in this nested builder mark the enclosing builder as
    // changed.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code estree.JSXFragment}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:estree.JSXFragment)
      JSXFragmentOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return Estree.internal_static_estree_JSXFragment_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return Estree.internal_static_estree_JSXFragment_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              JSXFragment.class, Builder.class);
    }

    // Construct using JSXFragment.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    /**
     * When the runtime flag alwaysUseFieldBuilders is on, all three field builders are created up
     * front so only the field-builder path is used. Otherwise each one is created lazily on first
     * demand.
     */
    private void maybeForceBuilderInitialization() {
      if (JSXFragment.alwaysUseFieldBuilders) {
        internalGetOpeningFragmentFieldBuilder();
        internalGetClosingFragmentFieldBuilder();
        internalGetChildrenFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      super.clear();
      // Resetting the bits drops presence of both nodes and the mutable-list flag. Field builders
      // are disposed so they stop notifying this builder.
      bitField0_ = 0;
      openingFragment_ = null;
      if (openingFragmentBuilder_ != null) {
        openingFragmentBuilder_.dispose();
        openingFragmentBuilder_ = null;
      }
      closingFragment_ = null;
      if (closingFragmentBuilder_ != null) {
        closingFragmentBuilder_.dispose();
        closingFragmentBuilder_ = null;
      }
      if (childrenBuilder_ == null) {
        children_ = Collections.emptyList();
      } else {
        // While a repeated field builder is active it owns the list, so the list is emptied there
        // and children_ stays null.
        children_ = null;
        childrenBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000004);
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return Estree.internal_static_estree_JSXFragment_descriptor;
    }

    @Override
    public JSXFragment getDefaultInstanceForType() {
      return JSXFragment.getDefaultInstance();
    }

    @Override
    public JSXFragment build() {
      // isInitialized never fails for this type, so build returns the same result as buildPartial.
      JSXFragment result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public JSXFragment buildPartial() {
      JSXFragment result = new JSXFragment(this);
      // Children are transferred first and unconditionally, because the builder-based constructor
      // leaves result.children_ unset and an empty list must still be stored.
      buildPartialRepeatedFields(result);
      // Single fields are copied only if some builder bit is set. If bit 0x4 is the only one set,
      // buildPartial0 runs but copies nothing.
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartialRepeatedFields(JSXFragment result) {
      if (childrenBuilder_ == null) {
        // A mutable list is frozen and its flag cleared before it is shared with the result. A
        // later edit on this builder then copies the list first instead of changing the built
        // message.
        if (((bitField0_ & 0x00000004) != 0)) {
          children_ = Collections.unmodifiableList(children_);
          bitField0_ = (bitField0_ & ~0x00000004);
        }
        result.children_ = children_;
      } else {
        // Builds the child messages held by the field builder into the list the result keeps.
        result.children_ = childrenBuilder_.build();
      }
    }

    private void buildPartial0(JSXFragment result) {
      // Sets presence bits on the result only for the fields it actually transfers, taking a
      // nested builder's built message when one exists.
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.openingFragment_ = openingFragmentBuilder_ == null
            ? openingFragment_ : openingFragmentBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.closingFragment_ = closingFragmentBuilder_ == null
            ? closingFragment_ : closingFragmentBuilder_.build();
        to_bitField0_ |= 0x00000002;
      }
      // OR-ed in rather than assigned; the result is freshly constructed, so it starts with no
      // bits set.
      result.bitField0_ |= to_bitField0_;
    }

    @Override
    public Builder mergeFrom(com.google.protobuf.Message other) {
      // A message of this same type takes the typed field-by-field merge; any other message goes
      // through the base class's generic merge.
      if (other instanceof JSXFragment) {
        return mergeFrom((JSXFragment)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(JSXFragment other) {
      // Merging the default instance changes nothing, so it returns early without firing
      // onChanged.
      if (other == JSXFragment.getDefaultInstance()) return this;
      // Set optional nodes in other are merged into the existing values rather than replacing
      // them. Unset ones in other leave this builder's fields alone.
      if (other.hasOpeningFragment()) {
        mergeOpeningFragment(other.getOpeningFragment());
      }
      if (other.hasClosingFragment()) {
        mergeClosingFragment(other.getClosingFragment());
      }
      // Children from other are appended after this builder's existing children.
      if (childrenBuilder_ == null) {
        if (!other.children_.isEmpty()) {
          if (children_.isEmpty()) {
            // With no children of its own, the builder shares other's list rather than copying it,
            // and clears the mutable flag so the first later edit copies it. For example, merging
            // [a, b] into an empty builder shares that list; a later addChildren(c) copies it to
            // [a, b] and then appends c.
            children_ = other.children_;
            bitField0_ = (bitField0_ & ~0x00000004);
          } else {
            ensureChildrenIsMutable();
            children_.addAll(other.children_);
          }
          onChanged();
        }
      } else {
        if (!other.children_.isEmpty()) {
          if (childrenBuilder_.isEmpty()) {
            // An empty field builder is dropped so the shared-list shortcut can be used. It is
            // recreated only if field builders are forced.
            childrenBuilder_.dispose();
            childrenBuilder_ = null;
            children_ = other.children_;
            bitField0_ = (bitField0_ & ~0x00000004);
            childrenBuilder_ =
              JSXFragment.alwaysUseFieldBuilders
                 ? internalGetChildrenFieldBuilder() : null;
          } else {
            childrenBuilder_.addAllMessages(other.children_);
          }
        }
      }
      // Unknown fields from other are merged in as well, so they are kept on the next write.
      mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // The builder reports itself ready to build without checking any field.
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // A null registry is rejected up front, even though no field here needs extensions.
      Objects.requireNonNull(extensionRegistry);
      try {
        boolean done = false;
        while (!done) {
          // Each tag packs the field number and wire type as (number << 3) | type. A tag of 0
          // marks the end of the input.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // Tag 10 is field 1 with the length-delimited type 2: 1 << 3 | 2. The bytes are merged
            // into the opening node's builder, so a second field-1 entry merges into the earlier
            // value instead of replacing it.
            case 10: {
              input.readMessage(
                  internalGetOpeningFragmentFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            // Tag 18 is field 2 with the same length-delimited type, handled like field 1.
            case 18: {
              input.readMessage(
                  internalGetClosingFragmentFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000002;
              break;
            } // case 18
            // Tag 26 is field 3. Each occurrence parses one whole Node and appends it, so the
            // order on the wire becomes the list order.
            case 26: {
              Node m =
                  input.readMessage(
                      Node.parser(),
                      extensionRegistry);
              if (childrenBuilder_ == null) {
                ensureChildrenIsMutable();
                children_.add(m);
              } else {
                childrenBuilder_.addMessage(m);
              }
              break;
            } // case 26
            default: {
              // Unrecognised tags are kept as unknown fields. A false return means an end-group
              // tag closed this message, which ends the loop.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // When the parse error came from the stream itself, the underlying IOException is rethrown
        // unwrapped.
        throw e.unwrapIOException();
      } finally {
        // Runs even on failure, so a parent builder learns about any fields read before the error.
        onChanged();
      } // finally
      return this;
    }
    /**
     * The builder's own presence bits: 0x1 and 0x2 mean the same as in the message, and 0x4 means
     * children_ is a private ArrayList this builder may modify.
     */
    private int bitField0_;

    private Node openingFragment_;
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder> openingFragmentBuilder_;
    /**
     * <code>optional .estree.Node openingFragment = 1;</code>
     * @return Whether the openingFragment field is set.
     */
    public boolean hasOpeningFragment() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>optional .estree.Node openingFragment = 1;</code>
     * @return The openingFragment.
     */
    public Node getOpeningFragment() {
      if (openingFragmentBuilder_ == null) {
        // Reads from whichever store is active: the plain field while no field builder exists,
        // otherwise the field builder.
        return openingFragment_ == null ? Node.getDefaultInstance() : openingFragment_;
      } else {
        return openingFragmentBuilder_.getMessage();
      }
    }
    /**
     * <code>optional .estree.Node openingFragment = 1;</code>
     */
    public Builder setOpeningFragment(Node value) {
      if (openingFragmentBuilder_ == null) {
        // Null is rejected before it could be stored in the plain field.
        Objects.requireNonNull(value);
        openingFragment_ = value;
      } else {
        openingFragmentBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node openingFragment = 1;</code>
     */
    public Builder setOpeningFragment(
        Node.Builder builderForValue) {
      if (openingFragmentBuilder_ == null) {
        // The given builder is built immediately, so later changes to that builder do not reach
        // this field.
        openingFragment_ = builderForValue.build();
      } else {
        openingFragmentBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node openingFragment = 1;</code>
     */
    public Builder mergeOpeningFragment(Node value) {
      if (openingFragmentBuilder_ == null) {
        // Merges into the existing value only when one is set and it is not the shared default
        // instance; otherwise value simply becomes the field. For example, with no opening node
        // set, merging X stores X itself.
        if (((bitField0_ & 0x00000001) != 0) &&
          openingFragment_ != null &&
          openingFragment_ != Node.getDefaultInstance()) {
          // Creating the nested builder moves the current value into a field builder and nulls
          // openingFragment_.
          getOpeningFragmentBuilder().mergeFrom(value);
        } else {
          openingFragment_ = value;
        }
      } else {
        openingFragmentBuilder_.mergeFrom(value);
      }
      if (openingFragment_ != null) {
        bitField0_ |= 0x00000001;
        onChanged();
      }
      return this;
    }
    /**
     * <code>optional .estree.Node openingFragment = 1;</code>
     */
    public Builder clearOpeningFragment() {
      bitField0_ = (bitField0_ & ~0x00000001);
      // Clearing also disposes the field builder, so the next access starts again from the plain,
      // unset field.
      openingFragment_ = null;
      if (openingFragmentBuilder_ != null) {
        openingFragmentBuilder_.dispose();
        openingFragmentBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node openingFragment = 1;</code>
     */
    public Node.Builder getOpeningFragmentBuilder() {
      // Asking for the nested builder marks the field as set, even before any change is made
      // through it.
      bitField0_ |= 0x00000001;
      onChanged();
      return internalGetOpeningFragmentFieldBuilder().getBuilder();
    }
    /**
     * <code>optional .estree.Node openingFragment = 1;</code>
     */
    public NodeOrBuilder getOpeningFragmentOrBuilder() {
      if (openingFragmentBuilder_ != null) {
        return openingFragmentBuilder_.getMessageOrBuilder();
      } else {
        return openingFragment_ == null ?
            Node.getDefaultInstance() : openingFragment_;
      }
    }
    /**
     * <code>optional .estree.Node openingFragment = 1;</code>
     */
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder>
        internalGetOpeningFragmentFieldBuilder() {
      if (openingFragmentBuilder_ == null) {
        // Seeds the field builder with the current value, or the default Node if unset. From then
        // on openingFragment_ stays null and the field builder is the single owner of the value.
        openingFragmentBuilder_ = new SingleFieldBuilder<>(
            getOpeningFragment(),
            getParentForChildren(),
            isClean());
        openingFragment_ = null;
      }
      return openingFragmentBuilder_;
    }

    /**
     * Field 2 follows the same plain-field and field-builder logic as the opening fragment, using
     * presence bit 0x2.
     */
    private Node closingFragment_;
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder> closingFragmentBuilder_;
    /**
     * <code>optional .estree.Node closingFragment = 2;</code>
     * @return Whether the closingFragment field is set.
     */
    public boolean hasClosingFragment() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>optional .estree.Node closingFragment = 2;</code>
     * @return The closingFragment.
     */
    public Node getClosingFragment() {
      if (closingFragmentBuilder_ == null) {
        return closingFragment_ == null ? Node.getDefaultInstance() : closingFragment_;
      } else {
        return closingFragmentBuilder_.getMessage();
      }
    }
    /**
     * <code>optional .estree.Node closingFragment = 2;</code>
     */
    public Builder setClosingFragment(Node value) {
      if (closingFragmentBuilder_ == null) {
        Objects.requireNonNull(value);
        closingFragment_ = value;
      } else {
        closingFragmentBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node closingFragment = 2;</code>
     */
    public Builder setClosingFragment(
        Node.Builder builderForValue) {
      if (closingFragmentBuilder_ == null) {
        closingFragment_ = builderForValue.build();
      } else {
        closingFragmentBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node closingFragment = 2;</code>
     */
    public Builder mergeClosingFragment(Node value) {
      if (closingFragmentBuilder_ == null) {
        if (((bitField0_ & 0x00000002) != 0) &&
          closingFragment_ != null &&
          closingFragment_ != Node.getDefaultInstance()) {
          getClosingFragmentBuilder().mergeFrom(value);
        } else {
          closingFragment_ = value;
        }
      } else {
        closingFragmentBuilder_.mergeFrom(value);
      }
      if (closingFragment_ != null) {
        bitField0_ |= 0x00000002;
        onChanged();
      }
      return this;
    }
    /**
     * <code>optional .estree.Node closingFragment = 2;</code>
     */
    public Builder clearClosingFragment() {
      bitField0_ = (bitField0_ & ~0x00000002);
      closingFragment_ = null;
      if (closingFragmentBuilder_ != null) {
        closingFragmentBuilder_.dispose();
        closingFragmentBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node closingFragment = 2;</code>
     */
    public Node.Builder getClosingFragmentBuilder() {
      bitField0_ |= 0x00000002;
      onChanged();
      return internalGetClosingFragmentFieldBuilder().getBuilder();
    }
    /**
     * <code>optional .estree.Node closingFragment = 2;</code>
     */
    public NodeOrBuilder getClosingFragmentOrBuilder() {
      if (closingFragmentBuilder_ != null) {
        return closingFragmentBuilder_.getMessageOrBuilder();
      } else {
        return closingFragment_ == null ?
            Node.getDefaultInstance() : closingFragment_;
      }
    }
    /**
     * <code>optional .estree.Node closingFragment = 2;</code>
     */
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder>
        internalGetClosingFragmentFieldBuilder() {
      if (closingFragmentBuilder_ == null) {
        closingFragmentBuilder_ = new SingleFieldBuilder<>(
            getClosingFragment(),
            getParentForChildren(),
            isClean());
        closingFragment_ = null;
      }
      return closingFragmentBuilder_;
    }

    /**
     * Starts as the shared immutable empty list; ensureChildrenIsMutable copies it before the
     * first edit.
     */
    private List<Node> children_ =
      Collections.emptyList();
    private void ensureChildrenIsMutable() {
      // Copies only once. Bit 0x4 then stays set until the list is shared or cleared, so repeated
      // edits reuse the same ArrayList.
      if (!((bitField0_ & 0x00000004) != 0)) {
        children_ = new ArrayList<Node>(children_);
        bitField0_ |= 0x00000004;
      }
    }

    /**
     * Non-null once nested child builders are needed. From then on children_ is null and every
     * list method routes through this.
     */
    private RepeatedFieldBuilder<
        Node, Node.Builder, NodeOrBuilder> childrenBuilder_;

    /**
     * <code>repeated .estree.Node children = 3;</code>
     */
    public List<Node> getChildrenList() {
      if (childrenBuilder_ == null) {
        // Returned as a read-only view, so callers cannot change the builder's list through it.
        // Later edits made through the builder may still show through the view.
        return Collections.unmodifiableList(children_);
      } else {
        return childrenBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .estree.Node children = 3;</code>
     */
    public int getChildrenCount() {
      if (childrenBuilder_ == null) {
        return children_.size();
      } else {
        return childrenBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .estree.Node children = 3;</code>
     */
    public Node getChildren(int index) {
      if (childrenBuilder_ == null) {
        return children_.get(index);
      } else {
        return childrenBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .estree.Node children = 3;</code>
     */
    public Builder setChildren(
        int index, Node value) {
      if (childrenBuilder_ == null) {
        // The index must lie within the current list; set replaces an element and does not grow
        // the list.
        Objects.requireNonNull(value);
        ensureChildrenIsMutable();
        children_.set(index, value);
        onChanged();
      } else {
        childrenBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node children = 3;</code>
     */
    public Builder setChildren(
        int index, Node.Builder builderForValue) {
      if (childrenBuilder_ == null) {
        ensureChildrenIsMutable();
        children_.set(index, builderForValue.build());
        onChanged();
      } else {
        childrenBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node children = 3;</code>
     */
    public Builder addChildren(Node value) {
      if (childrenBuilder_ == null) {
        Objects.requireNonNull(value);
        ensureChildrenIsMutable();
        children_.add(value);
        onChanged();
      } else {
        childrenBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node children = 3;</code>
     */
    public Builder addChildren(
        int index, Node value) {
      if (childrenBuilder_ == null) {
        Objects.requireNonNull(value);
        ensureChildrenIsMutable();
        children_.add(index, value);
        onChanged();
      } else {
        childrenBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node children = 3;</code>
     */
    public Builder addChildren(
        Node.Builder builderForValue) {
      if (childrenBuilder_ == null) {
        ensureChildrenIsMutable();
        children_.add(builderForValue.build());
        onChanged();
      } else {
        childrenBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node children = 3;</code>
     */
    public Builder addChildren(
        int index, Node.Builder builderForValue) {
      if (childrenBuilder_ == null) {
        ensureChildrenIsMutable();
        children_.add(index, builderForValue.build());
        onChanged();
      } else {
        childrenBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node children = 3;</code>
     */
    public Builder addAllChildren(
        Iterable<? extends Node> values) {
      if (childrenBuilder_ == null) {
        ensureChildrenIsMutable();
        // Appends the values in iteration order to the list that is now private and mutable.
        AbstractMessageLite.Builder.addAll(
            values, children_);
        onChanged();
      } else {
        childrenBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node children = 3;</code>
     */
    public Builder clearChildren() {
      if (childrenBuilder_ == null) {
        // Replaces the list rather than emptying it, because the old list may be shared with a
        // built message.
        children_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000004);
        onChanged();
      } else {
        childrenBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node children = 3;</code>
     */
    public Builder removeChildren(int index) {
      if (childrenBuilder_ == null) {
        ensureChildrenIsMutable();
        // Copies the list first if it is shared, so removing an element never affects a built
        // message.
        children_.remove(index);
        onChanged();
      } else {
        childrenBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node children = 3;</code>
     */
    public Node.Builder getChildrenBuilder(
        int index) {
      // Requesting a child builder switches this field to the field-builder store for the rest of
      // this builder's use.
      return internalGetChildrenFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .estree.Node children = 3;</code>
     */
    public NodeOrBuilder getChildrenOrBuilder(
        int index) {
      if (childrenBuilder_ == null) {
        return children_.get(index);
      } else {
        return childrenBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .estree.Node children = 3;</code>
     */
    public List<? extends NodeOrBuilder>
         getChildrenOrBuilderList() {
      if (childrenBuilder_ != null) {
        return childrenBuilder_.getMessageOrBuilderList();
      } else {
        return Collections.unmodifiableList(children_);
      }
    }
    /**
     * <code>repeated .estree.Node children = 3;</code>
     */
    public Node.Builder addChildrenBuilder() {
      // Appends a new child that starts from the default Node and returns its builder for in-place
      // editing.
      return internalGetChildrenFieldBuilder().addBuilder(
          Node.getDefaultInstance());
    }
    /**
     * <code>repeated .estree.Node children = 3;</code>
     */
    public Node.Builder addChildrenBuilder(
        int index) {
      return internalGetChildrenFieldBuilder().addBuilder(
          index, Node.getDefaultInstance());
    }
    /**
     * <code>repeated .estree.Node children = 3;</code>
     */
    public List<Node.Builder>
         getChildrenBuilderList() {
      return internalGetChildrenFieldBuilder().getBuilderList();
    }
    private RepeatedFieldBuilder<
        Node, Node.Builder, NodeOrBuilder>
        internalGetChildrenFieldBuilder() {
      if (childrenBuilder_ == null) {
        // Hands over the current list together with its mutable flag, so the field builder knows
        // whether it may change the list or must copy it; children_ is then nulled.
        childrenBuilder_ = new RepeatedFieldBuilder<>(
            children_,
            ((bitField0_ & 0x00000004) != 0),
            getParentForChildren(),
            isClean());
        children_ = null;
      }
      return childrenBuilder_;
    }
  }

  // @@protoc_insertion_point(class_scope:estree.JSXFragment)
  private static final JSXFragment DEFAULT_INSTANCE;
  static {
    // Built with the no-argument constructor: no presence bits set and no children.
    DEFAULT_INSTANCE = new JSXFragment();
  }

  public static JSXFragment getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<JSXFragment>
      PARSER = new AbstractParser<JSXFragment>() {
    // Parses by merging into a fresh builder and returning buildPartial, so isInitialized is not
    // enforced here.
    @Override
    public JSXFragment parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On failure, the partly read message is attached to the exception so the caller can
        // inspect what was parsed before the error.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        // Other I/O errors are wrapped, so this method throws only InvalidProtocolBufferException.
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      return builder.buildPartial();
    }
  };

  /**
   * Returns the single shared parser instance used by every parseFrom overload in this class.
   */
  public static Parser<JSXFragment> parser() {
    return PARSER;
  }

  @Override
  public Parser<JSXFragment> getParserForType() {
    return PARSER;
  }

  @Override
  public JSXFragment getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
