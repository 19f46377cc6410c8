/*
 * Holds an immutable message with an optional opening Node, an optional closing Node and an
 * ordered list of child Nodes. It also holds a mutable Builder that assembles the message and a
 * parser that reads it from the protobuf wire format. Bits in bitField0_ record whether each
 * single node is present, so an unset node reads back as Node's default instance but is not
 * written and does not count in equals or hashCode. Reading runs from PARSER to
 * Builder.mergeFrom(CodedInputStream) to buildPartial, and writing runs through writeTo, sized in
 * advance by getSerializedSize. At any moment the Builder keeps each field either as a plain value
 * or inside a field builder, never both.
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
 * Immutable once built: no method here changes its fields after buildPartial fills them, which is
 * what lets the size and hash be cached.
 */
public final class JSXElement extends GeneratedMessage implements JSXElementOrBuilder {

  private static final long serialVersionUID = 0L;

  /**
   * Presence bits: 0x1 is set when an opening node was given and 0x2 when a closing node was
   * given. The children list needs no bit because an empty list means absent.
   */
  private int bitField0_;

  public static final int OPENINGELEMENT_FIELD_NUMBER = 1;

  private Node openingElement_;

  public static final int CLOSINGELEMENT_FIELD_NUMBER = 2;

  private Node closingElement_;

  public static final int CHILDREN_FIELD_NUMBER = 3;

  /**
   * Set from the Builder at build time. Only the no-argument constructor, used for the default
   * instance, leaves it as the shared empty list.
   */
  private List<Node> children_;

  /**
   * The superclass takes the Builder's unknown fields, and buildPartial then fills the declared
   * fields directly.
   */
  private JSXElement(GeneratedMessage.Builder<?> builder) {
    super(builder);
  }

  private JSXElement() {
    children_ = Collections.emptyList();
  }

  public static final Descriptors.Descriptor getDescriptor() {
    return Estree.internal_static_estree_JSXElement_descriptor;
  }

  @Override
  public Descriptors.Descriptor getDescriptorForType() {
    return Estree.internal_static_estree_JSXElement_descriptor;
  }

  @Override
  protected FieldAccessorTable internalGetFieldAccessorTable() {
    return Estree.internal_static_estree_JSXElement_fieldAccessorTable.ensureFieldAccessorsInitialized(JSXElement.class, Builder.class);
  }

  @Override
  public boolean hasOpeningElement() {
    // Tells an unset node apart from one explicitly set to Node's default instance, which
    // getOpeningElement cannot do because it returns the same default for both.
    return ((bitField0_ & 0x00000001) != 0);
  }

  @Override
  public Node getOpeningElement() {
    // Never returns null: an unset field yields Node's default instance.
    return openingElement_ == null ? Node.getDefaultInstance() : openingElement_;
  }

  @Override
  public NodeOrBuilder getOpeningElementOrBuilder() {
    return openingElement_ == null ? Node.getDefaultInstance() : openingElement_;
  }

  @Override
  public boolean hasClosingElement() {
    // Same presence check as the opening node, using bit 0x2.
    return ((bitField0_ & 0x00000002) != 0);
  }

  @Override
  public Node getClosingElement() {
    return closingElement_ == null ? Node.getDefaultInstance() : closingElement_;
  }

  @Override
  public NodeOrBuilder getClosingElementOrBuilder() {
    return closingElement_ == null ? Node.getDefaultInstance() : closingElement_;
  }

  @Override
  public List<Node> getChildrenList() {
    // Returned as stored. When it comes from the Builder's plain list, buildPartial has already
    // wrapped it as unmodifiable.
    return children_;
  }

  @Override
  public List<? extends NodeOrBuilder> getChildrenOrBuilderList() {
    return children_;
  }

  @Override
  public int getChildrenCount() {
    return children_.size();
  }

  @Override
  public Node getChildren(int index) {
    // Index must lie in 0..count-1, as for any List.get.
    return children_.get(index);
  }

  @Override
  public NodeOrBuilder getChildrenOrBuilder(int index) {
    return children_.get(index);
  }

  /**
   * Cache for isInitialized: -1 means not yet checked and 1 means initialized.
   */
  private byte memoizedIsInitialized = -1;

