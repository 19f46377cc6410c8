package org.sonar.plugins.javascript.analyzeproject.grpc;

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
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.RepeatedFieldBuilder;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.Value;
import com.google.protobuf.ValueOrBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * <pre>
 * Rule definition for project analysis
 * </pre>
 *
 * Protobuf type {@code sonarjs.analyzeproject.v1.JsTsRule}
 */
public final class JsTsRule extends GeneratedMessage implements JsTsRuleOrBuilder {
  private static final long serialVersionUID = 0L;

  static {
    // Fails at class load if the protobuf runtime on the classpath is older than the 4.36.2
    // gencode this class needs.
    RuntimeVersion.validateProtobufGencodeVersion(
        RuntimeVersion.RuntimeDomain.PUBLIC,
        /* major= */ 4,
        /* minor= */ 36,
        /* patch= */ 2,
        /* suffix= */ "",
        "JsTsRule");
  }

  // Use JsTsRule.newBuilder() to construct.
  private JsTsRule(GeneratedMessage.Builder<?> builder) {
    super(builder);
  }

  private JsTsRule() {
    key_ = "";
    configurations_ = Collections.emptyList();
    fileTypeTargets_ = emptyIntList();
    language_ = 0;
    analysisModes_ = emptyIntList();
    blacklistedExtensions_ = LazyStringArrayList.emptyList();
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_JsTsRule_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_JsTsRule_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            JsTsRule.class, Builder.class);
  }

  public static final int KEY_FIELD_NUMBER = 1;
  @SuppressWarnings("serial")
  private volatile Object key_ = "";
  /**
   * <pre>
   * rule key
   * </pre>
   *
   * <code>string key = 1 [json_name = "key"];</code>
   * @return The key.
   */
  @Override
  public String getKey() {
    // key_ holds either a String or a ByteString; the first decode replaces the field with the
    // String, so later calls skip UTF-8 decoding.
    Object ref = key_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      key_ = s;
      return s;
    }
  }
  /**
   * <pre>
   * rule key
   * </pre>
   *
   * <code>string key = 1 [json_name = "key"];</code>
   * @return The bytes for key.
   */
  @Override
  public ByteString
      getKeyBytes() {
    // The reverse cache: the first bytes request stores the UTF-8 ByteString in place of the
    // String.
    Object ref = key_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      key_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int CONFIGURATIONS_FIELD_NUMBER = 2;
  @SuppressWarnings("serial")
  private List<Value> configurations_;
  /**
   * <pre>
   * rule configuration parameters
   * </pre>
   *
   * <code>repeated .google.protobuf.Value configurations = 2 [json_name = "configurations"];</code>
   */
  @Override
  public List<Value> getConfigurationsList() {
    return configurations_;
  }
  /**
   * <pre>
   * rule configuration parameters
   * </pre>
   *
   * <code>repeated .google.protobuf.Value configurations = 2 [json_name = "configurations"];</code>
   */
  @Override
  public List<? extends ValueOrBuilder>
      getConfigurationsOrBuilderList() {
    return configurations_;
  }
  /**
   * <pre>
   * rule configuration parameters
   * </pre>
   *
   * <code>repeated .google.protobuf.Value configurations = 2 [json_name = "configurations"];</code>
   */
  @Override
  public int getConfigurationsCount() {
    return configurations_.size();
  }
  /**
   * <pre>
   * rule configuration parameters
   * </pre>
   *
   * <code>repeated .google.protobuf.Value configurations = 2 [json_name = "configurations"];</code>
   */
  @Override
  public Value getConfigurations(int index) {
    return configurations_.get(index);
  }
  /**
   * <pre>
   * rule configuration parameters
   * </pre>
   *
   * <code>repeated .google.protobuf.Value configurations = 2 [json_name = "configurations"];</code>
   */
  @Override
  public ValueOrBuilder getConfigurationsOrBuilder(
      int index) {
    return configurations_.get(index);
  }

  public static final int FILE_TYPE_TARGETS_FIELD_NUMBER = 3;
  @SuppressWarnings("serial")
  private Internal.IntList fileTypeTargets_ =
      emptyIntList();
  private static final Internal.IntListAdapter.IntConverter<
      FileType> fileTypeTargets_converter_ =
          new Internal.IntListAdapter.IntConverter<
              FileType>() {
            @Override
            public FileType convert(int from) {
              FileType result = FileType.forNumber(from);
              // Wire numbers with no matching constant map to UNRECOGNIZED instead of null, so
              // unknown enum values survive a round trip through the raw int list.
              return result == null ? FileType.UNRECOGNIZED : result;
            }
          };
  private int fileTypeTargetsMemoizedSerializedSize;
  /**
   * <pre>
   * file types the rules apply to
   * </pre>
   *
   * <code>repeated .sonarjs.analyzeproject.v1.FileType file_type_targets = 3 [json_name = "fileTypeTargets"];</code>
   * @return A list containing the fileTypeTargets.
   */
  @Override
  public List<FileType> getFileTypeTargetsList() {
    // A live view over the int list that converts on each read; use the Value getters to see the
    // actual wire numbers.
    return new Internal.IntListAdapter<>(fileTypeTargets_, fileTypeTargets_converter_);
  }
  /**
   * <pre>
   * file types the rules apply to
   * </pre>
   *
   * <code>repeated .sonarjs.analyzeproject.v1.FileType file_type_targets = 3 [json_name = "fileTypeTargets"];</code>
   * @return The count of fileTypeTargets.
   */
  @Override
  public int getFileTypeTargetsCount() {
    return fileTypeTargets_.size();
  }
  /**
   * <pre>
   * file types the rules apply to
   * </pre>
   *
   * <code>repeated .sonarjs.analyzeproject.v1.FileType file_type_targets = 3 [json_name = "fileTypeTargets"];</code>
   * @param index The index of the element to return.
   * @return The fileTypeTargets at the given index.
   */
  @Override
  public FileType getFileTypeTargets(int index) {
    return fileTypeTargets_converter_.convert(fileTypeTargets_.getInt(index));
  }
  /**
   * <pre>
   * file types the rules apply to
   * </pre>
   *
   * <code>repeated .sonarjs.analyzeproject.v1.FileType file_type_targets = 3 [json_name = "fileTypeTargets"];</code>
   * @return A list containing the enum numeric values on the wire for fileTypeTargets.
   */
  @Override
  public List<Integer>
  getFileTypeTargetsValueList() {
    return fileTypeTargets_;
  }
  /**
   * <pre>
   * file types the rules apply to
   * </pre>
   *
   * <code>repeated .sonarjs.analyzeproject.v1.FileType file_type_targets = 3 [json_name = "fileTypeTargets"];</code>
   * @param index The index of the value to return.
   * @return The enum numeric value on the wire of fileTypeTargets at the given index.
   */
  @Override
  public int getFileTypeTargetsValue(int index) {
    return fileTypeTargets_.getInt(index);
  }

  public static final int LANGUAGE_FIELD_NUMBER = 4;
  private int language_ = 0;
  /**
   * <pre>
   * JS/TS language of the rule
   * </pre>
   *
   * <code>.sonarjs.analyzeproject.v1.JsTsLanguage language = 4 [json_name = "language"];</code>
   * @return The enum numeric value on the wire for language.
   */
  @Override public int getLanguageValue() {
    return language_;
  }
  /**
   * <pre>
   * JS/TS language of the rule
   * </pre>
   *
   * <code>.sonarjs.analyzeproject.v1.JsTsLanguage language = 4 [json_name = "language"];</code>
   * @return The language.
   */
  @Override public JsTsLanguage getLanguage() {
    JsTsLanguage result = JsTsLanguage.forNumber(language_);
    // Any number not known to JsTsLanguage, including values from a newer schema, is reported as
    // UNRECOGNIZED; getLanguageValue still returns the raw number.
    return result == null ? JsTsLanguage.UNRECOGNIZED : result;
  }

  public static final int ANALYSIS_MODES_FIELD_NUMBER = 5;
  @SuppressWarnings("serial")
  private Internal.IntList analysisModes_ =
      emptyIntList();
  private static final Internal.IntListAdapter.IntConverter<
      AnalysisMode> analysisModes_converter_ =
          new Internal.IntListAdapter.IntConverter<
              AnalysisMode>() {
            @Override
            public AnalysisMode convert(int from) {
              AnalysisMode result = AnalysisMode.forNumber(from);
              return result == null ? AnalysisMode.UNRECOGNIZED : result;
            }
          };
  private int analysisModesMemoizedSerializedSize;
  /**
   * <pre>
   * analysis modes targeted by this rule
   * </pre>
   *
   * <code>repeated .sonarjs.analyzeproject.v1.AnalysisMode analysis_modes = 5 [json_name = "analysisModes"];</code>
   * @return A list containing the analysisModes.
   */
  @Override
  public List<AnalysisMode> getAnalysisModesList() {
    return new Internal.IntListAdapter<>(analysisModes_, analysisModes_converter_);
  }
  /**
   * <pre>
   * analysis modes targeted by this rule
   * </pre>
   *
   * <code>repeated .sonarjs.analyzeproject.v1.AnalysisMode analysis_modes = 5 [json_name = "analysisModes"];</code>
   * @return The count of analysisModes.
   */
  @Override
  public int getAnalysisModesCount() {
    return analysisModes_.size();
  }
  /**
   * <pre>
   * analysis modes targeted by this rule
   * </pre>
   *
   * <code>repeated .sonarjs.analyzeproject.v1.AnalysisMode analysis_modes = 5 [json_name = "analysisModes"];</code>
   * @param index The index of the element to return.
   * @return The analysisModes at the given index.
   */
  @Override
  public AnalysisMode getAnalysisModes(int index) {
    return analysisModes_converter_.convert(analysisModes_.getInt(index));
  }
  /**
   * <pre>
   * analysis modes targeted by this rule
   * </pre>
   *
   * <code>repeated .sonarjs.analyzeproject.v1.AnalysisMode analysis_modes = 5 [json_name = "analysisModes"];</code>
   * @return A list containing the enum numeric values on the wire for analysisModes.
   */
  @Override
  public List<Integer>
  getAnalysisModesValueList() {
    return analysisModes_;
  }
  /**
   * <pre>
   * analysis modes targeted by this rule
   * </pre>
   *
   * <code>repeated .sonarjs.analyzeproject.v1.AnalysisMode analysis_modes = 5 [json_name = "analysisModes"];</code>
   * @param index The index of the value to return.
   * @return The enum numeric value on the wire of analysisModes at the given index.
   */
  @Override
  public int getAnalysisModesValue(int index) {
    return analysisModes_.getInt(index);
  }

  public static final int BLACKLISTED_EXTENSIONS_FIELD_NUMBER = 6;
  @SuppressWarnings("serial")
  private LazyStringArrayList blacklistedExtensions_ =
      LazyStringArrayList.emptyList();
  /**
   * <pre>
   * blacklisted file extensions
   * </pre>
   *
   * <code>repeated string blacklisted_extensions = 6 [json_name = "blacklistedExtensions"];</code>
   * @return A list containing the blacklistedExtensions.
   */
  public ProtocolStringList
      getBlacklistedExtensionsList() {
    return blacklistedExtensions_;
  }
  /**
   * <pre>
   * blacklisted file extensions
   * </pre>
   *
   * <code>repeated string blacklisted_extensions = 6 [json_name = "blacklistedExtensions"];</code>
   * @return The count of blacklistedExtensions.
   */
  public int getBlacklistedExtensionsCount() {
    return blacklistedExtensions_.size();
  }
  /**
   * <pre>
   * blacklisted file extensions
   * </pre>
   *
   * <code>repeated string blacklisted_extensions = 6 [json_name = "blacklistedExtensions"];</code>
   * @param index The index of the element to return.
   * @return The blacklistedExtensions at the given index.
   */
  public String getBlacklistedExtensions(int index) {
    return blacklistedExtensions_.get(index);
  }
  /**
   * <pre>
   * blacklisted file extensions
   * </pre>
   *
   * <code>repeated string blacklisted_extensions = 6 [json_name = "blacklistedExtensions"];</code>
   * @param index The index of the value to return.
   * @return The bytes of the blacklistedExtensions at the given index.
   */
  public ByteString
      getBlacklistedExtensionsBytes(int index) {
    return blacklistedExtensions_.getByteString(index);
  }

  /**
   * Tri-state cache: -1 unknown, 0 false, 1 true. With no required fields, the check always ends
   * with true.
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
    // Runs the size computation for its side effect: it fills
    // fileTypeTargetsMemoizedSerializedSize and analysisModesMemoizedSerializedSize, which the
    // packed writes below depend on.
    getSerializedSize();
     // An empty key is the default and is left off the wire.
     if (!GeneratedMessage.isStringEmpty(key_)) {
      GeneratedMessage.writeString(output, 1, key_);
    }
    for (int i = 0; i < configurations_.size(); i++) {
      output.writeMessage(2, configurations_.get(i));
    }
    if (getFileTypeTargetsList().size() > 0) {
      // Tag 26 is field 3 with wire type 2, computed as (3 << 3) | 2; the enum values follow as
      // one length-prefixed packed block rather than one tag per value.
      output.writeUInt32NoTag(26);
      // The packed length comes from the value cached by getSerializedSize, which is why writeTo
      // calls it first; a stale or zero cache would write a length that does not match the bytes
      // that follow.
      output.writeUInt32NoTag(fileTypeTargetsMemoizedSerializedSize);
    }
    for (int i = 0; i < fileTypeTargets_.size(); i++) {
      output.writeEnumNoTag(fileTypeTargets_.getInt(i));
    }
    // Zero is the proto3 default and is never written, so an unset language and an explicitly
    // unspecified language produce the same bytes.
    if (language_ != JsTsLanguage.JS_TS_LANGUAGE_UNSPECIFIED.getNumber()) {
      output.writeEnum(4, language_);
    }
    if (getAnalysisModesList().size() > 0) {
      // Tag 42 is field 5 with wire type 2, computed as (5 << 3) | 2, for the packed analysis
      // modes.
      output.writeUInt32NoTag(42);
      output.writeUInt32NoTag(analysisModesMemoizedSerializedSize);
    }
    for (int i = 0; i < analysisModes_.size(); i++) {
      output.writeEnumNoTag(analysisModes_.getInt(i));
    }
    for (int i = 0; i < blacklistedExtensions_.size(); i++) {
      GeneratedMessage.writeString(output, 6, blacklistedExtensions_.getRaw(i));
    }
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // Because the message is immutable, the size is computed once and reused; -1 means not yet
    // computed.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    {
      size = 0;
      if (!GeneratedMessage.isStringEmpty(key_)) {
        size += GeneratedMessage.computeStringSize(1, key_);
      }
      for (int i = 0; i < configurations_.size(); i++) {
        size += CodedOutputStream
          .computeMessageSizeNoTag(configurations_.get(i));
      }
      // Each configuration carries a one-byte tag (field 2 fits in one byte), added here once per
      // element on top of its length-prefixed body.
      size += 1 * configurations_.size();
      {
        int dataSize = 0;
        for (int i = 0; i < fileTypeTargets_.size(); i++) {
          dataSize += CodedOutputStream.computeEnumSizeNoTag(fileTypeTargets_.getInt(i));
        }
        size += dataSize;
        // The extra 1 is the single-byte tag 26 plus a varint length; for example, two values 1
        // and 2 give dataSize 2, so the field adds 1 + 1 + 2 = 4 bytes.
        if (!getFileTypeTargetsList().isEmpty()) {  size += 1;
          size += CodedOutputStream.computeUInt32SizeNoTag(dataSize);
        }fileTypeTargetsMemoizedSerializedSize = dataSize;
      }
      if (language_ != JsTsLanguage.JS_TS_LANGUAGE_UNSPECIFIED.getNumber()) {
        size += CodedOutputStream.computeEnumSize(4, language_);
      }
      {
        int dataSize = 0;
        for (int i = 0; i < analysisModes_.size(); i++) {
          dataSize += CodedOutputStream.computeEnumSizeNoTag(analysisModes_.getInt(i));
        }
        size += dataSize;
        if (!getAnalysisModesList().isEmpty()) {  size += 1;
          size += CodedOutputStream.computeUInt32SizeNoTag(dataSize);
        }analysisModesMemoizedSerializedSize = dataSize;
      }
      {
        int dataSize = 0;
        for (int i = 0; i < blacklistedExtensions_.size(); i++) {
          dataSize += computeStringSizeNoTag(blacklistedExtensions_.getRaw(i));
        }
        size += dataSize;
        // One tag byte per string for field 6; the string bodies with their length prefixes are
        // already counted in dataSize.
        size += 1 * getBlacklistedExtensionsList().size();
      }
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
    if (!(obj instanceof JsTsRule)) {
      // Other Message types are handed to the superclass comparison instead of returning false
      // right away.
      return super.equals(obj);
    }
    JsTsRule other = (JsTsRule) obj;

    if (!getKey()
        .equals(other.getKey())) return false;
    if (!getConfigurationsList()
        .equals(other.getConfigurationsList())) return false;
    if (!fileTypeTargets_.equals(other.fileTypeTargets_)) return false;
    if (language_ != other.language_) return false;
    if (!analysisModes_.equals(other.analysisModes_)) return false;
    if (!getBlacklistedExtensionsList()
        .equals(other.getBlacklistedExtensionsList())) return false;
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero means not yet computed; a hash that actually comes out as zero is recomputed on every
    // call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // The descriptor is mixed in so messages of different types with equal fields are unlikely to
    // share a hash.
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + KEY_FIELD_NUMBER;
    hash = (53 * hash) + getKey().hashCode();
    // Empty repeated fields add nothing, matching equals, where an empty list equals any other
    // empty list.
    if (getConfigurationsCount() > 0) {
      hash = (37 * hash) + CONFIGURATIONS_FIELD_NUMBER;
      hash = (53 * hash) + getConfigurationsList().hashCode();
    }
    if (getFileTypeTargetsCount() > 0) {
      hash = (37 * hash) + FILE_TYPE_TARGETS_FIELD_NUMBER;
      hash = (53 * hash) + fileTypeTargets_.hashCode();
    }
    hash = (37 * hash) + LANGUAGE_FIELD_NUMBER;
    hash = (53 * hash) + language_;
    if (getAnalysisModesCount() > 0) {
      hash = (37 * hash) + ANALYSIS_MODES_FIELD_NUMBER;
      hash = (53 * hash) + analysisModes_.hashCode();
    }
    if (getBlacklistedExtensionsCount() > 0) {
      hash = (37 * hash) + BLACKLISTED_EXTENSIONS_FIELD_NUMBER;
      hash = (53 * hash) + getBlacklistedExtensionsList().hashCode();
    }
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static JsTsRule parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static JsTsRule parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static JsTsRule parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static JsTsRule parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static JsTsRule parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static JsTsRule parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static JsTsRule parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static JsTsRule parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  public static JsTsRule parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static JsTsRule parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static JsTsRule parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static JsTsRule parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Starting from the default instance returns a fresh empty Builder through toBuilder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(JsTsRule prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so merging it is skipped.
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
   * Rule definition for project analysis
   * </pre>
   *
   * Protobuf type {@code sonarjs.analyzeproject.v1.JsTsRule}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      JsTsRuleOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_JsTsRule_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_JsTsRule_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              JsTsRule.class, Builder.class);
    }

    // Construct using org.sonar.plugins.javascript.analyzeproject.grpc.JsTsRule.newBuilder()
    private Builder() {

    }

    private Builder(
        AbstractMessage.BuilderParent parent) {
      super(parent);

    }
    @Override
    public Builder clear() {
      super.clear();
      // Clearing all bits means buildPartial will not copy fields from this builder, and the
      // defaults from the private constructor stay in place.
      bitField0_ = 0;
      key_ = "";
      if (configurationsBuilder_ == null) {
        configurations_ = Collections.emptyList();
      } else {
        // While a field builder exists it owns the elements, and configurations_ is kept null so
        // there are never two sources of truth.
        configurations_ = null;
        configurationsBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000002);
      fileTypeTargets_ = emptyIntList();
      language_ = 0;
      analysisModes_ = emptyIntList();
      blacklistedExtensions_ =
          LazyStringArrayList.emptyList();
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_JsTsRule_descriptor;
    }

    @Override
    public JsTsRule getDefaultInstanceForType() {
      return JsTsRule.getDefaultInstance();
    }

    @Override
    public JsTsRule build() {
      JsTsRule result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public JsTsRule buildPartial() {
      JsTsRule result = new JsTsRule(this);
      buildPartialRepeatedFields(result);
      // Only fields whose bit is set are copied; a result with no bits set keeps the defaults
      // assigned in the no-argument constructor.
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartialRepeatedFields(JsTsRule result) {
      if (configurationsBuilder_ == null) {
        if (((bitField0_ & 0x00000002) != 0)) {
          // Bit 0x2 marks that the builder owns a mutable ArrayList; freezing it and clearing the
          // bit makes the next add copy the list, so the built message never changes afterwards.
          configurations_ = Collections.unmodifiableList(configurations_);
          bitField0_ = (bitField0_ & ~0x00000002);
        }
        result.configurations_ = configurations_;
      } else {
        result.configurations_ = configurationsBuilder_.build();
      }
    }

    private void buildPartial0(JsTsRule result) {
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.key_ = key_;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        // The list is frozen before it is shared with the message; a later builder edit goes
        // through ensureFileTypeTargetsIsMutable, which copies it first.
        fileTypeTargets_.makeImmutable();
        result.fileTypeTargets_ = fileTypeTargets_;
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        result.language_ = language_;
      }
      if (((from_bitField0_ & 0x00000010) != 0)) {
        analysisModes_.makeImmutable();
        result.analysisModes_ = analysisModes_;
      }
      if (((from_bitField0_ & 0x00000020) != 0)) {
        blacklistedExtensions_.makeImmutable();
        result.blacklistedExtensions_ = blacklistedExtensions_;
      }
    }

    @Override
    public Builder mergeFrom(Message other) {
      if (other instanceof JsTsRule) {
        return mergeFrom((JsTsRule)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(JsTsRule other) {
      // Merging the default instance changes nothing, so the change notifications are skipped.
      if (other == JsTsRule.getDefaultInstance()) return this;
      // Proto3 merge semantics: only a non-empty key overwrites; an empty key in other leaves this
      // key as it is.
      if (!other.getKey().isEmpty()) {
        key_ = other.key_;
        bitField0_ |= 0x00000001;
        onChanged();
      }
      if (configurationsBuilder_ == null) {
        if (!other.configurations_.isEmpty()) {
          if (configurations_.isEmpty()) {
            // The other message's immutable list is shared without copying; with bit 0x2 cleared,
            // the first later edit copies it.
            configurations_ = other.configurations_;
            bitField0_ = (bitField0_ & ~0x00000002);
          } else {
            ensureConfigurationsIsMutable();
            configurations_.addAll(other.configurations_);
          }
          onChanged();
        }
      } else {
        if (!other.configurations_.isEmpty()) {
          if (configurationsBuilder_.isEmpty()) {
            // An empty field builder is dropped so the other list can be adopted directly; it is
            // recreated only when alwaysUseFieldBuilders is set.
            configurationsBuilder_.dispose();
            configurationsBuilder_ = null;
            configurations_ = other.configurations_;
            bitField0_ = (bitField0_ & ~0x00000002);
            configurationsBuilder_ =
              alwaysUseFieldBuilders ? internalGetConfigurationsFieldBuilder() : null;
          } else {
            // Merged repeated fields are appended, not replaced, so merging the same message twice
            // duplicates its entries.
            configurationsBuilder_.addAllMessages(other.configurations_);
          }
        }
      }
      if (!other.fileTypeTargets_.isEmpty()) {
        if (fileTypeTargets_.isEmpty()) {
          fileTypeTargets_ = other.fileTypeTargets_;
          // The adopted list belongs to the other message and is frozen so that later adds copy it
          // instead of changing the source.
          fileTypeTargets_.makeImmutable();
          bitField0_ |= 0x00000004;
        } else {
          ensureFileTypeTargetsIsMutable();
          fileTypeTargets_.addAll(other.fileTypeTargets_);
        }
        onChanged();
      }
      // A zero language in other means unset and never overwrites a language already set here.
      if (other.language_ != 0) {
        setLanguageValue(other.getLanguageValue());
      }
      if (!other.analysisModes_.isEmpty()) {
        if (analysisModes_.isEmpty()) {
          analysisModes_ = other.analysisModes_;
          analysisModes_.makeImmutable();
          bitField0_ |= 0x00000010;
        } else {
          ensureAnalysisModesIsMutable();
          analysisModes_.addAll(other.analysisModes_);
        }
        onChanged();
      }
      if (!other.blacklistedExtensions_.isEmpty()) {
        if (blacklistedExtensions_.isEmpty()) {
          // The list is shared as is; ensureBlacklistedExtensionsIsMutable copies it before any
          // change because it is not modifiable.
          blacklistedExtensions_ = other.blacklistedExtensions_;
          bitField0_ |= 0x00000020;
        } else {
          ensureBlacklistedExtensionsIsMutable();
          blacklistedExtensions_.addAll(other.blacklistedExtensions_);
        }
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
      // The registry must be non-null even though this message has no extension fields.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // Tag 10 is field 1 as a length-delimited string; readStringRequireUtf8 rejects
            // invalid UTF-8 while parsing, so a bad key fails the whole parse.
            case 10: {
              key_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            case 18: {
              Value m =
                  input.readMessage(
                      Value.parser(),
                      extensionRegistry);
              if (configurationsBuilder_ == null) {
                ensureConfigurationsIsMutable();
                configurations_.add(m);
              } else {
                configurationsBuilder_.addMessage(m);
              }
              break;
            } // case 18
            // Tag 24 is field 3 with wire type 0, a single unpacked enum; parsing accepts both
            // this form and the packed form in case 26, as the protobuf format requires for
            // repeated scalars.
            case 24: {
              int tmpRaw = input.readEnum();
              ensureFileTypeTargetsIsMutable();
              fileTypeTargets_.addInt(tmpRaw);
              break;
            } // case 24
            // Packed form: the limit confines readEnum to this block's bytes, and popLimit
            // restores the outer message boundary; every value read is stored, including numbers
            // with no matching FileType constant.
            case 26: {
              int length = input.readRawVarint32();
              int oldLimit = input.pushLimit(length);
              ensureFileTypeTargetsIsMutable();
              while(input.getBytesUntilLimit() > 0) {
                fileTypeTargets_.addInt(input.readEnum());
              }
              input.popLimit(oldLimit);
              break;
            } // case 26
            case 32: {
              language_ = input.readEnum();
              bitField0_ |= 0x00000008;
              break;
            } // case 32
            // Tag 40 is an unpacked analysis mode; case 42 handles the packed form of the same
            // field.
            case 40: {
              int tmpRaw = input.readEnum();
              ensureAnalysisModesIsMutable();
              analysisModes_.addInt(tmpRaw);
              break;
            } // case 40
            case 42: {
              int length = input.readRawVarint32();
              int oldLimit = input.pushLimit(length);
              ensureAnalysisModesIsMutable();
              while(input.getBytesUntilLimit() > 0) {
                analysisModes_.addInt(input.readEnum());
              }
              input.popLimit(oldLimit);
              break;
            } // case 42
            case 50: {
              ensureBlacklistedExtensionsIsMutable();
              String s = input.readStringRequireUtf8();
              blacklistedExtensions_.add(s);
              break;
            } // case 50
            default: {
              // Unknown tags are kept in the unknown-field set and written back out by writeTo; a
              // false result means an end-group tag, which ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // Unwraps an IOException that was wrapped inside the protocol exception so callers see the
        // original I/O failure.
        throw e.unwrapIOException();
      } finally {
        // Runs even when parsing fails, so listeners still learn about any fields merged before
        // the error.
        onChanged();
      } // finally
      return this;
    }
    private int bitField0_;

    private Object key_ = "";
    /**
     * <pre>
     * rule key
     * </pre>
     *
     * <code>string key = 1 [json_name = "key"];</code>
     * @return The key.
     */
    public String getKey() {
      Object ref = key_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        key_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <pre>
     * rule key
     * </pre>
     *
     * <code>string key = 1 [json_name = "key"];</code>
     * @return The bytes for key.
     */
    public ByteString
        getKeyBytes() {
      Object ref = key_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8(
            (String) ref);
        key_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <pre>
     * rule key
     * </pre>
     *
     * <code>string key = 1 [json_name = "key"];</code>
     * @param value The key to set.
     * @return This builder for chaining.
     */
    public Builder setKey(
        String value) {
      // Proto3 strings cannot be null; clearKey returns the field to the empty default.
      if (value == null) { throw new NullPointerException(); }
      key_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * rule key
     * </pre>
     *
     * <code>string key = 1 [json_name = "key"];</code>
     * @return This builder for chaining.
     */
    public Builder clearKey() {
      key_ = getDefaultInstance().getKey();
      bitField0_ = (bitField0_ & ~0x00000001);
      onChanged();
      return this;
    }
    /**
     * <pre>
     * rule key
     * </pre>
     *
     * <code>string key = 1 [json_name = "key"];</code>
     * @param value The bytes for key to set.
     * @return This builder for chaining.
     */
    public Builder setKeyBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Rejects bytes that are not valid UTF-8 so that getKey can decode them later and
      // serialization matches what the parser accepts.
      checkByteStringIsUtf8(value);
      key_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }

    private List<Value> configurations_ =
      Collections.emptyList();
    private void ensureConfigurationsIsMutable() {
      // Copy on write: the list may still be the shared empty list or a list taken from another
      // message, so it is copied once and then owned.
      if (!((bitField0_ & 0x00000002) != 0)) {
        configurations_ = new ArrayList<Value>(configurations_);
        bitField0_ |= 0x00000002;
       }
    }

    private RepeatedFieldBuilder<
        Value, Value.Builder, ValueOrBuilder> configurationsBuilder_;

    /**
     * <pre>
     * rule configuration parameters
     * </pre>
     *
     * <code>repeated .google.protobuf.Value configurations = 2 [json_name = "configurations"];</code>
     */
    public List<Value> getConfigurationsList() {
      if (configurationsBuilder_ == null) {
        return Collections.unmodifiableList(configurations_);
      } else {
        return configurationsBuilder_.getMessageList();
      }
    }
    /**
     * <pre>
     * rule configuration parameters
     * </pre>
     *
     * <code>repeated .google.protobuf.Value configurations = 2 [json_name = "configurations"];</code>
     */
    public int getConfigurationsCount() {
      if (configurationsBuilder_ == null) {
        return configurations_.size();
      } else {
        return configurationsBuilder_.getCount();
      }
    }
    /**
     * <pre>
     * rule configuration parameters
     * </pre>
     *
     * <code>repeated .google.protobuf.Value configurations = 2 [json_name = "configurations"];</code>
     */
    public Value getConfigurations(int index) {
      if (configurationsBuilder_ == null) {
        return configurations_.get(index);
      } else {
        return configurationsBuilder_.getMessage(index);
      }
    }
    /**
     * <pre>
     * rule configuration parameters
     * </pre>
     *
     * <code>repeated .google.protobuf.Value configurations = 2 [json_name = "configurations"];</code>
     */
    public Builder setConfigurations(
        int index, Value value) {
      if (configurationsBuilder_ == null) {
        if (value == null) { throw new NullPointerException(); }
        ensureConfigurationsIsMutable();
        configurations_.set(index, value);
        onChanged();
      } else {
        configurationsBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <pre>
     * rule configuration parameters
     * </pre>
     *
     * <code>repeated .google.protobuf.Value configurations = 2 [json_name = "configurations"];</code>
     */
    public Builder setConfigurations(
        int index, Value.Builder builderForValue) {
      if (configurationsBuilder_ == null) {
        ensureConfigurationsIsMutable();
        configurations_.set(index, builderForValue.build());
        onChanged();
      } else {
        configurationsBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <pre>
     * rule configuration parameters
     * </pre>
     *
     * <code>repeated .google.protobuf.Value configurations = 2 [json_name = "configurations"];</code>
     */
    public Builder addConfigurations(Value value) {
      if (configurationsBuilder_ == null) {
        if (value == null) { throw new NullPointerException(); }
        ensureConfigurationsIsMutable();
        configurations_.add(value);
        onChanged();
      } else {
        configurationsBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <pre>
     * rule configuration parameters
     * </pre>
     *
     * <code>repeated .google.protobuf.Value configurations = 2 [json_name = "configurations"];</code>
     */
    public Builder addConfigurations(
        int index, Value value) {
      if (configurationsBuilder_ == null) {
        if (value == null) { throw new NullPointerException(); }
        ensureConfigurationsIsMutable();
        configurations_.add(index, value);
        onChanged();
      } else {
        configurationsBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <pre>
     * rule configuration parameters
     * </pre>
     *
     * <code>repeated .google.protobuf.Value configurations = 2 [json_name = "configurations"];</code>
     */
    public Builder addConfigurations(
        Value.Builder builderForValue) {
      if (configurationsBuilder_ == null) {
        ensureConfigurationsIsMutable();
        configurations_.add(builderForValue.build());
        onChanged();
      } else {
        configurationsBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <pre>
     * rule configuration parameters
     * </pre>
     *
     * <code>repeated .google.protobuf.Value configurations = 2 [json_name = "configurations"];</code>
     */
    public Builder addConfigurations(
        int index, Value.Builder builderForValue) {
      if (configurationsBuilder_ == null) {
        ensureConfigurationsIsMutable();
        configurations_.add(index, builderForValue.build());
        onChanged();
      } else {
        configurationsBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <pre>
     * rule configuration parameters
     * </pre>
     *
     * <code>repeated .google.protobuf.Value configurations = 2 [json_name = "configurations"];</code>
     */
    public Builder addAllConfigurations(
        Iterable<? extends Value> values) {
      if (configurationsBuilder_ == null) {
        ensureConfigurationsIsMutable();
        AbstractMessageLite.Builder.addAll(
            values, configurations_);
        onChanged();
      } else {
        configurationsBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <pre>
     * rule configuration parameters
     * </pre>
     *
     * <code>repeated .google.protobuf.Value configurations = 2 [json_name = "configurations"];</code>
     */
    public Builder clearConfigurations() {
      if (configurationsBuilder_ == null) {
        configurations_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000002);
        onChanged();
      } else {
        configurationsBuilder_.clear();
      }
      return this;
    }
    /**
     * <pre>
     * rule configuration parameters
     * </pre>
     *
     * <code>repeated .google.protobuf.Value configurations = 2 [json_name = "configurations"];</code>
     */
    public Builder removeConfigurations(int index) {
      if (configurationsBuilder_ == null) {
        ensureConfigurationsIsMutable();
        configurations_.remove(index);
        onChanged();
      } else {
        configurationsBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <pre>
     * rule configuration parameters
     * </pre>
     *
     * <code>repeated .google.protobuf.Value configurations = 2 [json_name = "configurations"];</code>
     */
    public Value.Builder getConfigurationsBuilder(
        int index) {
      return internalGetConfigurationsFieldBuilder().getBuilder(index);
    }
    /**
     * <pre>
     * rule configuration parameters
     * </pre>
     *
     * <code>repeated .google.protobuf.Value configurations = 2 [json_name = "configurations"];</code>
     */
    public ValueOrBuilder getConfigurationsOrBuilder(
        int index) {
      if (configurationsBuilder_ == null) {
        return configurations_.get(index);  } else {
        return configurationsBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <pre>
     * rule configuration parameters
     * </pre>
     *
     * <code>repeated .google.protobuf.Value configurations = 2 [json_name = "configurations"];</code>
     */
    public List<? extends ValueOrBuilder>
         getConfigurationsOrBuilderList() {
      if (configurationsBuilder_ != null) {
        return configurationsBuilder_.getMessageOrBuilderList();
      } else {
        return Collections.unmodifiableList(configurations_);
      }
    }
    /**
     * <pre>
     * rule configuration parameters
     * </pre>
     *
     * <code>repeated .google.protobuf.Value configurations = 2 [json_name = "configurations"];</code>
     */
    public Value.Builder addConfigurationsBuilder() {
      return internalGetConfigurationsFieldBuilder().addBuilder(
          Value.getDefaultInstance());
    }
    /**
     * <pre>
     * rule configuration parameters
     * </pre>
     *
     * <code>repeated .google.protobuf.Value configurations = 2 [json_name = "configurations"];</code>
     */
    public Value.Builder addConfigurationsBuilder(
        int index) {
      return internalGetConfigurationsFieldBuilder().addBuilder(
          index, Value.getDefaultInstance());
    }
    /**
     * <pre>
     * rule configuration parameters
     * </pre>
     *
     * <code>repeated .google.protobuf.Value configurations = 2 [json_name = "configurations"];</code>
     */
    public List<Value.Builder>
         getConfigurationsBuilderList() {
      return internalGetConfigurationsFieldBuilder().getBuilderList();
    }
    private RepeatedFieldBuilder<
        Value, Value.Builder, ValueOrBuilder>
        internalGetConfigurationsFieldBuilder() {
      // Switching to a field builder hands the current list over to it, together with whether this
      // builder owns the list; from then on every configuration access goes through
      // configurationsBuilder_.
      if (configurationsBuilder_ == null) {
        configurationsBuilder_ = new RepeatedFieldBuilder<
            Value, Value.Builder, ValueOrBuilder>(
                configurations_,
                ((bitField0_ & 0x00000002) != 0),
                getParentForChildren(),
                isClean());
        configurations_ = null;
      }
      return configurationsBuilder_;
    }

    private Internal.IntList fileTypeTargets_ = emptyIntList();
    private void ensureFileTypeTargetsIsMutable() {
      // Only unmodifiable lists are copied, but the bit is set every time so buildPartial0
      // transfers the list.
      if (!fileTypeTargets_.isModifiable()) {
        fileTypeTargets_ = makeMutableCopy(fileTypeTargets_);
      }
      bitField0_ |= 0x00000004;
    }
    /**
     * <pre>
     * file types the rules apply to
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.FileType file_type_targets = 3 [json_name = "fileTypeTargets"];</code>
     * @return A list containing the fileTypeTargets.
     */
    public List<FileType> getFileTypeTargetsList() {
      return new Internal.IntListAdapter<>(fileTypeTargets_, fileTypeTargets_converter_);
    }
    /**
     * <pre>
     * file types the rules apply to
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.FileType file_type_targets = 3 [json_name = "fileTypeTargets"];</code>
     * @return The count of fileTypeTargets.
     */
    public int getFileTypeTargetsCount() {
      return fileTypeTargets_.size();
    }
    /**
     * <pre>
     * file types the rules apply to
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.FileType file_type_targets = 3 [json_name = "fileTypeTargets"];</code>
     * @param index The index of the element to return.
     * @return The fileTypeTargets at the given index.
     */
    public FileType getFileTypeTargets(int index) {
      return fileTypeTargets_converter_.convert(fileTypeTargets_.getInt(index));
    }
    /**
     * <pre>
     * file types the rules apply to
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.FileType file_type_targets = 3 [json_name = "fileTypeTargets"];</code>
     * @param index The index to set the value at.
     * @param value The fileTypeTargets to set.
     * @return This builder for chaining.
     */
    public Builder setFileTypeTargets(
        int index, FileType value) {
      if (value == null) { throw new NullPointerException(); }
      ensureFileTypeTargetsIsMutable();
      fileTypeTargets_.setInt(index, value.getNumber());
      onChanged();
      return this;
    }
    /**
     * <pre>
     * file types the rules apply to
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.FileType file_type_targets = 3 [json_name = "fileTypeTargets"];</code>
     * @param value The fileTypeTargets to add.
     * @return This builder for chaining.
     */
    public Builder addFileTypeTargets(FileType value) {
      if (value == null) { throw new NullPointerException(); }
      ensureFileTypeTargetsIsMutable();
      fileTypeTargets_.addInt(value.getNumber());
      onChanged();
      return this;
    }
    /**
     * <pre>
     * file types the rules apply to
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.FileType file_type_targets = 3 [json_name = "fileTypeTargets"];</code>
     * @param values The fileTypeTargets to add.
     * @return This builder for chaining.
     */
    public Builder addAllFileTypeTargets(
        Iterable<? extends FileType> values) {
      ensureFileTypeTargetsIsMutable();
      // A null element makes getNumber throw partway through, leaving the values before it already
      // added.
      for (FileType value : values) {
        fileTypeTargets_.addInt(value.getNumber());
      }
      onChanged();
      return this;
    }
    /**
     * <pre>
     * file types the rules apply to
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.FileType file_type_targets = 3 [json_name = "fileTypeTargets"];</code>
     * @return This builder for chaining.
     */
    public Builder clearFileTypeTargets() {
      fileTypeTargets_ = emptyIntList();
      bitField0_ = (bitField0_ & ~0x00000004);
      onChanged();
      return this;
    }
    /**
     * <pre>
     * file types the rules apply to
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.FileType file_type_targets = 3 [json_name = "fileTypeTargets"];</code>
     * @return A list containing the enum numeric values on the wire for fileTypeTargets.
     */
    public List<Integer>
    getFileTypeTargetsValueList() {
      // The returned list is frozen so a caller cannot change the builder through it; the next
      // mutation makes a new copy.
      fileTypeTargets_.makeImmutable();
      return fileTypeTargets_;
    }
    /**
     * <pre>
     * file types the rules apply to
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.FileType file_type_targets = 3 [json_name = "fileTypeTargets"];</code>
     * @param index The index of the value to return.
     * @return The enum numeric value on the wire of fileTypeTargets at the given index.
     */
    public int getFileTypeTargetsValue(int index) {
      return fileTypeTargets_.getInt(index);
    }
    /**
     * <pre>
     * file types the rules apply to
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.FileType file_type_targets = 3 [json_name = "fileTypeTargets"];</code>
     * @param index The index of the value to return.
     * @param value The enum numeric value on the wire of fileTypeTargets at the given index.
     * @return This builder for chaining.
     */
    public Builder setFileTypeTargetsValue(
        int index, int value) {
      // Raw numbers are stored without checking, so values unknown to FileType can be set and are
      // later read back as UNRECOGNIZED.
      ensureFileTypeTargetsIsMutable();
      fileTypeTargets_.setInt(index, value);
      onChanged();
      return this;
    }
    /**
     * <pre>
     * file types the rules apply to
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.FileType file_type_targets = 3 [json_name = "fileTypeTargets"];</code>
     * @param value The enum numeric value on the wire for fileTypeTargets to add.
     * @return This builder for chaining.
     */
    public Builder addFileTypeTargetsValue(int value) {
      ensureFileTypeTargetsIsMutable();
      fileTypeTargets_.addInt(value);
      onChanged();
      return this;
    }
    /**
     * <pre>
     * file types the rules apply to
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.FileType file_type_targets = 3 [json_name = "fileTypeTargets"];</code>
     * @param values The enum numeric values on the wire for fileTypeTargets to add.
     * @return This builder for chaining.
     */
    public Builder addAllFileTypeTargetsValue(
        Iterable<Integer> values) {
      ensureFileTypeTargetsIsMutable();
      for (int value : values) {
        fileTypeTargets_.addInt(value);
      }
      onChanged();
      return this;
    }

    private int language_ = 0;
    /**
     * <pre>
     * JS/TS language of the rule
     * </pre>
     *
     * <code>.sonarjs.analyzeproject.v1.JsTsLanguage language = 4 [json_name = "language"];</code>
     * @return The enum numeric value on the wire for language.
     */
    @Override public int getLanguageValue() {
      return language_;
    }
    /**
     * <pre>
     * JS/TS language of the rule
     * </pre>
     *
     * <code>.sonarjs.analyzeproject.v1.JsTsLanguage language = 4 [json_name = "language"];</code>
     * @param value The enum numeric value on the wire for language to set.
     * @return This builder for chaining.
     */
    public Builder setLanguageValue(int value) {
      // Any int is accepted; values outside JsTsLanguage read back as UNRECOGNIZED through
      // getLanguage.
      language_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * JS/TS language of the rule
     * </pre>
     *
     * <code>.sonarjs.analyzeproject.v1.JsTsLanguage language = 4 [json_name = "language"];</code>
     * @return The language.
     */
    @Override
    public JsTsLanguage getLanguage() {
      JsTsLanguage result = JsTsLanguage.forNumber(language_);
      return result == null ? JsTsLanguage.UNRECOGNIZED : result;
    }
    /**
     * <pre>
     * JS/TS language of the rule
     * </pre>
     *
     * <code>.sonarjs.analyzeproject.v1.JsTsLanguage language = 4 [json_name = "language"];</code>
     * @param value The language to set.
     * @return This builder for chaining.
     */
    public Builder setLanguage(JsTsLanguage value) {
      if (value == null) { throw new NullPointerException(); }
      bitField0_ |= 0x00000008;
      language_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <pre>
     * JS/TS language of the rule
     * </pre>
     *
     * <code>.sonarjs.analyzeproject.v1.JsTsLanguage language = 4 [json_name = "language"];</code>
     * @return This builder for chaining.
     */
    public Builder clearLanguage() {
      bitField0_ = (bitField0_ & ~0x00000008);
      language_ = 0;
      onChanged();
      return this;
    }

    private Internal.IntList analysisModes_ = emptyIntList();
    private void ensureAnalysisModesIsMutable() {
      if (!analysisModes_.isModifiable()) {
        analysisModes_ = makeMutableCopy(analysisModes_);
      }
      bitField0_ |= 0x00000010;
    }
    /**
     * <pre>
     * analysis modes targeted by this rule
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.AnalysisMode analysis_modes = 5 [json_name = "analysisModes"];</code>
     * @return A list containing the analysisModes.
     */
    public List<AnalysisMode> getAnalysisModesList() {
      return new Internal.IntListAdapter<>(analysisModes_, analysisModes_converter_);
    }
    /**
     * <pre>
     * analysis modes targeted by this rule
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.AnalysisMode analysis_modes = 5 [json_name = "analysisModes"];</code>
     * @return The count of analysisModes.
     */
    public int getAnalysisModesCount() {
      return analysisModes_.size();
    }
    /**
     * <pre>
     * analysis modes targeted by this rule
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.AnalysisMode analysis_modes = 5 [json_name = "analysisModes"];</code>
     * @param index The index of the element to return.
     * @return The analysisModes at the given index.
     */
    public AnalysisMode getAnalysisModes(int index) {
      return analysisModes_converter_.convert(analysisModes_.getInt(index));
    }
    /**
     * <pre>
     * analysis modes targeted by this rule
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.AnalysisMode analysis_modes = 5 [json_name = "analysisModes"];</code>
     * @param index The index to set the value at.
     * @param value The analysisModes to set.
     * @return This builder for chaining.
     */
    public Builder setAnalysisModes(
        int index, AnalysisMode value) {
      if (value == null) { throw new NullPointerException(); }
      ensureAnalysisModesIsMutable();
      analysisModes_.setInt(index, value.getNumber());
      onChanged();
      return this;
    }
    /**
     * <pre>
     * analysis modes targeted by this rule
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.AnalysisMode analysis_modes = 5 [json_name = "analysisModes"];</code>
     * @param value The analysisModes to add.
     * @return This builder for chaining.
     */
    public Builder addAnalysisModes(AnalysisMode value) {
      if (value == null) { throw new NullPointerException(); }
      ensureAnalysisModesIsMutable();
      analysisModes_.addInt(value.getNumber());
      onChanged();
      return this;
    }
    /**
     * <pre>
     * analysis modes targeted by this rule
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.AnalysisMode analysis_modes = 5 [json_name = "analysisModes"];</code>
     * @param values The analysisModes to add.
     * @return This builder for chaining.
     */
    public Builder addAllAnalysisModes(
        Iterable<? extends AnalysisMode> values) {
      ensureAnalysisModesIsMutable();
      for (AnalysisMode value : values) {
        analysisModes_.addInt(value.getNumber());
      }
      onChanged();
      return this;
    }
    /**
     * <pre>
     * analysis modes targeted by this rule
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.AnalysisMode analysis_modes = 5 [json_name = "analysisModes"];</code>
     * @return This builder for chaining.
     */
    public Builder clearAnalysisModes() {
      analysisModes_ = emptyIntList();
      bitField0_ = (bitField0_ & ~0x00000010);
      onChanged();
      return this;
    }
    /**
     * <pre>
     * analysis modes targeted by this rule
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.AnalysisMode analysis_modes = 5 [json_name = "analysisModes"];</code>
     * @return A list containing the enum numeric values on the wire for analysisModes.
     */
    public List<Integer>
    getAnalysisModesValueList() {
      analysisModes_.makeImmutable();
      return analysisModes_;
    }
    /**
     * <pre>
     * analysis modes targeted by this rule
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.AnalysisMode analysis_modes = 5 [json_name = "analysisModes"];</code>
     * @param index The index of the value to return.
     * @return The enum numeric value on the wire of analysisModes at the given index.
     */
    public int getAnalysisModesValue(int index) {
      return analysisModes_.getInt(index);
    }
    /**
     * <pre>
     * analysis modes targeted by this rule
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.AnalysisMode analysis_modes = 5 [json_name = "analysisModes"];</code>
     * @param index The index of the value to return.
     * @param value The enum numeric value on the wire of analysisModes at the given index.
     * @return This builder for chaining.
     */
    public Builder setAnalysisModesValue(
        int index, int value) {
      ensureAnalysisModesIsMutable();
      analysisModes_.setInt(index, value);
      onChanged();
      return this;
    }
    /**
     * <pre>
     * analysis modes targeted by this rule
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.AnalysisMode analysis_modes = 5 [json_name = "analysisModes"];</code>
     * @param value The enum numeric value on the wire for analysisModes to add.
     * @return This builder for chaining.
     */
    public Builder addAnalysisModesValue(int value) {
      ensureAnalysisModesIsMutable();
      analysisModes_.addInt(value);
      onChanged();
      return this;
    }
    /**
     * <pre>
     * analysis modes targeted by this rule
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.AnalysisMode analysis_modes = 5 [json_name = "analysisModes"];</code>
     * @param values The enum numeric values on the wire for analysisModes to add.
     * @return This builder for chaining.
     */
    public Builder addAllAnalysisModesValue(
        Iterable<Integer> values) {
      ensureAnalysisModesIsMutable();
      for (int value : values) {
        analysisModes_.addInt(value);
      }
      onChanged();
      return this;
    }

    private LazyStringArrayList blacklistedExtensions_ =
        LazyStringArrayList.emptyList();
    private void ensureBlacklistedExtensionsIsMutable() {
      if (!blacklistedExtensions_.isModifiable()) {
        blacklistedExtensions_ = new LazyStringArrayList(blacklistedExtensions_);
      }
      bitField0_ |= 0x00000020;
    }
    /**
     * <pre>
     * blacklisted file extensions
     * </pre>
     *
     * <code>repeated string blacklisted_extensions = 6 [json_name = "blacklistedExtensions"];</code>
     * @return A list containing the blacklistedExtensions.
     */
    public ProtocolStringList
        getBlacklistedExtensionsList() {
      // Freezing before handing out the list keeps callers from changing builder state; the next
      // add copies it through ensureBlacklistedExtensionsIsMutable.
      blacklistedExtensions_.makeImmutable();
      return blacklistedExtensions_;
    }
    /**
     * <pre>
     * blacklisted file extensions
     * </pre>
     *
     * <code>repeated string blacklisted_extensions = 6 [json_name = "blacklistedExtensions"];</code>
     * @return The count of blacklistedExtensions.
     */
    public int getBlacklistedExtensionsCount() {
      return blacklistedExtensions_.size();
    }
    /**
     * <pre>
     * blacklisted file extensions
     * </pre>
     *
     * <code>repeated string blacklisted_extensions = 6 [json_name = "blacklistedExtensions"];</code>
     * @param index The index of the element to return.
     * @return The blacklistedExtensions at the given index.
     */
    public String getBlacklistedExtensions(int index) {
      return blacklistedExtensions_.get(index);
    }
    /**
     * <pre>
     * blacklisted file extensions
     * </pre>
     *
     * <code>repeated string blacklisted_extensions = 6 [json_name = "blacklistedExtensions"];</code>
     * @param index The index of the value to return.
     * @return The bytes of the blacklistedExtensions at the given index.
     */
    public ByteString
        getBlacklistedExtensionsBytes(int index) {
      return blacklistedExtensions_.getByteString(index);
    }
    /**
     * <pre>
     * blacklisted file extensions
     * </pre>
     *
     * <code>repeated string blacklisted_extensions = 6 [json_name = "blacklistedExtensions"];</code>
     * @param index The index to set the value at.
     * @param value The blacklistedExtensions to set.
     * @return This builder for chaining.
     */
    public Builder setBlacklistedExtensions(
        int index, String value) {
      if (value == null) { throw new NullPointerException(); }
      ensureBlacklistedExtensionsIsMutable();
      blacklistedExtensions_.set(index, value);
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * blacklisted file extensions
     * </pre>
     *
     * <code>repeated string blacklisted_extensions = 6 [json_name = "blacklistedExtensions"];</code>
     * @param value The blacklistedExtensions to add.
     * @return This builder for chaining.
     */
    public Builder addBlacklistedExtensions(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      ensureBlacklistedExtensionsIsMutable();
      blacklistedExtensions_.add(value);
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * blacklisted file extensions
     * </pre>
     *
     * <code>repeated string blacklisted_extensions = 6 [json_name = "blacklistedExtensions"];</code>
     * @param values The blacklistedExtensions to add.
     * @return This builder for chaining.
     */
    public Builder addAllBlacklistedExtensions(
        Iterable<String> values) {
      ensureBlacklistedExtensionsIsMutable();
      AbstractMessageLite.Builder.addAll(
          values, blacklistedExtensions_);
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * blacklisted file extensions
     * </pre>
     *
     * <code>repeated string blacklisted_extensions = 6 [json_name = "blacklistedExtensions"];</code>
     * @return This builder for chaining.
     */
    public Builder clearBlacklistedExtensions() {
      blacklistedExtensions_ =
        LazyStringArrayList.emptyList();
      bitField0_ = (bitField0_ & ~0x00000020);
      onChanged();
      return this;
    }
    /**
     * <pre>
     * blacklisted file extensions
     * </pre>
     *
     * <code>repeated string blacklisted_extensions = 6 [json_name = "blacklistedExtensions"];</code>
     * @param value The bytes of the blacklistedExtensions to add.
     * @return This builder for chaining.
     */
    public Builder addBlacklistedExtensionsBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // The same UTF-8 check as setKeyBytes, so stored bytes always decode as a string.
      checkByteStringIsUtf8(value);
      ensureBlacklistedExtensionsIsMutable();
      blacklistedExtensions_.add(value);
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }
  }

  private static final JsTsRule DEFAULT_INSTANCE;
  static {
    // Built with the private constructor, so every field holds its proto3 default; newBuilder and
    // the merge shortcuts compare against this single instance.
    DEFAULT_INSTANCE = new JsTsRule();
  }

  public static JsTsRule getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<JsTsRule>
      PARSER = new AbstractParser<JsTsRule>() {
    @Override
    public JsTsRule parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // A failed parse still attaches whatever was read so far, so callers can inspect the
        // partial message.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial skips the initialization check; for this message the check always passes
      // anyway.
      return builder.buildPartial();
    }
  };

  public static Parser<JsTsRule> parser() {
    return PARSER;
  }

  @Override
  public Parser<JsTsRule> getParserForType() {
    return PARSER;
  }

  @Override
  public JsTsRule getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
