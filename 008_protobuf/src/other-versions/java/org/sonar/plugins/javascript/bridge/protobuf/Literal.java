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
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * <pre>
 * A literal token. Can be a string, a boolean, a null, a numeric token
 * (either a DecimalLiteral, a HexIntegerLiteral or an OctalIntegerLiteral),
 * a template element, a RegularExpressionLiteral or a BigIntLiteral.
 * </pre>
 *
 * Protobuf type {@code Literal}
 */
public final class Literal extends GeneratedMessage implements LiteralOrBuilder {
  private static final long serialVersionUID = 0L;
  private int bitField0_;

  static {
    // Fails class loading when the protobuf runtime on the classpath is older than the 4.33.1
    // gencode this class was built against.
    RuntimeVersion.validateProtobufGencodeVersion(
        RuntimeVersion.RuntimeDomain.PUBLIC,
        /* major= */ 4,
        /* minor= */ 33,
        /* patch= */ 1,
        /* suffix= */ "",
        "Literal"
    );
  }

  // Use Literal.newBuilder() to construct.
  private Literal(GeneratedMessage.Builder<?> builder) {
    super(builder);
  }

  /**
   * Used only for DEFAULT_INSTANCE; every string starts empty, with all presence bits clear and no
   * oneof set.
   */
  private Literal() {
    raw_ = "";
    bigint_ = "";
    pattern_ = "";
    flags_ = "";
  }

  public static final Descriptors.Descriptor getDescriptor() {
    return org.sonar.plugins.javascript.bridge.protobuf.Estree.internal_static_Literal_descriptor;
  }

