package org.sonar.plugins.javascript.bridge.protobuf;

import com.google.protobuf.AbstractMessage;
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
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Protobuf type {@code estree.TemplateElement}
 */
public final class TemplateElement extends
    GeneratedMessage implements
    // @@protoc_insertion_point(message_implements:estree.TemplateElement)
    TemplateElementOrBuilder {
private static final long serialVersionUID = 0L;
  static {
    // Fails class loading when the protobuf runtime does not accept code generated for 4.36.2,
    // instead of failing later at first use.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 36,
      /* patch= */ 2,
      /* suffix= */ "",
      "TemplateElement");
  }
  // Use TemplateElement.newBuilder() to construct.
  private TemplateElement(GeneratedMessage.Builder<?> builder) {
    super(builder);
  }
  /**
   * The default instance and every parsed message start from empty strings, never null, so the
   * getters always have a value to return.
   */
  private TemplateElement() {
    cooked_ = "";
    raw_ = "";
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    return Estree.internal_static_estree_TemplateElement_descriptor;
  }

  @Override
  @SuppressWarnings({"rawtypes"})
  protected GeneratedMessage.FieldAccessorTable
      internalGetFieldAccessorTable() {
    return Estree.internal_static_estree_TemplateElement_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            TemplateElement.class, TemplateElement.Builder.class);
  }

  private int bitField0_;
  public static final int TAIL_FIELD_NUMBER = 1;
  private boolean tail_ = false;
  /**
   * <pre>
   * when it's last element of a template string
   * </pre>
   *
   * <code>bool tail = 1;</code>
   * @return The tail.
   */
  @Override
  public boolean getTail() {
    return tail_;
  }

  public static final int COOKED_FIELD_NUMBER = 2;
  /**
   * Volatile so a cached conversion written by one thread is seen whole by another; both
   * representations hold the same text, so a race only repeats the conversion.
   */
  @SuppressWarnings("serial")
  private volatile Object cooked_ = "";
  /**
   * <pre>
   * the "cooked" version, mapping escape characters (ex: turning \n into a newline character)
   * </pre>
   *
   * <code>optional string cooked = 2;</code>
   * @return Whether the cooked field is set.
   */
  @Override
  public boolean hasCooked() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <pre>
   * the "cooked" version, mapping escape characters (ex: turning \n into a newline character)
   * </pre>
   *
   * <code>optional string cooked = 2;</code>
   * @return The cooked.
   */
  @Override
  public String getCooked() {
    // The field holds either a String or a ByteString; the first string read decodes the UTF-8
    // bytes once and caches the String so later reads skip decoding.
    Object ref = cooked_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      cooked_ = s;
      return s;
    }
  }
  /**
   * <pre>
   * the "cooked" version, mapping escape characters (ex: turning \n into a newline character)
   * </pre>
   *
   * <code>optional string cooked = 2;</code>
   * @return The bytes for cooked.
   */
  @Override
  public ByteString
      getCookedBytes() {
    // The reverse cache: the first byte request encodes the String once and stores the ByteString,
    // so a field may switch representation between calls without changing its value.
    Object ref = cooked_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      cooked_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int RAW_FIELD_NUMBER = 3;
  @SuppressWarnings("serial")
  private volatile Object raw_ = "";
  /**
   * <pre>
   * the "raw" version based captured on from.start until from.end
   * </pre>
   *
   * <code>string raw = 3;</code>
   * @return The raw.
   */
  @Override
  public String getRaw() {
    Object ref = raw_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      raw_ = s;
      return s;
    }
  }
  /**
   * <pre>
   * the "raw" version based captured on from.start until from.end
   * </pre>
   *
   * <code>string raw = 3;</code>
   * @return The bytes for raw.
   */
  @Override
  public ByteString
      getRawBytes() {
    Object ref = raw_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      raw_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * -1 unknown, 0 false, 1 true; this message has no required fields, so the answer is always true
   * once computed.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Proto3 scalars without presence are omitted at their default, so false is never written and
    // an empty raw is skipped below.
    if (tail_ != false) {
      output.writeBool(1, tail_);
    }
    // Cooked is optional, so it is written whenever its bit is set, even as an empty string; this
    // separates "set to empty" from "absent".
    if (((bitField0_ & 0x00000001) != 0)) {
      GeneratedMessage.writeString(output, 2, cooked_);
    }
    if (!GeneratedMessage.isStringEmpty(raw_)) {
      GeneratedMessage.writeString(output, 3, raw_);
    }
    getUnknownFields().writeTo(output);
  }

  private int computeSerializedSize_0() {
    int size = 0;
    if (tail_ != false) {
      size += CodedOutputStream.computeBoolSize(1, tail_);
    }
    // These checks must match writeTo exactly, otherwise the memoized size disagrees with the
    // bytes actually written.
    if (((bitField0_ & 0x00000001) != 0)) {
      size += GeneratedMessage.computeStringSize(2, cooked_);
    }
    if (!GeneratedMessage.isStringEmpty(raw_)) {
      size += GeneratedMessage.computeStringSize(3, raw_);
    }
    return size;
  }


  @Override
  public int getSerializedSize() {
    // Memoizing is sound because a built message is immutable; -1 marks "not yet computed".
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
    if (!(obj instanceof TemplateElement)) {
      return super.equals(obj);
    }
    TemplateElement other = (TemplateElement) obj;

    if (getTail()
        != other.getTail()) return false;
    // Presence is compared before value, so an unset cooked and one set to "" are unequal even
    // though both read as "".
    if (hasCooked() != other.hasCooked()) return false;
    if (hasCooked()) {
      if (!getCooked()
          .equals(other.getCooked())) return false;
    }
    if (!getRaw()
        .equals(other.getRaw())) return false;
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero means "not computed"; a hash that happens to be zero is just recomputed on each call,
    // which stays correct.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + TAIL_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashBoolean(
        getTail());
    // Cooked contributes only when present, matching equals, so equal messages always hash
    // equally.
    if (hasCooked()) {
      hash = (37 * hash) + COOKED_FIELD_NUMBER;
      hash = (53 * hash) + getCooked().hashCode();
    }
    hash = (37 * hash) + RAW_FIELD_NUMBER;
    hash = (53 * hash) + getRaw().hashCode();
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static TemplateElement parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static TemplateElement parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static TemplateElement parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static TemplateElement parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static TemplateElement parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static TemplateElement parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static TemplateElement parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static TemplateElement parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static TemplateElement parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static TemplateElement parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static TemplateElement parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static TemplateElement parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public TemplateElement.Builder newBuilderForType() { return newBuilder(); }
  public static TemplateElement.Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static TemplateElement.Builder newBuilder(TemplateElement prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public TemplateElement.Builder toBuilder() {
    // The default instance holds nothing to copy, so a blank builder is returned directly without
    // merging.
    return this == DEFAULT_INSTANCE
        ? new TemplateElement.Builder() : new TemplateElement.Builder().mergeFrom(this);
  }

  @Override
  protected TemplateElement.Builder newBuilderForType(
      AbstractMessage.BuilderParent parent) {
    TemplateElement.Builder builder = new TemplateElement.Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code estree.TemplateElement}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:estree.TemplateElement)
      TemplateElementOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return Estree.internal_static_estree_TemplateElement_descriptor;
    }

    @Override
    protected GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return Estree.internal_static_estree_TemplateElement_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              TemplateElement.class, TemplateElement.Builder.class);
    }

    // Construct using TemplateElement.newBuilder()
    private Builder() {

    }

    private Builder(
        AbstractMessage.BuilderParent parent) {
      super(parent);
    }
    @Override
    public Builder clear() {
      super.clear();
      bitField0_ = 0;
      tail_ = false;
      cooked_ = "";
      raw_ = "";
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return Estree.internal_static_estree_TemplateElement_descriptor;
    }

    @Override
    public TemplateElement getDefaultInstanceForType() {
      return TemplateElement.getDefaultInstance();
    }

    @Override
    public TemplateElement build() {
      TemplateElement result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public TemplateElement buildPartial() {
      TemplateElement result = new TemplateElement(this);
      // When the builder changed nothing, the result keeps the defaults set by the private
      // constructor and the bit copying is skipped.
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartial0(TemplateElement result) {
      // The builder numbers its presence bits by field order (tail 0x1, cooked 0x2, raw 0x4), but
      // the message keeps a bit only for cooked, the one field with explicit presence, so builder
      // bit 0x2 becomes message bit 0x1 here.
      int from_bitField0_ = bitField0_;
      // Tail and raw carry no presence bit in the message; their default values (false, empty
      // string) mean unset, so copying them only when the builder touched them keeps the defaults
      // otherwise.
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.tail_ = tail_;
      }
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.cooked_ = cooked_;
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.raw_ = raw_;
      }
      // OR keeps any bits the message already holds; a fresh message starts at zero, so for a new
      // result this equals to_bitField0_.
      result.bitField0_ |= to_bitField0_;
    }

    @Override
    public TemplateElement.Builder mergeFrom(Message other) {
      if (other instanceof TemplateElement) {
        return mergeFrom((TemplateElement)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public TemplateElement.Builder mergeFrom(TemplateElement other) {
      // Identity check against the shared default instance: merging it would change nothing.
      if (other == TemplateElement.getDefaultInstance()) return this;
      // Proto3 merge semantics: a default tail or empty raw in the other message is treated as
      // unset and does not overwrite this builder's value.
      if (other.getTail() != false) {
        setTail(other.getTail());
      }
      // Unlike raw, cooked is copied whenever present, so an explicit empty cooked does overwrite.
      if (other.hasCooked()) {
        // Assigning the raw field object keeps whichever representation the other message holds,
        // avoiding a conversion.
        cooked_ = other.cooked_;
        bitField0_ |= 0x00000002;
        onChanged();
      }
      if (!other.getRaw().isEmpty()) {
        raw_ = other.raw_;
        bitField0_ |= 0x00000004;
        onChanged();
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
    public TemplateElement.Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      Objects.requireNonNull(extensionRegistry);
      boolean done = false;
      try {
      while (!done) {
        // A tag is (field number << 3) | wire type: 8 is field 1 varint, 18 is field 2
        // length-delimited, 26 is field 3 length-delimited; 0 means end of input.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          case 8: {
            // A repeated field on the wire overwrites the earlier value, so the last occurrence
            // wins.
            tail_ = input.readBool();
            bitField0_ |= 0x00000001;
            break;
          } // case 8
          case 18: {
            // Invalid UTF-8 is rejected here rather than on a later read.
            cooked_ = input.readStringRequireUtf8();
            bitField0_ |= 0x00000002;
            break;
          } // case 18
          case 26: {
            raw_ = input.readStringRequireUtf8();
            bitField0_ |= 0x00000004;
            break;
          } // case 26
          default: {
            // Unrecognized fields are kept for re-serialization; a false return means an end-group
            // tag, which ends this message.
            if (!super.parseUnknownField(input, extensionRegistry, tag)) {
              done = true; // was an endgroup tag
            }
            break;
          } // default:
        } // switch (tag)
      } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // Parse errors that wrap an I/O failure are rethrown as the underlying IOException.
        throw e.unwrapIOException();
      } finally {
        // Runs even on failure so listeners see the fields already merged before the error.
        onChanged();
      } // finally
      return this;
    }
    private int bitField0_;

    private boolean tail_ ;
    /**
     * <pre>
     * when it's last element of a template string
     * </pre>
     *
     * <code>bool tail = 1;</code>
     * @return The tail.
     */
    @Override
    public boolean getTail() {
      return tail_;
    }
    /**
     * <pre>
     * when it's last element of a template string
     * </pre>
     *
     * <code>bool tail = 1;</code>
     * @param value The tail to set.
     * @return This builder for chaining.
     */
    public TemplateElement.Builder setTail(boolean value) {

      tail_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * when it's last element of a template string
     * </pre>
     *
     * <code>bool tail = 1;</code>
     * @return This builder for chaining.
     */
    public TemplateElement.Builder clearTail() {
      // Clearing tail resets both the bit and the value, so buildPartial0 skips it and the message
      // keeps false.
      bitField0_ = (bitField0_ & ~0x00000001);
      tail_ = false;
      onChanged();
      return this;
    }

    private Object cooked_ = "";
    /**
     * <pre>
     * the "cooked" version, mapping escape characters (ex: turning \n into a newline character)
     * </pre>
     *
     * <code>optional string cooked = 2;</code>
     * @return Whether the cooked field is set.
     */
    public boolean hasCooked() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <pre>
     * the "cooked" version, mapping escape characters (ex: turning \n into a newline character)
     * </pre>
     *
     * <code>optional string cooked = 2;</code>
     * @return The cooked.
     */
    public String getCooked() {
      Object ref = cooked_;
      if (!(ref instanceof String)) {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        cooked_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <pre>
     * the "cooked" version, mapping escape characters (ex: turning \n into a newline character)
     * </pre>
     *
     * <code>optional string cooked = 2;</code>
     * @return The bytes for cooked.
     */
    public ByteString
        getCookedBytes() {
      Object ref = cooked_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        cooked_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <pre>
     * the "cooked" version, mapping escape characters (ex: turning \n into a newline character)
     * </pre>
     *
     * <code>optional string cooked = 2;</code>
     * @param value The cooked to set.
     * @return This builder for chaining.
     */
    public TemplateElement.Builder setCooked(
        String value) {
      Objects.requireNonNull(value);
      cooked_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * the "cooked" version, mapping escape characters (ex: turning \n into a newline character)
     * </pre>
     *
     * <code>optional string cooked = 2;</code>
     * @return This builder for chaining.
     */
    public TemplateElement.Builder clearCooked() {
      // Clearing resets to the default's empty string and drops the presence bit, so hasCooked
      // becomes false and the field is not serialized.
      cooked_ = getDefaultInstance().getCooked();
      bitField0_ = (bitField0_ & ~0x00000002);
      onChanged();
      return this;
    }
    /**
     * <pre>
     * the "cooked" version, mapping escape characters (ex: turning \n into a newline character)
     * </pre>
     *
     * <code>optional string cooked = 2;</code>
     * @param value The bytes for cooked to set.
     * @return This builder for chaining.
     */
    public TemplateElement.Builder setCookedBytes(
        ByteString value) {
      Objects.requireNonNull(value);
      // Byte input must be valid UTF-8 because getCooked decodes it later; the check keeps the
      // string and byte views consistent.
      checkByteStringIsUtf8(value);
      cooked_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }

    private Object raw_ = "";
    /**
     * <pre>
     * the "raw" version based captured on from.start until from.end
     * </pre>
     *
     * <code>string raw = 3;</code>
     * @return The raw.
     */
    public String getRaw() {
      Object ref = raw_;
      if (!(ref instanceof String)) {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        raw_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <pre>
     * the "raw" version based captured on from.start until from.end
     * </pre>
     *
     * <code>string raw = 3;</code>
     * @return The bytes for raw.
     */
    public ByteString
        getRawBytes() {
      Object ref = raw_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        raw_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <pre>
     * the "raw" version based captured on from.start until from.end
     * </pre>
     *
     * <code>string raw = 3;</code>
     * @param value The raw to set.
     * @return This builder for chaining.
     */
    public TemplateElement.Builder setRaw(
        String value) {
      Objects.requireNonNull(value);
      raw_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * the "raw" version based captured on from.start until from.end
     * </pre>
     *
     * <code>string raw = 3;</code>
     * @return This builder for chaining.
     */
    public TemplateElement.Builder clearRaw() {
      raw_ = getDefaultInstance().getRaw();
      bitField0_ = (bitField0_ & ~0x00000004);
      onChanged();
      return this;
    }
    /**
     * <pre>
     * the "raw" version based captured on from.start until from.end
     * </pre>
     *
     * <code>string raw = 3;</code>
     * @param value The bytes for raw to set.
     * @return This builder for chaining.
     */
    public TemplateElement.Builder setRawBytes(
        ByteString value) {
      Objects.requireNonNull(value);
      // Same UTF-8 rule as cooked, so getRaw always decodes what was stored.
      checkByteStringIsUtf8(value);
      raw_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }

    // @@protoc_insertion_point(builder_scope:estree.TemplateElement)
  }

  // @@protoc_insertion_point(class_scope:estree.TemplateElement)
  private static final TemplateElement DEFAULT_INSTANCE;
  static {
    // Built in a static initializer so it exists before newBuilder or the parser need it.
    DEFAULT_INSTANCE = new TemplateElement();
  }

  public static TemplateElement getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<TemplateElement>
      PARSER = new AbstractParser<TemplateElement>() {
    @Override
    public TemplateElement parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Parsing goes through a builder so a failure can still hand back the fields read so far.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // Each failure path attaches the partial message, so callers can inspect what parsed
        // before the error.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial skips the initialization check; for this message the check is always true
      // anyway.
      return builder.buildPartial();
    }
  };

  public static Parser<TemplateElement> parser() {
    return PARSER;
  }

  @Override
  public Parser<TemplateElement> getParserForType() {
    return PARSER;
  }

  @Override
  public TemplateElement getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