  @Override
  public final boolean isInitialized() {
    // No field is checked: the first call records 1 and returns true. Nothing here stores 0, so
    // every call returns true.
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1)
      return true;
    if (isInitialized == 0)
      return false;
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output) throws IOException {
    // Writes fields in number order: the opening node only if bit 0x1 is set, then the closing
    // node only if bit 0x2 is set. Each child is then written as its own field-3 entry, and
    // finally any unknown fields kept from parsing, so unrecognized data survives a round trip.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(1, getOpeningElement());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeMessage(2, getClosingElement());
    }
    for (int i = 0; i < children_.size(); i++) {
      output.writeMessage(3, children_.get(i));
    }
    getUnknownFields().writeTo(output);
  }

  /**
   * Sums the bytes for the declared fields. Example: with no single nodes and two children whose
   * bodies are 4 and 6 bytes, each gains a 1-byte length prefix (5 + 7 = 12), and 2 tag bytes
   * bring the total to 14.
   */
  private int computeSerializedSize_0() {
    int size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream.computeMessageSize(1, getOpeningElement());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream.computeMessageSize(2, getClosingElement());
    }
    {
      int dataSize = 0;
      int count = children_.size();
      for (int i = 0;
          i < count; i++) {
        // The NoTag size includes the length prefix but not the field tag, which the line below
        // adds once per child.
        dataSize += CodedOutputStream.computeMessageSizeNoTag(children_.get(i));
      }
      size += dataSize;
      // Field 3's tag is 26, that is 3 << 3 | 2, which fits in one byte, hence exactly one byte
      // per child.
      size += 1 * count;
    }
    return size;
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize holds -1 until the first call. After that the cached size is reused, which
    // holds because a built message's fields never change.
    int size = memoizedSize;
    if (size != -1)
      return size;
    size = 0;
    size += computeSerializedSize_0();
    // Unknown fields are counted too, since writeTo also emits them.
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    // Identity is a shortcut. Objects of another class go to the superclass comparison.
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof JSXElement)) {
      return super.equals(obj);
    }
    JSXElement other = (JSXElement) obj;
    // Presence is compared before values, so a message whose opening node is explicitly the
    // default Node is not equal to one where it is unset.
    if (hasOpeningElement() != other.hasOpeningElement())
      return false;
    if (hasOpeningElement()) {
      if (!getOpeningElement().equals(other.getOpeningElement()))
        return false;
    }
    if (hasClosingElement() != other.hasClosingElement())
      return false;
    if (hasClosingElement()) {
      if (!getClosingElement().equals(other.getClosingElement()))
        return false;
    }
    // Children must match in the same order. [a, b] and [b, a] are unequal.
    if (!getChildrenList().equals(other.getChildrenList()))
      return false;
    if (!getUnknownFields().equals(other.getUnknownFields()))
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    // A cached 0 is treated as not computed, so a hash that comes out as 0 is recomputed on every
    // call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Mixes in the descriptor, then each present field together with its field number. The same
    // node as opening (number 1) or as closing (number 2) therefore gives different hashes.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasOpeningElement()) {
      hash = (37 * hash) + OPENINGELEMENT_FIELD_NUMBER;
      hash = (53 * hash) + getOpeningElement().hashCode();
    }
    if (hasClosingElement()) {
      hash = (37 * hash) + CLOSINGELEMENT_FIELD_NUMBER;
      hash = (53 * hash) + getClosingElement().hashCode();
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
   * The byte-source overloads hand the whole input to PARSER, which throws
   * InvalidProtocolBufferException on malformed data. The stream overloads further down report
   * read failures as IOException.
   */
  public static JSXElement parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static JSXElement parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static JSXElement parseFrom(ByteString data) throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static JSXElement parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static JSXElement parseFrom(byte[] data) throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static JSXElement parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static JSXElement parseFrom(InputStream input) throws IOException {
    return GeneratedMessage.parseWithIOException(PARSER, input);
  }

  public static JSXElement parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
    return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * Reads a varint length prefix first and then exactly that many bytes, so several messages can
   * be read one after another from one stream.
   */
  public static JSXElement parseDelimitedFrom(InputStream input) throws IOException {
    return GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
  }

  public static JSXElement parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
    return GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }

  public static JSXElement parseFrom(CodedInputStream input) throws IOException {
    return GeneratedMessage.parseWithIOException(PARSER, input);
  }

  public static JSXElement parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
    return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() {
    return newBuilder();
  }

  public static Builder newBuilder() {
    // The default instance's toBuilder yields a fresh empty Builder.
    return DEFAULT_INSTANCE.toBuilder();
  }

  public static Builder newBuilder(JSXElement prototype) {
    // Starts empty and merges the prototype, so the prototype's nodes and children are copied into
    // the new Builder's state.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }

  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so it skips mergeFrom.
    return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(AbstractMessage.BuilderParent parent) {
    // Creates a Builder attached to an enclosing builder, so its changes are reported to that
    // parent through onChanged.
    Builder builder = new Builder(parent);
    return builder;
  }

  /**
   * Holds fields in a mutable form until build or buildPartial. Each single node lives either in
   * its plain field or in its SingleFieldBuilder. The children live either in children_ or in
   * childrenBuilder_. Switching to the field builder form is one-way, except after clear for the
   * single nodes.
   */
  public static final class Builder extends GeneratedMessage.Builder<Builder> implements JSXElementOrBuilder {

    public static final Descriptors.Descriptor getDescriptor() {
      return Estree.internal_static_estree_JSXElement_descriptor;
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
      return Estree.internal_static_estree_JSXElement_fieldAccessorTable.ensureFieldAccessorsInitialized(JSXElement.class, Builder.class);
    }

    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(AbstractMessage.BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }

    private void maybeForceBuilderInitialization() {
      // When the library flag is set, all nested field builders are created eagerly, so every
      // access takes the field builder path.
      if (JSXElement.alwaysUseFieldBuilders) {
        internalGetOpeningElementFieldBuilder();
        internalGetClosingElementFieldBuilder();
        internalGetChildrenFieldBuilder();
      }
    }

    @Override
    public Builder clear() {
      // Resets the presence bits and drops both plain single values and their field builders. The
      // children field builder is kept but emptied, with children_ set to null so that builder
      // stays the only holder.
      super.clear();
      bitField0_ = 0;
      openingElement_ = null;
      if (openingElementBuilder_ != null) {
        openingElementBuilder_.dispose();
        openingElementBuilder_ = null;
      }
      closingElement_ = null;
      if (closingElementBuilder_ != null) {
        closingElementBuilder_.dispose();
        closingElementBuilder_ = null;
      }
      if (childrenBuilder_ == null) {
        children_ = Collections.emptyList();
      } else {
        children_ = null;
        childrenBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000004);
      return this;
    }

    @Override
    public Descriptors.Descriptor getDescriptorForType() {
      return Estree.internal_static_estree_JSXElement_descriptor;
    }

    @Override
    public JSXElement getDefaultInstanceForType() {
      return JSXElement.getDefaultInstance();
    }

    @Override
    public JSXElement build() {
      // The result's isInitialized always returns true, so this never throws and behaves like
      // buildPartial.
      JSXElement result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public JSXElement buildPartial() {
      JSXElement result = new JSXElement(this);
      // Children are copied first and do not depend on any bit. The single nodes are copied only
      // when a presence bit is set, since otherwise they stay null and read back as defaults.
      buildPartialRepeatedFields(result);
      if (bitField0_ != 0) {
        buildPartial0(result);
      }
      // onBuilt is the superclass hook run after each build.
      onBuilt();
      return result;
    }

    private void buildPartialRepeatedFields(JSXElement result) {
      if (childrenBuilder_ == null) {
        if (((bitField0_ & 0x00000004) != 0)) {
          // The message and the Builder now share this read-only list. Clearing bit 0x4 makes the
          // next Builder edit copy it in ensureChildrenIsMutable, so the built message is never
          // changed.
          children_ = Collections.unmodifiableList(children_);
          bitField0_ = (bitField0_ & ~0x00000004);
        }
        result.children_ = children_;
      } else {
        // With a field builder, the message gets the list that the field builder builds.
        result.children_ = childrenBuilder_.build();
      }
    }

    private void buildPartial0(JSXElement result) {
      // Only fields whose presence bit is set are moved across, and each comes from its field
      // builder when one exists. The result's bits are ORed in so they match.
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.openingElement_ = openingElementBuilder_ == null ? openingElement_ : openingElementBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.closingElement_ = closingElementBuilder_ == null ? closingElement_ : closingElementBuilder_.build();
        to_bitField0_ |= 0x00000002;
      }
      result.bitField0_ |= to_bitField0_;
    }

    @Override
    public Builder mergeFrom(Message other) {
      // Any other message type goes to the superclass's generic field-by-field merge.
      if (other instanceof JSXElement) {
        return mergeFrom((JSXElement) other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(JSXElement other) {
      // Merging the default instance changes nothing, so it returns at once without calling
      // onChanged.
      if (other == JSXElement.getDefaultInstance())
        return this;
      if (other.hasOpeningElement()) {
        // Single nodes are merged field by field with what the Builder already holds, not replaced
        // outright.
        mergeOpeningElement(other.getOpeningElement());
      }
      if (other.hasClosingElement()) {
        mergeClosingElement(other.getClosingElement());
      }
      if (childrenBuilder_ == null) {
        // Children are appended after existing ones. Example: the Builder holds [a], other holds
        // [b, c], and the result is [a, b, c].
        if (!other.children_.isEmpty()) {
          if (children_.isEmpty()) {
            // With nothing to keep, the Builder adopts other's list by reference and clears bit
            // 0x4, so any later edit copies it first.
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
          // An empty field builder is dropped so other's list can be adopted the same way. It is
          // recreated only when the library flag forces field builders.
          if (childrenBuilder_.isEmpty()) {
            childrenBuilder_.dispose();
            childrenBuilder_ = null;
            children_ = other.children_;
            bitField0_ = (bitField0_ & ~0x00000004);
            childrenBuilder_ = JSXElement.alwaysUseFieldBuilders ? internalGetChildrenFieldBuilder() : null;
          } else {
            childrenBuilder_.addAllMessages(other.children_);
          }
        }
      }
      // Unknown fields are merged as well, so unrecognized data from other is not lost.
      mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      return true;
    }

    @Override
    public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      // The registry must not be null, even though no field here uses extensions.
      Objects.requireNonNull(extensionRegistry);
      boolean done = false;
      try {
        while (!done) {
          // A tag is the field number << 3 plus wire type 2 (length-delimited): 10 is field 1, 18
          // is field 2 and 26 is field 3. A tag of 0 means the input has ended.
          int tag = input.readTag();
          switch (tag) {
          case 0:
            done = true;
            break;
          case 10:
            {
              // Reading into the nested builder means that if field 1 occurs twice, the second
              // occurrence merges into the first instead of replacing it.
              input.readMessage(internalGetOpeningElementFieldBuilder().getBuilder(), extensionRegistry);
              bitField0_ |= 0x00000001;
              break;
            }
          case 18:
            {
              input.readMessage(internalGetClosingElementFieldBuilder().getBuilder(), extensionRegistry);
              bitField0_ |= 0x00000002;
              break;
            }
          case 26:
            {
              // Each field-3 entry appends one child, keeping wire order.
              Node m = input.readMessage(Node.parser(), extensionRegistry);
              if (childrenBuilder_ == null) {
                ensureChildrenIsMutable();
                children_.add(m);
              } else {
                childrenBuilder_.addMessage(m);
              }
              break;
            }
          default:
            {
              // Unrecognized tags are kept as unknown fields. A false return means an end-group
              // tag, which ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true;
              }
              // was an endgroup tag
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // Wrapped I/O errors are rethrown as the original IOException.
        throw e.unwrapIOException();
      } finally {
        // Runs even when parsing fails partway, because fields may already have changed and the
        // parent must be told.
        onChanged();
      }
      return this;
    }

    /**
     * Bits 0x1 and 0x2 mark the opening and closing nodes as present. Bit 0x4 means children_ is
     * this Builder's own ArrayList and may be changed in place.
     */
    private int bitField0_;

    private Node openingElement_;

    /**
     * Once created, this holds the opening node and openingElement_ stays null.
     */
    private SingleFieldBuilder<Node, Node.Builder, NodeOrBuilder> openingElementBuilder_;

    public boolean hasOpeningElement() {
      return ((bitField0_ & 0x00000001) != 0);
    }

    public Node getOpeningElement() {
      if (openingElementBuilder_ == null) {
        // With no field builder, an unset node reads as Node's default instance, never as null.
        return openingElement_ == null ? Node.getDefaultInstance() : openingElement_;
      } else {
        return openingElementBuilder_.getMessage();
      }
    }

    public Builder setOpeningElement(Node value) {
      if (openingElementBuilder_ == null) {
        // A null value is rejected with NullPointerException before any state changes.
        openingElement_ = Objects.requireNonNull(value);
      } else {
        openingElementBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }

    public Builder setOpeningElement(Node.Builder builderForValue) {
      if (openingElementBuilder_ == null) {
        // The given builder is built now, so later changes to it do not reach this field.
        openingElement_ = builderForValue.build();
      } else {
        openingElementBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }

    public Builder mergeOpeningElement(Node value) {
      if (openingElementBuilder_ == null) {
        // An existing non-default node is merged field by field through its nested builder. When
        // nothing or only the default node is held, the value is simply stored.
        if (((bitField0_ & 0x00000001) != 0) && openingElement_ != null && openingElement_ != Node.getDefaultInstance()) {
          getOpeningElementBuilder().mergeFrom(value);
        } else {
          openingElement_ = value;
        }
      } else {
        openingElementBuilder_.mergeFrom(value);
      }
      if (openingElement_ != null) {
        bitField0_ |= 0x00000001;
        onChanged();
      }
      return this;
    }

    public Builder clearOpeningElement() {
      // Clears both the bit and the value and disposes of any field builder, so the field returns
      // to the plain form.
      bitField0_ = (bitField0_ & ~0x00000001);
      openingElement_ = null;
      if (openingElementBuilder_ != null) {
        openingElementBuilder_.dispose();
        openingElementBuilder_ = null;
      }
      onChanged();
      return this;
    }

    public Node.Builder getOpeningElementBuilder() {
      // Marks the field present before returning. Asking for the builder alone therefore makes the
      // node appear in the built message and in writeTo, even if it is never edited.
      bitField0_ |= 0x00000001;
      onChanged();
      return internalGetOpeningElementFieldBuilder().getBuilder();
    }

    public NodeOrBuilder getOpeningElementOrBuilder() {
      // Prefers the field builder's view, which reflects edits not yet built.
      if (openingElementBuilder_ != null) {
        return openingElementBuilder_.getMessageOrBuilder();
      } else {
        return openingElement_ == null ? Node.getDefaultInstance() : openingElement_;
      }
    }

    private SingleFieldBuilder<Node, Node.Builder, NodeOrBuilder> internalGetOpeningElementFieldBuilder() {
      if (openingElementBuilder_ == null) {
        // Seeds the field builder with the current node, or the default node if unset, and then
        // nulls the plain field. From then on every read and write of the opening node goes
        // through the field builder.
        openingElementBuilder_ = new SingleFieldBuilder<>(getOpeningElement(), getParentForChildren(), isClean());
        openingElement_ = null;
      }
      return openingElementBuilder_;
    }

    private Node closingElement_;

    private SingleFieldBuilder<Node, Node.Builder, NodeOrBuilder> closingElementBuilder_;

    public boolean hasClosingElement() {
      return ((bitField0_ & 0x00000002) != 0);
    }

    public Node getClosingElement() {
      // Mirrors getOpeningElement, using the closing node's fields and bit 0x2.
      if (closingElementBuilder_ == null) {
        return closingElement_ == null ? Node.getDefaultInstance() : closingElement_;
      } else {
        return closingElementBuilder_.getMessage();
      }
    }

    public Builder setClosingElement(Node value) {
      if (closingElementBuilder_ == null) {
        // A null value is rejected before bit 0x2 is set.
        closingElement_ = Objects.requireNonNull(value);
      } else {
        closingElementBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }

    public Builder setClosingElement(Node.Builder builderForValue) {
      if (closingElementBuilder_ == null) {
        closingElement_ = builderForValue.build();
      } else {
        closingElementBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }

    public Builder mergeClosingElement(Node value) {
      if (closingElementBuilder_ == null) {
        // Same merge-or-store choice as mergeOpeningElement, applied to the closing node.
        if (((bitField0_ & 0x00000002) != 0) && closingElement_ != null && closingElement_ != Node.getDefaultInstance()) {
          getClosingElementBuilder().mergeFrom(value);
        } else {
          closingElement_ = value;
        }
      } else {
        closingElementBuilder_.mergeFrom(value);
      }
      if (closingElement_ != null) {
        bitField0_ |= 0x00000002;
        onChanged();
      }
      return this;
    }

    public Builder clearClosingElement() {
      bitField0_ = (bitField0_ & ~0x00000002);
      closingElement_ = null;
      if (closingElementBuilder_ != null) {
        closingElementBuilder_.dispose();
        closingElementBuilder_ = null;
      }
      onChanged();
      return this;
    }

    public Node.Builder getClosingElementBuilder() {
      // As with the opening node, requesting this builder marks the closing node present.
      bitField0_ |= 0x00000002;
      onChanged();
      return internalGetClosingElementFieldBuilder().getBuilder();
    }

    public NodeOrBuilder getClosingElementOrBuilder() {
      if (closingElementBuilder_ != null) {
        return closingElementBuilder_.getMessageOrBuilder();
      } else {
        return closingElement_ == null ? Node.getDefaultInstance() : closingElement_;
      }
    }

    private SingleFieldBuilder<Node, Node.Builder, NodeOrBuilder> internalGetClosingElementFieldBuilder() {
      if (closingElementBuilder_ == null) {
        // Hands the closing node over to a field builder and nulls the plain field, as for the
        // opening node.
        closingElementBuilder_ = new SingleFieldBuilder<>(getClosingElement(), getParentForChildren(), isClean());
        closingElement_ = null;
      }
      return closingElementBuilder_;
    }

    /**
     * Starts as the shared empty list with bit 0x4 clear, so the first edit makes a copy.
     */
    private List<Node> children_ = Collections.emptyList();

    private void ensureChildrenIsMutable() {
      // Copies into an ArrayList only once, when bit 0x4 is clear. A list adopted from a message,
      // or the shared empty list, is therefore never changed in place.
      if (!((bitField0_ & 0x00000004) != 0)) {
        children_ = new ArrayList<>(children_);
        bitField0_ |= 0x00000004;
      }
    }

    /**
     * Once created, this holds the children and children_ is null.
     */
    private RepeatedFieldBuilder<Node, Node.Builder, NodeOrBuilder> childrenBuilder_;

    public List<Node> getChildrenList() {
      if (childrenBuilder_ == null) {
        // Returns a read-only view, so callers cannot bypass the copy-on-write in
        // ensureChildrenIsMutable.
        return Collections.unmodifiableList(children_);
      } else {
        return childrenBuilder_.getMessageList();
      }
    }

    public int getChildrenCount() {
      if (childrenBuilder_ == null) {
        return children_.size();
      } else {
        return childrenBuilder_.getCount();
      }
    }

    public Node getChildren(int index) {
      if (childrenBuilder_ == null) {
        return children_.get(index);
      } else {
        return childrenBuilder_.getMessage(index);
      }
    }

    public Builder setChildren(int index, Node value) {
      // On the plain list, an index outside 0..size-1 throws IndexOutOfBoundsException from
      // List.set.
      if (childrenBuilder_ == null) {
        Objects.requireNonNull(value);
        ensureChildrenIsMutable();
        children_.set(index, value);
        onChanged();
      } else {
        childrenBuilder_.setMessage(index, value);
      }
      return this;
    }

    public Builder setChildren(int index, Node.Builder builderForValue) {
      if (childrenBuilder_ == null) {
        ensureChildrenIsMutable();
        children_.set(index, builderForValue.build());
        onChanged();
      } else {
        childrenBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }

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

    public Builder addChildren(int index, Node value) {
      // Here the index may equal the size, which appends. Later children shift up by one.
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

    public Builder addChildren(Node.Builder builderForValue) {
      if (childrenBuilder_ == null) {
        ensureChildrenIsMutable();
        // The given builder is built at call time, so later edits to it are not seen.
        children_.add(builderForValue.build());
        onChanged();
      } else {
        childrenBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }

    public Builder addChildren(int index, Node.Builder builderForValue) {
      if (childrenBuilder_ == null) {
        ensureChildrenIsMutable();
        children_.add(index, builderForValue.build());
        onChanged();
      } else {
        childrenBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }

    public Builder addAllChildren(Iterable<? extends Node> values) {
      if (childrenBuilder_ == null) {
        ensureChildrenIsMutable();
        // Appends the values in iteration order after the existing children.
        AbstractMessageLite.Builder.addAll(values, children_);
        onChanged();
      } else {
        childrenBuilder_.addAllMessages(values);
      }
      return this;
    }

    public Builder clearChildren() {
      if (childrenBuilder_ == null) {
        // Goes back to the shared empty list with bit 0x4 clear instead of emptying the old list,
        // which a built message may still share.
        children_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000004);
        onChanged();
      } else {
        childrenBuilder_.clear();
      }
      return this;
    }

    public Builder removeChildren(int index) {
      if (childrenBuilder_ == null) {
        ensureChildrenIsMutable();
        // Later children shift down. Example: removing index 1 from [a, b, c] leaves [a, c].
        children_.remove(index);
        onChanged();
      } else {
        childrenBuilder_.remove(index);
      }
      return this;
    }

    public Node.Builder getChildrenBuilder(int index) {
      // Permanently moves the children into the field builder, and returns a builder whose edits
      // appear in the next build.
      return internalGetChildrenFieldBuilder().getBuilder(index);
    }

    public NodeOrBuilder getChildrenOrBuilder(int index) {
      if (childrenBuilder_ == null) {
        return children_.get(index);
      } else {
        return childrenBuilder_.getMessageOrBuilder(index);
      }
    }

    public List<? extends NodeOrBuilder> getChildrenOrBuilderList() {
      if (childrenBuilder_ != null) {
        return childrenBuilder_.getMessageOrBuilderList();
      } else {
        return Collections.unmodifiableList(children_);
      }
    }

    public Node.Builder addChildrenBuilder() {
      // Appends a default Node and returns its builder, so the child is present even if never
      // edited.
      return internalGetChildrenFieldBuilder().addBuilder(Node.getDefaultInstance());
    }

    public Node.Builder addChildrenBuilder(int index) {
      return internalGetChildrenFieldBuilder().addBuilder(index, Node.getDefaultInstance());
    }

    public List<Node.Builder> getChildrenBuilderList() {
      return internalGetChildrenFieldBuilder().getBuilderList();
    }

    private RepeatedFieldBuilder<Node, Node.Builder, NodeOrBuilder> internalGetChildrenFieldBuilder() {
      if (childrenBuilder_ == null) {
        // Passes the list along with whether it is this Builder's own copy (bit 0x4), then nulls
        // children_ so the field builder becomes the only holder.
        childrenBuilder_ = new RepeatedFieldBuilder<>(children_, ((bitField0_ & 0x00000004) != 0), getParentForChildren(), isClean());
        children_ = null;
      }
      return childrenBuilder_;
    }
  }

  private static final JSXElement DEFAULT_INSTANCE;
  static {
    // Checks that the protobuf runtime on the classpath accepts this message class. A mismatch
    // makes class initialization fail before the default instance exists.
    RuntimeVersion.validateProtobufGencodeVersion(RuntimeVersion.RuntimeDomain.PUBLIC, 4, 36, 2, "", "JSXElement");
    // The default instance has both nodes unset and no children, and many paths compare against it
    // by identity.
    DEFAULT_INSTANCE = new JSXElement();
  }

  public static JSXElement getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<JSXElement> PARSER = new AbstractParser<JSXElement>() {
    @Override
    public JSXElement parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e).setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial skips the initialization check, which cannot fail here anyway.
      return builder.buildPartial();
    }
  };

  public static Parser<JSXElement> parser() {
    // One shared parser instance. It holds no state of its own, so all calls can use it.
    return PARSER;
  }

  @Override
  public Parser<JSXElement> getParserForType() {
    return PARSER;
  }

  @Override
  public JSXElement getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }
}