  @Override
  protected FieldAccessorTable internalGetFieldAccessorTable() {
    return org.sonar.plugins.javascript.bridge.protobuf.Estree.internal_static_Literal_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            Literal.class,
            Literal.Builder.class
    );
  }

  private int valueCase_ = 0;
  @SuppressWarnings("serial")
  private Object value_;
  public enum ValueCase
      implements Internal.EnumLite,
          AbstractMessageLite.InternalOneOfEnum {
    VALUESTRING(5),
    VALUEBOOLEAN(6),
    VALUENUMBER(7),
    VALUE_NOT_SET(0);
    private final int value;
    private ValueCase(int value) {
      this.value = value;
    }
    /**
     * @param value The number of the enum to look for.
     * @return The enum associated with the given number.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static ValueCase valueOf(int value) {
      return forNumber(value);
    }

    /**
     * Returns null for unknown numbers, so getValueCase() yields null only if valueCase_ holds a
     * value outside 0, 5, 6 and 7.
     */
    public static ValueCase forNumber(int value) {
      switch (value) {
        case 5: return VALUESTRING;
        case 6: return VALUEBOOLEAN;
        case 7: return VALUENUMBER;
        case 0: return VALUE_NOT_SET;
        default: return null;
      }
    }
    @Override
    public int getNumber() {
      return this.value;
    }
  };

  public ValueCase
  getValueCase() {
    return ValueCase.forNumber(
        valueCase_);
  }

  public static final int RAW_FIELD_NUMBER = 1;
  @SuppressWarnings("serial")
  private volatile Object raw_ = "";
  /**
   * <pre>
   * The raw value of the literal retrieved directly from the source.
   * The value of the raw field must be the same of the value field whenever the conversion from the raw field is supported.
   * For example,  suppose that 'str' is a variable that has the value "a string", then the value of the raw token is '"a string"'
   * </pre>
   *
   * <code>string raw = 1;</code>
   * @return The raw.
   */
  @Override
  public String getRaw() {
    // Strings are held as String or as ByteString and converted lazily on first access, then
    // cached in place. The field is volatile, so a racing thread sees either form, and both decode
    // to the same text.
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
   * <pre>
   * The raw value of the literal retrieved directly from the source.
   * The value of the raw field must be the same of the value field whenever the conversion from the raw field is supported.
   * For example,  suppose that 'str' is a variable that has the value "a string", then the value of the raw token is '"a string"'
   * </pre>
   *
   * <code>string raw = 1;</code>
   * @return The bytes for raw.
   */
  @Override
  public ByteString
      getRawBytes() {
    // Caches the UTF-8 encoding so later serialization does not encode again.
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

  public static final int BIGINT_FIELD_NUMBER = 2;
  @SuppressWarnings("serial")
  private volatile Object bigint_ = "";
  /**
   * <pre>
   * If `value` is a `bigint`, it contains the decimal formatted representation of the literal.
   * The bigint is not an official ECMAScript notation type but semantically similar to number notation.
   * The value of the `bigint` field must correspond to the value of the `raw` field whenever the conversion is supported.
   * </pre>
   *
   * <code>optional string bigint = 2;</code>
   * @return Whether the bigint field is set.
   */
  @Override
  public boolean hasBigint() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <pre>
   * If `value` is a `bigint`, it contains the decimal formatted representation of the literal.
   * The bigint is not an official ECMAScript notation type but semantically similar to number notation.
   * The value of the `bigint` field must correspond to the value of the `raw` field whenever the conversion is supported.
   * </pre>
   *
   * <code>optional string bigint = 2;</code>
   * @return The bigint.
   */
  @Override
  public String getBigint() {
    Object ref = bigint_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      bigint_ = s;
      return s;
    }
  }
  /**
   * <pre>
   * If `value` is a `bigint`, it contains the decimal formatted representation of the literal.
   * The bigint is not an official ECMAScript notation type but semantically similar to number notation.
   * The value of the `bigint` field must correspond to the value of the `raw` field whenever the conversion is supported.
   * </pre>
   *
   * <code>optional string bigint = 2;</code>
   * @return The bytes for bigint.
   */
  @Override
  public ByteString
      getBigintBytes() {
    Object ref = bigint_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      bigint_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int PATTERN_FIELD_NUMBER = 3;
  @SuppressWarnings("serial")
  private volatile Object pattern_ = "";
  /**
   * <pre>
   * If `value` is a `RegExp`, it contains the pattern of the regular expression.
   * If `raw` field is known, then this value must correspond to the value of `raw` without the starting and ending backslashes.
   * </pre>
   *
   * <code>optional string pattern = 3;</code>
   * @return Whether the pattern field is set.
   */
  @Override
  public boolean hasPattern() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <pre>
   * If `value` is a `RegExp`, it contains the pattern of the regular expression.
   * If `raw` field is known, then this value must correspond to the value of `raw` without the starting and ending backslashes.
   * </pre>
   *
   * <code>optional string pattern = 3;</code>
   * @return The pattern.
   */
  @Override
  public String getPattern() {
    Object ref = pattern_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      pattern_ = s;
      return s;
    }
  }
  /**
   * <pre>
   * If `value` is a `RegExp`, it contains the pattern of the regular expression.
   * If `raw` field is known, then this value must correspond to the value of `raw` without the starting and ending backslashes.
   * </pre>
   *
   * <code>optional string pattern = 3;</code>
   * @return The bytes for pattern.
   */
  @Override
  public ByteString
      getPatternBytes() {
    Object ref = pattern_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      pattern_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int FLAGS_FIELD_NUMBER = 4;
  @SuppressWarnings("serial")
  private volatile Object flags_ = "";
  /**
   * <pre>
   * If 'value' is a `RegExp`, it contains the flags of the regular expression.
   * If `raw` field is known, then this value must correspond to the value of `raw` before the ending backslash.
   * </pre>
   *
   * <code>optional string flags = 4;</code>
   * @return Whether the flags field is set.
   */
  @Override
  public boolean hasFlags() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <pre>
   * If 'value' is a `RegExp`, it contains the flags of the regular expression.
   * If `raw` field is known, then this value must correspond to the value of `raw` before the ending backslash.
   * </pre>
   *
   * <code>optional string flags = 4;</code>
   * @return The flags.
   */
  @Override
  public String getFlags() {
    Object ref = flags_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      flags_ = s;
      return s;
    }
  }
  /**
   * <pre>
   * If 'value' is a `RegExp`, it contains the flags of the regular expression.
   * If `raw` field is known, then this value must correspond to the value of `raw` before the ending backslash.
   * </pre>
   *
   * <code>optional string flags = 4;</code>
   * @return The bytes for flags.
   */
  @Override
  public ByteString
      getFlagsBytes() {
    Object ref = flags_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      flags_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int VALUESTRING_FIELD_NUMBER = 5;
  /**
   * <pre>
   * If value is a `string`, the field `value` has it.
   * </pre>
   *
   * <code>string valueString = 5;</code>
   * @return Whether the valueString field is set.
   */
  public boolean hasValueString() {
    return valueCase_ == 5;
  }
  /**
   * <pre>
   * If value is a `string`, the field `value` has it.
   * </pre>
   *
   * <code>string valueString = 5;</code>
   * @return The valueString.
   */
  public String getValueString() {
    // When another oneof case is active this returns "" and leaves value_ untouched; the cache
    // write is guarded for the same reason.
    Object ref = "";
    if (valueCase_ == 5) {
      ref = value_;
    }
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      if (valueCase_ == 5) {
        value_ = s;
      }
      return s;
    }
  }
  /**
   * <pre>
   * If value is a `string`, the field `value` has it.
   * </pre>
   *
   * <code>string valueString = 5;</code>
   * @return The bytes for valueString.
   */
  public ByteString
      getValueStringBytes() {
    Object ref = "";
    if (valueCase_ == 5) {
      ref = value_;
    }
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      if (valueCase_ == 5) {
        value_ = b;
      }
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int VALUEBOOLEAN_FIELD_NUMBER = 6;
  /**
   * <pre>
   * If value is a `boolean`, the field `valueBoolean` has it.
   * </pre>
   *
   * <code>bool valueBoolean = 6;</code>
   * @return Whether the valueBoolean field is set.
   */
  @Override
  public boolean hasValueBoolean() {
    return valueCase_ == 6;
  }
  /**
   * <pre>
   * If value is a `boolean`, the field `valueBoolean` has it.
   * </pre>
   *
   * <code>bool valueBoolean = 6;</code>
   * @return The valueBoolean.
   */
  @Override
  public boolean getValueBoolean() {
    // Returns false when another case is active, so getValueBoolean() alone cannot tell an
    // explicit false from unset; use hasValueBoolean().
    if (valueCase_ == 6) {
      return (Boolean) value_;
    }
    return false;
  }

  public static final int VALUENUMBER_FIELD_NUMBER = 7;
  /**
   * <pre>
   * If value is a number, the field `valueNumber` has it.
   * </pre>
   *
   * <code>int32 valueNumber = 7;</code>
   * @return Whether the valueNumber field is set.
   */
  @Override
  public boolean hasValueNumber() {
    return valueCase_ == 7;
  }
  /**
   * <pre>
   * If value is a number, the field `valueNumber` has it.
   * </pre>
   *
   * <code>int32 valueNumber = 7;</code>
   * @return The valueNumber.
   */
  @Override
  public int getValueNumber() {
    // Returns 0 when the case is not 7; check hasValueNumber() to tell a literal 0 from unset.
    if (valueCase_ == 7) {
      return (Integer) value_;
    }
    return 0;
  }

  /**
   * Caches the result: -1 not computed, 0 false, 1 true. With no required fields the answer is
   * always true.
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
    // Raw uses implicit presence, so an empty string is not written; the other three strings are
    // written whenever their bit is set, even when empty.
    if (!GeneratedMessage.isStringEmpty(raw_)) {
      GeneratedMessage.writeString(output, 1, raw_);
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      GeneratedMessage.writeString(output, 2, bigint_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      GeneratedMessage.writeString(output, 3, pattern_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      GeneratedMessage.writeString(output, 4, flags_);
    }
    // At most one of the three value cases is written, chosen by valueCase_.
    if (valueCase_ == 5) {
      GeneratedMessage.writeString(output, 5, value_);
    }
    if (valueCase_ == 6) {
      output.writeBool(
          6, (boolean)((Boolean) value_));
    }
    if (valueCase_ == 7) {
      output.writeInt32(
          7, (int)((Integer) value_));
    }
    // Unknown fields go last, so a round trip keeps fields added by newer schemas.
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first call; the message is immutable, so the cached size stays
    // valid.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (!GeneratedMessage.isStringEmpty(raw_)) {
      size += GeneratedMessage.computeStringSize(1, raw_);
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      size += GeneratedMessage.computeStringSize(2, bigint_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += GeneratedMessage.computeStringSize(3, pattern_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += GeneratedMessage.computeStringSize(4, flags_);
    }
    if (valueCase_ == 5) {
      size += GeneratedMessage.computeStringSize(5, value_);
    }
    if (valueCase_ == 6) {
      size += CodedOutputStream
        .computeBoolSize(
            6, (boolean)((Boolean) value_));
    }
    if (valueCase_ == 7) {
      size += CodedOutputStream
        .computeInt32Size(
            7, (int)((Integer) value_));
    }
    size += getUnknownFields().getSerializedSize();
    // writeTo relies on this size for length-prefixed output, so both methods must test the same
    // conditions in the same order.
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof Literal)) {
      return super.equals(obj);
    }
    Literal other = (Literal) obj;

    if (!getRaw()
        .equals(other.getRaw())) return false;
    if (hasBigint() != other.hasBigint()) return false;
    if (hasBigint()) {
      if (!getBigint()
          .equals(other.getBigint())) return false;
    }
    if (hasPattern() != other.hasPattern()) return false;
    if (hasPattern()) {
      if (!getPattern()
          .equals(other.getPattern())) return false;
    }
    if (hasFlags() != other.hasFlags()) return false;
    if (hasFlags()) {
      if (!getFlags()
          .equals(other.getFlags())) return false;
    }
    // Case must match before values are compared, so valueString "" and an unset value are not
    // equal even though both getters return "".
    if (!getValueCase().equals(other.getValueCase())) return false;
    switch (valueCase_) {
      case 5:
        if (!getValueString()
            .equals(other.getValueString())) return false;
        break;
      case 6:
        if (getValueBoolean()
            != other.getValueBoolean()) return false;
        break;
      case 7:
        if (getValueNumber()
            != other.getValueNumber()) return false;
        break;
      case 0:
      default:
    }
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // A hash of 0 is treated as not yet computed, so a message whose hash really is 0 is
    // recomputed on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // The descriptor is mixed in so messages of other types with the same field values hash
    // differently.
    hash = (19 * hash) + getDescriptor().hashCode();
    // Each field adds its number and then its value, and only when present, mirroring equals so
    // equal messages hash alike.
    hash = (37 * hash) + RAW_FIELD_NUMBER;
    hash = (53 * hash) + getRaw().hashCode();
    if (hasBigint()) {
      hash = (37 * hash) + BIGINT_FIELD_NUMBER;
      hash = (53 * hash) + getBigint().hashCode();
    }
    if (hasPattern()) {
      hash = (37 * hash) + PATTERN_FIELD_NUMBER;
      hash = (53 * hash) + getPattern().hashCode();
    }
    if (hasFlags()) {
      hash = (37 * hash) + FLAGS_FIELD_NUMBER;
      hash = (53 * hash) + getFlags().hashCode();
    }
    switch (valueCase_) {
      case 5:
        hash = (37 * hash) + VALUESTRING_FIELD_NUMBER;
        hash = (53 * hash) + getValueString().hashCode();
        break;
      case 6:
        hash = (37 * hash) + VALUEBOOLEAN_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashBoolean(
            getValueBoolean());
        break;
      case 7:
        hash = (37 * hash) + VALUENUMBER_FIELD_NUMBER;
        hash = (53 * hash) + getValueNumber();
        break;
      case 0:
      default:
    }
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static Literal parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static Literal parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static Literal parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static Literal parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static Literal parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static Literal parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static Literal parseFrom(java.io.InputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static Literal parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  public static Literal parseDelimitedFrom(java.io.InputStream input)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static Literal parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static Literal parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static Literal parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Builders start from an empty state, and toBuilder on the default instance skips the merge
    // because it would add nothing.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(Literal prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      AbstractMessage.BuilderParent parent) {
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * <pre>
   * A literal token. Can be a string, a boolean, a null, a numeric token
   * (either a DecimalLiteral, a HexIntegerLiteral or an OctalIntegerLiteral),
   * a template element, a RegularExpressionLiteral or a BigIntLiteral.
   * </pre>
   *
   * Protobuf type {@code Literal}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:Literal)
      org.sonar.plugins.javascript.bridge.protobuf.LiteralOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return org.sonar.plugins.javascript.bridge.protobuf.Estree.internal_static_Literal_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return org.sonar.plugins.javascript.bridge.protobuf.Estree.internal_static_Literal_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              Literal.class,
              Builder.class
      );
    }

    // Construct using Literal.newBuilder()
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
      raw_ = "";
      bigint_ = "";
      pattern_ = "";
      flags_ = "";
      valueCase_ = 0;
      value_ = null;
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return org.sonar.plugins.javascript.bridge.protobuf.Estree.internal_static_Literal_descriptor;
    }

    @Override
    public Literal getDefaultInstanceForType() {
      return Literal.getDefaultInstance();
    }

    @Override
    public Literal build() {
      // This never throws here because isInitialized always returns true, so build() and
      // buildPartial() return the same result.
      Literal result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public Literal buildPartial() {
      Literal result = new Literal(this);
      // Skipping buildPartial0 when no bit is set is sound because every field it copies is
      // guarded by a bit; the oneof is copied unconditionally on the next line since it has no
      // bit.
      if (bitField0_ != 0) { buildPartial0(result); }
      buildPartialOneofs(result);
      onBuilt();
      return result;
    }

    /**
     * The builder and the message use different presence bits: builder 0x1 raw, 0x2 bigint, 0x4
     * pattern, 0x8 flags; the message has no bit for raw, so bigint maps to 0x1, pattern to 0x2,
     * flags to 0x4. Renumbering one side without the other makes hasX() report the wrong field
     * after build().
     */
    private void buildPartial0(Literal result) {
      int from_bitField0_ = bitField0_;
      // Raw is copied only when its builder bit is set; otherwise the message keeps the empty
      // string from its constructor, which is also raw's wire default.
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.raw_ = raw_;
      }
      // Collects the message-side bits so they are OR-ed into result.bitField0_ in one step below.
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.bigint_ = bigint_;
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.pattern_ = pattern_;
        to_bitField0_ |= 0x00000002;
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        result.flags_ = flags_;
        to_bitField0_ |= 0x00000004;
      }
      result.bitField0_ |= to_bitField0_;
    }

    /**
     * The oneof value object is shared rather than copied; this is fine for String, ByteString,
     * Boolean and Integer, the only kinds stored here, because they are immutable.
     */
    private void buildPartialOneofs(Literal result) {
      result.valueCase_ = valueCase_;
      result.value_ = this.value_;
    }

    @Override
    public Builder mergeFrom(Message other) {
      if (other instanceof Literal) {
        return mergeFrom((Literal)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    /**
     * Merging the default instance is a no-op, so it returns early without calling onChanged().
     */
    public Builder mergeFrom(Literal other) {
      if (other == Literal.getDefaultInstance()) return this;
      // Raw has proto3 implicit presence, so an empty raw in the other message counts as unset and
      // never overwrites a non-empty raw here.
      if (!other.getRaw().isEmpty()) {
        raw_ = other.raw_;
        bitField0_ |= 0x00000001;
        onChanged();
      }
      if (other.hasBigint()) {
        bigint_ = other.bigint_;
        bitField0_ |= 0x00000002;
        onChanged();
      }
      if (other.hasPattern()) {
        pattern_ = other.pattern_;
        bitField0_ |= 0x00000004;
        onChanged();
      }
      if (other.hasFlags()) {
        flags_ = other.flags_;
        bitField0_ |= 0x00000008;
        onChanged();
      }
      // Only one oneof member survives a merge: a set case in other replaces whatever case this
      // builder held, while VALUE_NOT_SET leaves it alone.
      switch (other.getValueCase()) {
        // The string case copies value_ as stored, which may be a String or a ByteString, so no
        // UTF-8 conversion is forced during the merge.
        case VALUESTRING: {
          valueCase_ = 5;
          value_ = other.value_;
          onChanged();
          break;
        }
        case VALUEBOOLEAN: {
          setValueBoolean(other.getValueBoolean());
          break;
        }
        case VALUENUMBER: {
          setValueNumber(other.getValueNumber());
          break;
        }
        case VALUE_NOT_SET: {
          break;
        }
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
      // A null registry is rejected up front even though this message declares no extensions, so
      // callers must pass ExtensionRegistryLite.getEmptyRegistry() rather than null.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // A tag is (field number << 3) | wire type: raw 1<<3|2 = 10, bigint 18, pattern 26,
          // flags 34, valueString 42, and the varint fields valueBoolean 6<<3|0 = 48 and
          // valueNumber 56. A tag of 0 marks end of input.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 10: {
              // readStringRequireUtf8 rejects malformed UTF-8 while parsing, so the lazy getters
              // below never meet invalid bytes from the wire.
              raw_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            case 18: {
              bigint_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000002;
              break;
            } // case 18
            case 26: {
              pattern_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000004;
              break;
            } // case 26
            case 34: {
              flags_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000008;
              break;
            } // case 34
            // When several oneof members appear on the wire, the last one read wins because each
            // case overwrites both valueCase_ and value_.
            case 42: {
              String s = input.readStringRequireUtf8();
              valueCase_ = 5;
              value_ = s;
              break;
            } // case 42
            case 48: {
              value_ = input.readBool();
              valueCase_ = 6;
              break;
            } // case 48
            case 56: {
              value_ = input.readInt32();
              valueCase_ = 7;
              break;
            } // case 56
            // Fields this version does not know are kept as unknown fields and written back by
            // writeTo; parseUnknownField returns false only at an end-group tag, which ends this
            // message.
            default: {
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // Unwraps an IOException that the stream wrapped in InvalidProtocolBufferException so
        // callers see the original I/O failure.
        throw e.unwrapIOException();
      } finally {
        // Runs even when parsing fails, so fields read before the error are still reported to any
        // parent builder.
        onChanged();
      } // finally
      return this;
    }
    private int valueCase_ = 0;
    private Object value_;
    public ValueCase
        getValueCase() {
      return ValueCase.forNumber(
          valueCase_);
    }

    /**
     * Clears whichever oneof member is set, unlike clearValueString and the others, which act only
     * on their own case.
     */
    public Builder clearValue() {
      valueCase_ = 0;
      value_ = null;
      onChanged();
      return this;
    }

    private int bitField0_;

    private Object raw_ = "";
    /**
     * <pre>
     * The raw value of the literal retrieved directly from the source.
     * The value of the raw field must be the same of the value field whenever the conversion from the raw field is supported.
     * For example,  suppose that 'str' is a variable that has the value "a string", then the value of the raw token is '"a string"'
     * </pre>
     *
     * <code>string raw = 1;</code>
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
     * <pre>
     * The raw value of the literal retrieved directly from the source.
     * The value of the raw field must be the same of the value field whenever the conversion from the raw field is supported.
     * For example,  suppose that 'str' is a variable that has the value "a string", then the value of the raw token is '"a string"'
     * </pre>
     *
     * <code>string raw = 1;</code>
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
     * The raw value of the literal retrieved directly from the source.
     * The value of the raw field must be the same of the value field whenever the conversion from the raw field is supported.
     * For example,  suppose that 'str' is a variable that has the value "a string", then the value of the raw token is '"a string"'
     * </pre>
     *
     * <code>string raw = 1;</code>
     * @param value The raw to set.
     * @return This builder for chaining.
     */
    public Builder setRaw(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      raw_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * The raw value of the literal retrieved directly from the source.
     * The value of the raw field must be the same of the value field whenever the conversion from the raw field is supported.
     * For example,  suppose that 'str' is a variable that has the value "a string", then the value of the raw token is '"a string"'
     * </pre>
     *
     * <code>string raw = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearRaw() {
      // Resets to the default's value, the empty string, and clears the bit, so buildPartial0
      // leaves the message's raw at its default.
      raw_ = getDefaultInstance().getRaw();
      bitField0_ = (bitField0_ & ~0x00000001);
      onChanged();
      return this;
    }
    /**
     * <pre>
     * The raw value of the literal retrieved directly from the source.
     * The value of the raw field must be the same of the value field whenever the conversion from the raw field is supported.
     * For example,  suppose that 'str' is a variable that has the value "a string", then the value of the raw token is '"a string"'
     * </pre>
     *
     * <code>string raw = 1;</code>
     * @param value The bytes for raw to set.
     * @return This builder for chaining.
     */
    public Builder setRawBytes(
        ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      // Byte setters reject invalid UTF-8 now, so the lazy toStringUtf8 conversions never see
      // malformed input.
      checkByteStringIsUtf8(value);
      raw_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }

    private Object bigint_ = "";
    /**
     * <pre>
     * If `value` is a `bigint`, it contains the decimal formatted representation of the literal.
     * The bigint is not an official ECMAScript notation type but semantically similar to number notation.
     * The value of the `bigint` field must correspond to the value of the `raw` field whenever the conversion is supported.
     * </pre>
     *
     * <code>optional string bigint = 2;</code>
     * @return Whether the bigint field is set.
     */
    public boolean hasBigint() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <pre>
     * If `value` is a `bigint`, it contains the decimal formatted representation of the literal.
     * The bigint is not an official ECMAScript notation type but semantically similar to number notation.
     * The value of the `bigint` field must correspond to the value of the `raw` field whenever the conversion is supported.
     * </pre>
     *
     * <code>optional string bigint = 2;</code>
     * @return The bigint.
     */
    public String getBigint() {
      Object ref = bigint_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        bigint_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <pre>
     * If `value` is a `bigint`, it contains the decimal formatted representation of the literal.
     * The bigint is not an official ECMAScript notation type but semantically similar to number notation.
     * The value of the `bigint` field must correspond to the value of the `raw` field whenever the conversion is supported.
     * </pre>
     *
     * <code>optional string bigint = 2;</code>
     * @return The bytes for bigint.
     */
    public ByteString
        getBigintBytes() {
      Object ref = bigint_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        bigint_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <pre>
     * If `value` is a `bigint`, it contains the decimal formatted representation of the literal.
     * The bigint is not an official ECMAScript notation type but semantically similar to number notation.
     * The value of the `bigint` field must correspond to the value of the `raw` field whenever the conversion is supported.
     * </pre>
     *
     * <code>optional string bigint = 2;</code>
     * @param value The bigint to set.
     * @return This builder for chaining.
     */
    public Builder setBigint(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      bigint_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * If `value` is a `bigint`, it contains the decimal formatted representation of the literal.
     * The bigint is not an official ECMAScript notation type but semantically similar to number notation.
     * The value of the `bigint` field must correspond to the value of the `raw` field whenever the conversion is supported.
     * </pre>
     *
     * <code>optional string bigint = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearBigint() {
      bigint_ = getDefaultInstance().getBigint();
      bitField0_ = (bitField0_ & ~0x00000002);
      onChanged();
      return this;
    }
    /**
     * <pre>
     * If `value` is a `bigint`, it contains the decimal formatted representation of the literal.
     * The bigint is not an official ECMAScript notation type but semantically similar to number notation.
     * The value of the `bigint` field must correspond to the value of the `raw` field whenever the conversion is supported.
     * </pre>
     *
     * <code>optional string bigint = 2;</code>
     * @param value The bytes for bigint to set.
     * @return This builder for chaining.
     */
    public Builder setBigintBytes(
        ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      checkByteStringIsUtf8(value);
      bigint_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }

    private Object pattern_ = "";
    /**
     * <pre>
     * If `value` is a `RegExp`, it contains the pattern of the regular expression.
     * If `raw` field is known, then this value must correspond to the value of `raw` without the starting and ending backslashes.
     * </pre>
     *
     * <code>optional string pattern = 3;</code>
     * @return Whether the pattern field is set.
     */
    public boolean hasPattern() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <pre>
     * If `value` is a `RegExp`, it contains the pattern of the regular expression.
     * If `raw` field is known, then this value must correspond to the value of `raw` without the starting and ending backslashes.
     * </pre>
     *
     * <code>optional string pattern = 3;</code>
     * @return The pattern.
     */
    public String getPattern() {
      Object ref = pattern_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        pattern_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <pre>
     * If `value` is a `RegExp`, it contains the pattern of the regular expression.
     * If `raw` field is known, then this value must correspond to the value of `raw` without the starting and ending backslashes.
     * </pre>
     *
     * <code>optional string pattern = 3;</code>
     * @return The bytes for pattern.
     */
    public ByteString
        getPatternBytes() {
      Object ref = pattern_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        pattern_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <pre>
     * If `value` is a `RegExp`, it contains the pattern of the regular expression.
     * If `raw` field is known, then this value must correspond to the value of `raw` without the starting and ending backslashes.
     * </pre>
     *
     * <code>optional string pattern = 3;</code>
     * @param value The pattern to set.
     * @return This builder for chaining.
     */
    public Builder setPattern(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      pattern_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * If `value` is a `RegExp`, it contains the pattern of the regular expression.
     * If `raw` field is known, then this value must correspond to the value of `raw` without the starting and ending backslashes.
     * </pre>
     *
     * <code>optional string pattern = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearPattern() {
      pattern_ = getDefaultInstance().getPattern();
      bitField0_ = (bitField0_ & ~0x00000004);
      onChanged();
      return this;
    }
    /**
     * <pre>
     * If `value` is a `RegExp`, it contains the pattern of the regular expression.
     * If `raw` field is known, then this value must correspond to the value of `raw` without the starting and ending backslashes.
     * </pre>
     *
     * <code>optional string pattern = 3;</code>
     * @param value The bytes for pattern to set.
     * @return This builder for chaining.
     */
    public Builder setPatternBytes(
        ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      checkByteStringIsUtf8(value);
      pattern_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }

    private Object flags_ = "";
    /**
     * <pre>
     * If 'value' is a `RegExp`, it contains the flags of the regular expression.
     * If `raw` field is known, then this value must correspond to the value of `raw` before the ending backslash.
     * </pre>
     *
     * <code>optional string flags = 4;</code>
     * @return Whether the flags field is set.
     */
    public boolean hasFlags() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <pre>
     * If 'value' is a `RegExp`, it contains the flags of the regular expression.
     * If `raw` field is known, then this value must correspond to the value of `raw` before the ending backslash.
     * </pre>
     *
     * <code>optional string flags = 4;</code>
     * @return The flags.
     */
    public String getFlags() {
      Object ref = flags_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        flags_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <pre>
     * If 'value' is a `RegExp`, it contains the flags of the regular expression.
     * If `raw` field is known, then this value must correspond to the value of `raw` before the ending backslash.
     * </pre>
     *
     * <code>optional string flags = 4;</code>
     * @return The bytes for flags.
     */
    public ByteString
        getFlagsBytes() {
      Object ref = flags_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        flags_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <pre>
     * If 'value' is a `RegExp`, it contains the flags of the regular expression.
     * If `raw` field is known, then this value must correspond to the value of `raw` before the ending backslash.
     * </pre>
     *
     * <code>optional string flags = 4;</code>
     * @param value The flags to set.
     * @return This builder for chaining.
     */
    public Builder setFlags(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      flags_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * If 'value' is a `RegExp`, it contains the flags of the regular expression.
     * If `raw` field is known, then this value must correspond to the value of `raw` before the ending backslash.
     * </pre>
     *
     * <code>optional string flags = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearFlags() {
      flags_ = getDefaultInstance().getFlags();
      bitField0_ = (bitField0_ & ~0x00000008);
      onChanged();
      return this;
    }
    /**
     * <pre>
     * If 'value' is a `RegExp`, it contains the flags of the regular expression.
     * If `raw` field is known, then this value must correspond to the value of `raw` before the ending backslash.
     * </pre>
     *
     * <code>optional string flags = 4;</code>
     * @param value The bytes for flags to set.
     * @return This builder for chaining.
     */
    public Builder setFlagsBytes(
        ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      checkByteStringIsUtf8(value);
      flags_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }

    /**
     * <pre>
     * If value is a `string`, the field `value` has it.
     * </pre>
     *
     * <code>string valueString = 5;</code>
     * @return Whether the valueString field is set.
     */
    @Override
    public boolean hasValueString() {
      return valueCase_ == 5;
    }
    /**
     * <pre>
     * If value is a `string`, the field `value` has it.
     * </pre>
     *
     * <code>string valueString = 5;</code>
     * @return The valueString.
     */
    @Override
    public String getValueString() {
      Object ref = "";
      if (valueCase_ == 5) {
        ref = value_;
      }
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (valueCase_ == 5) {
          value_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <pre>
     * If value is a `string`, the field `value` has it.
     * </pre>
     *
     * <code>string valueString = 5;</code>
     * @return The bytes for valueString.
     */
    @Override
    public ByteString
        getValueStringBytes() {
      Object ref = "";
      if (valueCase_ == 5) {
        ref = value_;
      }
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        if (valueCase_ == 5) {
          value_ = b;
        }
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <pre>
     * If value is a `string`, the field `value` has it.
     * </pre>
     *
     * <code>string valueString = 5;</code>
     * @param value The valueString to set.
     * @return This builder for chaining.
     */
    public Builder setValueString(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      valueCase_ = 5;
      value_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * If value is a `string`, the field `value` has it.
     * </pre>
     *
     * <code>string valueString = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearValueString() {
      // Clears only when this case is active; calling it while another member is set leaves that
      // member alone.
      if (valueCase_ == 5) {
        valueCase_ = 0;
        value_ = null;
        onChanged();
      }
      return this;
    }
    /**
     * <pre>
     * If value is a `string`, the field `value` has it.
     * </pre>
     *
     * <code>string valueString = 5;</code>
     * @param value The bytes for valueString to set.
     * @return This builder for chaining.
     */
    public Builder setValueStringBytes(
        ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      checkByteStringIsUtf8(value);
      valueCase_ = 5;
      value_ = value;
      onChanged();
      return this;
    }

    /**
     * <pre>
     * If value is a `boolean`, the field `valueBoolean` has it.
     * </pre>
     *
     * <code>bool valueBoolean = 6;</code>
     * @return Whether the valueBoolean field is set.
     */
    public boolean hasValueBoolean() {
      return valueCase_ == 6;
    }
    /**
     * <pre>
     * If value is a `boolean`, the field `valueBoolean` has it.
     * </pre>
     *
     * <code>bool valueBoolean = 6;</code>
     * @return The valueBoolean.
     */
    public boolean getValueBoolean() {
      if (valueCase_ == 6) {
        return (Boolean) value_;
      }
      return false;
    }
    /**
     * <pre>
     * If value is a `boolean`, the field `valueBoolean` has it.
     * </pre>
     *
     * <code>bool valueBoolean = 6;</code>
     * @param value The valueBoolean to set.
     * @return This builder for chaining.
     */
    public Builder setValueBoolean(boolean value) {

      // Setting any oneof member silently replaces whichever member was set before.
      valueCase_ = 6;
      value_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * If value is a `boolean`, the field `valueBoolean` has it.
     * </pre>
     *
     * <code>bool valueBoolean = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearValueBoolean() {
      if (valueCase_ == 6) {
        valueCase_ = 0;
        value_ = null;
        onChanged();
      }
      return this;
    }

    /**
     * <pre>
     * If value is a number, the field `valueNumber` has it.
     * </pre>
     *
     * <code>int32 valueNumber = 7;</code>
     * @return Whether the valueNumber field is set.
     */
    public boolean hasValueNumber() {
      return valueCase_ == 7;
    }
    /**
     * <pre>
     * If value is a number, the field `valueNumber` has it.
     * </pre>
     *
     * <code>int32 valueNumber = 7;</code>
     * @return The valueNumber.
     */
    public int getValueNumber() {
      if (valueCase_ == 7) {
        return (Integer) value_;
      }
      return 0;
    }
    /**
     * <pre>
     * If value is a number, the field `valueNumber` has it.
     * </pre>
     *
     * <code>int32 valueNumber = 7;</code>
     * @param value The valueNumber to set.
     * @return This builder for chaining.
     */
    public Builder setValueNumber(int value) {

      valueCase_ = 7;
      value_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * If value is a number, the field `valueNumber` has it.
     * </pre>
     *
     * <code>int32 valueNumber = 7;</code>
     * @return This builder for chaining.
     */
    public Builder clearValueNumber() {
      if (valueCase_ == 7) {
        valueCase_ = 0;
        value_ = null;
        onChanged();
      }
      return this;
    }

    // @@protoc_insertion_point(builder_scope:Literal)
  }

  // @@protoc_insertion_point(class_scope:Literal)
  private static final Literal DEFAULT_INSTANCE;
  static {
    // The shared immutable empty message; newBuilder and mergeFrom compare against it by identity.
    DEFAULT_INSTANCE = new Literal();
  }

  public static Literal getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<Literal>
      PARSER = new AbstractParser<Literal>() {
    @Override
    public Literal parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // On any failure the partial message built from what was read so far is attached to the
      // exception, so callers can inspect it.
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
      // buildPartial instead of build: this message has no required fields, so isInitialized is
      // always true and the check would add nothing.
      return builder.buildPartial();
    }
  };

  public static Parser<Literal> parser() {
    return PARSER;
  }

  @Override
  public Parser<Literal> getParserForType() {
    return PARSER;
  }

  @Override
  public Literal getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
