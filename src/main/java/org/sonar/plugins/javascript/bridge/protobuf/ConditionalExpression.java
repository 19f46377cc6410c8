/*
 * Holds a conditional-expression node of the estree message schema with three optional Node
 * children, test (field 1), alternate (field 2) and consequent (field 3), and converts it to and
 * from the protobuf wire format. One bit in bitField0_ (0x1, 0x2, 0x4) records whether each child
 * is present. writeTo, getSerializedSize, equals and hashCode consult only those bits, so an unset
 * child is skipped even though its getter returns Node's default instance. The message exposes no
 * setters; the nested Builder collects values as plain Node references or through lazily created
 * SingleFieldBuilder wrappers, and buildPartial copies them across together with the matching
 * bits. PARSER runs Builder.mergeFrom over the input, and every static parseFrom overload
 * delegates to it.
 */
package org.sonar.plugins.javascript.bridge.protobuf;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.SingleFieldBuilder;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;

// Protobuf Java Version: 4.36.2
public final class ConditionalExpression extends
    GeneratedMessage implements
    // @@protoc_insertion_point(message_implements:estree.ConditionalExpression)
    ConditionalExpressionOrBuilder {
  private static final long serialVersionUID = 0L;
  static {
    // Runs once when the class loads: the protobuf runtime on the classpath is checked against the
    // version numbers listed here, and class initialization fails if they are incompatible, before
    // any message can be created.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 36,
      /* patch= */ 2,
      /* suffix= */ "",
      "ConditionalExpression");
  }
  // Use ConditionalExpression.newBuilder() to construct.
  private ConditionalExpression(GeneratedMessage.Builder<?> builder) {
    // The base constructor takes over the builder's unknown fields; the three Node fields and
    // bitField0_ are filled in afterwards by Builder.buildPartial0, not here.
    super(builder);
  }
  /**
   * Used only to create DEFAULT_INSTANCE, which leaves all three nodes null and bitField0_ at
   * zero, so every has method on it returns false.
   */
  private ConditionalExpression() {
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    return Estree.internal_static_estree_ConditionalExpression_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // The accessor table is bound lazily to this class and its Builder the first time
    // reflection-based operations in the base class ask for it.
    return Estree.internal_static_estree_ConditionalExpression_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            ConditionalExpression.class, ConditionalExpression.Builder.class);
  }

  /**
   * Presence bits: 0x1 for test, 0x2 for alternate, 0x4 for consequent. They are set only by
   * Builder.buildPartial0, which copies them from the builder.
   */
  private int bitField0_;
  public static final int TEST_FIELD_NUMBER = 1;
  /**
   * Null when test was never set; the getters below substitute Node's default instance, so callers
   * never receive null.
   */
  private Node test_;
  /**
   * <code>optional .estree.Node test = 1;</code>
   * @return Whether the test field is set.
   */
  @Override
  public boolean hasTest() {
    // Presence comes from the bit rather than from a null check, so a message whose test was
    // explicitly set to an empty Node still reports true here.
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
    // Returns the same object as getTest, because an immutable Node also serves as its own
    // NodeOrBuilder view.
    return test_ == null ? Node.getDefaultInstance() : test_;
  }

  /**
   * Field number 2 on the wire; writeTo emits fields in numeric order, so alternate is written
   * before consequent.
   */
  public static final int ALTERNATE_FIELD_NUMBER = 2;
  private Node alternate_;
  /**
   * <code>optional .estree.Node alternate = 2;</code>
   * @return Whether the alternate field is set.
   */
  @Override
  public boolean hasAlternate() {
    // Same presence rule as hasTest, using bit 0x2.
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>optional .estree.Node alternate = 2;</code>
   * @return The alternate.
   */
  @Override
  public Node getAlternate() {
    return alternate_ == null ? Node.getDefaultInstance() : alternate_;
  }
  /**
   * <code>optional .estree.Node alternate = 2;</code>
   */
  @Override
  public NodeOrBuilder getAlternateOrBuilder() {
    return alternate_ == null ? Node.getDefaultInstance() : alternate_;
  }

  /**
   * Field number 3, the last field written by writeTo.
   */
  public static final int CONSEQUENT_FIELD_NUMBER = 3;
  private Node consequent_;
  /**
   * <code>optional .estree.Node consequent = 3;</code>
   * @return Whether the consequent field is set.
   */
  @Override
  public boolean hasConsequent() {
    // Same presence rule as hasTest, using bit 0x4.
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <code>optional .estree.Node consequent = 3;</code>
   * @return The consequent.
   */
  @Override
  public Node getConsequent() {
    return consequent_ == null ? Node.getDefaultInstance() : consequent_;
  }
  /**
   * <code>optional .estree.Node consequent = 3;</code>
   */
  @Override
  public NodeOrBuilder getConsequentOrBuilder() {
    return consequent_ == null ? Node.getDefaultInstance() : consequent_;
  }

  /**
   * Cache for isInitialized: -1 means not yet computed and 1 means initialized.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // No field of this message is required, so the first call records 1 without inspecting the
    // children.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Only fields whose presence bit is set are written, each as tag, length and nested bytes; an
    // unset field adds nothing to the output.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(1, getTest());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeMessage(2, getAlternate());
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeMessage(3, getConsequent());
    }
    // Unknown fields kept from parsing are written back last, so data from a newer schema survives
    // a parse and reserialize round trip.
    getUnknownFields().writeTo(output);
  }

  private int computeSerializedSize_0() {
    int size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      // computeMessageSize counts the tag, the length prefix and the nested body, matching exactly
      // what writeTo emits for the same field.
      size += CodedOutputStream.computeMessageSize(1, getTest());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream.computeMessageSize(2, getAlternate());
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += CodedOutputStream.computeMessageSize(3, getConsequent());
    }
    return size;
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize comes from the base class and starts at -1; once stored, the cached value stays
    // correct because the message cannot change.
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
    if (!(obj instanceof ConditionalExpression)) {
      // Objects of another type are handed to the superclass comparison rather than being rejected
      // here.
      return super.equals(obj);
    }
    ConditionalExpression other = (ConditionalExpression) obj;

    // Presence is compared before value, so an unset test and a test set to an empty Node make two
    // messages unequal.
    if (hasTest() != other.hasTest()) return false;
    if (hasTest()) {
      if (!getTest()
          .equals(other.getTest())) return false;
    }
    if (hasAlternate() != other.hasAlternate()) return false;
    if (hasAlternate()) {
      if (!getAlternate()
          .equals(other.getAlternate())) return false;
    }
    if (hasConsequent() != other.hasConsequent()) return false;
    if (hasConsequent()) {
      if (!getConsequent()
          .equals(other.getConsequent())) return false;
    }
    // Unknown fields count too: two messages with identical known fields but different unknown
    // bytes are not equal.
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero means the hash has not been computed yet; a hash that happens to equal zero is
    // recomputed on each call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Example with only test set: start at 41, then 19*41 plus the descriptor hash, then 37*h + 1
    // for the field number, then 53*h plus the Node's hash, and finally 29*h plus the
    // unknown-field hash. Mixing in the field number makes the same Node under test and under
    // consequent hash differently.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasTest()) {
      hash = (37 * hash) + TEST_FIELD_NUMBER;
      hash = (53 * hash) + getTest().hashCode();
    }
    if (hasAlternate()) {
      hash = (37 * hash) + ALTERNATE_FIELD_NUMBER;
      hash = (53 * hash) + getAlternate().hashCode();
    }
    if (hasConsequent()) {
      hash = (37 * hash) + CONSEQUENT_FIELD_NUMBER;
      hash = (53 * hash) + getConsequent().hashCode();
    }
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static ConditionalExpression parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    // The byte-based overloads report malformed input as InvalidProtocolBufferException; the
    // stream-based overloads below can also raise plain IOException.
    return PARSER.parseFrom(data);
  }
  public static ConditionalExpression parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ConditionalExpression parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ConditionalExpression parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ConditionalExpression parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ConditionalExpression parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ConditionalExpression parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    // parseWithIOException lets read failures of the underlying stream surface as IOException
    // instead of being wrapped in a parse exception.
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static ConditionalExpression parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  public static ConditionalExpression parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    // A delimited message is preceded by a varint length, and only that many bytes are consumed,
    // so several messages can be read one after another from one stream.
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static ConditionalExpression parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }

  public static ConditionalExpression parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static ConditionalExpression parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Starting from the empty default instance yields a builder with no fields set.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(ConditionalExpression prototype) {
    // The prototype's set fields are merged into an empty builder, which copies them; unset fields
    // stay unset.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so the merge step is skipped for it.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // A builder with a parent notifies that parent whenever it changes, so a nested builder keeps
    // its enclosing builder's cached state current.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code estree.ConditionalExpression}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:estree.ConditionalExpression)
      ConditionalExpressionOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return Estree.internal_static_estree_ConditionalExpression_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return Estree.internal_static_estree_ConditionalExpression_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ConditionalExpression.class, ConditionalExpression.Builder.class);
    }

    // Construct using org.sonar.plugins.javascript.bridge.protobuf.ConditionalExpression.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // When the base class flag is on, all three field wrappers are created at once; otherwise
      // each is created on first use through its internalGet method.
      if (ConditionalExpression.alwaysUseFieldBuilders) {
        internalGetTestFieldBuilder();
        internalGetAlternateFieldBuilder();
        internalGetConsequentFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      // Clears the presence bits and disposes any field wrappers, detaching them from this builder
      // so later edits to them no longer reach it.
      super.clear();
      bitField0_ = 0;
      test_ = null;
      if (testBuilder_ != null) {
        testBuilder_.dispose();
        testBuilder_ = null;
      }
      alternate_ = null;
      if (alternateBuilder_ != null) {
        alternateBuilder_.dispose();
        alternateBuilder_ = null;
      }
      consequent_ = null;
      if (consequentBuilder_ != null) {
        consequentBuilder_.dispose();
        consequentBuilder_ = null;
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return Estree.internal_static_estree_ConditionalExpression_descriptor;
    }

    @Override
    public ConditionalExpression getDefaultInstanceForType() {
      return ConditionalExpression.getDefaultInstance();
    }

    @Override
    public ConditionalExpression build() {
      // Because no field is required, the check passes and the exception branch is not reached for
      // this message type.
      ConditionalExpression result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public ConditionalExpression buildPartial() {
      // The constructor takes only unknown fields; buildPartial0 is skipped when no bit is set,
      // because there is then nothing to copy.
      ConditionalExpression result = new ConditionalExpression(this);
      if (bitField0_ != 0) { buildPartial0(result); }
      // Lets the base class record that a message was built, so the next change notifies the
      // parent again.
      onBuilt();
      return result;
    }

    private void buildPartial0(ConditionalExpression result) {
      // Each set field is copied either directly or by building its wrapper, so edits made through
      // getTestBuilder and similar methods reach the result. The collected bits are then ORed into
      // the result.
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.test_ = testBuilder_ == null
            ? test_
            : testBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.alternate_ = alternateBuilder_ == null
            ? alternate_
            : alternateBuilder_.build();
        to_bitField0_ |= 0x00000002;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.consequent_ = consequentBuilder_ == null
            ? consequent_
            : consequentBuilder_.build();
        to_bitField0_ |= 0x00000004;
      }
      result.bitField0_ |= to_bitField0_;
    }

    @Override
    public Builder mergeFrom(com.google.protobuf.Message other) {
      // A message of this type takes the typed field-by-field merge; any other message goes
      // through the superclass's descriptor-based merge.
      if (other instanceof ConditionalExpression) {
        return mergeFrom((ConditionalExpression)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(ConditionalExpression other) {
      // The identity check skips the default instance, which has no fields to merge.
      if (other == ConditionalExpression.getDefaultInstance()) return this;
      // Only fields present in other are merged; fields absent there leave this builder's values
      // untouched.
      if (other.hasTest()) {
        mergeTest(other.getTest());
      }
      if (other.hasAlternate()) {
        mergeAlternate(other.getAlternate());
      }
      if (other.hasConsequent()) {
        mergeConsequent(other.getConsequent());
      }
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // With no required fields, a builder is always ready to build.
      return true;
    }

    @Override
    public Builder mergeFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      // The registry is checked before anything is read, so a null registry fails without
      // consuming input.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // Each tag is the field number shifted left three bits ORed with the wire type, so
          // length-delimited fields 1, 2 and 3 give 8|2=10, 16|2=18 and 24|2=26. A tag of 0 means
          // the input has ended.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 10: {
              // readMessage merges into the existing field builder, so when the same field appears
              // twice in the input the two values are combined rather than the later one replacing
              // the earlier.
              input.readMessage(
                  internalGetTestFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            case 18: {
              input.readMessage(
                  internalGetAlternateFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000002;
              break;
            } // case 18
            case 26: {
              input.readMessage(
                  internalGetConsequentFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000004;
              break;
            } // case 26
            default: {
              // Unrecognized tags are kept as unknown fields; a false return means an end-group
              // tag was read, which ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // When the parse exception wraps a stream failure, unwrapIOException rethrows that
        // underlying IOException instead.
        throw e.unwrapIOException();
      } finally {
        // Runs on success and on failure, so a parent builder hears about fields that were read
        // before an error occurred.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Same bit layout as the message's bitField0_, copied across by buildPartial0.
     */
    private int bitField0_;

    private Node test_;
    /**
     * Once this wrapper exists it owns the value and test_ is null, which is why each accessor
     * below checks the wrapper first.
     */
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder> testBuilder_;
    /**
     * <code>optional .estree.Node test = 1;</code>
     * @return Whether the test field is set.
     */
    public boolean hasTest() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>optional .estree.Node test = 1;</code>
     * @return The test.
     */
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
      // The explicit null check covers only the plain-field path; in the other path the value goes
      // straight to the wrapper.
      if (testBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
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
        // builderForValue is built at once, so later changes to that builder do not affect this
        // field.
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
      // If test already holds a non-default value, value is merged into it field by field through
      // its builder; otherwise value simply replaces it. For example, an existing test with one
      // field set merged with a value setting another field ends up with both.
      if (testBuilder_ == null) {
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
      // Clears the bit and drops both storage forms, so hasTest is false and getTest falls back to
      // the default instance.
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
      // Asking for the builder marks test as present, so a message built afterwards reports
      // hasTest true even if nothing was edited.
      bitField0_ |= 0x00000001;
      onChanged();
      return internalGetTestFieldBuilder().getBuilder();
    }
    /**
     * <code>optional .estree.Node test = 1;</code>
     */
    public NodeOrBuilder getTestOrBuilder() {
      // While the wrapper exists it returns a live view that follows later edits; otherwise it
      // returns the stored Node or the default instance.
      if (testBuilder_ != null) {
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
      // The wrapper is seeded with the current value, or the default when unset, and test_ is then
      // nulled so the wrapper is the only holder of the field; isClean tells it whether changes
      // must be reported to the parent.
      if (testBuilder_ == null) {
        testBuilder_ = new SingleFieldBuilder<
            Node, Node.Builder, NodeOrBuilder>(
                getTest(),
                getParentForChildren(),
                isClean());
        test_ = null;
      }
      return testBuilder_;
    }

    private Node alternate_;
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder> alternateBuilder_;
    /**
     * <code>optional .estree.Node alternate = 2;</code>
     * @return Whether the alternate field is set.
     */
    public boolean hasAlternate() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>optional .estree.Node alternate = 2;</code>
     * @return The alternate.
     */
    public Node getAlternate() {
      if (alternateBuilder_ == null) {
        return alternate_ == null ? Node.getDefaultInstance() : alternate_;
      } else {
        return alternateBuilder_.getMessage();
      }
    }
    /**
     * <code>optional .estree.Node alternate = 2;</code>
     */
    public Builder setAlternate(Node value) {
      // Same two storage paths as setTest: a plain reference when no wrapper exists, otherwise the
      // wrapper's setMessage.
      if (alternateBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        alternate_ = value;
      } else {
        alternateBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node alternate = 2;</code>
     */
    public Builder setAlternate(
        Node.Builder builderForValue) {
      if (alternateBuilder_ == null) {
        alternate_ = builderForValue.build();
      } else {
        alternateBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node alternate = 2;</code>
     */
    public Builder mergeAlternate(Node value) {
      // Same merge rule as mergeTest: a set, non-default alternate is merged field by field,
      // anything else is replaced by value.
      if (alternateBuilder_ == null) {
        if (((bitField0_ & 0x00000002) != 0) &&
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
        bitField0_ |= 0x00000002;
        onChanged();
      }
      return this;
    }
    /**
     * <code>optional .estree.Node alternate = 2;</code>
     */
    public Builder clearAlternate() {
      bitField0_ = (bitField0_ & ~0x00000002);
      alternate_ = null;
      if (alternateBuilder_ != null) {
        alternateBuilder_.dispose();
        alternateBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node alternate = 2;</code>
     */
    public Node.Builder getAlternateBuilder() {
      // Like getTestBuilder, this sets bit 0x2 before handing out the builder, so alternate counts
      // as present from then on.
      bitField0_ |= 0x00000002;
      onChanged();
      return internalGetAlternateFieldBuilder().getBuilder();
    }
    /**
     * <code>optional .estree.Node alternate = 2;</code>
     */
    public NodeOrBuilder getAlternateOrBuilder() {
      if (alternateBuilder_ != null) {
        return alternateBuilder_.getMessageOrBuilder();
      } else {
        return alternate_ == null ?
            Node.getDefaultInstance() : alternate_;
      }
    }
    /**
     * <code>optional .estree.Node alternate = 2;</code>
     */
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder>
        internalGetAlternateFieldBuilder() {
      // Seeds the wrapper from getAlternate and nulls alternate_, so from now on only the wrapper
      // holds the value.
      if (alternateBuilder_ == null) {
        alternateBuilder_ = new SingleFieldBuilder<
            Node, Node.Builder, NodeOrBuilder>(
                getAlternate(),
                getParentForChildren(),
                isClean());
        alternate_ = null;
      }
      return alternateBuilder_;
    }

    private Node consequent_;
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder> consequentBuilder_;
    /**
     * <code>optional .estree.Node consequent = 3;</code>
     * @return Whether the consequent field is set.
     */
    public boolean hasConsequent() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>optional .estree.Node consequent = 3;</code>
     * @return The consequent.
     */
    public Node getConsequent() {
      if (consequentBuilder_ == null) {
        return consequent_ == null ? Node.getDefaultInstance() : consequent_;
      } else {
        return consequentBuilder_.getMessage();
      }
    }
    /**
     * <code>optional .estree.Node consequent = 3;</code>
     */
    public Builder setConsequent(Node value) {
      // Same two storage paths as setTest, applied to the consequent field and its bit 0x4.
      if (consequentBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        consequent_ = value;
      } else {
        consequentBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node consequent = 3;</code>
     */
    public Builder setConsequent(
        Node.Builder builderForValue) {
      if (consequentBuilder_ == null) {
        consequent_ = builderForValue.build();
      } else {
        consequentBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node consequent = 3;</code>
     */
    public Builder mergeConsequent(Node value) {
      // Same merge rule as mergeTest, applied to consequent and its bit 0x4.
      if (consequentBuilder_ == null) {
        if (((bitField0_ & 0x00000004) != 0) &&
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
        bitField0_ |= 0x00000004;
        onChanged();
      }
      return this;
    }
    /**
     * <code>optional .estree.Node consequent = 3;</code>
     */
    public Builder clearConsequent() {
      // Clears bit 0x4 and disposes the wrapper, detaching it from this builder.
      bitField0_ = (bitField0_ & ~0x00000004);
      consequent_ = null;
      if (consequentBuilder_ != null) {
        consequentBuilder_.dispose();
        consequentBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node consequent = 3;</code>
     */
    public Node.Builder getConsequentBuilder() {
      // Sets bit 0x4 first, so consequent counts as present even if the returned builder is never
      // edited.
      bitField0_ |= 0x00000004;
      onChanged();
      return internalGetConsequentFieldBuilder().getBuilder();
    }
    /**
     * <code>optional .estree.Node consequent = 3;</code>
     */
    public NodeOrBuilder getConsequentOrBuilder() {
      if (consequentBuilder_ != null) {
        return consequentBuilder_.getMessageOrBuilder();
      } else {
        return consequent_ == null ?
            Node.getDefaultInstance() : consequent_;
      }
    }
    /**
     * <code>optional .estree.Node consequent = 3;</code>
     */
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder>
        internalGetConsequentFieldBuilder() {
      // Seeds the wrapper from getConsequent and nulls consequent_, making the wrapper the sole
      // owner of the field.
      if (consequentBuilder_ == null) {
        consequentBuilder_ = new SingleFieldBuilder<
            Node, Node.Builder, NodeOrBuilder>(
                getConsequent(),
                getParentForChildren(),
                isClean());
        consequent_ = null;
      }
      return consequentBuilder_;
    }

    // @@protoc_insertion_point(builder_scope:estree.ConditionalExpression)
  }

  // @@protoc_insertion_point(class_scope:estree.ConditionalExpression)
  private static final ConditionalExpression DEFAULT_INSTANCE;
  static {
    // The shared empty message with no fields set; toBuilder and mergeFrom test for it by identity
    // to skip work.
    DEFAULT_INSTANCE = new ConditionalExpression();
  }

  public static ConditionalExpression getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<ConditionalExpression>
      PARSER = new AbstractParser<ConditionalExpression>() {
    @Override
    public ConditionalExpression parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // A fresh builder receives the input. On any failure the fields read so far are attached to
      // the thrown exception as an unfinished message, and an IOException is rethrown as
      // InvalidProtocolBufferException.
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
      // buildPartial skips the initialization check, which for this message has nothing required
      // to enforce anyway.
      return builder.buildPartial();
    }
  };

  public static Parser<ConditionalExpression> parser() {
    return PARSER;
  }

  @Override
  public Parser<ConditionalExpression> getParserForType() {
    // The same PARSER instance is shared by all callers; it keeps no state between parses, since
    // each call creates its own builder.
    return PARSER;
  }

  @Override
  public ConditionalExpression getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
