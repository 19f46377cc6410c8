/*
 * Holds an immutable syntax-tree message with an optional id node, an optional body node, an
 * ordered list of parameter nodes and two optional booleans, generator and async, and converts it
 * to and from the protobuf wire format. Instances are made either by the nested Builder, which
 * gathers fields as plain values or through lazily created field builders and copies them into a
 * new message in buildPartial, or by PARSER, which runs a CodedInputStream through
 * Builder.mergeFrom. Both classes track field presence in an int bit mask, but the bit positions
 * differ: the builder keeps 0x4 for whether its params list is a private mutable copy, so
 * generator and async use 0x8 and 0x10 there and 0x4 and 0x8 in the message. Serialized size and
 * hash code are cached after their first computation, which is valid because a built message never
 * changes.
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
import com.google.protobuf.Internal;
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
 * Protobuf type {@code estree.FunctionExpression}
 */
public final class FunctionExpression extends GeneratedMessage
  implements
  // @@protoc_insertion_point(message_implements:estree.FunctionExpression)
  FunctionExpressionOrBuilder {
  private static final long serialVersionUID = 0L;

  static {
    // Runs once when the class loads: asks the protobuf runtime whether it is compatible with the
    // version numbers passed here, and an incompatible runtime makes this call throw, so the class
    // fails to initialize instead of misbehaving later.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 36,
      /* patch= */ 2,
      /* suffix= */ "",
      "FunctionExpression");
  }

  // Use FunctionExpression.newBuilder() to construct.
  private FunctionExpression(GeneratedMessage.Builder<?> builder) {
    // Used only by Builder.buildPartial; the field values are written into the new instance
    // afterwards by buildPartialRepeatedFields and buildPartial0, and the base constructor takes
    // the builder's unknown fields.
    super(builder);
  }

  /**
   * Used for DEFAULT_INSTANCE; params_ starts as the shared empty list so that list getters,
   * writeTo and the size computation never meet a null.
   */
  private FunctionExpression() {
    params_ = Collections.emptyList();
  }

  /**
   * The descriptor lives in the Estree holder class and describes all five fields; reflective
   * access and equality on foreign message types go through it.
   */
  public static final Descriptors.Descriptor getDescriptor() {
    return org.sonar.plugins.javascript.bridge.protobuf.Estree.internal_static_estree_FunctionExpression_descriptor;
  }

  @Override
  public Descriptors.Descriptor getDescriptorForType() {
    return org.sonar.plugins.javascript.bridge.protobuf.Estree.internal_static_estree_FunctionExpression_descriptor;
  }

  @Override
  protected FieldAccessorTable internalGetFieldAccessorTable() {
    // Binds the reflective field accessors to this class and its Builder on first use; later calls
    // return the already initialized table.
    return org.sonar.plugins.javascript.bridge.protobuf.Estree.internal_static_estree_FunctionExpression_fieldAccessorTable
      .ensureFieldAccessorsInitialized(
        org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression.class,
        org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression.Builder.class);
  }

  /**
   * Presence bits of the built message: 0x1 id, 0x2 body, 0x4 generator, 0x8 async. The params
   * list has no bit; it counts as present when it is non-empty.
   */
  private int bitField0_;
  public static final int ID_FIELD_NUMBER = 1;
  /**
   * Null when the field was never set; the getters below substitute Node's default instance, so
   * callers must use hasId, not a null check, to detect absence.
   */
  private org.sonar.plugins.javascript.bridge.protobuf.Node id_;
  /**
   * <code>.estree.Node id = 1;</code>
   * @return Whether the id field is set.
   */
  @Override
  public boolean hasId() {
    // Presence comes from the bit, so an id explicitly set to an empty Node still reports true,
    // while getId alone could not tell the two apart.
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>.estree.Node id = 1;</code>
   * @return The id.
   */
  @Override
  public org.sonar.plugins.javascript.bridge.protobuf.Node getId() {
    // Never returns null: an unset field yields Node.getDefaultInstance().
    return id_ == null ? org.sonar.plugins.javascript.bridge.protobuf.Node.getDefaultInstance() : id_;
  }
  /**
   * <code>.estree.Node id = 1;</code>
   */
  @Override
  public org.sonar.plugins.javascript.bridge.protobuf.NodeOrBuilder getIdOrBuilder() {
    // A built message holds no builders, so the message itself serves as the read-only view.
    return id_ == null ? org.sonar.plugins.javascript.bridge.protobuf.Node.getDefaultInstance() : id_;
  }

  public static final int BODY_FIELD_NUMBER = 2;
  /**
   * Same scheme as id_: null when unset, with presence carried by bit 0x2.
   */
  private org.sonar.plugins.javascript.bridge.protobuf.Node body_;
  /**
   * <code>.estree.Node body = 2;</code>
   * @return Whether the body field is set.
   */
  @Override
  public boolean hasBody() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>.estree.Node body = 2;</code>
   * @return The body.
   */
  @Override
  public org.sonar.plugins.javascript.bridge.protobuf.Node getBody() {
    return body_ == null ? org.sonar.plugins.javascript.bridge.protobuf.Node.getDefaultInstance() : body_;
  }
  /**
   * <code>.estree.Node body = 2;</code>
   */
  @Override
  public org.sonar.plugins.javascript.bridge.protobuf.NodeOrBuilder getBodyOrBuilder() {
    return body_ == null ? org.sonar.plugins.javascript.bridge.protobuf.Node.getDefaultInstance() : body_;
  }

  public static final int PARAMS_FIELD_NUMBER = 3;
  /**
   * Holds the list handed over by the builder, either an unmodifiable wrapper, another message's
   * list, the shared empty list or the result of a RepeatedFieldBuilder, so it is never a list the
   * builder keeps mutating.
   */
  @SuppressWarnings("serial")
  private List<org.sonar.plugins.javascript.bridge.protobuf.Node> params_;
  /**
   * <code>repeated .estree.Node params = 3;</code>
   */
  @Override
  public List<org.sonar.plugins.javascript.bridge.protobuf.Node> getParamsList() {
    // Returns the stored list without wrapping or copying it; the order is the order in which
    // parameters were added or parsed.
    return params_;
  }
  /**
   * <code>repeated .estree.Node params = 3;</code>
   */
  @Override
  public List<? extends org.sonar.plugins.javascript.bridge.protobuf.NodeOrBuilder> 
      getParamsOrBuilderList() {
    return params_;
  }
  /**
   * <code>repeated .estree.Node params = 3;</code>
   */
  @Override
  public int getParamsCount() {
    return params_.size();
  }
  /**
   * <code>repeated .estree.Node params = 3;</code>
   */
  @Override
  public org.sonar.plugins.javascript.bridge.protobuf.Node getParams(int index) {
    // Throws IndexOutOfBoundsException for an index outside 0 to getParamsCount() minus one.
    return params_.get(index);
  }
  /**
   * <code>repeated .estree.Node params = 3;</code>
   */
  @Override
  public org.sonar.plugins.javascript.bridge.protobuf.NodeOrBuilder getParamsOrBuilder(
      int index) {
    return params_.get(index);
  }

  public static final int GENERATOR_FIELD_NUMBER = 4;
  /**
   * Defaults to false, so getGenerator returns false both when the field is absent and when it was
   * set to false; hasGenerator is what separates the two.
   */
  private boolean generator_ = false;
  /**
   * <code>optional bool generator = 4;</code>
   * @return Whether the generator field is set.
   */
  @Override
  public boolean hasGenerator() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <code>optional bool generator = 4;</code>
   * @return The generator.
   */
  @Override
  public boolean getGenerator() {
    return generator_;
  }

  public static final int ASYNC_FIELD_NUMBER = 5;
  private boolean async_ = false;
  /**
   * <code>optional bool async = 5;</code>
   * @return Whether the async field is set.
   */
  @Override
  public boolean hasAsync() {
    // Reads message bit 0x8; in the builder the same field uses bit 0x10.
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   * <code>optional bool async = 5;</code>
   * @return The async.
   */
  @Override
  public boolean getAsync() {
    return async_;
  }

  /**
   * Cache with three states: -1 not yet checked, 0 known incomplete, 1 known complete.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // The message has no required fields, so the check always settles on 1 and isInitialized
    // always returns true.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output) throws IOException {
    // Fields are written in field-number order: id, body, each param, generator, async, then any
    // unknown fields kept from parsing. An unset boolean is skipped, while one explicitly set to
    // false is written.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(1, getId());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeMessage(2, getBody());
    }
    // Each parameter is written as its own length-delimited entry under field 3, so parsing
    // appends them back in the same order.
    for (int i = 0; i < params_.size(); i++) {
      output.writeMessage(3, params_.get(i));
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeBool(4, generator_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      output.writeBool(5, async_);
    }
    getUnknownFields().writeTo(output);
  }

  /**
   * Mirrors writeTo field by field, so the two must be changed together or the length prefixes
   * written by enclosing messages will not match the bytes actually emitted.
   */
  private int computeSerializedSize_0() {
    int alwaysInline_size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      alwaysInline_size += CodedOutputStream.computeMessageSize(1, getId());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      alwaysInline_size += CodedOutputStream.computeMessageSize(2, getBody());
    }
    int alwaysInline_count = params_.size();
    for (int i = 0; i < alwaysInline_count; i++) {
      // computeMessageSizeNoTag counts the element's length prefix plus its body but not the field
      // tag, which is added for all elements at once below.
      alwaysInline_size += CodedOutputStream.computeMessageSizeNoTag(params_.get(i));
    }
    // The tag for field 3 with wire type 2 is (3 << 3) | 2 = 26, which fits in a single varint
    // byte, so each element costs exactly one tag byte; three params of 5-byte bodies give 3 × (1
    // length byte + 5) + 3 = 21 bytes.
    alwaysInline_size += 1 * alwaysInline_count;
    if (((bitField0_ & 0x00000004) != 0)) {
      alwaysInline_size += CodedOutputStream.computeBoolSize(4, generator_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      alwaysInline_size += CodedOutputStream.computeBoolSize(5, async_);
    }
    return alwaysInline_size;
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first call; after that the cached value is returned, which
    // holds because the fields of a built message do not change.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    size += computeSerializedSize_0();
    // Unknown fields are counted as well, because writeTo also emits them.
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression)) {
      // Objects of any other type are handed to the base class, which compares them through their
      // descriptors and field values.
      return super.equals(obj);
    }
    org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression other = (org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression) obj;

    // Presence is compared before values, so a message with the id set to the default Node is not
    // equal to one without an id.
    if (hasId() != other.hasId()) return false;
    if (hasId()) {
      if (!getId()
          .equals(other.getId())) return false;
    }
    if (hasBody() != other.hasBody()) return false;
    if (hasBody()) {
      if (!getBody()
          .equals(other.getBody())) return false;
    }
    // Order-sensitive list comparison: the same parameters in a different order make the messages
    // unequal.
    if (!getParamsList()
        .equals(other.getParamsList())) return false;
    if (hasGenerator() != other.hasGenerator()) return false;
    if (hasGenerator()) {
      if (getGenerator()
          != other.getGenerator()) return false;
    }
    if (hasAsync() != other.hasAsync()) return false;
    if (hasAsync()) {
      if (getAsync()
          != other.getAsync()) return false;
    }
    // Unknown fields take part in equality, so two messages that differ only in unrecognised data
    // are unequal.
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero marks a hash not yet computed; a message whose real hash comes out as 0 is therefore
    // recomputed on each call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Starts from the descriptor, then for each present field mixes in its field number
    // (multiplier 37) and its value (multiplier 53), so the same value in different fields
    // contributes differently; only fields that equals inspects are used, keeping equal messages
    // at equal hashes.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasId()) {
      hash = (37 * hash) + ID_FIELD_NUMBER;
      hash = (53 * hash) + getId().hashCode();
    }
    if (hasBody()) {
      hash = (37 * hash) + BODY_FIELD_NUMBER;
      hash = (53 * hash) + getBody().hashCode();
    }
    // An empty list contributes nothing, which matches equals, where two empty lists compare
    // equal.
    if (getParamsCount() > 0) {
      hash = (37 * hash) + PARAMS_FIELD_NUMBER;
      hash = (53 * hash) + getParamsList().hashCode();
    }
    if (hasGenerator()) {
      hash = (37 * hash) + GENERATOR_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashBoolean(
          getGenerator());
    }
    if (hasAsync()) {
      hash = (37 * hash) + ASYNC_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashBoolean(
          getAsync());
    }
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Each parseFrom overload delegates to PARSER; malformed input raises
    // InvalidProtocolBufferException carrying whatever part of the message was read.
    return PARSER.parseFrom(data);
  }
  public static org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression parseFrom(InputStream input)
      throws IOException {
    // The stream variants go through parseWithIOException, so a failure of the stream itself
    // reaches the caller as a plain IOException rather than wrapped in a protocol exception.
    return GeneratedMessage.parseWithIOException(PARSER, input);
  }
  public static org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
  }

  public static org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length prefix first and then exactly that many bytes, so several messages can
    // follow one another on one stream.
    return GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
  }

  public static org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }

  public static org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessage.parseWithIOException(PARSER, input);
  }
  public static org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Builds from the default instance, which yields a fresh, empty builder through toBuilder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression prototype) {
    // The builder starts empty and takes every field present in the prototype, appending its
    // params to the empty list.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so a new builder is returned without running a
    // merge.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // A builder with a parent notifies that parent through onChanged, which lets it be nested
    // inside an enclosing message's builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code estree.FunctionExpression}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:estree.FunctionExpression)
      org.sonar.plugins.javascript.bridge.protobuf.FunctionExpressionOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return org.sonar.plugins.javascript.bridge.protobuf.Estree.internal_static_estree_FunctionExpression_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return org.sonar.plugins.javascript.bridge.protobuf.Estree.internal_static_estree_FunctionExpression_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression.class,
              org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression.Builder.class);
    }

    // Construct using org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression.newBuilder()
    private Builder() {
      // Field builders are normally created only on first demand; this may create them eagerly.
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // When the library-wide alwaysUseFieldBuilders flag is on, all three field builders are
      // created at once, so the plain id_, body_ and params_ paths are not used.
      if (org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression.alwaysUseFieldBuilders) {
        internalGetIdFieldBuilder();
        internalGetBodyFieldBuilder();
        internalGetParamsFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      // Resets every field to its unset state; existing field builders for id and body are
      // disposed so a later read starts again from the plain fields.
      super.clear();
      bitField0_ = 0;
      id_ = null;
      if (idBuilder_ != null) {
        idBuilder_.dispose();
        idBuilder_ = null;
      }
      body_ = null;
      if (bodyBuilder_ != null) {
        bodyBuilder_.dispose();
        bodyBuilder_ = null;
      }
      // An existing params builder is kept and emptied, and params_ is left null because that
      // builder still owns the list contents.
      if (paramsBuilder_ == null) {
        params_ = Collections.emptyList();
      } else {
        params_ = null;
        paramsBuilder_.clear();
      }
      // Bit 0x4 must be clear whenever params_ is the shared empty list, so that the next add
      // makes a private copy first instead of writing into a list other objects share.
      bitField0_ = (bitField0_ & ~0x00000004);
      generator_ = false;
      async_ = false;
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return org.sonar.plugins.javascript.bridge.protobuf.Estree.internal_static_estree_FunctionExpression_descriptor;
    }

    @Override
    public org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression getDefaultInstanceForType() {
      return org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression.getDefaultInstance();
    }

    @Override
    public org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression build() {
      // isInitialized always returns true for this message, so build returns the same result as
      // buildPartial and never throws here.
      org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression buildPartial() {
      org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression result = new org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression(this);
      // The params list is handed over even when no bit is set, because params has no presence bit
      // and an empty list is a valid value.
      buildPartialRepeatedFields(result);
      // The remaining fields are copied only when at least one builder bit is set; with all bits
      // clear the result keeps its null and false defaults.
      if (bitField0_ != 0) { buildPartial0(result); }
      // onBuilt lets the base class mark the builder as clean, so changes made before the next
      // build are reported to a parent again.
      onBuilt();
      return result;
    }

    private void buildPartialRepeatedFields(org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression result) {
      if (paramsBuilder_ == null) {
        if (((bitField0_ & 0x00000004) != 0)) {
          // The builder's private list is frozen and the mutable bit dropped, so the new message
          // and the builder share one unmodifiable list; the next change in the builder copies it
          // first through ensureParamsIsMutable and the message never sees that change.
          params_ = Collections.unmodifiableList(params_);
          bitField0_ = (bitField0_ & ~0x00000004);
        }
        result.params_ = params_;
      } else {
        // With a field builder active, its build produces the list given to the message.
        result.params_ = paramsBuilder_.build();
      }
    }

    private void buildPartial0(org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression result) {
      // Builder bits are translated into message bits: 0x1 and 0x2 stay, 0x8 becomes 0x4 and 0x10
      // becomes 0x8, while builder bit 0x4 (params mutability) is not carried over; builder bits
      // 0x11 (id and async) give message bits 0x9.
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.id_ = idBuilder_ == null
            ? id_
            : idBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.body_ = bodyBuilder_ == null
            ? body_
            : bodyBuilder_.build();
        to_bitField0_ |= 0x00000002;
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        result.generator_ = generator_;
        to_bitField0_ |= 0x00000004;
      }
      if (((from_bitField0_ & 0x00000010) != 0)) {
        result.async_ = async_;
        to_bitField0_ |= 0x00000008;
      }
      // OR-ed in, so any bits already present on the result stay set.
      result.bitField0_ |= to_bitField0_;
    }

    @Override
    public Builder mergeFrom(Message other) {
      // Same-type messages take the typed path below, which merges field by field; other message
      // types use the base class's descriptor-driven merge.
      if (other instanceof org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression) {
        return mergeFrom((org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression other) {
      // The default instance has no fields set and no params, so merging it leaves the builder
      // unchanged.
      if (other == org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression.getDefaultInstance()) return this;
      if (other.hasId()) {
        // Sub-messages are merged rather than replaced, so an id already in the builder keeps its
        // fields that the other id leaves unset.
        mergeId(other.getId());
      }
      if (other.hasBody()) {
        mergeBody(other.getBody());
      }
      // Parameters are appended after those already in the builder, never replacing them.
      if (paramsBuilder_ == null) {
        if (!other.params_.isEmpty()) {
          if (params_.isEmpty()) {
            // With an empty list of its own, the builder adopts the other message's list without
            // copying and drops the mutable bit, so a later change copies it before writing.
            params_ = other.params_;
            bitField0_ = (bitField0_ & ~0x00000004);
          } else {
            ensureParamsIsMutable();
            params_.addAll(other.params_);
          }
          onChanged();
        }
      } else {
        if (!other.params_.isEmpty()) {
          if (paramsBuilder_.isEmpty()) {
            // An empty field builder is discarded so that the other list can be adopted without
            // copying; it is recreated only when the library forces field builders.
            paramsBuilder_.dispose();
            paramsBuilder_ = null;
            params_ = other.params_;
            bitField0_ = (bitField0_ & ~0x00000004);
            paramsBuilder_ = 
              org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression.alwaysUseFieldBuilders ?
                 internalGetParamsFieldBuilder() : null;
          } else {
            paramsBuilder_.addAllMessages(other.params_);
          }
        }
      }
      if (other.hasGenerator()) {
        // Scalars are overwritten whenever the other message has them set, including an explicit
        // false, and left alone when it does not.
        setGenerator(other.getGenerator());
      }
      if (other.hasAsync()) {
        setAsync(other.getAsync());
      }
      // Unknown fields from the other message are merged in, so data this message type does not
      // recognise survives the merge.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // No field is required, so a builder is always complete.
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // A null registry is rejected before any input is consumed.
      Objects.requireNonNull(extensionRegistry);
      boolean done = false;
      try {
      while (!done) {
        // readTag returns 0 at the end of the input, which ends the loop below.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Tag 10 is (1 << 3) | 2, the length-delimited form of field 1; the bytes are merged
          // into the id field builder, so repeated occurrences of field 1 merge together rather
          // than the last one winning.
          case 10: {
            input.readMessage(
                internalGetIdFieldBuilder().getBuilder(),
                extensionRegistry);
            bitField0_ |= 0x00000001;
            break;
          } // case 10
          // Tag 18 is (2 << 3) | 2, field 2, handled like id through the body field builder.
          case 18: {
            input.readMessage(
                internalGetBodyFieldBuilder().getBuilder(),
                extensionRegistry);
            bitField0_ |= 0x00000002;
            break;
          } // case 18
          // Tag 26 is field 3; each occurrence is parsed into a new Node and appended, which keeps
          // the parameters in wire order.
          case 26: {
            org.sonar.plugins.javascript.bridge.protobuf.Node m =
                input.readMessage(
                    org.sonar.plugins.javascript.bridge.protobuf.Node.parser(),
                    extensionRegistry);
            if (paramsBuilder_ == null) {
              ensureParamsIsMutable();
              params_.add(m);
            } else {
              paramsBuilder_.addMessage(m);
            }
            break;
          } // case 26
          // Tag 32 is (4 << 3) | 0, a varint for field 4; it sets builder bit 0x8, which
          // buildPartial0 maps to message bit 0x4.
          case 32: {
            generator_ = input.readBool();
            bitField0_ |= 0x00000008;
            break;
          } // case 32
          // Tag 40 is (5 << 3) | 0, field 5; it sets builder bit 0x10, mapped to message bit 0x8.
          case 40: {
            async_ = input.readBool();
            bitField0_ |= 0x00000010;
            break;
          } // case 40
          default: {
            // Any other tag is kept as an unknown field; parseUnknownField returns false only for
            // an end-group tag, which ends this message.
            if (!super.parseUnknownField(input, extensionRegistry, tag)) {
              done = true; // was an endgroup tag
            }
            break;
          } // default:
        } // switch (tag)
      } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // An IOException that was wrapped during parsing is rethrown as itself so callers can tell
        // a stream failure from malformed data.
        throw e.unwrapIOException();
      } finally {
        // Runs on success and on failure, so a parent builder learns about fields that were merged
        // before an exception.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Builder presence bits: 0x1 id, 0x2 body, 0x4 params_ is a private mutable ArrayList, 0x8
     * generator, 0x10 async. buildPartial0 maps them to the message's layout.
     */
    private int bitField0_;

    /**
     * At most one of id_ and idBuilder_ holds the value: once the field builder exists, id_ is set
     * to null and every access goes through idBuilder_.
     */
    private org.sonar.plugins.javascript.bridge.protobuf.Node id_;
    private SingleFieldBuilder<
        org.sonar.plugins.javascript.bridge.protobuf.Node, org.sonar.plugins.javascript.bridge.protobuf.Node.Builder, org.sonar.plugins.javascript.bridge.protobuf.NodeOrBuilder> idBuilder_;
    /**
     * <code>.estree.Node id = 1;</code>
     * @return Whether the id field is set.
     */
    public boolean hasId() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>.estree.Node id = 1;</code>
     * @return The id.
     */
    public org.sonar.plugins.javascript.bridge.protobuf.Node getId() {
      // Reads whichever side holds the value; without either, the default Node is returned rather
      // than null.
      if (idBuilder_ == null) {
        return id_ == null ? org.sonar.plugins.javascript.bridge.protobuf.Node.getDefaultInstance() : id_;
      } else {
        return idBuilder_.getMessage();
      }
    }
    /**
     * <code>.estree.Node id = 1;</code>
     */
    public Builder setId(org.sonar.plugins.javascript.bridge.protobuf.Node value) {
      if (idBuilder_ == null) {
        // A null value is rejected on the plain path before anything is stored or the presence bit
        // is set.
        Objects.requireNonNull(value);
        id_ = value;
      } else {
        idBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>.estree.Node id = 1;</code>
     */
    public Builder setId(
        org.sonar.plugins.javascript.bridge.protobuf.Node.Builder builderForValue) {
      if (idBuilder_ == null) {
        // The passed builder is built at once, so later changes to it do not reach this field.
        id_ = builderForValue.build();
      } else {
        idBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>.estree.Node id = 1;</code>
     */
    public Builder mergeId(org.sonar.plugins.javascript.bridge.protobuf.Node value) {
      if (idBuilder_ == null) {
        // Merges only into a value that is set and not the default instance; otherwise the
        // incoming Node simply replaces the field, so merging into an empty id costs no copy.
        if (((bitField0_ & 0x00000001) != 0) &&
            id_ != null &&
            id_ != org.sonar.plugins.javascript.bridge.protobuf.Node.getDefaultInstance()) {
          getIdBuilder().mergeFrom(value);
        } else {
          id_ = value;
        }
      } else {
        idBuilder_.mergeFrom(value);
      }
      // After the plain branch id_ holds a value and the bit is set here; when the value lives in
      // idBuilder_, id_ is null and this step leaves the bit as it was.
      if (id_ != null) {
        bitField0_ |= 0x00000001;
        onChanged();
      }
      return this;
    }
    /**
     * <code>.estree.Node id = 1;</code>
     */
    public Builder clearId() {
      // Clears the bit and both storage forms, disposing the field builder so a later getId
      // returns the default Node.
      bitField0_ = (bitField0_ & ~0x00000001);
      id_ = null;
      if (idBuilder_ != null) {
        idBuilder_.dispose();
        idBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>.estree.Node id = 1;</code>
     */
    public org.sonar.plugins.javascript.bridge.protobuf.Node.Builder getIdBuilder() {
      // Asking for the nested builder marks the field present even if the builder is never
      // changed, so an empty id message will be written.
      bitField0_ |= 0x00000001;
      onChanged();
      return internalGetIdFieldBuilder().getBuilder();
    }
    /**
     * <code>.estree.Node id = 1;</code>
     */
    public org.sonar.plugins.javascript.bridge.protobuf.NodeOrBuilder getIdOrBuilder() {
      // Prefers the live field builder, so the view reflects edits not yet built.
      if (idBuilder_ != null) {
        return idBuilder_.getMessageOrBuilder();
      } else {
        return id_ == null ?
            org.sonar.plugins.javascript.bridge.protobuf.Node.getDefaultInstance() : id_;
      }
    }
    /**
     * <code>.estree.Node id = 1;</code>
     */
    private SingleFieldBuilder<
        org.sonar.plugins.javascript.bridge.protobuf.Node, org.sonar.plugins.javascript.bridge.protobuf.Node.Builder, org.sonar.plugins.javascript.bridge.protobuf.NodeOrBuilder> 
        internalGetIdFieldBuilder() {
      if (idBuilder_ == null) {
        // Created from the current value, whichever storage holds it, and attached to this builder
        // so edits made through the nested builder mark this one as changed.
        idBuilder_ = new SingleFieldBuilder<
            org.sonar.plugins.javascript.bridge.protobuf.Node, org.sonar.plugins.javascript.bridge.protobuf.Node.Builder, org.sonar.plugins.javascript.bridge.protobuf.NodeOrBuilder>(
                getId(),
                getParentForChildren(),
                isClean());
        // The field builder now owns the value; id_ stays null from here on until clearId or clear
        // disposes the builder.
        id_ = null;
      }
      return idBuilder_;
    }

    /**
     * Same two-form storage as id_: body_ or bodyBuilder_, never both, with presence in builder
     * bit 0x2.
     */
    private org.sonar.plugins.javascript.bridge.protobuf.Node body_;
    private SingleFieldBuilder<
        org.sonar.plugins.javascript.bridge.protobuf.Node, org.sonar.plugins.javascript.bridge.protobuf.Node.Builder, org.sonar.plugins.javascript.bridge.protobuf.NodeOrBuilder> bodyBuilder_;
    /**
     * <code>.estree.Node body = 2;</code>
     * @return Whether the body field is set.
     */
    public boolean hasBody() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>.estree.Node body = 2;</code>
     * @return The body.
     */
    public org.sonar.plugins.javascript.bridge.protobuf.Node getBody() {
      if (bodyBuilder_ == null) {
        return body_ == null ? org.sonar.plugins.javascript.bridge.protobuf.Node.getDefaultInstance() : body_;
      } else {
        return bodyBuilder_.getMessage();
      }
    }
    /**
     * <code>.estree.Node body = 2;</code>
     */
    public Builder setBody(org.sonar.plugins.javascript.bridge.protobuf.Node value) {
      if (bodyBuilder_ == null) {
        Objects.requireNonNull(value);
        body_ = value;
      } else {
        bodyBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>.estree.Node body = 2;</code>
     */
    public Builder setBody(
        org.sonar.plugins.javascript.bridge.protobuf.Node.Builder builderForValue) {
      if (bodyBuilder_ == null) {
        body_ = builderForValue.build();
      } else {
        bodyBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>.estree.Node body = 2;</code>
     */
    public Builder mergeBody(org.sonar.plugins.javascript.bridge.protobuf.Node value) {
      if (bodyBuilder_ == null) {
        // Same rule as mergeId: merge only into a set, non-default body, otherwise replace.
        if (((bitField0_ & 0x00000002) != 0) &&
            body_ != null &&
            body_ != org.sonar.plugins.javascript.bridge.protobuf.Node.getDefaultInstance()) {
          getBodyBuilder().mergeFrom(value);
        } else {
          body_ = value;
        }
      } else {
        bodyBuilder_.mergeFrom(value);
      }
      if (body_ != null) {
        bitField0_ |= 0x00000002;
        onChanged();
      }
      return this;
    }
    /**
     * <code>.estree.Node body = 2;</code>
     */
    public Builder clearBody() {
      // Clears the bit and both storage forms, so getBody then returns the default Node.
      bitField0_ = (bitField0_ & ~0x00000002);
      body_ = null;
      if (bodyBuilder_ != null) {
        bodyBuilder_.dispose();
        bodyBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>.estree.Node body = 2;</code>
     */
    public org.sonar.plugins.javascript.bridge.protobuf.Node.Builder getBodyBuilder() {
      // Marks body as present as soon as its nested builder is requested.
      bitField0_ |= 0x00000002;
      onChanged();
      return internalGetBodyFieldBuilder().getBuilder();
    }
    /**
     * <code>.estree.Node body = 2;</code>
     */
    public org.sonar.plugins.javascript.bridge.protobuf.NodeOrBuilder getBodyOrBuilder() {
      if (bodyBuilder_ != null) {
        return bodyBuilder_.getMessageOrBuilder();
      } else {
        return body_ == null ?
            org.sonar.plugins.javascript.bridge.protobuf.Node.getDefaultInstance() : body_;
      }
    }
    /**
     * <code>.estree.Node body = 2;</code>
     */
    private SingleFieldBuilder<
        org.sonar.plugins.javascript.bridge.protobuf.Node, org.sonar.plugins.javascript.bridge.protobuf.Node.Builder, org.sonar.plugins.javascript.bridge.protobuf.NodeOrBuilder> 
        internalGetBodyFieldBuilder() {
      if (bodyBuilder_ == null) {
        // Seeded with the current body and linked to this builder as parent; body_ is nulled right
        // after so the field builder is the only owner.
        bodyBuilder_ = new SingleFieldBuilder<
            org.sonar.plugins.javascript.bridge.protobuf.Node, org.sonar.plugins.javascript.bridge.protobuf.Node.Builder, org.sonar.plugins.javascript.bridge.protobuf.NodeOrBuilder>(
                getBody(),
                getParentForChildren(),
                isClean());
        body_ = null;
      }
      return bodyBuilder_;
    }

    /**
     * Starts as the shared immutable empty list with bit 0x4 clear; it is only written to after
     * ensureParamsIsMutable has copied it.
     */
    private List<org.sonar.plugins.javascript.bridge.protobuf.Node> params_ =
      Collections.emptyList();
    /**
     * Copy-on-write: the first change copies the current list, possibly shared with a built
     * message, into a private ArrayList and sets bit 0x4, so later changes skip the copy.
     */
    private void ensureParamsIsMutable() {
      if (!((bitField0_ & 0x00000004) != 0)) {
        params_ = new ArrayList<org.sonar.plugins.javascript.bridge.protobuf.Node>(params_);
        bitField0_ |= 0x00000004;
       }
    }

    private RepeatedFieldBuilder<
        org.sonar.plugins.javascript.bridge.protobuf.Node, org.sonar.plugins.javascript.bridge.protobuf.Node.Builder, org.sonar.plugins.javascript.bridge.protobuf.NodeOrBuilder> paramsBuilder_;

    /**
     * <code>repeated .estree.Node params = 3;</code>
     */
    public List<org.sonar.plugins.javascript.bridge.protobuf.Node> getParamsList() {
      if (paramsBuilder_ == null) {
        // An unmodifiable view over the live list, so it shows later changes made through this
        // builder but cannot be used to change it.
        return Collections.unmodifiableList(params_);
      } else {
        return paramsBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .estree.Node params = 3;</code>
     */
    public int getParamsCount() {
      if (paramsBuilder_ == null) {
        return params_.size();
      } else {
        return paramsBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .estree.Node params = 3;</code>
     */
    public org.sonar.plugins.javascript.bridge.protobuf.Node getParams(int index) {
      if (paramsBuilder_ == null) {
        return params_.get(index);
      } else {
        return paramsBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .estree.Node params = 3;</code>
     */
    public Builder setParams(
        int index, org.sonar.plugins.javascript.bridge.protobuf.Node value) {
      if (paramsBuilder_ == null) {
        Objects.requireNonNull(value);
        ensureParamsIsMutable();
        // Replaces the element at the index; an index outside the list throws
        // IndexOutOfBoundsException after the copy has been made.
        params_.set(index, value);
        onChanged();
      } else {
        paramsBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node params = 3;</code>
     */
    public Builder setParams(
        int index, org.sonar.plugins.javascript.bridge.protobuf.Node.Builder builderForValue) {
      if (paramsBuilder_ == null) {
        ensureParamsIsMutable();
        params_.set(index, builderForValue.build());
        onChanged();
      } else {
        paramsBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node params = 3;</code>
     */
    public Builder addParams(org.sonar.plugins.javascript.bridge.protobuf.Node value) {
      if (paramsBuilder_ == null) {
        Objects.requireNonNull(value);
        ensureParamsIsMutable();
        // Appends at the end, after the list has been made private.
        params_.add(value);
        onChanged();
      } else {
        paramsBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node params = 3;</code>
     */
    public Builder addParams(
        int index, org.sonar.plugins.javascript.bridge.protobuf.Node value) {
      if (paramsBuilder_ == null) {
        Objects.requireNonNull(value);
        ensureParamsIsMutable();
        // Inserts before the element now at the index, shifting later parameters one place right.
        params_.add(index, value);
        onChanged();
      } else {
        paramsBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node params = 3;</code>
     */
    public Builder addParams(
        org.sonar.plugins.javascript.bridge.protobuf.Node.Builder builderForValue) {
      if (paramsBuilder_ == null) {
        ensureParamsIsMutable();
        params_.add(builderForValue.build());
        onChanged();
      } else {
        paramsBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node params = 3;</code>
     */
    public Builder addParams(
        int index, org.sonar.plugins.javascript.bridge.protobuf.Node.Builder builderForValue) {
      if (paramsBuilder_ == null) {
        ensureParamsIsMutable();
        params_.add(index, builderForValue.build());
        onChanged();
      } else {
        paramsBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node params = 3;</code>
     */
    public Builder addAllParams(
        Iterable<? extends org.sonar.plugins.javascript.bridge.protobuf.Node> values) {
      if (paramsBuilder_ == null) {
        ensureParamsIsMutable();
        // Copies the values into the private list one by one, keeping their iteration order.
        AbstractMessageLite.Builder.addAll(
            values, params_);
        onChanged();
      } else {
        paramsBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node params = 3;</code>
     */
    public Builder clearParams() {
      if (paramsBuilder_ == null) {
        // Returns to the shared empty list and clears the mutable bit rather than emptying the
        // current list, which may also belong to a built message.
        params_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000004);
        onChanged();
      } else {
        paramsBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node params = 3;</code>
     */
    public Builder removeParams(int index) {
      if (paramsBuilder_ == null) {
        ensureParamsIsMutable();
        // Removes the element at the index, shifting later parameters one place left.
        params_.remove(index);
        onChanged();
      } else {
        paramsBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .estree.Node params = 3;</code>
     */
    public org.sonar.plugins.javascript.bridge.protobuf.Node.Builder getParamsBuilder(
        int index) {
      // Switches the field permanently to builder mode; from here params_ stays null and all list
      // operations go through paramsBuilder_.
      return internalGetParamsFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .estree.Node params = 3;</code>
     */
    public org.sonar.plugins.javascript.bridge.protobuf.NodeOrBuilder getParamsOrBuilder(
        int index) {
      if (paramsBuilder_ == null) {
        return params_.get(index);
      } else {
        return paramsBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .estree.Node params = 3;</code>
     */
    public List<? extends org.sonar.plugins.javascript.bridge.protobuf.NodeOrBuilder> 
         getParamsOrBuilderList() {
      if (paramsBuilder_ != null) {
        return paramsBuilder_.getMessageOrBuilderList();
      } else {
        return Collections.unmodifiableList(params_);
      }
    }
    /**
     * <code>repeated .estree.Node params = 3;</code>
     */
    public org.sonar.plugins.javascript.bridge.protobuf.Node.Builder addParamsBuilder() {
      // Appends an empty Node and returns its builder, so the new parameter is filled in place.
      return internalGetParamsFieldBuilder().addBuilder(
          org.sonar.plugins.javascript.bridge.protobuf.Node.getDefaultInstance());
    }
    /**
     * <code>repeated .estree.Node params = 3;</code>
     */
    public org.sonar.plugins.javascript.bridge.protobuf.Node.Builder addParamsBuilder(
        int index) {
      return internalGetParamsFieldBuilder().addBuilder(
          index, org.sonar.plugins.javascript.bridge.protobuf.Node.getDefaultInstance());
    }
    /**
     * <code>repeated .estree.Node params = 3;</code>
     */
    public List<org.sonar.plugins.javascript.bridge.protobuf.Node.Builder> 
         getParamsBuilderList() {
      return internalGetParamsFieldBuilder().getBuilderList();
    }
    private RepeatedFieldBuilder<
        org.sonar.plugins.javascript.bridge.protobuf.Node, org.sonar.plugins.javascript.bridge.protobuf.Node.Builder, org.sonar.plugins.javascript.bridge.protobuf.NodeOrBuilder> 
        internalGetParamsFieldBuilder() {
      if (paramsBuilder_ == null) {
        // Seeded with the current list and with bit 0x4, which tells the field builder whether it
        // received a private list or one it must not change in place.
        paramsBuilder_ = new RepeatedFieldBuilder<
            org.sonar.plugins.javascript.bridge.protobuf.Node, org.sonar.plugins.javascript.bridge.protobuf.Node.Builder, org.sonar.plugins.javascript.bridge.protobuf.NodeOrBuilder>(
                params_,
                ((bitField0_ & 0x00000004) != 0),
                getParentForChildren(),
                isClean());
        // The field builder now owns the elements, so params_ is dropped to avoid two copies
        // drifting apart.
        params_ = null;
      }
      return paramsBuilder_;
    }

    private boolean generator_ ;
    /**
     * <code>optional bool generator = 4;</code>
     * @return Whether the generator field is set.
     */
    @Override
    public boolean hasGenerator() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <code>optional bool generator = 4;</code>
     * @return The generator.
     */
    @Override
    public boolean getGenerator() {
      return generator_;
    }
    /**
     * <code>optional bool generator = 4;</code>
     * @param value The generator to set.
     * @return This builder for chaining.
     */
    public Builder setGenerator(boolean value) {

      // A primitive needs no null check; setting false still marks the field present through bit
      // 0x8.
      generator_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }
    /**
     * <code>optional bool generator = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearGenerator() {
      // Clearing resets both the bit and the value, so the field reads as absent and false.
      bitField0_ = (bitField0_ & ~0x00000008);
      generator_ = false;
      onChanged();
      return this;
    }

    private boolean async_ ;
    /**
     * <code>optional bool async = 5;</code>
     * @return Whether the async field is set.
     */
    @Override
    public boolean hasAsync() {
      return ((bitField0_ & 0x00000010) != 0);
    }
    /**
     * <code>optional bool async = 5;</code>
     * @return The async.
     */
    @Override
    public boolean getAsync() {
      return async_;
    }
    /**
     * <code>optional bool async = 5;</code>
     * @param value The async to set.
     * @return This builder for chaining.
     */
    public Builder setAsync(boolean value) {

      async_ = value;
      // Builder bit 0x10 becomes message bit 0x8 when built.
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }
    /**
     * <code>optional bool async = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearAsync() {
      bitField0_ = (bitField0_ & ~0x00000010);
      // Absent afterwards: hasAsync returns false and getAsync returns false.
      async_ = false;
      onChanged();
      return this;
    }

    // @@protoc_insertion_point(builder_scope:estree.FunctionExpression)
  }

  // @@protoc_insertion_point(class_scope:estree.FunctionExpression)
  private static final org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression DEFAULT_INSTANCE;
  static {
    // The shared empty message: no fields set, empty params. newBuilder starts from it and
    // mergeFrom treats it as a no-op by identity.
    DEFAULT_INSTANCE = new org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression();
  }

  public static org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * All parseFrom and parseDelimitedFrom variants end here; parsing merges into a fresh builder
   * and builds without an initialization check.
   */
  private static final Parser<FunctionExpression>
      PARSER = new AbstractParser<FunctionExpression>() {
    @Override
    public FunctionExpression parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each parse uses its own new builder, so a single parser can serve several threads.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // Whatever was read before the failure is attached to the exception as a partial message.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        // The initialization failure is turned into a protocol exception so callers handle a
        // single exception type.
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        // Any other stream failure is wrapped in a protocol exception, again carrying the partial
        // message.
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial skips the initialization check; since isInitialized is always true here,
      // build would give the same result.
      return builder.buildPartial();
    }
  };

  /**
   * The same parser object also backs getParserForType, and readMessage in enclosing messages uses
   * it to read nested values of this type.
   */
  public static Parser<FunctionExpression> parser() {
    return PARSER;
  }

  @Override
  public Parser<FunctionExpression> getParserForType() {
    return PARSER;
  }

  @Override
  public org.sonar.plugins.javascript.bridge.protobuf.FunctionExpression getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
