/*
 * Holds one reported issue: its start line and column, an optional end position, message text,
 * rule id, language, secondary locations, an optional cost, quick fixes, a list of rule keys, a
 * file path and an optional resolution comment. Alongside it sit a mutable Builder and a
 * wire-format codec. Data comes in either through Builder setters or through PARSER, which runs a
 * CodedInputStream through Builder.mergeFrom and then buildPartial. writeTo and getSerializedSize
 * turn a message back into bytes. The Builder keeps one int of bits saying which fields were
 * touched and which repeated lists it owns, and buildPartial maps the touched optional-field bits
 * onto the message's own four presence bits. String fields hold either a String or a UTF-8
 * ByteString, converted on first request in either direction and cached, and lists handed to a
 * built Issue are copied by the Builder before any further edit through its list methods.
 */
package org.sonar.plugins.javascript.analyzeproject.grpc;

/**
 * Protobuf type {@code sonarjs.analyzeproject.v1.Issue}
 */
public final class Issue extends com.google.protobuf.GeneratedMessage
    implements
    // @@protoc_insertion_point(message_implements:sonarjs.analyzeproject.v1.Issue)
    IssueOrBuilder {
  private static final long serialVersionUID = 0L;
  static {
    // Runs once when the class loads and checks that the protobuf runtime on the classpath is
    // compatible with the version numbers passed here; on a mismatch the class fails to
    // initialize, so every later use of Issue fails as well.
    com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
        com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC, 4, 36, 2, "", "Issue");
  }
  /**
   * Presence bits for the message's four optional fields: 0x1 end line, 0x2 end column, 0x4 cost,
   * 0x8 resolution comment. The Builder uses a wider layout with different positions, and
   * Builder.buildPartial0 translates between the two.
   */
  private int bitField0_;
  // Use Issue.newBuilder() to construct.
  private Issue(com.google.protobuf.GeneratedMessage.Builder<?> builder) {
    // Only the unknown fields travel through the base constructor; each declared field keeps its
    // initializer default until Builder.buildPartialRepeatedFields and buildPartial0 copy values
    // into the new instance.
    super(builder);
  }
  /**
   * Used only to create DEFAULT_INSTANCE. The two message lists have no field initializer, so they
   * must be set to empty lists here; otherwise size computation, writeTo and hashCode on the
   * default instance would dereference null.
   */
  private Issue() {
    message_ = "";
    ruleId_ = "";
    language_ = 0;
    secondaryLocations_ = java.util.Collections.emptyList();
    quickFixes_ = java.util.Collections.emptyList();
    ruleEslintKeys_ =
        com.google.protobuf.LazyStringArrayList.emptyList();
    filePath_ = "";
    resolutionComment_ = "";
  }

  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    // The descriptor is held by the outer file class, so this static method, getDescriptorForType
    // and the Builder's getDescriptor all return the same shared object.
    return org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_Issue_descriptor;
  }

  @java.lang.Override
  public com.google.protobuf.Descriptors.Descriptor
      getDescriptorForType() {
    return org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_Issue_descriptor;
  }

  @java.lang.Override
  protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Reflection-style field access through the generic Message API goes through this table; it is
    // bound to both the message class and the Builder class and made ready on first use.
    return org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_Issue_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            org.sonar.plugins.javascript.analyzeproject.grpc.Issue.class,
            org.sonar.plugins.javascript.analyzeproject.grpc.Issue.Builder.class);
  }

  /**
   * Field numbers feed writeTo, the size computation and hashCode, and they fix the parse tags: a
   * tag is the field number times 8 plus the wire type, so field 1 as a varint is read under tag
   * 8.
   */
  public static final int LINE_FIELD_NUMBER = 1;
  /**
   * Implicit-presence field: 0 counts as absent, so it is not written, not merged by
   * mergeFrom(Issue), and cannot be told apart from a line that was never set.
   */
  private int line_ = 0;

  /**
   * <code>int32 line = 1;</code>
   *
   * @return The line.
   */
  @java.lang.Override
  public int getLine() {
    // Returns 0 both for an explicit 0 and for a missing line, since there is no presence bit for
    // this field.
    return line_;
  }

  public static final int COLUMN_FIELD_NUMBER = 2;
  private int column_ = 0;

  /**
   * <code>int32 column = 2;</code>
   *
   * @return The column.
   */
  @java.lang.Override
  public int getColumn() {
    // Same implicit presence as line: 0 is the default and is skipped on output.
    return column_;
  }

  public static final int END_LINE_FIELD_NUMBER = 3;
  private int endLine_ = 0;

  /**
   * <code>optional int32 end_line = 3;</code>
   *
   * @return Whether the endLine field is set.
   */
  @java.lang.Override
  public boolean hasEndLine() {
    // Reads message bit 0x1; unlike line, end line keeps presence, so an end line explicitly set
    // to 0 reports true here and is still written out.
    return ((bitField0_ & 0x00000001) != 0);
  }

  /**
   * <code>optional int32 end_line = 3;</code>
   *
   * @return The endLine.
   */
  @java.lang.Override
  public int getEndLine() {
    // Returns 0 when hasEndLine is false, so callers for whom 0 is meaningful must test presence
    // first.
    return endLine_;
  }

  public static final int END_COLUMN_FIELD_NUMBER = 4;
  private int endColumn_ = 0;

  /**
   * <code>optional int32 end_column = 4;</code>
   *
   * @return Whether the endColumn field is set.
   */
  @java.lang.Override
  public boolean hasEndColumn() {
    // Message bit 0x2 records presence for end column, independent of its value.
    return ((bitField0_ & 0x00000002) != 0);
  }

  /**
   * <code>optional int32 end_column = 4;</code>
   *
   * @return The endColumn.
   */
  @java.lang.Override
  public int getEndColumn() {
    // Returns 0 when absent; check hasEndColumn before relying on the value.
    return endColumn_;
  }

  public static final int MESSAGE_FIELD_NUMBER = 5;
  /**
   * Holds either a String or a UTF-8 ByteString; the getters below swap one form for the other and
   * cache it here, and volatile makes the swapped-in reference visible to other threads reading
   * the field.
   */
  @SuppressWarnings("serial")
  private volatile java.lang.Object message_ = "";

  /**
   * <code>string message = 5;</code>
   *
   * @return The message.
   */
  @java.lang.Override
  public java.lang.String getMessage() {
    // The field is read once into a local so that the type test and the cast see the same object
    // even if another call replaces the cached form in between.
    java.lang.Object ref = message_;
    if (ref instanceof java.lang.String) {
      return (java.lang.String) ref;
    } else {
      com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString) ref;
      // Decodes once and stores the String back, so later calls take the fast branch; a subsequent
      // getMessageBytes call would switch the cache back to bytes.
      java.lang.String s = bs.toStringUtf8();
      message_ = s;
      return s;
    }
  }

  /**
   * <code>string message = 5;</code>
   *
   * @return The bytes for message.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString
      getMessageBytes() {
    java.lang.Object ref = message_;
    if (ref instanceof java.lang.String) {
      // Encodes once and keeps the bytes, so writeTo and size computation can use them directly;
      // getMessage would later decode again and replace the cache with a String.
      com.google.protobuf.ByteString b = com.google.protobuf.ByteString.copyFromUtf8(
          (java.lang.String) ref);
      message_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  public static final int RULE_ID_FIELD_NUMBER = 6;
  /**
   * Same String-or-ByteString holder as message, with the same lazy conversion in both getters.
   */
  @SuppressWarnings("serial")
  private volatile java.lang.Object ruleId_ = "";

  /**
   * <code>string rule_id = 6;</code>
   *
   * @return The ruleId.
   */
  @java.lang.Override
  public java.lang.String getRuleId() {
    java.lang.Object ref = ruleId_;
    if (ref instanceof java.lang.String) {
      return (java.lang.String) ref;
    } else {
      com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString) ref;
      // Caching the decoded String means repeated rule-id lookups cost one decode in total.
      java.lang.String s = bs.toStringUtf8();
      ruleId_ = s;
      return s;
    }
  }

  /**
   * <code>string rule_id = 6;</code>
   *
   * @return The bytes for ruleId.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString
      getRuleIdBytes() {
    // Serialization-side view of the rule id; converting here caches the bytes for subsequent
    // writes.
    java.lang.Object ref = ruleId_;
    if (ref instanceof java.lang.String) {
      com.google.protobuf.ByteString b = com.google.protobuf.ByteString.copyFromUtf8(
          (java.lang.String) ref);
      ruleId_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  public static final int LANGUAGE_FIELD_NUMBER = 7;
  /**
   * Stored as the raw enum number, so numbers AnalysisLanguage has no constant for survive a parse
   * and re-serialization unchanged.
   */
  private int language_ = 0;

  /**
   * <code>.sonarjs.analyzeproject.v1.AnalysisLanguage language = 7;</code>
   *
   * @return The enum numeric value on the wire for language.
   */
  @java.lang.Override
  public int getLanguageValue() {
    // Returns the raw number, including numbers with no matching AnalysisLanguage constant.
    return language_;
  }

  /**
   * <code>.sonarjs.analyzeproject.v1.AnalysisLanguage language = 7;</code>
   *
   * @return The language.
   */
  @java.lang.Override
  public org.sonar.plugins.javascript.analyzeproject.grpc.AnalysisLanguage getLanguage() {
    // forNumber gives null for a number with no constant, which is mapped to UNRECOGNIZED; for
    // example a stored 99 with no matching constant reads back as UNRECOGNIZED while
    // getLanguageValue still returns 99.
    org.sonar.plugins.javascript.analyzeproject.grpc.AnalysisLanguage result = org.sonar.plugins.javascript.analyzeproject.grpc.AnalysisLanguage
        .forNumber(language_);
    return result == null ? org.sonar.plugins.javascript.analyzeproject.grpc.AnalysisLanguage.UNRECOGNIZED : result;
  }

  public static final int SECONDARY_LOCATIONS_FIELD_NUMBER = 8;
  /**
   * Set by the private constructor or by Builder.buildPartialRepeatedFields: either the shared
   * empty list, an unmodifiable wrapper of the builder's list, or a list built by a repeated field
   * builder. The getters below return it directly.
   */
  @SuppressWarnings("serial")
  private java.util.List<org.sonar.plugins.javascript.analyzeproject.grpc.IssueLocation> secondaryLocations_;

  /**
   * <code>repeated .sonarjs.analyzeproject.v1.IssueLocation secondary_locations = 8;</code>
   */
  @java.lang.Override
  public java.util.List<org.sonar.plugins.javascript.analyzeproject.grpc.IssueLocation> getSecondaryLocationsList() {
    return secondaryLocations_;
  }

  /**
   * <code>repeated .sonarjs.analyzeproject.v1.IssueLocation secondary_locations = 8;</code>
   */
  @java.lang.Override
  public java.util.List<? extends org.sonar.plugins.javascript.analyzeproject.grpc.IssueLocationOrBuilder> getSecondaryLocationsOrBuilderList() {
    // The same list serves as the OrBuilder view because every IssueLocation is also an
    // IssueLocationOrBuilder.
    return secondaryLocations_;
  }

  /**
   * <code>repeated .sonarjs.analyzeproject.v1.IssueLocation secondary_locations = 8;</code>
   */
  @java.lang.Override
  public int getSecondaryLocationsCount() {
    // Size of the stored list; hashCode and the size computation use the same count.
    return secondaryLocations_.size();
  }

  /**
   * <code>repeated .sonarjs.analyzeproject.v1.IssueLocation secondary_locations = 8;</code>
   */
  @java.lang.Override
  public org.sonar.plugins.javascript.analyzeproject.grpc.IssueLocation getSecondaryLocations(int index) {
    // Throws IndexOutOfBoundsException for an index outside 0 to count minus 1, as List.get does.
    return secondaryLocations_.get(index);
  }

  /**
   * <code>repeated .sonarjs.analyzeproject.v1.IssueLocation secondary_locations = 8;</code>
   */
  @java.lang.Override
  public org.sonar.plugins.javascript.analyzeproject.grpc.IssueLocationOrBuilder getSecondaryLocationsOrBuilder(
      int index) {
    return secondaryLocations_.get(index);
  }

  public static final int COST_FIELD_NUMBER = 9;
  /**
   * Left at 0.0 while hasCost is false; message bit 0x4, not the value, decides whether cost is
   * written, compared and hashed.
   */
  private double cost_ = 0D;

  /**
   * <code>optional double cost = 9;</code>
   *
   * @return Whether the cost field is set.
   */
  @java.lang.Override
  public boolean hasCost() {
    // Presence test for cost; a cost explicitly set to 0.0 reports true and is serialized.
    return ((bitField0_ & 0x00000004) != 0);
  }

  /**
   * <code>optional double cost = 9;</code>
   *
   * @return The cost.
   */
  @java.lang.Override
  public double getCost() {
    // Returns 0.0 for an absent cost, indistinguishable from a set 0.0 without hasCost.
    return cost_;
  }

  public static final int QUICK_FIXES_FIELD_NUMBER = 10;
  /**
   * Filled the same way as secondaryLocations_, from the Builder's own list or its repeated field
   * builder at build time.
   */
  @SuppressWarnings("serial")
  private java.util.List<org.sonar.plugins.javascript.analyzeproject.grpc.QuickFix> quickFixes_;

  /**
   * <code>repeated .sonarjs.analyzeproject.v1.QuickFix quick_fixes = 10;</code>
   */
  @java.lang.Override
  public java.util.List<org.sonar.plugins.javascript.analyzeproject.grpc.QuickFix> getQuickFixesList() {
    return quickFixes_;
  }

  /**
   * <code>repeated .sonarjs.analyzeproject.v1.QuickFix quick_fixes = 10;</code>
   */
  @java.lang.Override
  public java.util.List<? extends org.sonar.plugins.javascript.analyzeproject.grpc.QuickFixOrBuilder> getQuickFixesOrBuilderList() {
    return quickFixes_;
  }

  /**
   * <code>repeated .sonarjs.analyzeproject.v1.QuickFix quick_fixes = 10;</code>
   */
  @java.lang.Override
  public int getQuickFixesCount() {
    // Count of stored quick fixes; an empty list contributes nothing to the wire form or the hash.
    return quickFixes_.size();
  }

  /**
   * <code>repeated .sonarjs.analyzeproject.v1.QuickFix quick_fixes = 10;</code>
   */
  @java.lang.Override
  public org.sonar.plugins.javascript.analyzeproject.grpc.QuickFix getQuickFixes(int index) {
    // Throws IndexOutOfBoundsException for an index outside the list.
    return quickFixes_.get(index);
  }

  /**
   * <code>repeated .sonarjs.analyzeproject.v1.QuickFix quick_fixes = 10;</code>
   */
  @java.lang.Override
  public org.sonar.plugins.javascript.analyzeproject.grpc.QuickFixOrBuilder getQuickFixesOrBuilder(
      int index) {
    return quickFixes_.get(index);
  }

  public static final int RULE_ESLINT_KEYS_FIELD_NUMBER = 11;
  /**
   * LazyStringArrayList keeps each element as either a String or a ByteString; getRuleEslintKeys
   * returns text and getRuleEslintKeysBytes returns encoded bytes, converting element by element
   * as needed.
   */
  @SuppressWarnings("serial")
  private com.google.protobuf.LazyStringArrayList ruleEslintKeys_ =
      com.google.protobuf.LazyStringArrayList.emptyList();

  /**
   * <code>repeated string rule_eslint_keys = 11;</code>
   *
   * @return A list containing the ruleEslintKeys.
   */
  @java.lang.Override
  public com.google.protobuf.ProtocolStringList
      getRuleEslintKeysList() {
    // Returned directly; the Builder made it immutable before handing it over, so the message's
    // list cannot be changed through this reference.
    return ruleEslintKeys_;
  }

  /**
   * <code>repeated string rule_eslint_keys = 11;</code>
   *
   * @return The count of ruleEslintKeys.
   */
  @java.lang.Override
  public int getRuleEslintKeysCount() {
    // Count of keys; zero means nothing is written for field 11 and the field is left out of the
    // hash.
    return ruleEslintKeys_.size();
  }

  /**
   * <code>repeated string rule_eslint_keys = 11;</code>
   *
   * @param index The index of the element to return.
   * @return The ruleEslintKeys at the given index.
   */
  @java.lang.Override
  public java.lang.String getRuleEslintKeys(int index) {
    return ruleEslintKeys_.get(index);
  }

  /**
   * <code>repeated string rule_eslint_keys = 11;</code>
   *
   * @param index The index of the value to return.
   * @return The bytes of the ruleEslintKeys at the given index.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString
      getRuleEslintKeysBytes(int index) {
    // Returns the encoded form of one element, converting and caching it inside the list if it is
    // held as text.
    return ruleEslintKeys_.getByteString(index);
  }

  public static final int FILE_PATH_FIELD_NUMBER = 12;
  /**
   * Implicit-presence string: an empty path counts as absent and is neither written nor merged.
   */
  @SuppressWarnings("serial")
  private volatile java.lang.Object filePath_ = "";

  /**
   * <code>string file_path = 12;</code>
   *
   * @return The filePath.
   */
  @java.lang.Override
  public java.lang.String getFilePath() {
    // Decodes a ByteString path once and caches the String for later callers.
    java.lang.Object ref = filePath_;
    if (ref instanceof java.lang.String) {
      return (java.lang.String) ref;
    } else {
      com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString) ref;
      java.lang.String s = bs.toStringUtf8();
      filePath_ = s;
      return s;
    }
  }

  /**
   * <code>string file_path = 12;</code>
   *
   * @return The bytes for filePath.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString
      getFilePathBytes() {
    // Encodes a String path once and caches the bytes for later writes.
    java.lang.Object ref = filePath_;
    if (ref instanceof java.lang.String) {
      com.google.protobuf.ByteString b = com.google.protobuf.ByteString.copyFromUtf8(
          (java.lang.String) ref);
      filePath_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  public static final int RESOLUTION_COMMENT_FIELD_NUMBER = 13;
  /**
   * Optional string: presence comes from message bit 0x8, so an explicitly empty comment is still
   * written and is taken into account by equals and hashCode, unlike an empty file path.
   */
  @SuppressWarnings("serial")
  private volatile java.lang.Object resolutionComment_ = "";

  /**
   * <code>optional string resolution_comment = 13;</code>
   *
   * @return Whether the resolutionComment field is set.
   */
  @java.lang.Override
  public boolean hasResolutionComment() {
    // Reads message bit 0x8; the comment's value is irrelevant to this answer.
    return ((bitField0_ & 0x00000008) != 0);
  }

  /**
   * <code>optional string resolution_comment = 13;</code>
   *
   * @return The resolutionComment.
   */
  @java.lang.Override
  public java.lang.String getResolutionComment() {
    // Returns the empty default when hasResolutionComment is false, so presence must be checked
    // separately.
    java.lang.Object ref = resolutionComment_;
    if (ref instanceof java.lang.String) {
      return (java.lang.String) ref;
    } else {
      com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString) ref;
      java.lang.String s = bs.toStringUtf8();
      resolutionComment_ = s;
      return s;
    }
  }

  /**
   * <code>optional string resolution_comment = 13;</code>
   *
   * @return The bytes for resolutionComment.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString
      getResolutionCommentBytes() {
    // Encodes and caches the comment bytes the same way as the other string fields.
    java.lang.Object ref = resolutionComment_;
    if (ref instanceof java.lang.String) {
      com.google.protobuf.ByteString b = com.google.protobuf.ByteString.copyFromUtf8(
          (java.lang.String) ref);
      resolutionComment_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  /**
   * Cache for isInitialized: -1 unknown, 0 false, 1 true.
   */
  private byte memoizedIsInitialized = -1;

  @java.lang.Override
  public final boolean isInitialized() {
    // Issue has no required fields and checks none of its nested messages here, so the first call
    // stores 1 and every call returns true.
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1)
      return true;
    if (isInitialized == 0)
      return false;

    memoizedIsInitialized = 1;
    return true;
  }

  /**
   * Writes fields in ascending number order, then any unknown fields kept from parsing. Implicit
   * fields are skipped at their default and optional fields follow their presence bits;
   * computeSerializedSize_0 must apply exactly the same conditions, because a parent message
   * writes this message's length from getSerializedSize before these bytes.
   */
  @java.lang.Override
  public void writeTo(com.google.protobuf.CodedOutputStream output)
      throws java.io.IOException {
    // Implicit field: only a non-zero line is emitted, so a line of 0 disappears on a round trip.
    if (line_ != 0) {
      output.writeInt32(1, line_);
    }
    if (column_ != 0) {
      output.writeInt32(2, column_);
    }
    // The test is presence, not value, so an end line set to 0 is still written.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeInt32(3, endLine_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeInt32(4, endColumn_);
    }
    // isStringEmpty accepts either cached form, so testing for emptiness forces neither a decode
    // nor an encode.
    if (!com.google.protobuf.GeneratedMessage.isStringEmpty(message_)) {
      com.google.protobuf.GeneratedMessage.writeString(output, 5, message_);
    }
    if (!com.google.protobuf.GeneratedMessage.isStringEmpty(ruleId_)) {
      com.google.protobuf.GeneratedMessage.writeString(output, 6, ruleId_);
    }
    // The number of ANALYSIS_LANGUAGE_UNSPECIFIED is the default and is left out; any other
    // number, recognized or not, is written as is.
    if (language_ != org.sonar.plugins.javascript.analyzeproject.grpc.AnalysisLanguage.ANALYSIS_LANGUAGE_UNSPECIFIED
        .getNumber()) {
      output.writeEnum(7, language_);
    }
    // Each element is written as its own tagged, length-prefixed record under field 8, preserving
    // list order.
    for (int i = 0; i < secondaryLocations_.size(); i++) {
      output.writeMessage(8, secondaryLocations_.get(i));
    }
    // Cost goes out as a fixed 8-byte double whenever present, including 0.0.
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeDouble(9, cost_);
    }
    for (int i = 0; i < quickFixes_.size(); i++) {
      output.writeMessage(10, quickFixes_.get(i));
    }
    for (int i = 0; i < ruleEslintKeys_.size(); i++) {
      // getRaw passes each stored String or ByteString through without converting the list's
      // element.
      com.google.protobuf.GeneratedMessage.writeString(output, 11, ruleEslintKeys_.getRaw(i));
    }
    if (!com.google.protobuf.GeneratedMessage.isStringEmpty(filePath_)) {
      com.google.protobuf.GeneratedMessage.writeString(output, 12, filePath_);
    }
    // Written whenever present, even when the comment is empty.
    if (((bitField0_ & 0x00000008) != 0)) {
      com.google.protobuf.GeneratedMessage.writeString(output, 13, resolutionComment_);
    }
    // Unknown fields are written last, so data this class does not declare survives a parse and
    // re-write.
    getUnknownFields().writeTo(output);
  }

  /**
   * Mirrors writeTo condition for condition; a field added to one but not the other would make the
   * declared size disagree with the bytes written.
   */
  private int computeSerializedSize_0() {
    int size = 0;
    if (line_ != 0) {
      size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(1, line_);
    }
    if (column_ != 0) {
      size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(2, column_);
    }
    // Counted only when present, matching the presence test in writeTo.
    if (((bitField0_ & 0x00000001) != 0)) {
      size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(3, endLine_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(4, endColumn_);
    }
    if (!com.google.protobuf.GeneratedMessage.isStringEmpty(message_)) {
      size += com.google.protobuf.GeneratedMessage.computeStringSize(5, message_);
    }
    if (!com.google.protobuf.GeneratedMessage.isStringEmpty(ruleId_)) {
      size += com.google.protobuf.GeneratedMessage.computeStringSize(6, ruleId_);
    }
    // Same default test as writeTo: the unspecified language adds no bytes.
    if (language_ != org.sonar.plugins.javascript.analyzeproject.grpc.AnalysisLanguage.ANALYSIS_LANGUAGE_UNSPECIFIED
        .getNumber()) {
      size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(7, language_);
    }
    {
      int dataSize = 0;
      // computeMessageSizeNoTag counts the element's length prefix plus its body; the one tag byte
      // per element is added below.
      for (int i = 0; i < secondaryLocations_.size(); i++) {
        dataSize += com.google.protobuf.CodedOutputStream
            .computeMessageSizeNoTag(secondaryLocations_.get(i));
      }
      size += dataSize;
      // Field numbers below 16 fit their tag in one byte, hence 1 per element. Example: two
      // locations with 10-byte bodies give dataSize 2 × (1 + 10) = 22 and add 24 in total.
      size += 1 * getSecondaryLocationsList().size();
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += com.google.protobuf.CodedOutputStream
          .computeDoubleSize(9, cost_);
    }
    {
      int dataSize = 0;
      for (int i = 0; i < quickFixes_.size(); i++) {
        dataSize += com.google.protobuf.CodedOutputStream
            .computeMessageSizeNoTag(quickFixes_.get(i));
      }
      size += dataSize;
      // Quick fixes are sized like secondary locations: body plus length prefix per element, then
      // one tag byte each.
      size += 1 * getQuickFixesList().size();
    }
    {
      int dataSize = 0;
      for (int i = 0; i < ruleEslintKeys_.size(); i++) {
        // computeStringSizeNoTag counts the UTF-8 length prefix plus the bytes; a key "ab" costs 1
        // + 2 = 3 here and one more byte for its tag.
        dataSize += computeStringSizeNoTag(ruleEslintKeys_.getRaw(i));
      }
      size += dataSize;
      size += 1 * getRuleEslintKeysList().size();
    }
    if (!com.google.protobuf.GeneratedMessage.isStringEmpty(filePath_)) {
      size += com.google.protobuf.GeneratedMessage.computeStringSize(12, filePath_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      size += com.google.protobuf.GeneratedMessage.computeStringSize(13, resolutionComment_);
    }
    return size;
  }

  @java.lang.Override
  public int getSerializedSize() {
    // A memoized size of -1 means not yet computed; since a built Issue does not change, the sum
    // stays valid for its lifetime.
    int size = memoizedSize;
    if (size != -1)
      return size;

    size = 0;
    size += computeSerializedSize_0();
    // Unknown fields count toward the size because writeTo emits them.
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  /**
   * Compares field by field and hands non-Issue objects to the base class. For optional fields
   * presence is compared first, so an unset end line differs from one set to 0, while for implicit
   * fields an absent value and a default one compare equal.
   */
  @java.lang.Override
  public boolean equals(final java.lang.Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof org.sonar.plugins.javascript.analyzeproject.grpc.Issue)) {
      return super.equals(obj);
    }
    org.sonar.plugins.javascript.analyzeproject.grpc.Issue other = (org.sonar.plugins.javascript.analyzeproject.grpc.Issue) obj;

    if (getLine() != other.getLine())
      return false;
    if (getColumn() != other.getColumn())
      return false;
    // Presence must match before values are compared; two issues that both lack an end line are
    // equal whatever endLine_ holds.
    if (hasEndLine() != other.hasEndLine())
      return false;
    if (hasEndLine()) {
      if (getEndLine() != other.getEndLine())
        return false;
    }
    if (hasEndColumn() != other.hasEndColumn())
      return false;
    if (hasEndColumn()) {
      if (getEndColumn() != other.getEndColumn())
        return false;
    }
    // getMessage decodes a cached ByteString if needed, so the comparison is always on text.
    if (!getMessage()
        .equals(other.getMessage()))
      return false;
    if (!getRuleId()
        .equals(other.getRuleId()))
      return false;
    // Raw numbers are compared, so two different unrecognized languages are unequal even though
    // both read back as UNRECOGNIZED.
    if (language_ != other.language_)
      return false;
    // List equality is element by element and order-sensitive.
    if (!getSecondaryLocationsList()
        .equals(other.getSecondaryLocationsList()))
      return false;
    if (hasCost() != other.hasCost())
      return false;
    if (hasCost()) {
      // Comparing bit patterns makes NaN equal to NaN and 0.0 unequal to -0.0, unlike ==, and
      // matches how hashCode treats cost.
      if (java.lang.Double.doubleToLongBits(getCost()) != java.lang.Double.doubleToLongBits(
          other.getCost()))
        return false;
    }
    if (!getQuickFixesList()
        .equals(other.getQuickFixesList()))
      return false;
    if (!getRuleEslintKeysList()
        .equals(other.getRuleEslintKeysList()))
      return false;
    if (!getFilePath()
        .equals(other.getFilePath()))
      return false;
    // An absent comment and a present empty one are unequal because presence is compared before
    // text.
    if (hasResolutionComment() != other.hasResolutionComment())
      return false;
    if (hasResolutionComment()) {
      if (!getResolutionComment()
          .equals(other.getResolutionComment()))
        return false;
    }
    // Unknown fields take part, so two issues that differ only in unrecognized data are not equal.
    if (!getUnknownFields().equals(other.getUnknownFields()))
      return false;
    return true;
  }

  @java.lang.Override
  public int hashCode() {
    // A memoized hash of 0 means not yet computed; a hash that happens to be 0 is recomputed on
    // every call but stays correct.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Each included field mixes in its number and then its value, and the same presence and
    // empty-list skips as equals are applied, so equal issues get equal hashes.
    int hash = 41;
    // Mixing in the descriptor keeps messages of different types with identical field values from
    // sharing a hash.
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + LINE_FIELD_NUMBER;
    hash = (53 * hash) + getLine();
    hash = (37 * hash) + COLUMN_FIELD_NUMBER;
    hash = (53 * hash) + getColumn();
    if (hasEndLine()) {
      hash = (37 * hash) + END_LINE_FIELD_NUMBER;
      hash = (53 * hash) + getEndLine();
    }
    if (hasEndColumn()) {
      hash = (37 * hash) + END_COLUMN_FIELD_NUMBER;
      hash = (53 * hash) + getEndColumn();
    }
    hash = (37 * hash) + MESSAGE_FIELD_NUMBER;
    hash = (53 * hash) + getMessage().hashCode();
    hash = (37 * hash) + RULE_ID_FIELD_NUMBER;
    hash = (53 * hash) + getRuleId().hashCode();
    hash = (37 * hash) + LANGUAGE_FIELD_NUMBER;
    // The raw enum number is hashed, consistent with equals comparing raw numbers.
    hash = (53 * hash) + language_;
    // An empty list is skipped, which is harmless because empty lists also compare equal in
    // equals.
    if (getSecondaryLocationsCount() > 0) {
      hash = (37 * hash) + SECONDARY_LOCATIONS_FIELD_NUMBER;
      hash = (53 * hash) + getSecondaryLocationsList().hashCode();
    }
    if (hasCost()) {
      hash = (37 * hash) + COST_FIELD_NUMBER;
      // hashLong folds the same 64-bit pattern that equals compares, so equal costs hash equally.
      hash = (53 * hash) + com.google.protobuf.Internal.hashLong(
          java.lang.Double.doubleToLongBits(getCost()));
    }
    if (getQuickFixesCount() > 0) {
      hash = (37 * hash) + QUICK_FIXES_FIELD_NUMBER;
      hash = (53 * hash) + getQuickFixesList().hashCode();
    }
    if (getRuleEslintKeysCount() > 0) {
      hash = (37 * hash) + RULE_ESLINT_KEYS_FIELD_NUMBER;
      hash = (53 * hash) + getRuleEslintKeysList().hashCode();
    }
    hash = (37 * hash) + FILE_PATH_FIELD_NUMBER;
    hash = (53 * hash) + getFilePath().hashCode();
    if (hasResolutionComment()) {
      hash = (37 * hash) + RESOLUTION_COMMENT_FIELD_NUMBER;
      hash = (53 * hash) + getResolutionComment().hashCode();
    }
    // Unknown fields take part, matching equals.
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every parseFrom and parseDelimitedFrom overload delegates to PARSER; the variants taking an
   * ExtensionRegistryLite pass it along to nested message parsing.
   */
  public static org.sonar.plugins.javascript.analyzeproject.grpc.Issue parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static org.sonar.plugins.javascript.analyzeproject.grpc.Issue parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static org.sonar.plugins.javascript.analyzeproject.grpc.Issue parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static org.sonar.plugins.javascript.analyzeproject.grpc.Issue parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static org.sonar.plugins.javascript.analyzeproject.grpc.Issue parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static org.sonar.plugins.javascript.analyzeproject.grpc.Issue parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static org.sonar.plugins.javascript.analyzeproject.grpc.Issue parseFrom(
      java.io.InputStream input)
      throws java.io.IOException {
    // parseWithIOException rethrows an IOException raised by the stream itself as that IOException
    // rather than wrapped.
    return com.google.protobuf.GeneratedMessage.parseWithIOException(PARSER, input);
  }

  public static org.sonar.plugins.javascript.analyzeproject.grpc.Issue parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
  }

  public static org.sonar.plugins.javascript.analyzeproject.grpc.Issue parseDelimitedFrom(
      java.io.InputStream input)
      throws java.io.IOException {
    // Reads a varint length and then exactly that many bytes, so several issues can be read one
    // after another from one stream; at end of stream it returns null instead of a message.
    return com.google.protobuf.GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
  }

  public static org.sonar.plugins.javascript.analyzeproject.grpc.Issue parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }

  public static org.sonar.plugins.javascript.analyzeproject.grpc.Issue parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessage.parseWithIOException(PARSER, input);
  }

  public static org.sonar.plugins.javascript.analyzeproject.grpc.Issue parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @java.lang.Override
  public Builder newBuilderForType() {
    return newBuilder();
  }

  public static Builder newBuilder() {
    // Starts from the default instance, which toBuilder turns into an empty Builder without
    // running a merge.
    return DEFAULT_INSTANCE.toBuilder();
  }

  public static Builder newBuilder(
      org.sonar.plugins.javascript.analyzeproject.grpc.Issue prototype) {
    // Copies the prototype's non-default and present fields into a fresh Builder through
    // mergeFrom(Issue).
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }

  @java.lang.Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so the merge is skipped for it.
    return this == DEFAULT_INSTANCE
        ? new Builder()
        : new Builder().mergeFrom(this);
  }

  @java.lang.Override
  protected Builder newBuilderForType(
      com.google.protobuf.AbstractMessage.BuilderParent parent) {
    // Used when this message is a field of another builder; the parent then learns of edits here
    // through onChanged.
    Builder builder = new Builder(parent);
    return builder;
  }

  /**
   * Protobuf type {@code sonarjs.analyzeproject.v1.Issue}
   */
  public static final class Builder extends com.google.protobuf.GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:sonarjs.analyzeproject.v1.Issue)
      org.sonar.plugins.javascript.analyzeproject.grpc.IssueOrBuilder {
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      // Same shared descriptor as Issue.getDescriptor.
      return org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_Issue_descriptor;
    }

    @java.lang.Override
    protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_Issue_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              org.sonar.plugins.javascript.analyzeproject.grpc.Issue.class,
              Builder.class);
    }

    // Construct using org.sonar.plugins.javascript.analyzeproject.grpc.Issue.newBuilder()
    private Builder() {

    }

    private Builder(
        com.google.protobuf.AbstractMessage.BuilderParent parent) {
      // With a parent, each onChanged call on this builder propagates to the enclosing builder.
      super(parent);

    }

    @java.lang.Override
    public Builder clear() {
      // Returns every field to its default and drops all presence and ownership bits. When a
      // repeated field builder exists it is emptied but kept, so later list calls still go through
      // it and the plain list stays null.
      super.clear();
      bitField0_ = 0;
      line_ = 0;
      column_ = 0;
      endLine_ = 0;
      endColumn_ = 0;
      message_ = "";
      ruleId_ = "";
      language_ = 0;
      if (secondaryLocationsBuilder_ == null) {
        // List mode: back to the shared immutable empty list, so the next edit copies it.
        secondaryLocations_ = java.util.Collections.emptyList();
      } else {
        secondaryLocations_ = null;
        secondaryLocationsBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000080);
      cost_ = 0D;
      if (quickFixesBuilder_ == null) {
        quickFixes_ = java.util.Collections.emptyList();
      } else {
        quickFixes_ = null;
        quickFixesBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000200);
      ruleEslintKeys_ = com.google.protobuf.LazyStringArrayList.emptyList();
      filePath_ = "";
      resolutionComment_ = "";
      return this;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
      return org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_Issue_descriptor;
    }

    @java.lang.Override
    public Issue getDefaultInstanceForType() {
      return org.sonar.plugins.javascript.analyzeproject.grpc.Issue.getDefaultInstance();
    }

    @java.lang.Override
    public org.sonar.plugins.javascript.analyzeproject.grpc.Issue build() {
      // isInitialized always holds for Issue, so build returns the buildPartial result without
      // throwing.
      org.sonar.plugins.javascript.analyzeproject.grpc.Issue result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @java.lang.Override
    public org.sonar.plugins.javascript.analyzeproject.grpc.Issue buildPartial() {
      // The constructor carries over unknown fields only; field values are copied in the next two
      // steps.
      org.sonar.plugins.javascript.analyzeproject.grpc.Issue result = new org.sonar.plugins.javascript.analyzeproject.grpc.Issue(this);
      buildPartialRepeatedFields(result);
      // With no bit set every scalar in result already holds its default, so copying them can be
      // skipped.
      if (bitField0_ != 0) {
        buildPartial0(result);
      }
      onBuilt();
      return result;
    }

    /**
     * Hands the message lists to result. A list the builder owns (bit 0x80 or 0x200) is wrapped
     * unmodifiable and its ownership bit cleared, so the next edit through
     * ensureSecondaryLocationsIsMutable or ensureQuickFixesIsMutable copies it instead of changing
     * the list the message now shares.
     */
    private void buildPartialRepeatedFields(org.sonar.plugins.javascript.analyzeproject.grpc.Issue result) {
      if (secondaryLocationsBuilder_ == null) {
        if (((bitField0_ & 0x00000080) != 0)) {
          secondaryLocations_ = java.util.Collections.unmodifiableList(secondaryLocations_);
          bitField0_ = (bitField0_ & ~0x00000080);
        }
        result.secondaryLocations_ = secondaryLocations_;
      } else {
        // In field-builder mode the repeated builder produces the list from its current elements.
        result.secondaryLocations_ = secondaryLocationsBuilder_.build();
      }
      if (quickFixesBuilder_ == null) {
        if (((bitField0_ & 0x00000200) != 0)) {
          quickFixes_ = java.util.Collections.unmodifiableList(quickFixes_);
          bitField0_ = (bitField0_ & ~0x00000200);
        }
        result.quickFixes_ = quickFixes_;
      } else {
        result.quickFixes_ = quickFixesBuilder_.build();
      }
    }

    /**
     * Copies touched fields and translates presence bits from the builder layout to the message
     * layout: builder 0x4 becomes message 0x1 (end line), 0x8 becomes 0x2 (end column), 0x100
     * becomes 0x4 (cost) and 0x1000 becomes 0x8 (resolution comment). Implicit fields get no
     * message bit because their presence is judged by value.
     */
    private void buildPartial0(org.sonar.plugins.javascript.analyzeproject.grpc.Issue result) {
      // Read once so every test below works on one consistent snapshot of the bits.
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.line_ = line_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.column_ = column_;
      }
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.endLine_ = endLine_;
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        result.endColumn_ = endColumn_;
        to_bitField0_ |= 0x00000002;
      }
      if (((from_bitField0_ & 0x00000010) != 0)) {
        result.message_ = message_;
      }
      if (((from_bitField0_ & 0x00000020) != 0)) {
        result.ruleId_ = ruleId_;
      }
      if (((from_bitField0_ & 0x00000040) != 0)) {
        result.language_ = language_;
      }
      if (((from_bitField0_ & 0x00000100) != 0)) {
        result.cost_ = cost_;
        to_bitField0_ |= 0x00000004;
      }
      if (((from_bitField0_ & 0x00000400) != 0)) {
        // Freezes the list before sharing it; a later add on this builder finds it not modifiable
        // and copies first, leaving the built message's list unchanged.
        ruleEslintKeys_.makeImmutable();
        result.ruleEslintKeys_ = ruleEslintKeys_;
      }
      if (((from_bitField0_ & 0x00000800) != 0)) {
        result.filePath_ = filePath_;
      }
      if (((from_bitField0_ & 0x00001000) != 0)) {
        result.resolutionComment_ = resolutionComment_;
        to_bitField0_ |= 0x00000008;
      }
      result.bitField0_ |= to_bitField0_;
    }

    @java.lang.Override
    public Builder mergeFrom(com.google.protobuf.Message other) {
      // Issues take the typed path below; any other message type goes to the base class merge.
      if (other instanceof org.sonar.plugins.javascript.analyzeproject.grpc.Issue) {
        return mergeFrom((org.sonar.plugins.javascript.analyzeproject.grpc.Issue) other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    /**
     * Overwrites scalars only when other carries them: implicit fields when non-default, optional
     * fields when present. So a merge cannot reset this builder's line to 0, but it can set end
     * line to 0. Repeated fields and rule keys are appended, never replaced.
     */
    public Builder mergeFrom(org.sonar.plugins.javascript.analyzeproject.grpc.Issue other) {
      // Merging the default instance changes nothing, so it returns at once, skipping even the
      // change notification.
      if (other == org.sonar.plugins.javascript.analyzeproject.grpc.Issue.getDefaultInstance())
        return this;
      // Routed through the setter so the presence bit and change notification happen as with a
      // direct call.
      if (other.getLine() != 0) {
        setLine(other.getLine());
      }
      if (other.getColumn() != 0) {
        setColumn(other.getColumn());
      }
      if (other.hasEndLine()) {
        setEndLine(other.getEndLine());
      }
      if (other.hasEndColumn()) {
        setEndColumn(other.getEndColumn());
      }
      if (!other.getMessage().isEmpty()) {
        // Copies the raw cached form, so no decode or encode happens during a merge.
        message_ = other.message_;
        bitField0_ |= 0x00000010;
        onChanged();
      }
      if (!other.getRuleId().isEmpty()) {
        ruleId_ = other.ruleId_;
        bitField0_ |= 0x00000020;
        onChanged();
      }
      // The raw number is copied, so an unrecognized language from other is kept as is.
      if (other.language_ != 0) {
        setLanguageValue(other.getLanguageValue());
      }
      if (secondaryLocationsBuilder_ == null) {
        if (!other.secondaryLocations_.isEmpty()) {
          // Owning nothing yet, the builder shares other's list rather than copying it and clears
          // its ownership bit, so a later edit copies the shared list first.
          if (secondaryLocations_.isEmpty()) {
            secondaryLocations_ = other.secondaryLocations_;
            bitField0_ = (bitField0_ & ~0x00000080);
          } else {
            // Otherwise the list is made private before appending; for example 2 own locations
            // plus 3 from other give 5, own first.
            ensureSecondaryLocationsIsMutable();
            secondaryLocations_.addAll(other.secondaryLocations_);
          }
          onChanged();
        }
      } else {
        if (!other.secondaryLocations_.isEmpty()) {
          // An empty repeated builder is discarded in favour of sharing other's list, and a new
          // one is created only when alwaysUseFieldBuilders is set; a non-empty one appends
          // other's messages.
          if (secondaryLocationsBuilder_.isEmpty()) {
            secondaryLocationsBuilder_.dispose();
            secondaryLocationsBuilder_ = null;
            secondaryLocations_ = other.secondaryLocations_;
            bitField0_ = (bitField0_ & ~0x00000080);
            secondaryLocationsBuilder_ =
                com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders
                    ? internalGetSecondaryLocationsFieldBuilder()
                    : null;
          } else {
            secondaryLocationsBuilder_.addAllMessages(other.secondaryLocations_);
          }
        }
      }
      if (other.hasCost()) {
        setCost(other.getCost());
      }
      if (quickFixesBuilder_ == null) {
        if (!other.quickFixes_.isEmpty()) {
          if (quickFixes_.isEmpty()) {
            // Same sharing rule as for secondary locations: an empty own list is replaced by
            // other's list and ownership is dropped.
            quickFixes_ = other.quickFixes_;
            bitField0_ = (bitField0_ & ~0x00000200);
          } else {
            ensureQuickFixesIsMutable();
            quickFixes_.addAll(other.quickFixes_);
          }
          onChanged();
        }
      } else {
        if (!other.quickFixes_.isEmpty()) {
          if (quickFixesBuilder_.isEmpty()) {
            quickFixesBuilder_.dispose();
            quickFixesBuilder_ = null;
            quickFixes_ = other.quickFixes_;
            bitField0_ = (bitField0_ & ~0x00000200);
            quickFixesBuilder_ =
                com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders
                    ? internalGetQuickFixesFieldBuilder()
                    : null;
          } else {
            quickFixesBuilder_.addAllMessages(other.quickFixes_);
          }
        }
      }
      // Rule keys merge by appending, keeping this builder's keys first and then other's.
      if (!other.ruleEslintKeys_.isEmpty()) {
        if (ruleEslintKeys_.isEmpty()) {
          ruleEslintKeys_ = other.ruleEslintKeys_;
          // Bit 0x400 means the field was touched, not that the list is owned; sharing other's
          // list here relies on isModifiable to force a copy on the next edit.
          bitField0_ |= 0x00000400;
        } else {
          ensureRuleEslintKeysIsMutable();
          ruleEslintKeys_.addAll(other.ruleEslintKeys_);
        }
        onChanged();
      }
      if (!other.getFilePath().isEmpty()) {
        // An empty path in other is ignored, so a merge never clears this builder's path.
        filePath_ = other.filePath_;
        bitField0_ |= 0x00000800;
        onChanged();
      }
      // Presence decides here, so even an empty comment from other replaces this builder's
      // comment.
      if (other.hasResolutionComment()) {
        resolutionComment_ = other.resolutionComment_;
        bitField0_ |= 0x00001000;
        onChanged();
      }
      // Unknown fields are merged as well, followed by a single change notification.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @java.lang.Override
    public final boolean isInitialized() {
      // No required fields exist, so the builder always reports itself initialized and build
      // cannot fail on this check.
      return true;
    }

    /**
     * Reads tag after tag until the input ends or an end-group tag appears; each tag is the field
     * number times 8 plus the wire type. A scalar that appears twice keeps the last value,
     * repeated fields append in input order, and strings must be valid UTF-8.
     */
    @java.lang.Override
    public Builder mergeFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      // The registry is required because nested messages are parsed with it.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            // Tag 0 is what readTag returns at end of input, which ends this message.
            case 0:
              done = true;
              break;
            // Tag 8 is field 1 with wire type 0 (varint). The bit is set even for a parsed 0;
            // buildPartial0 then copies 0, which matches the default.
            case 8: {
              line_ = input.readInt32();
              bitField0_ |= 0x00000001;
              break;
            } // case 8
            case 16: {
              column_ = input.readInt32();
              bitField0_ |= 0x00000002;
              break;
            } // case 16
            // Tag 24 is field 3; setting bit 0x4 here is what makes hasEndLine true on the built
            // message after buildPartial0 maps it.
            case 24: {
              endLine_ = input.readInt32();
              bitField0_ |= 0x00000004;
              break;
            } // case 24
            case 32: {
              endColumn_ = input.readInt32();
              bitField0_ |= 0x00000008;
              break;
            } // case 32
            // Tag 42 is field 5 with wire type 2 (length-delimited); readStringRequireUtf8 throws
            // InvalidProtocolBufferException on malformed UTF-8.
            case 42: {
              message_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000010;
              break;
            } // case 42
            case 50: {
              ruleId_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000020;
              break;
            } // case 50
            case 56: {
              // readEnum returns the raw number without checking it against AnalysisLanguage, so
              // unknown values are kept.
              language_ = input.readEnum();
              bitField0_ |= 0x00000040;
              break;
            } // case 56
            // Tag 66 is field 8, length-delimited; each occurrence adds one location, parsed as a
            // nested message with the same registry.
            case 66: {
              org.sonar.plugins.javascript.analyzeproject.grpc.IssueLocation m =
                  input.readMessage(
                      org.sonar.plugins.javascript.analyzeproject.grpc.IssueLocation.parser(), extensionRegistry);
              if (secondaryLocationsBuilder_ == null) {
                ensureSecondaryLocationsIsMutable();
                secondaryLocations_.add(m);
              } else {
                secondaryLocationsBuilder_.addMessage(m);
              }
              break;
            } // case 66
            // Tag 73 is field 9 with wire type 1, a fixed 64-bit value read as a double.
            case 73: {
              cost_ = input.readDouble();
              bitField0_ |= 0x00000100;
              break;
            } // case 73
            // Tag 82 is field 10; each occurrence appends one quick fix, to the plain list or to
            // the repeated builder, whichever is live.
            case 82: {
              org.sonar.plugins.javascript.analyzeproject.grpc.QuickFix m =
                  input.readMessage(
                      org.sonar.plugins.javascript.analyzeproject.grpc.QuickFix.parser(), extensionRegistry);
              if (quickFixesBuilder_ == null) {
                ensureQuickFixesIsMutable();
                quickFixes_.add(m);
              } else {
                quickFixesBuilder_.addMessage(m);
              }
              break;
            } // case 82
            // Tag 90 is field 11; ensureRuleEslintKeysIsMutable also sets bit 0x400, so no
            // separate bit update is needed.
            case 90: {
              ensureRuleEslintKeysIsMutable();
              ruleEslintKeys_.add(input.readStringRequireUtf8());
              break;
            } // case 90
            case 98: {
              filePath_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000800;
              break;
            } // case 98
            // Tag 106 is field 13; presence is recorded even for an empty comment.
            case 106: {
              resolutionComment_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00001000;
              break;
            } // case 106
            default: {
              // parseUnknownField keeps unrecognized fields for writeTo and returns false on an
              // end-group tag, which ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // unwrapIOException turns a wrapped stream IOException back into that IOException; other
        // parse errors are rethrown unchanged.
        throw e.unwrapIOException();
      } finally {
        // Runs on failure too, so a parent builder is notified about fields read before the error.
        onChanged();
      } // finally
      return this;
    }

    /**
     * Builder bits: 0x1 line, 0x2 column, 0x4 end line, 0x8 end column, 0x10 message, 0x20 rule
     * id, 0x40 language, 0x80 secondary-locations list owned, 0x100 cost, 0x200 quick-fixes list
     * owned, 0x400 rule keys touched, 0x800 file path, 0x1000 resolution comment. For scalars a
     * bit means set since the last clear.
     */
    private int bitField0_;

    private int line_;

    /**
     * <code>int32 line = 1;</code>
     *
     * @return The line.
     */
    @java.lang.Override
    public int getLine() {
      // Reads the builder's own copy, which reflects edits not yet built.
      return line_;
    }

    /**
     * <code>int32 line = 1;</code>
     *
     * @param value The line to set.
     * @return This builder for chaining.
     */
    public Builder setLine(int value) {

      // Bit 0x1 is set even for 0 so buildPartial0 copies the value; onChanged notifies a parent
      // builder.
      line_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }

    /**
     * <code>int32 line = 1;</code>
     *
     * @return This builder for chaining.
     */
    public Builder clearLine() {
      // Clearing drops the bit and restores 0, so buildPartial0 leaves the message's default in
      // place.
      bitField0_ = (bitField0_ & ~0x00000001);
      line_ = 0;
      onChanged();
      return this;
    }

    private int column_;

    /**
     * <code>int32 column = 2;</code>
     *
     * @return The column.
     */
    @java.lang.Override
    public int getColumn() {
      return column_;
    }

    /**
     * <code>int32 column = 2;</code>
     *
     * @param value The column to set.
     * @return This builder for chaining.
     */
    public Builder setColumn(int value) {

      // Same pattern as setLine: value stored, bit 0x2 set, parent notified.
      column_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }

    /**
     * <code>int32 column = 2;</code>
     *
     * @return This builder for chaining.
     */
    public Builder clearColumn() {
      bitField0_ = (bitField0_ & ~0x00000002);
      column_ = 0;
      onChanged();
      return this;
    }

    private int endLine_;

    /**
     * <code>optional int32 end_line = 3;</code>
     *
     * @return Whether the endLine field is set.
     */
    @java.lang.Override
    public boolean hasEndLine() {
      // Reads builder bit 0x4, which buildPartial0 turns into message bit 0x1.
      return ((bitField0_ & 0x00000004) != 0);
    }

    /**
     * <code>optional int32 end_line = 3;</code>
     *
     * @return The endLine.
     */
    @java.lang.Override
    public int getEndLine() {
      return endLine_;
    }

    /**
     * <code>optional int32 end_line = 3;</code>
     *
     * @param value The endLine to set.
     * @return This builder for chaining.
     */
    public Builder setEndLine(int value) {

      // Setting 0 still marks the end line present, and it will be written.
      endLine_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }

    /**
     * <code>optional int32 end_line = 3;</code>
     *
     * @return This builder for chaining.
     */
    public Builder clearEndLine() {
      // Clearing drops presence, so the built message reports hasEndLine false.
      bitField0_ = (bitField0_ & ~0x00000004);
      endLine_ = 0;
      onChanged();
      return this;
    }

    private int endColumn_;

    /**
     * <code>optional int32 end_column = 4;</code>
     *
     * @return Whether the endColumn field is set.
     */
    @java.lang.Override
    public boolean hasEndColumn() {
      // Reads builder bit 0x8, which buildPartial0 turns into message bit 0x2.
      return ((bitField0_ & 0x00000008) != 0);
    }

    /**
     * <code>optional int32 end_column = 4;</code>
     *
     * @return The endColumn.
     */
    @java.lang.Override
    public int getEndColumn() {
      return endColumn_;
    }

    /**
     * <code>optional int32 end_column = 4;</code>
     *
     * @param value The endColumn to set.
     * @return This builder for chaining.
     */
    public Builder setEndColumn(int value) {

      endColumn_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }

    /**
     * <code>optional int32 end_column = 4;</code>
     *
     * @return This builder for chaining.
     */
    public Builder clearEndColumn() {
      // Clearing drops presence and resets the value to 0.
      bitField0_ = (bitField0_ & ~0x00000008);
      endColumn_ = 0;
      onChanged();
      return this;
    }

    /**
     * Same String-or-ByteString holder as the message field, converted lazily by the two getters
     * below.
     */
    private java.lang.Object message_ = "";

    /**
     * <code>string message = 5;</code>
     *
     * @return The message.
     */
    public java.lang.String getMessage() {
      // Decodes bytes set through setMessageBytes or mergeFrom once, then caches the String.
      java.lang.Object ref = message_;
      if (!(ref instanceof java.lang.String)) {
        com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        message_ = s;
        return s;
      } else {
        return (java.lang.String) ref;
      }
    }

    /**
     * <code>string message = 5;</code>
     *
     * @return The bytes for message.
     */
    public com.google.protobuf.ByteString
        getMessageBytes() {
      // Encodes a String once and caches the bytes for later calls.
      java.lang.Object ref = message_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = com.google.protobuf.ByteString.copyFromUtf8(
            (java.lang.String) ref);
        message_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    /**
     * <code>string message = 5;</code>
     *
     * @param value The message to set.
     * @return This builder for chaining.
     */
    public Builder setMessage(
        java.lang.String value) {
      // Null is rejected up front; an empty string is accepted and sets bit 0x10, yet writeTo
      // still skips it because this field's presence is judged by value.
      if (value == null) {
        throw new NullPointerException();
      }
      message_ = value;
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }

    /**
     * <code>string message = 5;</code>
     *
     * @return This builder for chaining.
     */
    public Builder clearMessage() {
      // The default comes from the default instance rather than a literal, keeping the two in
      // step.
      message_ = getDefaultInstance().getMessage();
      bitField0_ = (bitField0_ & ~0x00000010);
      onChanged();
      return this;
    }

    /**
     * <code>string message = 5;</code>
     *
     * @param value The bytes for message to set.
     * @return This builder for chaining.
     */
    public Builder setMessageBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      // Bytes must be valid UTF-8; checkByteStringIsUtf8 throws otherwise, before anything is
      // stored or any bit is set.
      checkByteStringIsUtf8(value);
      message_ = value;
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }

    private java.lang.Object ruleId_ = "";

    /**
     * <code>string rule_id = 6;</code>
     *
     * @return The ruleId.
     */
    public java.lang.String getRuleId() {
      // Decodes and caches a ByteString rule id once.
      java.lang.Object ref = ruleId_;
      if (!(ref instanceof java.lang.String)) {
        com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        ruleId_ = s;
        return s;
      } else {
        return (java.lang.String) ref;
      }
    }

    /**
     * <code>string rule_id = 6;</code>
     *
     * @return The bytes for ruleId.
     */
    public com.google.protobuf.ByteString
        getRuleIdBytes() {
      // Encodes and caches a String rule id once.
      java.lang.Object ref = ruleId_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = com.google.protobuf.ByteString.copyFromUtf8(
            (java.lang.String) ref);
        ruleId_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    /**
     * <code>string rule_id = 6;</code>
     *
     * @param value The ruleId to set.
     * @return This builder for chaining.
     */
    public Builder setRuleId(
        java.lang.String value) {
      // Null is rejected; an empty id is stored but not written, as with message.
      if (value == null) {
        throw new NullPointerException();
      }
      ruleId_ = value;
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }

    /**
     * <code>string rule_id = 6;</code>
     *
     * @return This builder for chaining.
     */
    public Builder clearRuleId() {
      // Restores the default instance's value and drops bit 0x20.
      ruleId_ = getDefaultInstance().getRuleId();
      bitField0_ = (bitField0_ & ~0x00000020);
      onChanged();
      return this;
    }

    /**
     * <code>string rule_id = 6;</code>
     *
     * @param value The bytes for ruleId to set.
     * @return This builder for chaining.
     */
    public Builder setRuleIdBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      // Invalid UTF-8 is rejected here, so the field only holds bytes that decode cleanly.
      checkByteStringIsUtf8(value);
      ruleId_ = value;
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }

    private int language_ = 0;

    /**
     * <code>.sonarjs.analyzeproject.v1.AnalysisLanguage language = 7;</code>
     *
     * @return The enum numeric value on the wire for language.
     */
    @java.lang.Override
    public int getLanguageValue() {
      // Raw number as stored, possibly one with no AnalysisLanguage constant.
      return language_;
    }

    /**
     * <code>.sonarjs.analyzeproject.v1.AnalysisLanguage language = 7;</code>
     *
     * @param value The enum numeric value on the wire for language to set.
     * @return This builder for chaining.
     */
    public Builder setLanguageValue(int value) {
      // Accepts any number, including ones without an AnalysisLanguage constant; getLanguage then
      // returns UNRECOGNIZED.
      language_ = value;
      bitField0_ |= 0x00000040;
      onChanged();
      return this;
    }

    /**
     * <code>.sonarjs.analyzeproject.v1.AnalysisLanguage language = 7;</code>
     *
     * @return The language.
     */
    @java.lang.Override
    public org.sonar.plugins.javascript.analyzeproject.grpc.AnalysisLanguage getLanguage() {
      // Same mapping as the message getter: a number with no constant reads as UNRECOGNIZED.
      org.sonar.plugins.javascript.analyzeproject.grpc.AnalysisLanguage result = org.sonar.plugins.javascript.analyzeproject.grpc.AnalysisLanguage
          .forNumber(language_);
      return result == null ? org.sonar.plugins.javascript.analyzeproject.grpc.AnalysisLanguage.UNRECOGNIZED : result;
    }

    /**
     * <code>.sonarjs.analyzeproject.v1.AnalysisLanguage language = 7;</code>
     *
     * @param value The language to set.
     * @return This builder for chaining.
     */
    public Builder setLanguage(org.sonar.plugins.javascript.analyzeproject.grpc.AnalysisLanguage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000040;
      // Stores the constant's number, which is what writeTo, equals and hashCode use.
      language_ = value.getNumber();
      onChanged();
      return this;
    }

    /**
     * <code>.sonarjs.analyzeproject.v1.AnalysisLanguage language = 7;</code>
     *
     * @return This builder for chaining.
     */
    public Builder clearLanguage() {
      bitField0_ = (bitField0_ & ~0x00000040);
      // 0 is the wire default, which writeTo treats as absent.
      language_ = 0;
      onChanged();
      return this;
    }

    /**
     * Starts as the shared immutable empty list; bit 0x80 says whether the builder owns a private
     * ArrayList instead.
     */
    private java.util.List<org.sonar.plugins.javascript.analyzeproject.grpc.IssueLocation> secondaryLocations_ = java.util.Collections
        .emptyList();

    /**
     * Copy-on-write: a shared or unmodifiable list is copied into a new ArrayList once, after
     * which edits go straight to it until buildPartial hands it off and clears bit 0x80.
     */
    private void ensureSecondaryLocationsIsMutable() {
      if (!((bitField0_ & 0x00000080) != 0)) {
        secondaryLocations_ = new java.util.ArrayList<org.sonar.plugins.javascript.analyzeproject.grpc.IssueLocation>(
            secondaryLocations_);
        bitField0_ |= 0x00000080;
      }
    }

    /**
     * Null until nested element builders are requested; once created it holds the elements and
     * secondaryLocations_ is null, so every method below checks which of the two is live.
     */
    private com.google.protobuf.RepeatedFieldBuilder<org.sonar.plugins.javascript.analyzeproject.grpc.IssueLocation, org.sonar.plugins.javascript.analyzeproject.grpc.IssueLocation.Builder, org.sonar.plugins.javascript.analyzeproject.grpc.IssueLocationOrBuilder> secondaryLocationsBuilder_;

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.IssueLocation secondary_locations = 8;</code>
     */
    public java.util.List<org.sonar.plugins.javascript.analyzeproject.grpc.IssueLocation> getSecondaryLocationsList() {
      if (secondaryLocationsBuilder_ == null) {
        // Wrapped unmodifiable so callers cannot bypass the ownership bit by editing the builder's
        // list directly.
        return java.util.Collections.unmodifiableList(secondaryLocations_);
      } else {
        return secondaryLocationsBuilder_.getMessageList();
      }
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.IssueLocation secondary_locations = 8;</code>
     */
    public int getSecondaryLocationsCount() {
      // Count from whichever representation is live.
      if (secondaryLocationsBuilder_ == null) {
        return secondaryLocations_.size();
      } else {
        return secondaryLocationsBuilder_.getCount();
      }
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.IssueLocation secondary_locations = 8;</code>
     */
    public org.sonar.plugins.javascript.analyzeproject.grpc.IssueLocation getSecondaryLocations(int index) {
      if (secondaryLocationsBuilder_ == null) {
        return secondaryLocations_.get(index);
      } else {
        return secondaryLocationsBuilder_.getMessage(index);
      }
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.IssueLocation secondary_locations = 8;</code>
     */
    public Builder setSecondaryLocations(
        int index, org.sonar.plugins.javascript.analyzeproject.grpc.IssueLocation value) {
      if (secondaryLocationsBuilder_ == null) {
        // Null is rejected only on the list path; in field-builder mode the value goes straight to
        // the repeated builder.
        if (value == null) {
          throw new NullPointerException();
        }
        ensureSecondaryLocationsIsMutable();
        secondaryLocations_.set(index, value);
        onChanged();
      } else {
        secondaryLocationsBuilder_.setMessage(index, value);
      }
      return this;
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.IssueLocation secondary_locations = 8;</code>
     */
    public Builder setSecondaryLocations(
        int index, org.sonar.plugins.javascript.analyzeproject.grpc.IssueLocation.Builder builderForValue) {
      if (secondaryLocationsBuilder_ == null) {
        ensureSecondaryLocationsIsMutable();
        // The element is built at call time, so later edits to builderForValue do not reach this
        // list.
        secondaryLocations_.set(index, builderForValue.build());
        onChanged();
      } else {
        secondaryLocationsBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.IssueLocation secondary_locations = 8;</code>
     */
    public Builder addSecondaryLocations(org.sonar.plugins.javascript.analyzeproject.grpc.IssueLocation value) {
      if (secondaryLocationsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureSecondaryLocationsIsMutable();
        // Appends after ensuring ownership, so a list shared with a built message is never
        // modified in place.
        secondaryLocations_.add(value);
        onChanged();
      } else {
        secondaryLocationsBuilder_.addMessage(value);
      }
      return this;
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.IssueLocation secondary_locations = 8;</code>
     */
    public Builder addSecondaryLocations(
        int index, org.sonar.plugins.javascript.analyzeproject.grpc.IssueLocation value) {
      if (secondaryLocationsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureSecondaryLocationsIsMutable();
        // Inserts at index, shifting later elements; an index beyond the size throws
        // IndexOutOfBoundsException from the ArrayList.
        secondaryLocations_.add(index, value);
        onChanged();
      } else {
        secondaryLocationsBuilder_.addMessage(index, value);
      }
      return this;
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.IssueLocation secondary_locations = 8;</code>
     */
    public Builder addSecondaryLocations(
        org.sonar.plugins.javascript.analyzeproject.grpc.IssueLocation.Builder builderForValue) {
      if (secondaryLocationsBuilder_ == null) {
        ensureSecondaryLocationsIsMutable();
        secondaryLocations_.add(builderForValue.build());
        onChanged();
      } else {
        secondaryLocationsBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.IssueLocation secondary_locations = 8;</code>
     */
    public Builder addSecondaryLocations(
        int index, org.sonar.plugins.javascript.analyzeproject.grpc.IssueLocation.Builder builderForValue) {
      if (secondaryLocationsBuilder_ == null) {
        ensureSecondaryLocationsIsMutable();
        secondaryLocations_.add(index, builderForValue.build());
        onChanged();
      } else {
        secondaryLocationsBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.IssueLocation secondary_locations = 8;</code>
     */
    public Builder addAllSecondaryLocations(
        java.lang.Iterable<? extends org.sonar.plugins.javascript.analyzeproject.grpc.IssueLocation> values) {
      if (secondaryLocationsBuilder_ == null) {
        ensureSecondaryLocationsIsMutable();
        // AbstractMessageLite.Builder.addAll appends every element of values to the owned list.
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, secondaryLocations_);
        onChanged();
      } else {
        secondaryLocationsBuilder_.addAllMessages(values);
      }
      return this;
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.IssueLocation secondary_locations = 8;</code>
     */
    public Builder clearSecondaryLocations() {
      if (secondaryLocationsBuilder_ == null) {
        // Back to the shared empty list with ownership dropped; the next add copies it.
        secondaryLocations_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000080);
        onChanged();
      } else {
        secondaryLocationsBuilder_.clear();
      }
      return this;
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.IssueLocation secondary_locations = 8;</code>
     */
    public Builder removeSecondaryLocations(int index) {
      if (secondaryLocationsBuilder_ == null) {
        ensureSecondaryLocationsIsMutable();
        // Removal goes through the owned copy, so a built message sharing the old list keeps all
        // its elements.
        secondaryLocations_.remove(index);
        onChanged();
      } else {
        secondaryLocationsBuilder_.remove(index);
      }
      return this;
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.IssueLocation secondary_locations = 8;</code>
     */
    public org.sonar.plugins.javascript.analyzeproject.grpc.IssueLocation.Builder getSecondaryLocationsBuilder(
        int index) {
      // Forces field-builder mode for this builder, so the returned element builder stays attached
      // and its later edits appear in the next build.
      return internalGetSecondaryLocationsFieldBuilder().getBuilder(index);
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.IssueLocation secondary_locations = 8;</code>
     */
    public org.sonar.plugins.javascript.analyzeproject.grpc.IssueLocationOrBuilder getSecondaryLocationsOrBuilder(
        int index) {
      // Returns the stored message in list mode, or a message-or-builder view once a field builder
      // exists.
      if (secondaryLocationsBuilder_ == null) {
        return secondaryLocations_.get(index);
      } else {
        return secondaryLocationsBuilder_.getMessageOrBuilder(index);
      }
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.IssueLocation secondary_locations = 8;</code>
     */
    public java.util.List<? extends org.sonar.plugins.javascript.analyzeproject.grpc.IssueLocationOrBuilder> getSecondaryLocationsOrBuilderList() {
      if (secondaryLocationsBuilder_ != null) {
        return secondaryLocationsBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(secondaryLocations_);
      }
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.IssueLocation secondary_locations = 8;</code>
     */
    public org.sonar.plugins.javascript.analyzeproject.grpc.IssueLocation.Builder addSecondaryLocationsBuilder() {
      // Appends a new element initialized from the IssueLocation default instance and returns its
      // builder for in-place editing.
      return internalGetSecondaryLocationsFieldBuilder().addBuilder(
          org.sonar.plugins.javascript.analyzeproject.grpc.IssueLocation.getDefaultInstance());
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.IssueLocation secondary_locations = 8;</code>
     */
    public org.sonar.plugins.javascript.analyzeproject.grpc.IssueLocation.Builder addSecondaryLocationsBuilder(
        int index) {
      return internalGetSecondaryLocationsFieldBuilder().addBuilder(
          index, org.sonar.plugins.javascript.analyzeproject.grpc.IssueLocation.getDefaultInstance());
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.IssueLocation secondary_locations = 8;</code>
     */
    public java.util.List<org.sonar.plugins.javascript.analyzeproject.grpc.IssueLocation.Builder> getSecondaryLocationsBuilderList() {
      // Also forces field-builder mode; the returned builders stay live until this builder is
      // cleared.
      return internalGetSecondaryLocationsFieldBuilder().getBuilderList();
    }

    /**
     * Moves the current list into a RepeatedFieldBuilder, telling it whether the list is owned
     * (bit 0x80) so it can copy a shared one, and passing the parent for change notifications.
     * secondaryLocations_ is then nulled so no code path reads the stale list.
     */
    private com.google.protobuf.RepeatedFieldBuilder<org.sonar.plugins.javascript.analyzeproject.grpc.IssueLocation, org.sonar.plugins.javascript.analyzeproject.grpc.IssueLocation.Builder, org.sonar.plugins.javascript.analyzeproject.grpc.IssueLocationOrBuilder> internalGetSecondaryLocationsFieldBuilder() {
      if (secondaryLocationsBuilder_ == null) {
        secondaryLocationsBuilder_ = new com.google.protobuf.RepeatedFieldBuilder<>(
            secondaryLocations_,
            ((bitField0_ & 0x00000080) != 0),
            getParentForChildren(),
            isClean());
        secondaryLocations_ = null;
      }
      return secondaryLocationsBuilder_;
    }

    private double cost_;

    /**
     * <code>optional double cost = 9;</code>
     *
     * @return Whether the cost field is set.
     */
    @java.lang.Override
    public boolean hasCost() {
      // Reads builder bit 0x100, mapped to message bit 0x4 at build time.
      return ((bitField0_ & 0x00000100) != 0);
    }

    /**
     * <code>optional double cost = 9;</code>
     *
     * @return The cost.
     */
    @java.lang.Override
    public double getCost() {
      return cost_;
    }

    /**
     * <code>optional double cost = 9;</code>
     *
     * @param value The cost to set.
     * @return This builder for chaining.
     */
    public Builder setCost(double value) {

      // Bit 0x100 marks cost present even for 0.0, so it will be written and compared.
      cost_ = value;
      bitField0_ |= 0x00000100;
      onChanged();
      return this;
    }

    /**
     * <code>optional double cost = 9;</code>
     *
     * @return This builder for chaining.
     */
    public Builder clearCost() {
      // Clearing drops presence and resets the value to 0.0.
      bitField0_ = (bitField0_ & ~0x00000100);
      cost_ = 0D;
      onChanged();
      return this;
    }

    private java.util.List<org.sonar.plugins.javascript.analyzeproject.grpc.QuickFix> quickFixes_ = java.util.Collections
        .emptyList();

    /**
     * Same copy-on-write rule as for secondary locations, keyed off bit 0x200.
     */
    private void ensureQuickFixesIsMutable() {
      if (!((bitField0_ & 0x00000200) != 0)) {
        quickFixes_ = new java.util.ArrayList<org.sonar.plugins.javascript.analyzeproject.grpc.QuickFix>(
            quickFixes_);
        bitField0_ |= 0x00000200;
      }
    }

    /**
     * Null until nested quick-fix builders are requested; afterwards quickFixes_ is null and every
     * accessor goes through this builder.
     */
    private com.google.protobuf.RepeatedFieldBuilder<org.sonar.plugins.javascript.analyzeproject.grpc.QuickFix, org.sonar.plugins.javascript.analyzeproject.grpc.QuickFix.Builder, org.sonar.plugins.javascript.analyzeproject.grpc.QuickFixOrBuilder> quickFixesBuilder_;

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.QuickFix quick_fixes = 10;</code>
     */
    public java.util.List<org.sonar.plugins.javascript.analyzeproject.grpc.QuickFix> getQuickFixesList() {
      if (quickFixesBuilder_ == null) {
        // Unmodifiable view so the ownership bit cannot be bypassed.
        return java.util.Collections.unmodifiableList(quickFixes_);
      } else {
        return quickFixesBuilder_.getMessageList();
      }
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.QuickFix quick_fixes = 10;</code>
     */
    public int getQuickFixesCount() {
      if (quickFixesBuilder_ == null) {
        return quickFixes_.size();
      } else {
        return quickFixesBuilder_.getCount();
      }
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.QuickFix quick_fixes = 10;</code>
     */
    public org.sonar.plugins.javascript.analyzeproject.grpc.QuickFix getQuickFixes(int index) {
      if (quickFixesBuilder_ == null) {
        return quickFixes_.get(index);
      } else {
        return quickFixesBuilder_.getMessage(index);
      }
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.QuickFix quick_fixes = 10;</code>
     */
    public Builder setQuickFixes(
        int index, org.sonar.plugins.javascript.analyzeproject.grpc.QuickFix value) {
      if (quickFixesBuilder_ == null) {
        // Null is rejected only on the list path; field-builder mode hands the value to the
        // repeated builder.
        if (value == null) {
          throw new NullPointerException();
        }
        ensureQuickFixesIsMutable();
        quickFixes_.set(index, value);
        onChanged();
      } else {
        quickFixesBuilder_.setMessage(index, value);
      }
      return this;
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.QuickFix quick_fixes = 10;</code>
     */
    public Builder setQuickFixes(
        int index, org.sonar.plugins.javascript.analyzeproject.grpc.QuickFix.Builder builderForValue) {
      if (quickFixesBuilder_ == null) {
        ensureQuickFixesIsMutable();
        quickFixes_.set(index, builderForValue.build());
        onChanged();
      } else {
        quickFixesBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.QuickFix quick_fixes = 10;</code>
     */
    public Builder addQuickFixes(org.sonar.plugins.javascript.analyzeproject.grpc.QuickFix value) {
      if (quickFixesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureQuickFixesIsMutable();
        // Appends after ensuring ownership, so lists shared with built messages stay untouched.
        quickFixes_.add(value);
        onChanged();
      } else {
        quickFixesBuilder_.addMessage(value);
      }
      return this;
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.QuickFix quick_fixes = 10;</code>
     */
    public Builder addQuickFixes(
        int index, org.sonar.plugins.javascript.analyzeproject.grpc.QuickFix value) {
      if (quickFixesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureQuickFixesIsMutable();
        quickFixes_.add(index, value);
        onChanged();
      } else {
        quickFixesBuilder_.addMessage(index, value);
      }
      return this;
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.QuickFix quick_fixes = 10;</code>
     */
    public Builder addQuickFixes(
        org.sonar.plugins.javascript.analyzeproject.grpc.QuickFix.Builder builderForValue) {
      if (quickFixesBuilder_ == null) {
        ensureQuickFixesIsMutable();
        quickFixes_.add(builderForValue.build());
        onChanged();
      } else {
        quickFixesBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.QuickFix quick_fixes = 10;</code>
     */
    public Builder addQuickFixes(
        int index, org.sonar.plugins.javascript.analyzeproject.grpc.QuickFix.Builder builderForValue) {
      if (quickFixesBuilder_ == null) {
        ensureQuickFixesIsMutable();
        quickFixes_.add(index, builderForValue.build());
        onChanged();
      } else {
        quickFixesBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.QuickFix quick_fixes = 10;</code>
     */
    public Builder addAllQuickFixes(
        java.lang.Iterable<? extends org.sonar.plugins.javascript.analyzeproject.grpc.QuickFix> values) {
      if (quickFixesBuilder_ == null) {
        ensureQuickFixesIsMutable();
        // Appends every element of values to the owned list.
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, quickFixes_);
        onChanged();
      } else {
        quickFixesBuilder_.addAllMessages(values);
      }
      return this;
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.QuickFix quick_fixes = 10;</code>
     */
    public Builder clearQuickFixes() {
      if (quickFixesBuilder_ == null) {
        // Back to the shared empty list with ownership dropped.
        quickFixes_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000200);
        onChanged();
      } else {
        quickFixesBuilder_.clear();
      }
      return this;
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.QuickFix quick_fixes = 10;</code>
     */
    public Builder removeQuickFixes(int index) {
      if (quickFixesBuilder_ == null) {
        ensureQuickFixesIsMutable();
        // Removal works on the owned copy, leaving lists already handed to built messages intact.
        quickFixes_.remove(index);
        onChanged();
      } else {
        quickFixesBuilder_.remove(index);
      }
      return this;
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.QuickFix quick_fixes = 10;</code>
     */
    public org.sonar.plugins.javascript.analyzeproject.grpc.QuickFix.Builder getQuickFixesBuilder(
        int index) {
      // Forces field-builder mode; the returned element builder remains attached to this builder.
      return internalGetQuickFixesFieldBuilder().getBuilder(index);
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.QuickFix quick_fixes = 10;</code>
     */
    public org.sonar.plugins.javascript.analyzeproject.grpc.QuickFixOrBuilder getQuickFixesOrBuilder(
        int index) {
      if (quickFixesBuilder_ == null) {
        return quickFixes_.get(index);
      } else {
        return quickFixesBuilder_.getMessageOrBuilder(index);
      }
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.QuickFix quick_fixes = 10;</code>
     */
    public java.util.List<? extends org.sonar.plugins.javascript.analyzeproject.grpc.QuickFixOrBuilder> getQuickFixesOrBuilderList() {
      if (quickFixesBuilder_ != null) {
        return quickFixesBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(quickFixes_);
      }
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.QuickFix quick_fixes = 10;</code>
     */
    public org.sonar.plugins.javascript.analyzeproject.grpc.QuickFix.Builder addQuickFixesBuilder() {
      // Appends a new quick fix initialized from the QuickFix default instance and returns its
      // builder.
      return internalGetQuickFixesFieldBuilder().addBuilder(
          org.sonar.plugins.javascript.analyzeproject.grpc.QuickFix.getDefaultInstance());
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.QuickFix quick_fixes = 10;</code>
     */
    public org.sonar.plugins.javascript.analyzeproject.grpc.QuickFix.Builder addQuickFixesBuilder(
        int index) {
      return internalGetQuickFixesFieldBuilder().addBuilder(
          index, org.sonar.plugins.javascript.analyzeproject.grpc.QuickFix.getDefaultInstance());
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.QuickFix quick_fixes = 10;</code>
     */
    public java.util.List<org.sonar.plugins.javascript.analyzeproject.grpc.QuickFix.Builder> getQuickFixesBuilderList() {
      return internalGetQuickFixesFieldBuilder().getBuilderList();
    }

    /**
     * Same switch into field-builder mode as for secondary locations, passing ownership bit 0x200
     * and nulling quickFixes_ afterwards.
     */
    private com.google.protobuf.RepeatedFieldBuilder<org.sonar.plugins.javascript.analyzeproject.grpc.QuickFix, org.sonar.plugins.javascript.analyzeproject.grpc.QuickFix.Builder, org.sonar.plugins.javascript.analyzeproject.grpc.QuickFixOrBuilder> internalGetQuickFixesFieldBuilder() {
      if (quickFixesBuilder_ == null) {
        quickFixesBuilder_ = new com.google.protobuf.RepeatedFieldBuilder<>(
            quickFixes_,
            ((bitField0_ & 0x00000200) != 0),
            getParentForChildren(),
            isClean());
        quickFixes_ = null;
      }
      return quickFixesBuilder_;
    }

    /**
     * Unlike the two message lists, ownership here is the list's own isModifiable flag; bit 0x400
     * only records that the field was touched.
     */
    private com.google.protobuf.LazyStringArrayList ruleEslintKeys_ = com.google.protobuf.LazyStringArrayList
        .emptyList();

    /**
     * Copies an immutable list before editing, for example one shared from a built message or
     * frozen by getRuleEslintKeysList, and marks the field touched either way.
     */
    private void ensureRuleEslintKeysIsMutable() {
      if (!ruleEslintKeys_.isModifiable()) {
        ruleEslintKeys_ = new com.google.protobuf.LazyStringArrayList(ruleEslintKeys_);
      }
      bitField0_ |= 0x00000400;
    }

    /**
     * <code>repeated string rule_eslint_keys = 11;</code>
     *
     * @return A list containing the ruleEslintKeys.
     */
    public com.google.protobuf.ProtocolStringList
        getRuleEslintKeysList() {
      // Freezes the builder's list before returning it, so the caller's view stays stable and the
      // next edit copies the list first.
      ruleEslintKeys_.makeImmutable();
      return ruleEslintKeys_;
    }

    /**
     * <code>repeated string rule_eslint_keys = 11;</code>
     *
     * @return The count of ruleEslintKeys.
     */
    public int getRuleEslintKeysCount() {
      return ruleEslintKeys_.size();
    }

    /**
     * <code>repeated string rule_eslint_keys = 11;</code>
     *
     * @param index The index of the element to return.
     * @return The ruleEslintKeys at the given index.
     */
    public java.lang.String getRuleEslintKeys(int index) {
      // Returns the element as text, decoding it inside the list if it is held as bytes.
      return ruleEslintKeys_.get(index);
    }

    /**
     * <code>repeated string rule_eslint_keys = 11;</code>
     *
     * @param index The index of the value to return.
     * @return The bytes of the ruleEslintKeys at the given index.
     */
    public com.google.protobuf.ByteString
        getRuleEslintKeysBytes(int index) {
      return ruleEslintKeys_.getByteString(index);
    }

    /**
     * <code>repeated string rule_eslint_keys = 11;</code>
     *
     * @param index The index to set the value at.
     * @param value The ruleEslintKeys to set.
     * @return This builder for chaining.
     */
    public Builder setRuleEslintKeys(
        int index, java.lang.String value) {
      // Null is rejected before ownership is taken, so a failed call leaves the list unchanged.
      if (value == null) {
        throw new NullPointerException();
      }
      ensureRuleEslintKeysIsMutable();
      ruleEslintKeys_.set(index, value);
      // Already set by ensureRuleEslintKeysIsMutable; setting it again has no effect.
      bitField0_ |= 0x00000400;
      onChanged();
      return this;
    }

    /**
     * <code>repeated string rule_eslint_keys = 11;</code>
     *
     * @param value The ruleEslintKeys to add.
     * @return This builder for chaining.
     */
    public Builder addRuleEslintKeys(
        java.lang.String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureRuleEslintKeysIsMutable();
      // Appends to the owned copy; duplicates are allowed and kept in order.
      ruleEslintKeys_.add(value);
      bitField0_ |= 0x00000400;
      onChanged();
      return this;
    }

    /**
     * <code>repeated string rule_eslint_keys = 11;</code>
     *
     * @param values The ruleEslintKeys to add.
     * @return This builder for chaining.
     */
    public Builder addAllRuleEslintKeys(
        java.lang.Iterable<java.lang.String> values) {
      ensureRuleEslintKeysIsMutable();
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
          values, ruleEslintKeys_);
      bitField0_ |= 0x00000400;
      onChanged();
      return this;
    }

    /**
     * <code>repeated string rule_eslint_keys = 11;</code>
     *
     * @return This builder for chaining.
     */
    public Builder clearRuleEslintKeys() {
      // Back to the shared immutable empty list; the next add copies it through
      // ensureRuleEslintKeysIsMutable.
      ruleEslintKeys_ = com.google.protobuf.LazyStringArrayList.emptyList();
      bitField0_ = (bitField0_ & ~0x00000400);
      onChanged();
      return this;
    }

    /**
     * <code>repeated string rule_eslint_keys = 11;</code>
     *
     * @param value The bytes of the ruleEslintKeys to add.
     * @return This builder for chaining.
     */
    public Builder addRuleEslintKeysBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      // Validated before ownership is taken, so invalid bytes leave the list untouched.
      checkByteStringIsUtf8(value);
      ensureRuleEslintKeysIsMutable();
      ruleEslintKeys_.add(value);
      bitField0_ |= 0x00000400;
      onChanged();
      return this;
    }

    private java.lang.Object filePath_ = "";

    /**
     * <code>string file_path = 12;</code>
     *
     * @return The filePath.
     */
    public java.lang.String getFilePath() {
      // Decodes and caches a ByteString path once.
      java.lang.Object ref = filePath_;
      if (!(ref instanceof java.lang.String)) {
        com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        filePath_ = s;
        return s;
      } else {
        return (java.lang.String) ref;
      }
    }

    /**
     * <code>string file_path = 12;</code>
     *
     * @return The bytes for filePath.
     */
    public com.google.protobuf.ByteString
        getFilePathBytes() {
      // Encodes and caches a String path once.
      java.lang.Object ref = filePath_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = com.google.protobuf.ByteString.copyFromUtf8(
            (java.lang.String) ref);
        filePath_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    /**
     * <code>string file_path = 12;</code>
     *
     * @param value The filePath to set.
     * @return This builder for chaining.
     */
    public Builder setFilePath(
        java.lang.String value) {
      // Null is rejected; an empty path is stored but, lacking presence, not written.
      if (value == null) {
        throw new NullPointerException();
      }
      filePath_ = value;
      bitField0_ |= 0x00000800;
      onChanged();
      return this;
    }

    /**
     * <code>string file_path = 12;</code>
     *
     * @return This builder for chaining.
     */
    public Builder clearFilePath() {
      // Restores the default instance's value and drops bit 0x800.
      filePath_ = getDefaultInstance().getFilePath();
      bitField0_ = (bitField0_ & ~0x00000800);
      onChanged();
      return this;
    }

    /**
     * <code>string file_path = 12;</code>
     *
     * @param value The bytes for filePath to set.
     * @return This builder for chaining.
     */
    public Builder setFilePathBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      // Invalid UTF-8 is rejected before anything is stored.
      checkByteStringIsUtf8(value);
      filePath_ = value;
      bitField0_ |= 0x00000800;
      onChanged();
      return this;
    }

    private java.lang.Object resolutionComment_ = "";

    /**
     * <code>optional string resolution_comment = 13;</code>
     *
     * @return Whether the resolutionComment field is set.
     */
    public boolean hasResolutionComment() {
      // Reads builder bit 0x1000, which buildPartial0 turns into message bit 0x8.
      return ((bitField0_ & 0x00001000) != 0);
    }

    /**
     * <code>optional string resolution_comment = 13;</code>
     *
     * @return The resolutionComment.
     */
    public java.lang.String getResolutionComment() {
      // Decodes and caches a ByteString comment once.
      java.lang.Object ref = resolutionComment_;
      if (!(ref instanceof java.lang.String)) {
        com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        resolutionComment_ = s;
        return s;
      } else {
        return (java.lang.String) ref;
      }
    }

    /**
     * <code>optional string resolution_comment = 13;</code>
     *
     * @return The bytes for resolutionComment.
     */
    public com.google.protobuf.ByteString
        getResolutionCommentBytes() {
      // Encodes and caches a String comment once.
      java.lang.Object ref = resolutionComment_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = com.google.protobuf.ByteString.copyFromUtf8(
            (java.lang.String) ref);
        resolutionComment_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    /**
     * <code>optional string resolution_comment = 13;</code>
     *
     * @param value The resolutionComment to set.
     * @return This builder for chaining.
     */
    public Builder setResolutionComment(
        java.lang.String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      // Setting an empty comment still marks it present, so it is written and compared.
      resolutionComment_ = value;
      bitField0_ |= 0x00001000;
      onChanged();
      return this;
    }

    /**
     * <code>optional string resolution_comment = 13;</code>
     *
     * @return This builder for chaining.
     */
    public Builder clearResolutionComment() {
      // Clearing drops presence, so the comment is neither written nor taken into account by
      // equals.
      resolutionComment_ = getDefaultInstance().getResolutionComment();
      bitField0_ = (bitField0_ & ~0x00001000);
      onChanged();
      return this;
    }

    /**
     * <code>optional string resolution_comment = 13;</code>
     *
     * @param value The bytes for resolutionComment to set.
     * @return This builder for chaining.
     */
    public Builder setResolutionCommentBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      // Invalid UTF-8 is rejected before the comment or its presence bit changes.
      checkByteStringIsUtf8(value);
      resolutionComment_ = value;
      bitField0_ |= 0x00001000;
      onChanged();
      return this;
    }

    // @@protoc_insertion_point(builder_scope:sonarjs.analyzeproject.v1.Issue)
  }

  // @@protoc_insertion_point(class_scope:sonarjs.analyzeproject.v1.Issue)
  private static final org.sonar.plugins.javascript.analyzeproject.grpc.Issue DEFAULT_INSTANCE;
  static {
    // Built with the private no-argument constructor so every field holds its default; newBuilder,
    // toBuilder and the clear methods for strings read their defaults from it.
    DEFAULT_INSTANCE = new org.sonar.plugins.javascript.analyzeproject.grpc.Issue();
  }

  public static org.sonar.plugins.javascript.analyzeproject.grpc.Issue getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Parses into a fresh Builder and returns buildPartial, so nothing beyond the wire format is
   * checked. On any failure the partial message read so far is attached to the thrown
   * InvalidProtocolBufferException, and plain IOExceptions are wrapped into that type.
   */
  private static final com.google.protobuf.Parser<Issue> PARSER = new com.google.protobuf.AbstractParser<>() {
    @java.lang.Override
    public Issue parsePartialFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // Attaching the partial message lets a caller inspect the fields read before the error.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (com.google.protobuf.UninitializedMessageException e) {
        // Cannot arise from this Builder's own checks, since isInitialized always holds; it is
        // converted into the same exception type as other parse failures.
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (java.io.IOException e) {
        throw new com.google.protobuf.InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial instead of build, since there are no required fields to enforce.
      return builder.buildPartial();
    }
  };

  public static com.google.protobuf.Parser<Issue> parser() {
    return PARSER;
  }

  @java.lang.Override
  public com.google.protobuf.Parser<Issue> getParserForType() {
    // Same shared parser as parser(), used by the generic Message API.
    return PARSER;
  }

  @java.lang.Override
  public org.sonar.plugins.javascript.analyzeproject.grpc.Issue getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
