/*
 * Holds one for-loop node as four optional child Node messages (init, test, update, body, field
 * numbers 1 to 4), with a nested Builder that assembles or parses them. Whether each field is
 * present is tracked by one bit in bitField0_, separately from its value. Getters fall back to
 * Node's default instance, so they never return null. Bytes enter through PARSER, which runs
 * Builder.mergeFrom on a CodedInputStream and then buildPartial. Output goes through writeTo and
 * getSerializedSize, and both visit only fields whose bit is set. The built message is not changed
 * afterwards, which lets its size and hash be cached.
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
import com.google.protobuf.Parser;
import com.google.protobuf.SingleFieldBuilder;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;

/**
 * Protobuf type {@code estree.ForStatement}
 */
public final class ForStatement extends
    GeneratedMessage implements
    // @@protoc_insertion_point(message_implements:estree.ForStatement)
    ForStatementOrBuilder {
  private static final long serialVersionUID = 0L;
  static {
    // Runs once at class loading, before any instance exists, and checks that the protobuf runtime
    // on the classpath accepts the gencode version numbers listed here.
    com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
      com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 36,
      /* patch= */ 2,
      /* suffix= */ "",
      "ForStatement");
  }
  // Use ForStatement.newBuilder() to construct.
  private ForStatement(GeneratedMessage.Builder<?> builder) {
    // Used only by Builder.buildPartial; the field values and presence bits are copied in
    // afterwards by buildPartial0.
    super(builder);
  }
  /**
   * Used only for DEFAULT_INSTANCE, so that instance has every field null and bitField0_ zero,
   * which makes every has* method return false.
   */
  private ForStatement() {
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    return Estree.internal_static_estree_ForStatement_descriptor;
  }

  @Override
  public Descriptors.Descriptor getDescriptorForType() {
    return getDescriptor();
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Binds the reflective field accessors for both the message class and its Builder on first
    // use; later calls reuse the same table.
    return Estree.internal_static_estree_ForStatement_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            ForStatement.class, Builder.class);
  }

  /**
   * Presence bits: 0x1 init, 0x2 test, 0x4 update, 0x8 body. For example, a loop with only init
   * and body set holds 0x1 | 0x8 = 0x9.
   */
  private int bitField0_;
  /**
   * The field-number constants also serve as salt in hashCode, so equal values in different fields
   * hash differently.
   */
  public static final int INIT_FIELD_NUMBER = 1;
  @SuppressWarnings("serial")
  private Node init_;
  /**
   * <code>optional .estree.Node init = 1;</code>
   * @return Whether the init field is set.
   */
  @java.lang.Override
  public boolean hasInit() {
    // Presence comes from the bit, not from init_ being null, so a field explicitly set to an
    // empty Node still reports true.
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>optional .estree.Node init = 1;</code>
   * @return The init.
   */
  @java.lang.Override
  public Node getInit() {
    // Never returns null. An unset field yields Node's default instance, so callers must use
    // hasInit to tell "absent" from "set to an empty Node".
    return init_ == null ? Node.getDefaultInstance() : init_;
  }
  /**
   * <code>optional .estree.Node init = 1;</code>
   */
  @java.lang.Override
  public NodeOrBuilder getInitOrBuilder() {
    return init_ == null ? Node.getDefaultInstance() : init_;
  }

  public static final int TEST_FIELD_NUMBER = 2;
  @SuppressWarnings("serial")
  private Node test_;
  /**
   * <code>optional .estree.Node test = 2;</code>
   * @return Whether the test field is set.
   */
  @java.lang.Override
  public boolean hasTest() {
    // Same bit scheme as hasInit, using bit 0x2.
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>optional .estree.Node test = 2;</code>
   * @return The test.
   */
  @java.lang.Override
  public Node getTest() {
    return test_ == null ? Node.getDefaultInstance() : test_;
  }
  /**
   * <code>optional .estree.Node test = 2;</code>
   */
  @java.lang.Override
  public NodeOrBuilder getTestOrBuilder() {
    return test_ == null ? Node.getDefaultInstance() : test_;
  }

  public static final int UPDATE_FIELD_NUMBER = 3;
  @SuppressWarnings("serial")
  private Node update_;
  /**
   * <code>optional .estree.Node update = 3;</code>
   * @return Whether the update field is set.
   */
  @java.lang.Override
  public boolean hasUpdate() {
    // Bit 0x4 records presence of update; the getter below still returns a usable default when the
    // bit is clear.
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <code>optional .estree.Node update = 3;</code>
   * @return The update.
   */
  @java.lang.Override
  public Node getUpdate() {
    return update_ == null ? Node.getDefaultInstance() : update_;
  }
  /**
   * <code>optional .estree.Node update = 3;</code>
   */
  @java.lang.Override
  public NodeOrBuilder getUpdateOrBuilder() {
    return update_ == null ? Node.getDefaultInstance() : update_;
  }

  public static final int BODY_FIELD_NUMBER = 4;
  @SuppressWarnings("serial")
  private Node body_;
  /**
   * <code>optional .estree.Node body = 4;</code>
   * @return Whether the body field is set.
   */
  @java.lang.Override
  public boolean hasBody() {
    // Bit 0x8 records presence of body; body is optional here like the other three fields.
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   * <code>optional .estree.Node body = 4;</code>
   * @return The body.
   */
  @java.lang.Override
  public Node getBody() {
    return body_ == null ? Node.getDefaultInstance() : body_;
  }
  /**
   * <code>optional .estree.Node body = 4;</code>
   */
  @java.lang.Override
  public NodeOrBuilder getBodyOrBuilder() {
    return body_ == null ? Node.getDefaultInstance() : body_;
  }

  /**
   * Tri-state cache: -1 means not yet computed, 1 means initialized, 0 means not initialized.
   */
  private byte memoizedIsInitialized = -1;
  @java.lang.Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // No field of this message is required, so the check always ends here with true and caches
    // that result.
    memoizedIsInitialized = 1;
    return true;
  }

  @java.lang.Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Fields are written in ascending field-number order and only when their presence bit is set,
    // so an absent field costs no bytes at all.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(1, getInit());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeMessage(2, getTest());
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeMessage(3, getUpdate());
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      output.writeMessage(4, getBody());
    }
    // Unknown fields kept from parsing are appended last, so data this class does not recognise
    // survives a parse-then-write round trip.
    getUnknownFields().writeTo(output);
  }

  /**
   * Sums the encoded size of each present field. computeMessageSize counts the tag, the length
   * prefix and the nested message bytes.
   */
  private int computeSerializedSize_0() {
    int size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream.computeMessageSize(1, getInit());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream.computeMessageSize(2, getTest());
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += CodedOutputStream.computeMessageSize(3, getUpdate());
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      size += CodedOutputStream.computeMessageSize(4, getBody());
    }
    return size;
  }

  @java.lang.Override
  public int getSerializedSize() {
    int size = memoizedSize;
    // -1 marks "not computed". The message does not change after build, so a cached size stays
    // valid for its lifetime.
    if (size != -1) return size;

    size = 0;
    size += computeSerializedSize_0();
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @java.lang.Override
  public boolean equals(final Object obj) {
    // Equality requires the same presence for each field and equal values where present. A message
    // whose init is set to an empty Node is therefore not equal to one whose init is absent.
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof ForStatement)) {
      // Objects of other types are handed to the superclass comparison instead of being rejected
      // outright.
      return super.equals(obj);
    }
    ForStatement other = (ForStatement) obj;

    if (hasInit() != other.hasInit()) return false;
    if (hasInit()) {
      if (!getInit()
          .equals(other.getInit())) return false;
    }
    if (hasTest() != other.hasTest()) return false;
    if (hasTest()) {
      if (!getTest()
          .equals(other.getTest())) return false;
    }
    if (hasUpdate() != other.hasUpdate()) return false;
    if (hasUpdate()) {
      if (!getUpdate()
          .equals(other.getUpdate())) return false;
    }
    if (hasBody() != other.hasBody()) return false;
    if (hasBody()) {
      if (!getBody()
          .equals(other.getBody())) return false;
    }
    // Unknown fields take part in equality, so two messages that differ only in unrecognised data
    // are not equal.
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @java.lang.Override
  public int hashCode() {
    // Zero means "not computed", so a hash that happens to work out to 0 is recomputed on every
    // call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Mixes the descriptor, then the number and value of each present field, then the unknown
    // fields. With only init set: h = 19*41 + descriptorHash, then h = 37*h + 1, then h = 53*h +
    // init.hashCode(), then h = 29*h + unknownHash.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasInit()) {
      hash = (37 * hash) + INIT_FIELD_NUMBER;
      hash = (53 * hash) + getInit().hashCode();
    }
    if (hasTest()) {
      hash = (37 * hash) + TEST_FIELD_NUMBER;
      hash = (53 * hash) + getTest().hashCode();
    }
    if (hasUpdate()) {
      hash = (37 * hash) + UPDATE_FIELD_NUMBER;
      hash = (53 * hash) + getUpdate().hashCode();
    }
    if (hasBody()) {
      hash = (37 * hash) + BODY_FIELD_NUMBER;
      hash = (53 * hash) + getBody().hashCode();
    }
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every parseFrom overload delegates to the shared PARSER. The in-memory variants throw
   * InvalidProtocolBufferException, while the stream variants can also surface a plain
   * IOException.
   */
  public static ForStatement parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ForStatement parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ForStatement parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ForStatement parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ForStatement parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ForStatement parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * parseWithIOException unwraps I/O failures from the stream so they reach the caller as
   * IOException instead of a protobuf parse error.
   */
  public static ForStatement parseFrom(java.io.InputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static ForStatement parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * Reads a varint length prefix first and then exactly that many bytes. This lets several
   * messages be read in turn from one stream.
   */
  public static ForStatement parseDelimitedFrom(java.io.InputStream input)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static ForStatement parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static ForStatement parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static ForStatement parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @java.lang.Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Starting from the default instance yields an empty Builder, because toBuilder special-cases
    // DEFAULT_INSTANCE.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(ForStatement prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @java.lang.Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so it gets a fresh Builder. Any other instance is
    // copied field by field through mergeFrom.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @java.lang.Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // A parent-attached Builder reports its changes to the enclosing builder, so an outer message
    // built around it sees the edits.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code estree.ForStatement}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:estree.ForStatement)
      ForStatementOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return Estree.internal_static_estree_ForStatement_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return Estree.internal_static_estree_ForStatement_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ForStatement.class, Builder.class);
    }

    // Construct using org.sonar.plugins.javascript.bridge.protobuf.ForStatement.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // When the library flag alwaysUseFieldBuilders is on, all four nested field builders are
      // created up front instead of on first use.
      if (ForStatement.alwaysUseFieldBuilders) {
        internalGetInitFieldBuilder();
        internalGetTestFieldBuilder();
        internalGetUpdateFieldBuilder();
        internalGetBodyFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      // Disposing each nested builder detaches it from this parent before it is dropped. Resetting
      // bitField0_ to 0 marks all four fields absent.
      super.clear();
      bitField0_ = 0;
      init_ = null;
      if (initBuilder_ != null) {
        initBuilder_.dispose();
        initBuilder_ = null;
      }
      test_ = null;
      if (testBuilder_ != null) {
        testBuilder_.dispose();
        testBuilder_ = null;
      }
      update_ = null;
      if (updateBuilder_ != null) {
        updateBuilder_.dispose();
        updateBuilder_ = null;
      }
      body_ = null;
      if (bodyBuilder_ != null) {
        bodyBuilder_.dispose();
        bodyBuilder_ = null;
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return Estree.internal_static_estree_ForStatement_descriptor;
    }

    @Override
    public ForStatement getDefaultInstanceForType() {
      return ForStatement.getDefaultInstance();
    }

    @Override
    public ForStatement build() {
      // isInitialized always holds for this type, so build differs from buildPartial only in the
      // check it performs.
      ForStatement result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public ForStatement buildPartial() {
      ForStatement result = new ForStatement(this);
      // When no field is present, copying is skipped entirely and the result keeps null fields and
      // zero bits, matching the default instance's state.
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartial0(ForStatement result) {
      // For each present field, the value comes from the nested builder if one exists, otherwise
      // from the plain field; the matching bit is carried over.
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.init_ = initBuilder_ == null
            ? init_
            : initBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.test_ = testBuilder_ == null
            ? test_
            : testBuilder_.build();
        to_bitField0_ |= 0x00000002;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.update_ = updateBuilder_ == null
            ? update_
            : updateBuilder_.build();
        to_bitField0_ |= 0x00000004;
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        result.body_ = bodyBuilder_ == null
            ? body_
            : bodyBuilder_.build();
        to_bitField0_ |= 0x00000008;
      }
      // Bits are ORed in rather than assigned, so the result's fields and bits are set only by
      // this copy.
      result.bitField0_ |= to_bitField0_;
    }

    @Override
    public Builder mergeFrom(com.google.protobuf.Message other) {
      // A ForStatement gets the typed field-wise merge. Any other message goes through the
      // reflective merge in the superclass.
      if (other instanceof ForStatement) {
        return mergeFrom((ForStatement)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(ForStatement other) {
      // Merging the default instance would change nothing, so it returns early without calling
      // onChanged.
      if (other == ForStatement.getDefaultInstance()) return this;
      // Only fields present in other are merged. Each one is merged into any existing value, not
      // substituted for it, through the merge* methods.
      if (other.hasInit()) {
        mergeInit(other.getInit());
      }
      if (other.hasTest()) {
        mergeTest(other.getTest());
      }
      if (other.hasUpdate()) {
        mergeUpdate(other.getUpdate());
      }
      if (other.hasBody()) {
        mergeBody(other.getBody());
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
      // A null registry is rejected up front, before any bytes are consumed.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // A tag is fieldNumber << 3 | wireType, and nested messages use wire type 2. So init =
          // 1<<3|2 = 10, test = 18, update = 26 and body = 34. A tag of 0 marks the end of input.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 10: {
              // Reading into the nested builder means a field that appears twice in the input is
              // merged into the earlier value, not overwritten.
              input.readMessage(
                  internalGetInitFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            case 18: {
              input.readMessage(
                  internalGetTestFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000002;
              break;
            } // case 18
            case 26: {
              input.readMessage(
                  internalGetUpdateFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000004;
              break;
            } // case 26
            case 34: {
              input.readMessage(
                  internalGetBodyFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000008;
              break;
            } // case 34
            default: {
              // Unrecognised tags are kept in the unknown-field set. A false return means an
              // end-group tag was hit, which ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // Rethrows the underlying IOException when the parse error only wraps one, so real I/O
        // failures keep their type.
        throw e.unwrapIOException();
      } finally {
        // Runs even when parsing fails, so the parent builder is notified of the fields already
        // merged.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Uses the same bit layout as the message's bitField0_, which lets buildPartial0 copy the bits
     * one for one.
     */
    private int bitField0_;

    private Node init_;
    /**
     * Each field lives in one of two holders. initBuilder_ is null until first needed, and once it
     * exists it owns the value while init_ is kept null.
     */
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder> initBuilder_;
    /**
     * <code>optional .estree.Node init = 1;</code>
     * @return Whether the init field is set.
     */
    public boolean hasInit() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>optional .estree.Node init = 1;</code>
     * @return The init.
     */
    public Node getInit() {
      // Reads from whichever holder is active, falling back to the default Node when neither holds
      // a value.
      if (initBuilder_ == null) {
        return init_ == null ? Node.getDefaultInstance() : init_;
      } else {
        return initBuilder_.getMessage();
      }
    }
    /**
     * <code>optional .estree.Node init = 1;</code>
     */
    public Builder setInit(Node value) {
      if (initBuilder_ == null) {
        // null is rejected here only on the plain-value path. When a nested builder exists, the
        // value is handed to its setMessage instead.
        if (value == null) {
          throw new NullPointerException();
        }
        init_ = value;
      } else {
        initBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node init = 1;</code>
     */
    public Builder setInit(
        Node.Builder builderForValue) {
      if (initBuilder_ == null) {
        // The passed builder is built at once, so later edits to builderForValue do not reach this
        // field.
        init_ = builderForValue.build();
      } else {
        initBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node init = 1;</code>
     */
    public Builder mergeInit(Node value) {
      if (initBuilder_ == null) {
        // A real merge happens only when init is already present with a non-default value.
        // Otherwise the incoming Node is simply stored. Example: with init unset, mergeInit(x)
        // stores x. With init = y, getInitBuilder seeds a builder from y and merges x into it
        // field by field.
        if (((bitField0_ & 0x00000001) != 0) &&
          init_ != null &&
          init_ != Node.getDefaultInstance()) {
          getInitBuilder().mergeFrom(value);
        } else {
          init_ = value;
        }
      } else {
        initBuilder_.mergeFrom(value);
      }
      // Only the plain-value branch leaves init_ non-null, so only that branch sets the bit here;
      // getInitBuilder already set it on the merge path.
      if (init_ != null) {
        bitField0_ |= 0x00000001;
        onChanged();
      }
      return this;
    }
    /**
     * <code>optional .estree.Node init = 1;</code>
     */
    public Builder clearInit() {
      // Clears the presence bit and drops both holders, so a later getInit returns the default
      // Node.
      bitField0_ = (bitField0_ & ~0x00000001);
      init_ = null;
      if (initBuilder_ != null) {
        initBuilder_.dispose();
        initBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node init = 1;</code>
     */
    public Node.Builder getInitBuilder() {
      // Marks init present even if the caller never edits the returned builder, so an empty Node
      // will then be serialised for field 1.
      bitField0_ |= 0x00000001;
      onChanged();
      return internalGetInitFieldBuilder().getBuilder();
    }
    /**
     * <code>optional .estree.Node init = 1;</code>
     */
    public NodeOrBuilder getInitOrBuilder() {
      // Returns the live nested builder when one exists, avoiding a build just to read the value.
      if (initBuilder_ != null) {
        return initBuilder_.getMessageOrBuilder();
      } else {
        return init_ == null ?
            Node.getDefaultInstance() : init_;
      }
    }
    /**
     * <code>optional .estree.Node init = 1;</code>
     */
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder>
        internalGetInitFieldBuilder() {
      // Created lazily and seeded with the current value. init_ is then nulled so the nested
      // builder is the only holder. isClean tells it whether this builder currently has unreported
      // changes.
      if (initBuilder_ == null) {
        initBuilder_ = new SingleFieldBuilder<
            Node, Node.Builder, NodeOrBuilder>(
                getInit(),
                getParentForChildren(),
                isClean());
        init_ = null;
      }
      return initBuilder_;
    }

    private Node test_;
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder> testBuilder_;
    /**
     * <code>optional .estree.Node test = 2;</code>
     * @return Whether the test field is set.
     */
    public boolean hasTest() {
      // Test uses the same two-holder scheme as init, with presence bit 0x2.
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>optional .estree.Node test = 2;</code>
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
     * <code>optional .estree.Node test = 2;</code>
     */
    public Builder setTest(Node value) {
      if (testBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        test_ = value;
      } else {
        testBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node test = 2;</code>
     */
    public Builder setTest(
        Node.Builder builderForValue) {
      if (testBuilder_ == null) {
        test_ = builderForValue.build();
      } else {
        testBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node test = 2;</code>
     */
    public Builder mergeTest(Node value) {
      if (testBuilder_ == null) {
        // As in mergeInit, a merge happens only when test already holds a non-default value.
        // Otherwise the incoming Node replaces the unset field.
        if (((bitField0_ & 0x00000002) != 0) &&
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
        bitField0_ |= 0x00000002;
        onChanged();
      }
      return this;
    }
    /**
     * <code>optional .estree.Node test = 2;</code>
     */
    public Builder clearTest() {
      bitField0_ = (bitField0_ & ~0x00000002);
      test_ = null;
      if (testBuilder_ != null) {
        testBuilder_.dispose();
        testBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node test = 2;</code>
     */
    public Node.Builder getTestBuilder() {
      // Calling this alone makes hasTest true, even if nothing is written into the returned
      // builder.
      bitField0_ |= 0x00000002;
      onChanged();
      return internalGetTestFieldBuilder().getBuilder();
    }
    /**
     * <code>optional .estree.Node test = 2;</code>
     */
    public NodeOrBuilder getTestOrBuilder() {
      if (testBuilder_ != null) {
        return testBuilder_.getMessageOrBuilder();
      } else {
        return test_ == null ?
            Node.getDefaultInstance() : test_;
      }
    }
    /**
     * <code>optional .estree.Node test = 2;</code>
     */
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder>
        internalGetTestFieldBuilder() {
      // After this runs, test_ stays null until clearTest or clear disposes testBuilder_.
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

    private Node update_;
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder> updateBuilder_;
    /**
     * <code>optional .estree.Node update = 3;</code>
     * @return Whether the update field is set.
     */
    public boolean hasUpdate() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>optional .estree.Node update = 3;</code>
     * @return The update.
     */
    public Node getUpdate() {
      if (updateBuilder_ == null) {
        return update_ == null ? Node.getDefaultInstance() : update_;
      } else {
        return updateBuilder_.getMessage();
      }
    }
    /**
     * <code>optional .estree.Node update = 3;</code>
     */
    public Builder setUpdate(Node value) {
      // Same null rule as setInit: the explicit check applies only while no nested builder exists.
      if (updateBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        update_ = value;
      } else {
        updateBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node update = 3;</code>
     */
    public Builder setUpdate(
        Node.Builder builderForValue) {
      if (updateBuilder_ == null) {
        update_ = builderForValue.build();
      } else {
        updateBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node update = 3;</code>
     */
    public Builder mergeUpdate(Node value) {
      if (updateBuilder_ == null) {
        // Merges into an existing non-default update; otherwise stores the value, and the bit is
        // set when update_ ends up non-null.
        if (((bitField0_ & 0x00000004) != 0) &&
          update_ != null &&
          update_ != Node.getDefaultInstance()) {
          getUpdateBuilder().mergeFrom(value);
        } else {
          update_ = value;
        }
      } else {
        updateBuilder_.mergeFrom(value);
      }
      if (update_ != null) {
        bitField0_ |= 0x00000004;
        onChanged();
      }
      return this;
    }
    /**
     * <code>optional .estree.Node update = 3;</code>
     */
    public Builder clearUpdate() {
      bitField0_ = (bitField0_ & ~0x00000004);
      update_ = null;
      if (updateBuilder_ != null) {
        updateBuilder_.dispose();
        updateBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node update = 3;</code>
     */
    public Node.Builder getUpdateBuilder() {
      // Sets bit 0x4 before handing out the builder, so update counts as present from this point
      // on.
      bitField0_ |= 0x00000004;
      onChanged();
      return internalGetUpdateFieldBuilder().getBuilder();
    }
    /**
     * <code>optional .estree.Node update = 3;</code>
     */
    public NodeOrBuilder getUpdateOrBuilder() {
      if (updateBuilder_ != null) {
        return updateBuilder_.getMessageOrBuilder();
      } else {
        return update_ == null ?
            Node.getDefaultInstance() : update_;
      }
    }
    /**
     * <code>optional .estree.Node update = 3;</code>
     */
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder>
        internalGetUpdateFieldBuilder() {
      // Moves ownership of the current update value into the new nested builder, leaving update_
      // null.
      if (updateBuilder_ == null) {
        updateBuilder_ = new SingleFieldBuilder<
            Node, Node.Builder, NodeOrBuilder>(
                getUpdate(),
                getParentForChildren(),
                isClean());
        update_ = null;
      }
      return updateBuilder_;
    }

    private Node body_;
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder> bodyBuilder_;
    /**
     * <code>optional .estree.Node body = 4;</code>
     * @return Whether the body field is set.
     */
    public boolean hasBody() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <code>optional .estree.Node body = 4;</code>
     * @return The body.
     */
    public Node getBody() {
      if (bodyBuilder_ == null) {
        return body_ == null ? Node.getDefaultInstance() : body_;
      } else {
        return bodyBuilder_.getMessage();
      }
    }
    /**
     * <code>optional .estree.Node body = 4;</code>
     */
    public Builder setBody(Node value) {
      if (bodyBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        body_ = value;
      } else {
        bodyBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node body = 4;</code>
     */
    public Builder setBody(
        Node.Builder builderForValue) {
      if (bodyBuilder_ == null) {
        body_ = builderForValue.build();
      } else {
        bodyBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node body = 4;</code>
     */
    public Builder mergeBody(Node value) {
      if (bodyBuilder_ == null) {
        // Same rule for body: a field-wise merge happens only into a present, non-default value.
        if (((bitField0_ & 0x00000008) != 0) &&
          body_ != null &&
          body_ != Node.getDefaultInstance()) {
          getBodyBuilder().mergeFrom(value);
        } else {
          body_ = value;
        }
      } else {
        bodyBuilder_.mergeFrom(value);
      }
      if (body_ != null) {
        bitField0_ |= 0x00000008;
        onChanged();
      }
      return this;
    }
    /**
     * <code>optional .estree.Node body = 4;</code>
     */
    public Builder clearBody() {
      // Clearing body resets only bit 0x8; the other three fields keep their state.
      bitField0_ = (bitField0_ & ~0x00000008);
      body_ = null;
      if (bodyBuilder_ != null) {
        bodyBuilder_.dispose();
        bodyBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>optional .estree.Node body = 4;</code>
     */
    public Node.Builder getBodyBuilder() {
      // Like the other getXxxBuilder methods, this forces body to be present and serialised, even
      // as an empty Node.
      bitField0_ |= 0x00000008;
      onChanged();
      return internalGetBodyFieldBuilder().getBuilder();
    }
    /**
     * <code>optional .estree.Node body = 4;</code>
     */
    public NodeOrBuilder getBodyOrBuilder() {
      if (bodyBuilder_ != null) {
        return bodyBuilder_.getMessageOrBuilder();
      } else {
        return body_ == null ?
            Node.getDefaultInstance() : body_;
      }
    }
    /**
     * <code>optional .estree.Node body = 4;</code>
     */
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder>
        internalGetBodyFieldBuilder() {
      // Creates the nested builder on first use from the current body, then nulls body_ so there
      // is a single holder.
      if (bodyBuilder_ == null) {
        bodyBuilder_ = new SingleFieldBuilder<
            Node, Node.Builder, NodeOrBuilder>(
                getBody(),
                getParentForChildren(),
                isClean());
        body_ = null;
      }
      return bodyBuilder_;
    }

    // @@protoc_insertion_point(builder_scope:estree.ForStatement)
  }

  // @@protoc_insertion_point(class_scope:estree.ForStatement)
  private static final ForStatement DEFAULT_INSTANCE;
  static {
    // The shared empty instance: no field set, returned by getDefaultInstance and used as the
    // starting point of every newBuilder.
    DEFAULT_INSTANCE = new ForStatement();
  }

  public static ForStatement getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<ForStatement>
      PARSER = new AbstractParser<ForStatement>() {
    @Override
    public ForStatement parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each parse uses a fresh Builder, so no state is shared between parses through the PARSER
      // singleton.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // Attaches whatever was read before the failure as the unfinished message, so callers can
        // inspect partial input.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        // Converts a missing-field error into the parse exception type, keeping the partial
        // message attached.
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial skips the initialization check; here that check would always pass anyway.
      return builder.buildPartial();
    }
  };

  /**
   * Returns the same shared PARSER that every static parseFrom method uses.
   */
  public static Parser<ForStatement> parser() {
    return PARSER;
  }

  @java.lang.Override
  public Parser<ForStatement> getParserForType() {
    return PARSER;
  }

  @java.lang.Override
  public ForStatement getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
