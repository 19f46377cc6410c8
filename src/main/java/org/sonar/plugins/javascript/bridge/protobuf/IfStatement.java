/*
 * Holds an immutable message with three optional Node children: test, consequent and alternate.
 * Each child's presence is tracked by one bit in bitField0_, so getters return Node's default
 * instance for an absent child while hasX reports false. The nested Builder stores each child
 * either as a plain Node reference or, once a nested builder is requested, in a lazily created
 * SingleFieldBuilder, and buildPartial copies only children whose bits are set. Bytes come in
 * through PARSER, which runs Builder.mergeFrom's tag loop. They go out through writeTo, which
 * emits only present children followed by unknown fields. Size, hash code and the initialized
 * check are memoized, which holds because no shown method changes a message's fields after
 * buildPartial returns it.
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
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Protobuf type {@code estree.IfStatement}
 */
public final class IfStatement extends GeneratedMessage implements
    // @@protoc_insertion_point(message_implements:estree.IfStatement)
    IfStatementOrBuilder {
  private static final long serialVersionUID = 0L;
  // Use IfStatement.newBuilder() to construct.
  private IfStatement(GeneratedMessage.Builder<?> builder) {
    // Passes the builder to the base class, which takes its unknown fields; the three children are
    // filled in afterwards by Builder.buildPartial0.
    super(builder);
  }
  /**
   * Called only to create DEFAULT_INSTANCE, so that instance has every child null and every
   * presence bit clear.
   */
  private IfStatement() {
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    return Estree.internal_static_estree_IfStatement_descriptor;
  }

  @Override
  public Descriptors.Descriptor getDescriptorForType() {
    return Estree.internal_static_estree_IfStatement_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Binds the reflection accessors for both the message and Builder classes on first use; later
    // calls return the already prepared table.
    return Estree.internal_static_estree_IfStatement_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            IfStatement.class, IfStatement.Builder.class);
  }

  /**
   * Presence bits for the three children: 0x1 test, 0x2 consequent, 0x4 alternate. A message with
   * test and alternate set holds 5.
   */
  private int bitField0_;
  public static final int TEST_FIELD_NUMBER = 1;
  /**
   * Stays null when test was never set; the getters below substitute Node's default instance, so
   * callers never receive null.
   */
  private Node test_;
  /**
   * <code>optional .estree.Node test = 1;</code>
   * @return Whether the test field is set.
   */
  @Override
  public boolean hasTest() {
    // Presence comes from the bit, not from whether test_ is null, so it is the value to check
    // before trusting getTest.
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>optional .estree.Node test = 1;</code>
   * @return The test.
   */
  @Override
  public Node getTest() {
    return test_ == null ? Node.getDefaultInstance() : test_;
  }
  /**
   * <code>optional .estree.Node test = 1;</code>
   */
  @Override
  public NodeOrBuilder getTestOrBuilder() {
    return test_ == null ? Node.getDefaultInstance() : test_;
  }

  public static final int CONSEQUENT_FIELD_NUMBER = 2;
  /**
   * Same null convention as test_, with presence bit 0x2.
   */
  private Node consequent_;
  /**
   * <code>optional .estree.Node consequent = 2;</code>
   * @return Whether the consequent field is set.
   */
  @Override
  public boolean hasConsequent() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>optional .estree.Node consequent = 2;</code>
   * @return The consequent.
   */
  @Override
  public Node getConsequent() {
    return consequent_ == null ? Node.getDefaultInstance() : consequent_;
  }
  /**
   * <code>optional .estree.Node consequent = 2;</code>
   */
  @Override
  public NodeOrBuilder getConsequentOrBuilder() {
    return consequent_ == null ? Node.getDefaultInstance() : consequent_;
  }

  public static final int ALTERNATE_FIELD_NUMBER = 3;
  /**
   * Same null convention as test_, with presence bit 0x4.
   */
  private Node alternate_;
  /**
   * <code>optional .estree.Node alternate = 3;</code>
   * @return Whether the alternate field is set.
   */
  @Override
  public boolean hasAlternate() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <code>optional .estree.Node alternate = 3;</code>
   * @return The alternate.
   */
  @Override
  public Node getAlternate() {
    return alternate_ == null ? Node.getDefaultInstance() : alternate_;
  }
  /**
   * <code>optional .estree.Node alternate = 3;</code>
   */
  @Override
  public NodeOrBuilder getAlternateOrBuilder() {
    return alternate_ == null ? Node.getDefaultInstance() : alternate_;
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

    // There are no required fields to check, so the first call records true and every later call
    // returns it from the cache.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Children are written in field-number order and only when their presence bit is set, so an
    // absent child adds no bytes.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(1, getTest());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeMessage(2, getConsequent());
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeMessage(3, getAlternate());
    }
    // Unknown fields kept from parsing are written after the known ones, so a parse and write
    // round trip preserves them.
    getUnknownFields().writeTo(output);
  }

  /**
   * Sums the tagged, length-prefixed size of each present child; it must test the same bits as
   * writeTo, or the memoized size would disagree with the bytes written.
   */
  private int computeSerializedSize_0() {
    int size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream.computeMessageSize(1, getTest());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream.computeMessageSize(2, getConsequent());
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += CodedOutputStream.computeMessageSize(3, getAlternate());
    }

    return size;
  }

  @Override
  public int getSerializedSize() {
    // A memoizedSize of -1 means not yet computed; the total includes unknown fields, matching
    // what writeTo emits.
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
    // Objects of another type fall back to the base class comparison.
    if (!(obj instanceof IfStatement)) {
      return super.equals(obj);
    }
    IfStatement other = (IfStatement) obj;

    // Presence is compared before content. A message with test set to Node's default instance
    // therefore differs from one with test absent, even though getTest returns equal values for
    // both.
    if (hasTest() != other.hasTest()) return false;
    if (hasTest()) {
      if (!getTest()
          .equals(other.getTest())) return false;
    }
    if (hasConsequent() != other.hasConsequent()) return false;
    if (hasConsequent()) {
      if (!getConsequent()
          .equals(other.getConsequent())) return false;
    }
    if (hasAlternate() != other.hasAlternate()) return false;
    if (hasAlternate()) {
      if (!getAlternate()
          .equals(other.getAlternate())) return false;
    }
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero marks a hash that has not been computed yet.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Mixes in the descriptor and, for each present child, its field number and its hash, so the
    // same Node under test or under alternate gives different results; unknown fields are mixed in
    // last.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasTest()) {
      hash = (37 * hash) + TEST_FIELD_NUMBER;
      hash = (53 * hash) + getTest().hashCode();
    }
    if (hasConsequent()) {
      hash = (37 * hash) + CONSEQUENT_FIELD_NUMBER;
      hash = (53 * hash) + getConsequent().hashCode();
    }
    if (hasAlternate()) {
      hash = (37 * hash) + ALTERNATE_FIELD_NUMBER;
      hash = (53 * hash) + getAlternate().hashCode();
    }
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every parseFrom overload delegates to PARSER, which reports malformed input as
   * InvalidProtocolBufferException with the partly read message attached.
   */
  public static IfStatement parseFrom(ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static IfStatement parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static IfStatement parseFrom(ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static IfStatement parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static IfStatement parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static IfStatement parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * The stream overloads let read failures surface as IOException instead of wrapping them as a
   * protocol error.
   */
  public static IfStatement parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static IfStatement parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * Reads a varint length prefix and then exactly that many bytes, so several messages can be read
   * in turn from one stream.
   */
  public static IfStatement parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static IfStatement parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static IfStatement parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static IfStatement parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Starts from the default instance, whose toBuilder returns an empty Builder without any
    // merge.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(IfStatement prototype) {
    // Copies every present child of prototype, plus its unknown fields, into a fresh builder.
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
      BuilderParent parent) {
    // A builder created with a parent reports its changes upward, which lets an enclosing
    // message's builder see edits made through this one.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code estree.IfStatement}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:estree.IfStatement)
      IfStatementOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return Estree.internal_static_estree_IfStatement_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return Estree.internal_static_estree_IfStatement_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              IfStatement.class, IfStatement.Builder.class);
    }

    // Construct using org.sonar.plugins.javascript.bridge.protobuf.IfStatement.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // When the base class flag is set, all three field builders are created up front instead of
      // on first request.
      if (IfStatement.alwaysUseFieldBuilders) {
        internalGetTestFieldBuilder();
        internalGetConsequentFieldBuilder();
        internalGetAlternateFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      // Resets presence bits and children, and disposes and drops any field builders so that later
      // reads go back to the plain fields.
      super.clear();
      bitField0_ = 0;
      test_ = null;
      if (testBuilder_ != null) {
        testBuilder_.dispose();
        testBuilder_ = null;
      }
      consequent_ = null;
      if (consequentBuilder_ != null) {
        consequentBuilder_.dispose();
        consequentBuilder_ = null;
      }
      alternate_ = null;
      if (alternateBuilder_ != null) {
        alternateBuilder_.dispose();
        alternateBuilder_ = null;
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return Estree.internal_static_estree_IfStatement_descriptor;
    }

    @Override
    public IfStatement getDefaultInstanceForType() {
      return IfStatement.getDefaultInstance();
    }

    @Override
    public IfStatement build() {
      // The result's isInitialized always returns true, as there are no required fields, so in
      // effect this returns the same as buildPartial.
      IfStatement result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public IfStatement buildPartial() {
      IfStatement result = new IfStatement(this);
      // With no presence bit set, the copy step is skipped and every child of the result stays
      // null, which reads the same as the default instance.
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartial0(IfStatement result) {
      // Copies only children whose bit is set, taking each from its field builder when one exists
      // because creating a field builder nulls the plain field. Example: bits 0b101 copy test and
      // alternate and give the result bits 5.
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.test_ = testBuilder_ == null
            ? test_
            : testBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.consequent_ = consequentBuilder_ == null
            ? consequent_
            : consequentBuilder_.build();
        to_bitField0_ |= 0x00000002;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.alternate_ = alternateBuilder_ == null
            ? alternate_
            : alternateBuilder_.build();
        to_bitField0_ |= 0x00000004;
      }
      // OR keeps any bits the result already has; a new message starts at 0, so this equals the
      // copied bits.
      result.bitField0_ |= to_bitField0_;
    }

    @Override
    public Builder mergeFrom(Message other) {
      // A message of another type goes through the base class's descriptor-driven merge.
      if (other instanceof IfStatement) {
        return mergeFrom((IfStatement)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(IfStatement other) {
      // Merging the shared default instance adds nothing, so it returns at once without signalling
      // a change.
      if (other == IfStatement.getDefaultInstance()) return this;
      // Each present child of other is merged rather than assigned, so a child already set here is
      // combined field by field with other's.
      if (other.hasTest()) {
        mergeTest(other.getTest());
      }
      if (other.hasConsequent()) {
        mergeConsequent(other.getConsequent());
      }
      if (other.hasAlternate()) {
        mergeAlternate(other.getAlternate());
      }
      // Other's unknown fields are added to this builder's own.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // No required fields, so a builder counts as complete at any point.
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // A null registry fails here, before any bytes are read.
      Objects.requireNonNull(extensionRegistry);
      boolean done = false;
      try {
        while (!done) {
          // Each tag is the field number shifted left by three, ORed with the wire type. All three
          // children are length-delimited (wire type 2), so field 1 gives 10, field 2 gives 18 and
          // field 3 gives 26.
          int tag = input.readTag();
          switch (tag) {
            // Tag 0 marks the end of the input.
            case 0:
              done = true;
              break;
            case 10: {
              // Parses into the nested field builder, so a child that appears twice in the input
              // is merged with its earlier occurrence instead of replacing it.
              input.readMessage(
                  internalGetTestFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            case 18: {
              input.readMessage(
                  internalGetConsequentFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000002;
              break;
            } // case 18
            case 26: {
              input.readMessage(
                  internalGetAlternateFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000004;
              break;
            } // case 26
            default: {
              // Unrecognized fields are kept as unknown fields; a false return means an end-group
              // tag, which ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // Rethrows the underlying IOException when the parse failure wraps one.
        throw e.unwrapIOException();
      } finally {
        // Runs after success and after failure alike, so listeners learn of whatever was merged
        // before an error.
        onChanged();
      } // finally
      return this;
    }
    /**
     * The builder's own presence bits, with the same layout as the message's bitField0_.
     */
    private int bitField0_;

    private Node test_;
    /**
     * Once created, testBuilder_ holds the value and test_ stays null, which is why every reader
     * checks the builder first.
     */
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder> testBuilder_;
    /**
     * <code>optional .estree.Node test = 1;</code>
     * @return Whether the test field is set.
     */
    @Override
    public boolean hasTest() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>optional .estree.Node test = 1;</code>
     * @return The test.
     */
    @Override
    public Node getTest() {
      if (testBuilder_ == null) {
        return test_ == null ? Node.getDefaultInstance() : test_;
      } else {
        return testBuilder_.getMessage();
      }
    }
    /**
     * <code>optional .estree.Node test = 1;</code>
     */
    public Builder setTest(Node value) {
      if (testBuilder_ == null) {
        // Null is rejected here only in the plain-field branch; in the other branch the value goes
        // to setMessage without a check in this method.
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
     * <code>optional .estree.Node test = 1;</code>
     */
    public Builder setTest(
        Node.Builder builderForValue) {
      if (testBuilder_ == null) {
        // The given builder is built immediately, so later edits to builderForValue do not reach
        // this field.
        test_ = builderForValue.build();
      } else {
        testBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node test = 1;</code>
     */
    public Builder mergeTest(Node value) {
      if (testBuilder_ == null) {
        // A child that is already set to a non-default value is merged field by field through its
        // nested builder; otherwise value simply replaces it, so merging into an absent or default
        // child makes no copy.
        if (((bitField0_ & 0x00000001) != 0) &&
          test_ != null &&
          test_ != Node.getDefaultInstance()) {
          getTestBuilder().mergeFrom(value);
        } else {
          test_ = value;
        }
      } else {
        testBuilder_.mergeFrom(value);
      }
      // The bit is set here only when test_ holds a reference, which is the case after the
      // replacing branch.
      if (test_ != null) {
        bitField0_ |= 0x00000001;
        onChanged();
      }
      return this;
    }
    /**
     * <code>optional .estree.Node test = 1;</code>
     */
    public Builder clearTest() {
      // Drops the bit, the value and any field builder, so hasTest turns false and getTest returns
      // Node's default instance.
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
     * <code>optional .estree.Node test = 1;</code>
     */
    public Node.Builder getTestBuilder() {
      // Requesting the nested builder marks test as present even if the caller changes nothing, so
      // the child is then written as an empty message.
      bitField0_ |= 0x00000001;
      onChanged();
      return internalGetTestFieldBuilder().getBuilder();
    }
    /**
     * <code>optional .estree.Node test = 1;</code>
     */
    @Override
    public NodeOrBuilder getTestOrBuilder() {
      if (testBuilder_ != null) {
        // When a field builder exists this returns its live view, which can reflect edits made
        // after the call.
        return testBuilder_.getMessageOrBuilder();
      } else {
        return test_ == null ?
            Node.getDefaultInstance() : test_;
      }
    }
    /**
     * <code>optional .estree.Node test = 1;</code>
     */
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder>
        internalGetTestFieldBuilder() {
      if (testBuilder_ == null) {
        // Seeds the field builder with the current value, or the default instance when unset, and
        // passes this builder's clean state and its parent link.
        testBuilder_ = new SingleFieldBuilder<>(
            getTest(),
            getParentForChildren(),
            isClean());
        // Clearing test_ leaves the field builder as the only holder of the value, so the two can
        // never disagree.
        test_ = null;
      }
      return testBuilder_;
    }

    private Node consequent_;
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder> consequentBuilder_;
    /**
     * <code>optional .estree.Node consequent = 2;</code>
     * @return Whether the consequent field is set.
     */
    @Override
    public boolean hasConsequent() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>optional .estree.Node consequent = 2;</code>
     * @return The consequent.
     */
    @Override
    public Node getConsequent() {
      if (consequentBuilder_ == null) {
        return consequent_ == null ? Node.getDefaultInstance() : consequent_;
      } else {
        return consequentBuilder_.getMessage();
      }
    }
    /**
     * <code>optional .estree.Node consequent = 2;</code>
     */
    public Builder setConsequent(Node value) {
      if (consequentBuilder_ == null) {
        Objects.requireNonNull(value);
        consequent_ = value;
      } else {
        consequentBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node consequent = 2;</code>
     */
    public Builder setConsequent(
        Node.Builder builderForValue) {
      if (consequentBuilder_ == null) {
        consequent_ = builderForValue.build();
      } else {
        consequentBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node consequent = 2;</code>
     */
    public Builder mergeConsequent(Node value) {
      if (consequentBuilder_ == null) {
        // Same merge rule as mergeTest, using presence bit 0x2: a set, non-default consequent is
        // merged through its nested builder, and otherwise it is replaced.
        if (((bitField0_ & 0x00000002) != 0) &&
          consequent_ != null &&
          consequent_ != Node.getDefaultInstance()) {
          getConsequentBuilder().mergeFrom(value);
        } else {
          consequent_ = value;
        }
      } else {
        consequentBuilder_.mergeFrom(value);
      }
      if (consequent_ != null) {
        bitField0_ |= 0x00000002;
        onChanged();
      }
      return this;
    }
    /**
     * <code>optional .estree.Node consequent = 2;</code>
     */
    public Builder clearConsequent() {
      bitField0_ = (bitField0_ & ~0x00000002);
      consequent_ = null;
      if (consequentBuilder_ != null) {
        consequentBuilder_.dispose();
        consequentBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node consequent = 2;</code>
     */
    public Node.Builder getConsequentBuilder() {
      // As with test, requesting the nested builder marks consequent as present.
      bitField0_ |= 0x00000002;
      onChanged();
      return internalGetConsequentFieldBuilder().getBuilder();
    }
    /**
     * <code>optional .estree.Node consequent = 2;</code>
     */
    @Override
    public NodeOrBuilder getConsequentOrBuilder() {
      if (consequentBuilder_ != null) {
        return consequentBuilder_.getMessageOrBuilder();
      } else {
        return consequent_ == null ?
            Node.getDefaultInstance() : consequent_;
      }
    }
    /**
     * <code>optional .estree.Node consequent = 2;</code>
     */
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder>
        internalGetConsequentFieldBuilder() {
      if (consequentBuilder_ == null) {
        // Moves the current consequent into a new field builder and nulls consequent_, so that
        // reads go through the builder from now on.
        consequentBuilder_ = new SingleFieldBuilder<>(
            getConsequent(),
            getParentForChildren(),
            isClean());
        consequent_ = null;
      }
      return consequentBuilder_;
    }

    private Node alternate_;
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder> alternateBuilder_;
    /**
     * <code>optional .estree.Node alternate = 3;</code>
     * @return Whether the alternate field is set.
     */
    @Override
    public boolean hasAlternate() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>optional .estree.Node alternate = 3;</code>
     * @return The alternate.
     */
    @Override
    public Node getAlternate() {
      if (alternateBuilder_ == null) {
        return alternate_ == null ? Node.getDefaultInstance() : alternate_;
      } else {
        return alternateBuilder_.getMessage();
      }
    }
    /**
     * <code>optional .estree.Node alternate = 3;</code>
     */
    public Builder setAlternate(Node value) {
      if (alternateBuilder_ == null) {
        Objects.requireNonNull(value);
        alternate_ = value;
      } else {
        alternateBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node alternate = 3;</code>
     */
    public Builder setAlternate(
        Node.Builder builderForValue) {
      if (alternateBuilder_ == null) {
        alternate_ = builderForValue.build();
      } else {
        alternateBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node alternate = 3;</code>
     */
    public Builder mergeAlternate(Node value) {
      if (alternateBuilder_ == null) {
        // Same merge rule as mergeTest, using presence bit 0x4 for alternate.
        if (((bitField0_ & 0x00000004) != 0) &&
          alternate_ != null &&
          alternate_ != Node.getDefaultInstance()) {
          getAlternateBuilder().mergeFrom(value);
        } else {
          alternate_ = value;
        }
      } else {
        alternateBuilder_.mergeFrom(value);
      }
      if (alternate_ != null) {
        bitField0_ |= 0x00000004;
        onChanged();
      }
      return this;
    }
    /**
     * <code>optional .estree.Node alternate = 3;</code>
     */
    public Builder clearAlternate() {
      // Clears bit 0x4 and drops any field builder, so hasAlternate becomes false while the other
      // two bits are kept.
      bitField0_ = (bitField0_ & ~0x00000004);
      alternate_ = null;
      if (alternateBuilder_ != null) {
        alternateBuilder_.dispose();
        alternateBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node alternate = 3;</code>
     */
    public Node.Builder getAlternateBuilder() {
      // Requesting the nested builder marks alternate as present even before any edit.
      bitField0_ |= 0x00000004;
      onChanged();
      return internalGetAlternateFieldBuilder().getBuilder();
    }
    /**
     * <code>optional .estree.Node alternate = 3;</code>
     */
    @Override
    public NodeOrBuilder getAlternateOrBuilder() {
      if (alternateBuilder_ != null) {
        return alternateBuilder_.getMessageOrBuilder();
      } else {
        return alternate_ == null ?
            Node.getDefaultInstance() : alternate_;
      }
    }
    /**
     * <code>optional .estree.Node alternate = 3;</code>
     */
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder>
        internalGetAlternateFieldBuilder() {
      if (alternateBuilder_ == null) {
        // Moves the current alternate into a new field builder and nulls alternate_, so the
        // builder alone holds the value.
        alternateBuilder_ = new SingleFieldBuilder<>(
            getAlternate(),
            getParentForChildren(),
            isClean());
        alternate_ = null;
      }
      return alternateBuilder_;
    }

    // @@protoc_insertion_point(builder_scope:estree.IfStatement)
  }

  // @@protoc_insertion_point(class_scope:estree.IfStatement)
  private static final IfStatement DEFAULT_INSTANCE;
  static {
    // Checks the protobuf runtime against the given numbers before the default instance is
    // created, so a mismatch fails during class initialization.
    RuntimeVersion.validateProtobufGencodeVersion(
        RuntimeVersion.RuntimeDomain.PUBLIC,
        4,
        36,
        2,
        "",
        "IfStatement");
    // The shared empty instance, returned by getDefaultInstance and compared against by identity
    // in mergeFrom and toBuilder.
    DEFAULT_INSTANCE = new IfStatement();
  }

  public static IfStatement getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<IfStatement>
      PARSER = new AbstractParser<>() {
    @Override
    public IfStatement parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each failure type below is converted to InvalidProtocolBufferException carrying whatever
      // buildPartial returns from the bytes read so far.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // Uses buildPartial rather than build, because there are no required fields to check.
      return builder.buildPartial();
    }
  };

  public static Parser<IfStatement> parser() {
    return PARSER;
  }

  @Override
  public Parser<IfStatement> getParserForType() {
    // The same single parser instance is returned here as from parser().
    return PARSER;
  }

  @Override
  public IfStatement getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
