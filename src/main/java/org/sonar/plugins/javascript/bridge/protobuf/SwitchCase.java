/*
 * Holds one switch-case record as an immutable protobuf message: an optional test Node under field
 * 1 and an ordered list of consequent Nodes under field 2. Incoming bytes go through PARSER into a
 * fresh Builder, whose tag loop fills the fields before buildPartial copies them into a new
 * message. Outgoing data goes through writeTo, and getSerializedSize computes its length in
 * advance. Both classes track whether test is set with one bit of bitField0_, and the Builder uses
 * a second bit to record whether it owns a private mutable copy of the consequent list. Once a
 * Builder creates a nested field builder for a field, that builder holds the field's value and
 * every accessor reads from it instead of the plain field.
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
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Protobuf type {@code estree.SwitchCase}
 */
public final class SwitchCase extends GeneratedMessage implements
    // @@protoc_insertion_point(message_implements:estree.SwitchCase)
    SwitchCaseOrBuilder {
private static final long serialVersionUID = 0L;
  // Use SwitchCase.newBuilder() to construct.
  private SwitchCase(GeneratedMessage.Builder<?> builder) {
    // Fields start at their defaults here; the Builder's buildPartial assigns test_, consequent_
    // and the presence bits after this call returns.
    super(builder);
  }
  /**
   * Only used for DEFAULT_INSTANCE, so the shared default has no test, a zero presence mask and an
   * empty, immutable consequent list.
   */
  private SwitchCase() {
    consequent_ = java.util.Collections.emptyList();
  }

  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return Estree.internal_static_estree_SwitchCase_descriptor;
  }

  @Override
  public com.google.protobuf.Descriptors.Descriptor
      getDescriptorForType() {
    return Estree.internal_static_estree_SwitchCase_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Links reflective field access to this class and its Builder before the table is returned.
    return Estree.internal_static_estree_SwitchCase_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            SwitchCase.class, SwitchCase.Builder.class);
  }

  /**
   * Bit 0x1 records whether test was set; the message class reads no other bit.
   */
  private int bitField0_;
  public static final int TEST_FIELD_NUMBER = 1;
  private Node test_;
  /**
   * <code>.estree.Node test = 1;</code>
   * @return Whether the test field is set.
   */
  @Override
  public boolean hasTest() {
    // Presence comes from the bit, not from test_ being non-null, so a test explicitly set to an
    // empty Node still counts as present.
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>.estree.Node test = 1;</code>
   * @return The test.
   */
  @Override
  public Node getTest() {
    // Never returns null: an absent test yields the shared default Node, so callers must use
    // hasTest to tell absence apart from an empty node.
    return test_ == null ? Node.getDefaultInstance() : test_;
  }
  /**
   * <code>.estree.Node test = 1;</code>
   */
  @Override
  public NodeOrBuilder getTestOrBuilder() {
    return test_ == null ? Node.getDefaultInstance() : test_;
  }

  public static final int CONSEQUENT_FIELD_NUMBER = 2;
  @SuppressWarnings("serial")
  private List<Node> consequent_;
  /**
   * <code>repeated .estree.Node consequent = 2;</code>
   */
  @Override
  public List<Node> getConsequentList() {
    // Returns the stored list itself, which is the list the Builder handed over when this message
    // was built.
    return consequent_;
  }
  /**
   * <code>repeated .estree.Node consequent = 2;</code>
   */
  @Override
  public List<? extends NodeOrBuilder>
      getConsequentOrBuilderList() {
    return consequent_;
  }
  /**
   * <code>repeated .estree.Node consequent = 2;</code>
   */
  @Override
  public int getConsequentCount() {
    return consequent_.size();
  }
  /**
   * <code>repeated .estree.Node consequent = 2;</code>
   */
  @Override
  public Node getConsequent(int index) {
    // An index outside the list throws IndexOutOfBoundsException from the underlying list.
    return consequent_.get(index);
  }
  /**
   * <code>repeated .estree.Node consequent = 2;</code>
   */
  @Override
  public NodeOrBuilder getConsequentOrBuilder(
      int index) {
    return consequent_.get(index);
  }

  /**
   * -1 means not yet computed, 1 means true and 0 means false; caching avoids repeating the check.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // The message declares no required fields to check, so the first call always caches and
    // returns true.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // test is written only when its presence bit is set, so an absent test adds no bytes, while a
    // set but empty Node is still written as a zero-length submessage.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(1, getTest());
    }
    // Each element goes out as its own tag-2 record in list order, and parsing appends them back
    // in the same order.
    for (int i = 0; i < consequent_.size(); i++) {
      output.writeMessage(2, consequent_.get(i));
    }
    // Unknown fields kept from parsing are written last, so fields this class does not know
    // survive a parse and rewrite.
    getUnknownFields().writeTo(output);
  }

  /**
   * Must count exactly the bytes writeTo emits, because an enclosing message takes its length
   * prefix for this one from this size.
   */
  private int computeSerializedSize_0() {
    int size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      // computeMessageSize counts the tag, the length prefix and the body; for example, a test
      // Node of 5 bytes costs 1 + 1 + 5 = 7 bytes.
      size += CodedOutputStream.computeMessageSize(1, getTest());
    }
    for (int i = 0; i < consequent_.size(); i++) {
      size += CodedOutputStream.computeMessageSizeNoTag(consequent_.get(i));
    }
    // Tag 18 (field 2, length-delimited) fits in one varint byte, so each element adds exactly one
    // tag byte on top of its NoTag size; three consequents add 3.
    size += 1 * consequent_.size();
    return size;
  }

  @Override
  public int getSerializedSize() {
    // A memoizedSize of -1 means not yet computed; the cached value stays valid because a built
    // message's fields are not changed afterwards.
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
    if (!(obj instanceof SwitchCase)) {
      return super.equals(obj);
    }
    SwitchCase other = (SwitchCase) obj;

    // Presence must match first; test is then compared only when both messages have it, so two
    // messages without a test are equal on that field.
    if (hasTest() != other.hasTest()) return false;
    if (hasTest()) {
      if (!getTest()
          .equals(other.getTest())) return false;
    }
    // List equality compares elements pairwise in order, so the same nodes in a different order
    // make the messages unequal.
    if (!getConsequentList()
        .equals(other.getConsequentList())) return false;
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 marks the hash as not yet computed, so a hash that happens to come out as 0 is recomputed
    // on each call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Mixes in the descriptor so that the message type itself takes part in the hash.
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasTest()) {
      // An absent test and an empty consequent list add nothing to the hash, which matches equals,
      // so equal messages hash alike.
      hash = (37 * hash) + TEST_FIELD_NUMBER;
      hash = (53 * hash) + getTest().hashCode();
    }
    if (getConsequentCount() > 0) {
      hash = (37 * hash) + CONSEQUENT_FIELD_NUMBER;
      hash = (53 * hash) + getConsequentList().hashCode();
    }
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static SwitchCase parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Each parseFrom overload delegates to PARSER, which builds the message through a Builder and
    // rejects malformed bytes with InvalidProtocolBufferException.
    return PARSER.parseFrom(data);
  }
  public static SwitchCase parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static SwitchCase parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static SwitchCase parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static SwitchCase parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static SwitchCase parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static SwitchCase parseFrom(InputStream input)
      throws IOException {
    // The InputStream forms go through parseWithIOException, so a plain I/O failure surfaces as an
    // IOException rather than as a parse error.
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static SwitchCase parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  public static SwitchCase parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length prefix first and then only that many bytes, so several messages can be
    // read one after another from the same stream.
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static SwitchCase parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static SwitchCase parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static SwitchCase parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Starts from the default instance, which toBuilder turns into a fresh empty Builder without a
    // merge.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(SwitchCase prototype) {
    // Copies the prototype's fields into a new Builder by merging, so the prototype itself is not
    // changed.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so it skips mergeFrom; any other message is merged
    // into a new Builder, which at first shares the message's consequent list instead of copying
    // it.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      AbstractMessage.BuilderParent parent) {
    // A Builder with a parent reports its changes to that parent, so it can be used when this
    // message is edited in place inside an enclosing builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code estree.SwitchCase}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:estree.SwitchCase)
      SwitchCaseOrBuilder {
    public static final Descriptors.Descriptor getDescriptor() {
      return Estree.internal_static_estree_SwitchCase_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return Estree.internal_static_estree_SwitchCase_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              SwitchCase.class, SwitchCase.Builder.class);
    }

    // Construct using org.sonar.plugins.javascript.bridge.protobuf.SwitchCase.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        AbstractMessage.BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // When the library-wide flag is set, both nested field builders are created at once, so the
      // accessors take the field-builder branch from the start.
      if (SwitchCase.alwaysUseFieldBuilders) {
        internalGetTestFieldBuilder();
        internalGetConsequentFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      super.clear();
      // Resets the presence bits and drops any nested test builder, so a later getTestBuilder
      // starts again from the default Node.
      bitField0_ = 0;
      test_ = null;
      if (testBuilder_ != null) {
        testBuilder_.dispose();
        testBuilder_ = null;
      }
      // Without a field builder, the list is replaced by the shared empty list; with one, the
      // field builder is emptied instead and keeps ownership, leaving consequent_ null.
      if (consequentBuilder_ == null) {
        consequent_ = java.util.Collections.emptyList();
      } else {
        consequent_ = null;
        consequentBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000002);
      return this;
    }

    @Override
    public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
      return Estree.internal_static_estree_SwitchCase_descriptor;
    }

    @Override
    public SwitchCase getDefaultInstanceForType() {
      return SwitchCase.getDefaultInstance();
    }

    @Override
    public SwitchCase build() {
      // isInitialized always returns true for this type, so the check always passes and build
      // returns the buildPartial result.
      SwitchCase result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public SwitchCase buildPartial() {
      // Repeated fields are transferred first, and test is copied only when some presence bit is
      // set.
      SwitchCase result = new SwitchCase(this);
      buildPartialRepeatedFields(result);
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartialRepeatedFields(SwitchCase result) {
      // In list mode the built message takes the same list object; wrapping it as unmodifiable and
      // clearing bit 0x2 make the next Builder edit copy into a new ArrayList instead of changing
      // the message's list.
      if (consequentBuilder_ == null) {
        if (((bitField0_ & 0x00000002) != 0)) {
          consequent_ = java.util.Collections.unmodifiableList(consequent_);
          bitField0_ = (bitField0_ & ~0x00000002);
        }
        result.consequent_ = consequent_;
      } else {
        // In field-builder mode the list comes from the field builder's build, which also builds
        // any nested Node builders.
        result.consequent_ = consequentBuilder_.build();
      }
    }

    private void buildPartial0(SwitchCase result) {
      // Only bit 0x1 is carried over, because bit 0x2 is a Builder-only ownership flag and must
      // not reach the message.
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        // When the nested builder exists it holds the current value and test_ is null, so the
        // value is taken from whichever form is active.
        result.test_ = testBuilder_ == null
            ? test_
            : testBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      result.bitField0_ |= to_bitField0_;
    }

    @Override
    public Builder mergeFrom(com.google.protobuf.Message other) {
      // Other message types go through the generic reflective merge, which matches fields by
      // descriptor.
      if (other instanceof SwitchCase) {
        return mergeFrom((SwitchCase)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(SwitchCase other) {
      // Merging the default instance changes nothing, so this returns early without notifying any
      // listener.
      if (other == SwitchCase.getDefaultInstance()) return this;
      if (other.hasTest()) {
        // A present test is merged field by field into an existing one rather than replacing it.
        mergeTest(other.getTest());
      }
      if (consequentBuilder_ == null) {
        // If this builder's list is empty, the other message's list is shared as is and marked not
        // owned, so a later add copies it first; otherwise the list is made mutable and the other
        // elements are appended after ours, e.g. [a] merged with [b, c] gives [a, b, c].
        if (!other.consequent_.isEmpty()) {
          if (consequent_.isEmpty()) {
            consequent_ = other.consequent_;
            bitField0_ = (bitField0_ & ~0x00000002);
          } else {
            ensureConsequentIsMutable();
            consequent_.addAll(other.consequent_);
          }
          onChanged();
        }
      } else {
        if (!other.consequent_.isEmpty()) {
          // An empty field builder is discarded and the list is shared as in list mode, which
          // avoids wrapping each element in a builder; the field builder is recreated only if the
          // library-wide flag asks for eager field builders.
          if (consequentBuilder_.isEmpty()) {
            consequentBuilder_.dispose();
            consequentBuilder_ = null;
            consequent_ = other.consequent_;
            bitField0_ = (bitField0_ & ~0x00000002);
            consequentBuilder_ = 
              SwitchCase.alwaysUseFieldBuilders ?
                 internalGetConsequentFieldBuilder() : null;
          } else {
            consequentBuilder_.addAllMessages(other.consequent_);
          }
        }
      }
      // Unknown fields from the other message are merged in too, so they survive being copied
      // through a builder.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // There are no required fields, so a builder is always complete.
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // A null registry throws NullPointerException before any bytes are read.
      Objects.requireNonNull(extensionRegistry);
      try {
        boolean done = false;
        while (!done) {
          // Each tag packs the field number and the wire type as number * 8 + type;
          // length-delimited is type 2, so field 1 gives 1 * 8 + 2 = 10 and field 2 gives 2 * 8 +
          // 2 = 18.
          int tag = input.readTag();
          switch (tag) {
            // readTag returns 0 at the end of input, which ends the loop.
            case 0:
              done = true;
              break;
            case 10: {
              // Reads into the nested test builder, so a test that appears twice in the input is
              // merged rather than replaced; this also switches the builder to field-builder mode
              // for test.
              input.readMessage(
                  internalGetTestFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            case 18: {
              // Each tag-18 record is parsed as a whole Node and appended, so repeated records
              // accumulate in input order.
              Node m =
                  input.readMessage(
                      Node.parser(),
                      extensionRegistry);
              if (consequentBuilder_ == null) {
                ensureConsequentIsMutable();
                consequent_.add(m);
              } else {
                consequentBuilder_.addMessage(m);
              }
              break;
            } // case 18
            default: {
              // Unrecognised fields are kept in the unknown-field set; a false return means an
              // end-group tag was read, which also stops the loop.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // A wrapped I/O failure is rethrown as its original IOException; other parse errors
        // propagate unchanged.
        throw e.unwrapIOException();
      } finally {
        // Runs even when parsing fails, so a parent is told about fields that were already merged
        // before the error.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Bit 0x1 marks test as set; bit 0x2 means consequent_ is a private ArrayList that this
     * builder may change in place.
     */
    private int bitField0_;

    /**
     * test_ is only meaningful while testBuilder_ is null; once the nested builder exists it holds
     * the value and test_ stays null.
     */
    private Node test_;
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder> testBuilder_;
    /**
     * <code>.estree.Node test = 1;</code>
     * @return Whether the test field is set.
     */
    @Override
    public boolean hasTest() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>.estree.Node test = 1;</code>
     * @return The test.
     */
    @Override
    public Node getTest() {
      // Reads from whichever of the two storage forms is active; an unset test still returns the
      // default Node, never null.
      if (testBuilder_ == null) {
        return test_ == null ? Node.getDefaultInstance() : test_;
      } else {
        return testBuilder_.getMessage();
      }
    }
    /**
     * <code>.estree.Node test = 1;</code>
     */
    public Builder setTest(Node value) {
      if (testBuilder_ == null) {
        // In list mode, a null Node is rejected here before anything changes.
        Objects.requireNonNull(value);
        test_ = value;
      } else {
        testBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>.estree.Node test = 1;</code>
     */
    public Builder setTest(
        Node.Builder builderForValue) {
      if (testBuilder_ == null) {
        // The given builder is built immediately, so later changes to it do not reach this field.
        test_ = builderForValue.build();
      } else {
        testBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>.estree.Node test = 1;</code>
     */
    public Builder mergeTest(Node value) {
      if (testBuilder_ == null) {
        // Only a test that is set and is not the default Node is merged into; otherwise value
        // simply replaces test_, so merging into an unset test stores value as is.
        if (((bitField0_ & 0x00000001) != 0) &&
          test_ != null &&
          test_ != Node.getDefaultInstance()) {
          // getTestBuilder moves the value into a nested builder and sets bit 0x1, so from here on
          // testBuilder_ holds test.
          getTestBuilder().mergeFrom(value);
        } else {
          test_ = value;
        }
      } else {
        testBuilder_.mergeFrom(value);
      }
      if (test_ != null) {
        bitField0_ |= 0x00000001;
        onChanged();
      }
      return this;
    }
    /**
     * <code>.estree.Node test = 1;</code>
     */
    public Builder clearTest() {
      // Clearing the bit and dropping the nested builder make hasTest false and make getTest
      // return the default Node.
      bitField0_ = (bitField0_ & ~0x00000001);
      test_ = null;
      if (testBuilder_ != null) {
        testBuilder_.dispose();
        testBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>.estree.Node test = 1;</code>
     */
    public Node.Builder getTestBuilder() {
      // Asking for the builder marks test as present even if it is never edited, so a later build
      // writes an empty Node.
      bitField0_ |= 0x00000001;
      onChanged();
      return internalGetTestFieldBuilder().getBuilder();
    }
    /**
     * <code>.estree.Node test = 1;</code>
     */
    @Override
    public NodeOrBuilder getTestOrBuilder() {
      if (testBuilder_ != null) {
        return testBuilder_.getMessageOrBuilder();
      } else {
        return test_ == null ?
            Node.getDefaultInstance() : test_;
      }
    }
    /**
     * <code>.estree.Node test = 1;</code>
     */
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder> 
        internalGetTestFieldBuilder() {
      if (testBuilder_ == null) {
        // Seeded with the current value, which is the default Node when test is unset; test_ is
        // nulled so that only the nested builder holds the value from now on.
        testBuilder_ = new SingleFieldBuilder<>(
                getTest(),
                getParentForChildren(),
                isClean());
        test_ = null;
      }
      return testBuilder_;
    }

    /**
     * Starts as the shared empty list with bit 0x2 clear, so nothing is copied until the first
     * change.
     */
    private List<Node> consequent_ =
      java.util.Collections.emptyList();
    private void ensureConsequentIsMutable() {
      // Copies only when the list is not already owned, so a run of adds copies once; after three
      // adds, the list was copied on the first add and grown in place on the next two.
      if (!((bitField0_ & 0x00000002) != 0)) {
        consequent_ = new ArrayList<>(consequent_);
        bitField0_ |= 0x00000002;
       }
    }

    private RepeatedFieldBuilder<
        Node, Node.Builder, NodeOrBuilder> consequentBuilder_;

    /**
     * <code>repeated .estree.Node consequent = 2;</code>
     */
    @Override
    public List<Node> getConsequentList() {
      if (consequentBuilder_ == null) {
        // The wrapper stops callers from changing the builder's list, but it is a view, so later
        // in-place edits by the builder can show through it.
        return java.util.Collections.unmodifiableList(consequent_);
      } else {
        return consequentBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .estree.Node consequent = 2;</code>
     */
    @Override
    public int getConsequentCount() {
      if (consequentBuilder_ == null) {
        return consequent_.size();
      } else {
        return consequentBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .estree.Node consequent = 2;</code>
     */
    @Override
    public Node getConsequent(int index) {
      if (consequentBuilder_ == null) {
        return consequent_.get(index);
      } else {
        return consequentBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .estree.Node consequent = 2;</code>
     */
    public Builder setConsequent(
        int index, Node value) {
      if (consequentBuilder_ == null) {
        Objects.requireNonNull(value);
        ensureConsequentIsMutable();
        // ArrayList.set throws IndexOutOfBoundsException for an index outside 0 to size - 1, after
        // the list has been copied.
        consequent_.set(index, value);
        onChanged();
      } else {
        consequentBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node consequent = 2;</code>
     */
    public Builder setConsequent(
        int index, Node.Builder builderForValue) {
      if (consequentBuilder_ == null) {
        ensureConsequentIsMutable();
        consequent_.set(index, builderForValue.build());
        onChanged();
      } else {
        consequentBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node consequent = 2;</code>
     */
    public Builder addConsequent(Node value) {
      if (consequentBuilder_ == null) {
        Objects.requireNonNull(value);
        ensureConsequentIsMutable();
        consequent_.add(value);
        onChanged();
      } else {
        consequentBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node consequent = 2;</code>
     */
    public Builder addConsequent(
        int index, Node value) {
      if (consequentBuilder_ == null) {
        Objects.requireNonNull(value);
        ensureConsequentIsMutable();
        // Inserting shifts later elements up by one, and an index equal to the size appends.
        consequent_.add(index, value);
        onChanged();
      } else {
        consequentBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node consequent = 2;</code>
     */
    public Builder addConsequent(
        Node.Builder builderForValue) {
      if (consequentBuilder_ == null) {
        ensureConsequentIsMutable();
        consequent_.add(builderForValue.build());
        onChanged();
      } else {
        consequentBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node consequent = 2;</code>
     */
    public Builder addConsequent(
        int index, Node.Builder builderForValue) {
      if (consequentBuilder_ == null) {
        ensureConsequentIsMutable();
        consequent_.add(index, builderForValue.build());
        onChanged();
      } else {
        consequentBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node consequent = 2;</code>
     */
    public Builder addAllConsequent(
        Iterable<? extends Node> values) {
      if (consequentBuilder_ == null) {
        ensureConsequentIsMutable();
        // Copies the elements of values into the owned list; values itself is not kept.
        AbstractMessageLite.Builder.addAll(
            values, consequent_);
        onChanged();
      } else {
        consequentBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node consequent = 2;</code>
     */
    public Builder clearConsequent() {
      if (consequentBuilder_ == null) {
        // Returns to the shared empty list and clears bit 0x2, so the next add makes a fresh
        // ArrayList rather than reusing the old one.
        consequent_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000002);
        onChanged();
      } else {
        consequentBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node consequent = 2;</code>
     */
    public Builder removeConsequent(int index) {
      if (consequentBuilder_ == null) {
        ensureConsequentIsMutable();
        // Removing shifts later elements down by one; an index outside the list throws from
        // ArrayList.
        consequent_.remove(index);
        onChanged();
      } else {
        consequentBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node consequent = 2;</code>
     */
    public Node.Builder getConsequentBuilder(
        int index) {
      // Switches consequent to field-builder mode, so edits made through the returned builder
      // appear in the next build.
      return internalGetConsequentFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .estree.Node consequent = 2;</code>
     */
    @Override
    public NodeOrBuilder getConsequentOrBuilder(
        int index) {
      if (consequentBuilder_ == null) {
        return consequent_.get(index);
      }
      return consequentBuilder_.getMessageOrBuilder(index);
    }
    /**
     * <code>repeated .estree.Node consequent = 2;</code>
     */
    @Override
    public List<? extends NodeOrBuilder>
         getConsequentOrBuilderList() {
      if (consequentBuilder_ != null) {
        return consequentBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(consequent_);
      }
    }
    /**
     * <code>repeated .estree.Node consequent = 2;</code>
     */
    public Node.Builder addConsequentBuilder() {
      // Appends a default Node and returns its builder, so the new element can be filled in place.
      return internalGetConsequentFieldBuilder().addBuilder(
            Node.getDefaultInstance());
    }
    /**
     * <code>repeated .estree.Node consequent = 2;</code>
     */
    public Node.Builder addConsequentBuilder(
        int index) {
      return internalGetConsequentFieldBuilder().addBuilder(
            index, Node.getDefaultInstance());
    }
    /**
     * <code>repeated .estree.Node consequent = 2;</code>
     */
    public List<Node.Builder>
         getConsequentBuilderList() {
      return internalGetConsequentFieldBuilder().getBuilderList();
    }
    private RepeatedFieldBuilder<
        Node, Node.Builder, NodeOrBuilder> 
        internalGetConsequentFieldBuilder() {
      if (consequentBuilder_ == null) {
        // Hands over the current list together with its ownership bit; consequent_ is nulled
        // because the field builder now holds the elements, and each list accessor checks
        // consequentBuilder_ first.
        consequentBuilder_ = new RepeatedFieldBuilder<>(
                consequent_,
                ((bitField0_ & 0x00000002) != 0),
                getParentForChildren(),
                isClean());
        consequent_ = null;
      }
      return consequentBuilder_;
    }
  }

  // @@protoc_insertion_point(class_scope:estree.SwitchCase)
  private static final SwitchCase DEFAULT_INSTANCE;
  static {
    // Checks at class initialization that the protobuf runtime on the classpath accepts the
    // version this class targets, before the default instance is created.
    RuntimeVersion.validateProtobufGencodeVersion(
        RuntimeVersion.RuntimeDomain.PUBLIC,
        4,
        36,
        2,
        "",
        "SwitchCase");
    // The shared empty message that getDefaultInstance returns and that newBuilder starts from.
    DEFAULT_INSTANCE = new SwitchCase();
  }

  public static SwitchCase getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<SwitchCase>
      PARSER = new AbstractParser<SwitchCase>() {
    @Override
    public SwitchCase parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // A fresh builder for each call keeps parses independent of each other.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // Each failure carries what was read so far as the unfinished message, built without the
        // initialization check.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        // Plain I/O errors are wrapped, so every failure leaves this parser as an
        // InvalidProtocolBufferException.
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial skips the initialization check; AbstractParser's parseFrom performs that
      // check after this method returns.
      return builder.buildPartial();
    }
  };

  /**
   * The same parser instance serves every call and keeps no state between parses.
   */
  public static Parser<SwitchCase> parser() {
    return PARSER;
  }

  @Override
  public Parser<SwitchCase> getParserForType() {
    return PARSER;
  }

  @Override
  public SwitchCase getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
