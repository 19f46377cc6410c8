/*
 * Holds one element of a template literal as an immutable protocol buffer message with three
 * fields: a boolean tail flag, an optional UTF-8 string cooked and a string raw. The nested
 * Builder collects values and records in its own bit mask which fields were assigned; buildPartial
 * copies only those fields into a new message and turns the builder's cooked bit into the
 * message's presence bit. Parsing goes through the static PARSER, which fills a fresh Builder tag
 * by tag from a CodedInputStream and attaches the partial message to any parse error. String
 * fields are held as either String or ByteString and converted on demand, with the converted form
 * cached back into the field. The serialized size and the hash code are memoized after their first
 * computation.
 */
package org.sonar.plugins.javascript.bridge.protobuf;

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

public final class TemplateElement extends GeneratedMessage implements TemplateElementOrBuilder {
  private static final long serialVersionUID = 0L;
  static {
    // Runs when the class loads and throws if the protobuf runtime on the classpath cannot serve
    // messages declared against the version recorded here.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 33,
      /* patch= */ 1,
      /* suffix= */ "",
      "TemplateElement");
  }
  /**
   * Called only by Builder.buildPartial; the superclass takes the builder's unknown fields, and
   * buildPartial0 copies the field values afterwards.
   */
  private TemplateElement(GeneratedMessage.Builder<?> builder) {
    super(builder);
  }

  /**
   * Used only for DEFAULT_INSTANCE: tail keeps its false initializer and bitField0_ stays zero, so
   * cooked reads as absent.
   */
  private TemplateElement() {
    cooked_ = "";
    raw_ = "";
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    return Estree.internal_static_TemplateElement_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return Estree.internal_static_TemplateElement_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            TemplateElement.class, Builder.class);
  }

  /**
   * Message presence bits: only 0x1 is used, meaning cooked is set; tail and raw have no presence
   * bit and count as set only when they differ from their defaults.
   */
  private int bitField0_;
  public static final int TAIL_FIELD_NUMBER = 1;
  @SuppressWarnings("serial")
  private boolean tail_ = false;
  /**
   * <code>bool tail = 1;</code>
   * @return The tail.
   */
  @java.lang.Override
  public boolean getTail() {
    return tail_;
  }

  public static final int COOKED_FIELD_NUMBER = 2;
  @SuppressWarnings("serial")
  private volatile Object cooked_ = "";
  /**
   * <code>optional string cooked = 2;</code>
   * @return Whether the cooked field is set.
   */
  @java.lang.Override
  public boolean hasCooked() {
    // Presence is kept apart from the value, so hasCooked can be true while getCooked returns an
    // empty string.
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>optional string cooked = 2;</code>
   * @return The cooked.
   */
  @java.lang.Override
  public String getCooked() {
    // A ByteString is decoded once and the String is stored back, so later calls skip the
    // decoding; the logical value does not change.
    Object ref = cooked_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      cooked_ = s;
      return s;
    }
  }
  /**
   * <code>optional string cooked = 2;</code>
   * @return The bytes for cooked.
   */
  @java.lang.Override
  public ByteString
      getCookedBytes() {
    // Reverse of getCooked: a String is encoded to UTF-8 once and the ByteString replaces it in
    // the field.
    Object ref = cooked_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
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
   * <code>string raw = 3;</code>
   * @return The raw.
   */
  @java.lang.Override
  public String getRaw() {
    // Same lazy caching as cooked, but raw has no presence bit, so an empty string and an unset
    // field look the same.
    Object ref = raw_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      raw_ = s;
      return s;
    }
  }
  /**
   * <code>string raw = 3;</code>
   * @return The bytes for raw.
   */
  @java.lang.Override
  public ByteString
      getRawBytes() {
    Object ref = raw_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      raw_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * Memo states: -1 not yet checked, 0 false, 1 true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // The message has no required fields, so the first check always stores and returns true.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // tail is written only when true and raw only when non-empty, so default values never reach
    // the wire; cooked is written whenever its presence bit is set, even when it is empty.
    if (tail_ != false) {
      output.writeBool(1, tail_);
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      GeneratedMessage.writeString(output, 2, cooked_);
    }
    if (!GeneratedMessage.isStringEmpty(raw_)) {
      GeneratedMessage.writeString(output, 3, raw_);
    }
    // Unknown fields kept from parsing are written after the known ones, so a parse-and-write
    // round trip keeps them.
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize starts at -1; caching the size holds because the message never changes after
    // construction.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    // Example: tail true adds 2 bytes (tag 8 plus the value byte), and raw "ab" adds 4 (tag,
    // length 2, two bytes), so with cooked absent and no unknown fields the size is 6.
    if (tail_ != false) {
      size += CodedOutputStream
        .computeBoolSize(1, tail_);
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      size += GeneratedMessage.computeStringSize(2, cooked_);
    }
    if (!GeneratedMessage.isStringEmpty(raw_)) {
      size += GeneratedMessage.computeStringSize(3, raw_);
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
    // Objects of any other type go to the superclass comparison.
    if (!(obj instanceof TemplateElement)) {
      return super.equals(obj);
    }
    TemplateElement other = (TemplateElement) obj;

    if (getTail()
        != other.getTail()) return false;
    // Presence is compared before value, so an absent cooked never equals a present empty cooked.
    if (hasCooked() != other.hasCooked()) return false;
    if (hasCooked()) {
      if (!getCooked()
          .equals(other.getCooked())) return false;
    }
    // raw has no presence, so an unset raw and an empty raw compare as equal.
    if (!getRaw()
        .equals(other.getRaw())) return false;
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero means the hash has not been computed yet, so a hash that really comes out as zero is
    // computed again on each call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Mixes in the descriptor, then each field number and value with a different prime; cooked is
    // included only when present, in line with equals.
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + TAIL_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashBoolean(
        getTail());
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

  /**
   * Every parseFrom overload hands off to PARSER; the byte-based forms report malformed data as
   * InvalidProtocolBufferException.
   */
  public static TemplateElement parseFrom(java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static TemplateElement parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static TemplateElement parseFrom(ByteString data)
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
  /**
   * Stream forms go through parseWithIOException, so a read failure reaches the caller as
   * IOException.
   */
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

  /**
   * The delimited form reads a varint length prefix first and then exactly that many bytes, so
   * several messages can be read in turn from one stream.
   */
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
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // DEFAULT_INSTANCE.toBuilder returns a plain new Builder, so the new builder starts with all
    // defaults.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(TemplateElement prototype) {
    // Only the prototype's non-default or present fields are copied, following the rules in
    // mergeFrom.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance is skipped because merging it would copy nothing.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // The parent is told about changes through onChanged, which matters when this builder is
    // nested in another builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Mutable counterpart of the message; its bitField0_ uses its own bits, 0x1 for tail, 0x2 for
   * cooked and 0x4 for raw, which buildPartial0 maps onto the message.
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:TemplateElement)
      TemplateElementOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return Estree.internal_static_TemplateElement_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return Estree.internal_static_TemplateElement_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              TemplateElement.class, Builder.class);
    }

    // Construct using TemplateElement.newBuilder()
    private Builder() {

    }

    private Builder(
        BuilderParent parent) {
      super(parent);
    }

    @Override
    public Builder clear() {
      super.clear();
      // Clears every assignment bit together with the values, so a later buildPartial skips
      // buildPartial0 and yields defaults.
      bitField0_ = 0;
      tail_ = false;
      cooked_ = "";
      raw_ = "";
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return Estree.internal_static_TemplateElement_descriptor;
    }

    @Override
    public TemplateElement getDefaultInstanceForType() {
      return TemplateElement.getDefaultInstance();
    }

    @Override
    public TemplateElement build() {
      TemplateElement result = buildPartial();
      // The message's isInitialized always returns true, so this exception is never thrown for
      // this type.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public TemplateElement buildPartial() {
      TemplateElement result = new TemplateElement(this);
      // When no bit is set, the result keeps the field initializers of the private constructor,
      // which are all defaults.
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    /**
     * Example: builder bits 0x6 (cooked and raw assigned) copy cooked_ and raw_, leave tail false,
     * and set message bit 0x1, so the result reports hasCooked true.
     */
    private void buildPartial0(TemplateElement result) {
      int from_bitField0_ = bitField0_;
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
      result.bitField0_ |= to_bitField0_;
    }

    @Override
    public Builder mergeFrom(Message other) {
      // Other message types fall back to the superclass merge, which works field by field through
      // descriptors.
      if (other instanceof TemplateElement) {
        return mergeFrom((TemplateElement)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(TemplateElement other) {
      if (other == TemplateElement.getDefaultInstance()) return this;
      // Only non-default values from other overwrite this builder: a false tail or an empty raw
      // leaves the current values, while a present cooked overwrites even when it is empty.
      if (other.getTail() != false) {
        setTail(other.getTail());
      }
      if (other.hasCooked()) {
        // The field object is copied as it is, String or ByteString, with no conversion.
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
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // A null registry is rejected at once, before any input is read.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // A tag is the field number shifted left by 3, OR the wire type: 8 is field 1 as a
          // varint, 18 is field 2 and 26 is field 3, both length-delimited; 0 means end of input.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 8: {
              tail_ = input.readBool();
              bitField0_ |= 0x00000001;
              break;
            } // case 8
            case 18: {
              // readStringRequireUtf8 fails on bytes that are not valid UTF-8, which makes the
              // whole parse fail.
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
              // Unrecognized tags are kept as unknown fields; a false return means an end-group
              // tag closed this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // An IOException wrapped inside the protobuf exception is rethrown as a plain IOException.
        throw e.unwrapIOException();
      } finally {
        // Runs even when parsing fails partway, because fields may already have changed and the
        // parent must still be told.
        onChanged();
      } // finally
      return this;
    }
    private int bitField0_;

    private boolean tail_ ;
    /**
     * <code>bool tail = 1;</code>
     * @return The tail.
     */
    @java.lang.Override
    public boolean getTail() {
      return tail_;
    }
    /**
     * <code>bool tail = 1;</code>
     * @param value The tail to set.
     * @return This builder for chaining.
     */
    public Builder setTail(boolean value) {

      // setTail(false) still sets the assignment bit, but the built message leaves a false tail
      // off the wire.
      tail_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>bool tail = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearTail() {
      bitField0_ = (bitField0_ & ~0x00000001);
      tail_ = false;
      onChanged();
      return this;
    }

    /**
     * Same String-or-ByteString storage as the message field, not volatile because a builder is
     * not shared across threads by these methods.
     */
    private Object cooked_ = "";
    /**
     * <code>optional string cooked = 2;</code>
     * @return Whether the cooked field is set.
     */
    public boolean hasCooked() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>optional string cooked = 2;</code>
     * @return The cooked.
     */
    public String getCooked() {
      Object ref = cooked_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        cooked_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string cooked = 2;</code>
     * @return The bytes for cooked.
     */
    public ByteString
        getCookedBytes() {
      Object ref = cooked_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        cooked_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string cooked = 2;</code>
     * @param value The cooked to set.
     * @return This builder for chaining.
     */
    public Builder setCooked(
        String value) {
      // Null is rejected; clearCooked is the way to remove the value.
      if (value == null) { throw new NullPointerException(); }
      cooked_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>optional string cooked = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearCooked() {
      // Resets the value to the default instance's empty cooked and drops the bit, so hasCooked
      // turns false.
      cooked_ = getDefaultInstance().getCooked();
      bitField0_ = (bitField0_ & ~0x00000002);
      onChanged();
      return this;
    }
    /**
     * <code>optional string cooked = 2;</code>
     * @param value The bytes for cooked to set.
     * @return This builder for chaining.
     */
    public Builder setCookedBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Bytes that are not valid UTF-8 are rejected before they are stored, keeping the string
      // field decodable.
      checkByteStringIsUtf8(value);
      cooked_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }

    private Object raw_ = "";
    /**
     * <code>string raw = 3;</code>
     * @return The raw.
     */
    public String getRaw() {
      Object ref = raw_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        raw_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string raw = 3;</code>
     * @return The bytes for raw.
     */
    public ByteString
        getRawBytes() {
      Object ref = raw_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        raw_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string raw = 3;</code>
     * @param value The raw to set.
     * @return This builder for chaining.
     */
    public Builder setRaw(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      raw_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>string raw = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearRaw() {
      // Resets raw to the default empty string; because raw has no message presence, this builds
      // the same message as never setting it.
      raw_ = getDefaultInstance().getRaw();
      bitField0_ = (bitField0_ & ~0x00000004);
      onChanged();
      return this;
    }
    /**
     * <code>string raw = 3;</code>
     * @param value The bytes for raw to set.
     * @return This builder for chaining.
     */
    public Builder setRawBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      raw_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
  }

  // @@protoc_insertion_point(class_scope:TemplateElement)
  private static final TemplateElement DEFAULT_INSTANCE;
  static {
    // Built with the no-argument constructor: every field at its default and no presence bits set.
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
      // Each parse uses a fresh builder, so no state carries over between calls.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // The partly filled message is attached to the exception, so callers can see what was read
        // before the failure.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        // An uninitialized-message error is converted to the parser's checked exception type,
        // again carrying the partial message.
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial is used instead of build, so no initialization check runs here.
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
