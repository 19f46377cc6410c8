/*
 * Carries one file's result from a project analysis as an immutable protobuf message with ten
 * fields: seven repeated message lists, an optional Metrics message, an ast byte string and an
 * optional error text. Messages come from two sources: the nested Builder, whose buildPartial
 * freezes or copies its lists into a new instance, or PARSER, which runs wire bytes through
 * Builder.mergeFrom and then builds. Once built, a message answers its getters from the fields it
 * was given, and writeTo, getSerializedSize, equals and hashCode all use the same rules: lists
 * count when non-empty, metrics and error count when their presence bit is set, and ast counts
 * when non-empty. The builder and the message keep separate bit masks, and buildPartial0 is the
 * single place that maps one onto the other.
 */
package org.sonar.plugins.javascript.analyzeproject.grpc;

/**
 * <pre>
 * File analysis results and metrics
 * </pre>
 *
 * Protobuf type {@code sonarjs.analyzeproject.v1.ProjectAnalysisFileResult}
 */
public final class ProjectAnalysisFileResult extends com.google.protobuf.GeneratedMessage
  implements
  // @@protoc_insertion_point(message_implements:sonarjs.analyzeproject.v1.ProjectAnalysisFileResult)
  ProjectAnalysisFileResultOrBuilder {
  private static final long serialVersionUID = 0L;
  /**
   * Presence bits of a built message: 0x1 means metrics was set and 0x2 means error was set.
   * Repeated fields need no bit because an empty list stands for absent, and ast has none because
   * its emptiness decides. Only buildPartial0 writes this field, mapping builder bit 0x10 to 0x1
   * and builder bit 0x80 to 0x2.
   */
  private int bitField0_;

  static {
    // Runs once when the class loads and asks the protobuf runtime to confirm it can serve a
    // message class declaring these version numbers, so an incompatible runtime fails at load time
    // and not partway through a parse.
    com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
      com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */4,
      /* minor= */36,
      /* patch= */2,
      /* suffix= */"",
      "ProjectAnalysisFileResult");
  }

  // Use ProjectAnalysisFileResult.newBuilder() to construct.
  private ProjectAnalysisFileResult(com.google.protobuf.GeneratedMessage.Builder<?> builder) {
    // No field is copied here: buildPartial assigns the repeated lists right after this call, and
    // buildPartial0 copies metrics, ast and error only when the builder's bits say they were set.
    // Otherwise metrics_ stays null and ast_ and error_ keep their initializers, EMPTY and the
    // empty string.
    super(builder);
  }

  /**
   * Called only to create DEFAULT_INSTANCE. Every list starts as the shared immutable empty list,
   * so the list getters on the default instance return an empty list and never null.
   */
  private ProjectAnalysisFileResult() {
    parsingErrors_ = java.util.Collections.emptyList();
    issues_ = java.util.Collections.emptyList();
    highlights_ = java.util.Collections.emptyList();
    highlightedSymbols_ = java.util.Collections.emptyList();
    cpdTokens_ = java.util.Collections.emptyList();
    ast_ = com.google.protobuf.ByteString.EMPTY;
    error_ = "";
    sonarResolveComments_ = java.util.Collections.emptyList();
    suppressedIssues_ = java.util.Collections.emptyList();
  }

  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    // The descriptor comes from AnalyzeProjectProto and describes the schema of this message;
    // hashCode mixes its hash in first, so messages of different types that hold no fields still
    // get different hashes.
    return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisFileResult_descriptor;
  }

  /**
   * Reflective access, for example through getField or text formatting, goes through this table.
   * ensureFieldAccessorsInitialized binds it to this class and to Builder on the first call and
   * returns the same table on later calls.
   */
  @Override
  protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internalGetFieldAccessorTable() {
    return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisFileResult_fieldAccessorTable
      .ensureFieldAccessorsInitialized(
        ProjectAnalysisFileResult.class,
        ProjectAnalysisFileResult.Builder.class);
  }

  /**
   * On the wire every field of this message is length-delimited, so each tag is field number << 3
   * | 2; field 1 is read as tag 10 in Builder.mergeFrom. hashCode also mixes these constants in so
   * equal values in different fields hash apart.
   */
  public static final int PARSING_ERRORS_FIELD_NUMBER = 1;
  /**
   * Not null once a message exists: the default instance holds an empty list, and
   * buildPartialRepeatedFields always assigns either a frozen list or the list built by the field
   * builder.
   */
  @SuppressWarnings("serial")
  private java.util.List<ParsingError> parsingErrors_;

  /**
   * <pre>
   * List of any parsing errors encountered.
   * </pre>
   *
   * <code>repeated .sonarjs.analyzeproject.v1.common.ParsingError parsing_errors = 1;</code>
   */
  @Override
  public java.util.List<ParsingError> getParsingErrorsList() {
    // Returns the stored list itself and makes no copy. It cannot be changed through this
    // reference because every value it can hold is either an empty list, a list wrapped as
    // unmodifiable, or a list built by a field builder.
    return parsingErrors_;
  }

  /**
   * <pre>
   * List of any parsing errors encountered.
   * </pre>
   *
   * <code>repeated .sonarjs.analyzeproject.v1.common.ParsingError parsing_errors = 1;</code>
   */
  @Override
  public java.util.List<? extends ParsingErrorOrBuilder>
      getParsingErrorsOrBuilderList() {
    // Same object as getParsingErrorsList, typed as the OrBuilder view so this class satisfies the
    // shared interface with Builder without copying.
    return parsingErrors_;
  }

  /**
   * <pre>
   * List of any parsing errors encountered.
   * </pre>
   *
   * <code>repeated .sonarjs.analyzeproject.v1.common.ParsingError parsing_errors = 1;</code>
   */
  @Override
  public int getParsingErrorsCount() {
    // Zero for the default instance and for any message whose builder never received a parsing
    // error.
    return parsingErrors_.size();
  }

  /**
   * <pre>
   * List of any parsing errors encountered.
   * </pre>
   *
   * <code>repeated .sonarjs.analyzeproject.v1.common.ParsingError parsing_errors = 1;</code>
   */
  @Override
  public ParsingError getParsingErrors(int index) {
    // An index outside 0 to count minus one throws IndexOutOfBoundsException from List.get; no
    // range check is done here.
    return parsingErrors_.get(index);
  }

  /**
   * <pre>
   * List of any parsing errors encountered.
   * </pre>
   *
   * <code>repeated .sonarjs.analyzeproject.v1.common.ParsingError parsing_errors = 1;</code>
   */
  @Override
  public ParsingErrorOrBuilder getParsingErrorsOrBuilder(
      int index) {
    return parsingErrors_.get(index);
  }

  /**
   * Read on the wire as tag 18, which is 2 << 3 | 2.
   */
  public static final int ISSUES_FIELD_NUMBER = 2;
  /**
   * Holds the reported issues. suppressedIssues_ uses the same Issue type under field 10, so on
   * the wire the two lists differ only by field number and tag.
   */
  @SuppressWarnings("serial")
  private java.util.List<Issue> issues_;

  /**
   * <code>repeated .sonarjs.analyzeproject.v1.common.Issue issues = 2;</code>
   */
  @Override
  public java.util.List<Issue> getIssuesList() {
    // Returns the frozen list without copying; callers that need to edit it must copy it or go
    // through toBuilder.
    return issues_;
  }

  /**
   * <code>repeated .sonarjs.analyzeproject.v1.common.Issue issues = 2;</code>
   */
  @Override
  public java.util.List<? extends IssueOrBuilder>
      getIssuesOrBuilderList() {
    return issues_;
  }

  /**
   * <code>repeated .sonarjs.analyzeproject.v1.common.Issue issues = 2;</code>
   */
  @Override
  public int getIssuesCount() {
    // Counts the list directly; hashCode and equals treat a count of zero the same as a field
    // never set.
    return issues_.size();
  }

  /**
   * <code>repeated .sonarjs.analyzeproject.v1.common.Issue issues = 2;</code>
   */
  @Override
  public Issue getIssues(int index) {
    return issues_.get(index);
  }

  /**
   * <code>repeated .sonarjs.analyzeproject.v1.common.Issue issues = 2;</code>
   */
  @Override
  public IssueOrBuilder getIssuesOrBuilder(
      int index) {
    return issues_.get(index);
  }

  /**
   * Read on the wire as tag 26, which is 3 << 3 | 2.
   */
  public static final int HIGHLIGHTS_FIELD_NUMBER = 3;
  @SuppressWarnings("serial")
  private java.util.List<Highlight> highlights_;

  /**
   * <pre>
   * List of highlights found in the file.
   * </pre>
   *
   * <code>repeated .sonarjs.analyzeproject.v1.common.Highlight highlights = 3;</code>
   */
  @Override
  public java.util.List<Highlight> getHighlightsList() {
    // The list returned here is the one writeTo iterates, so its order is the order the highlights
    // are written in.
    return highlights_;
  }

  /**
   * <pre>
   * List of highlights found in the file.
   * </pre>
   *
   * <code>repeated .sonarjs.analyzeproject.v1.common.Highlight highlights = 3;</code>
   */
  @Override
  public java.util.List<? extends HighlightOrBuilder>
      getHighlightsOrBuilderList() {
    return highlights_;
  }

  /**
   * <pre>
   * List of highlights found in the file.
   * </pre>
   *
   * <code>repeated .sonarjs.analyzeproject.v1.common.Highlight highlights = 3;</code>
   */
  @Override
  public int getHighlightsCount() {
    return highlights_.size();
  }

  /**
   * <pre>
   * List of highlights found in the file.
   * </pre>
   *
   * <code>repeated .sonarjs.analyzeproject.v1.common.Highlight highlights = 3;</code>
   */
  @Override
  public Highlight getHighlights(int index) {
    return highlights_.get(index);
  }

  /**
   * <pre>
   * List of highlights found in the file.
   * </pre>
   *
   * <code>repeated .sonarjs.analyzeproject.v1.common.Highlight highlights = 3;</code>
   */
  @Override
  public HighlightOrBuilder getHighlightsOrBuilder(
      int index) {
    return highlights_.get(index);
  }

  /**
   * Read on the wire as tag 34, which is 4 << 3 | 2.
   */
  public static final int HIGHLIGHTED_SYMBOLS_FIELD_NUMBER = 4;
  @SuppressWarnings("serial")
  private java.util.List<HighlightedSymbol> highlightedSymbols_;

  /**
   * <pre>
   * List of highlighted symbols found in the file.
   * </pre>
   *
   * <code>repeated .sonarjs.analyzeproject.v1.common.HighlightedSymbol highlighted_symbols = 4;</code>
   */
  @Override
  public java.util.List<HighlightedSymbol> getHighlightedSymbolsList() {
    // Returns the stored list as is; after parsing, its order is the order in which field-4
    // records arrived.
    return highlightedSymbols_;
  }

  /**
   * <pre>
   * List of highlighted symbols found in the file.
   * </pre>
   *
   * <code>repeated .sonarjs.analyzeproject.v1.common.HighlightedSymbol highlighted_symbols = 4;</code>
   */
  @Override
  public java.util.List<? extends HighlightedSymbolOrBuilder>
      getHighlightedSymbolsOrBuilderList() {
    return highlightedSymbols_;
  }

  /**
   * <pre>
   * List of highlighted symbols found in the file.
   * </pre>
   *
   * <code>repeated .sonarjs.analyzeproject.v1.common.HighlightedSymbol highlighted_symbols = 4;</code>
   */
  @Override
  public int getHighlightedSymbolsCount() {
    return highlightedSymbols_.size();
  }

  /**
   * <pre>
   * List of highlighted symbols found in the file.
   * </pre>
   *
   * <code>repeated .sonarjs.analyzeproject.v1.common.HighlightedSymbol highlighted_symbols = 4;</code>
   */
  @Override
  public HighlightedSymbol getHighlightedSymbols(int index) {
    return highlightedSymbols_.get(index);
  }

  /**
   * <pre>
   * List of highlighted symbols found in the file.
   * </pre>
   *
   * <code>repeated .sonarjs.analyzeproject.v1.common.HighlightedSymbol highlighted_symbols = 4;</code>
   */
  @Override
  public HighlightedSymbolOrBuilder getHighlightedSymbolsOrBuilder(
      int index) {
    return highlightedSymbols_.get(index);
  }

  /**
   * Read on the wire as tag 42, which is 5 << 3 | 2.
   */
  public static final int METRICS_FIELD_NUMBER = 5;
  /**
   * Stays null when metrics was never set. The getters below substitute
   * Metrics.getDefaultInstance(), so callers must ask hasMetrics for presence; a null check on
   * getMetrics never fires.
   */
  private Metrics metrics_;

  /**
   * <code>optional .sonarjs.analyzeproject.v1.common.Metrics metrics = 5;</code>
   * @return Whether the metrics field is set.
   */
  @Override
  public boolean hasMetrics() {
    // Tests message bit 0x1, which buildPartial0 raises only when the builder had bit 0x10,
    // whether it was set by a setter, a merge, a parse or a request for the nested builder.
    return ((bitField0_ & 0x00000001) != 0);
  }

  /**
   * <code>optional .sonarjs.analyzeproject.v1.common.Metrics metrics = 5;</code>
   * @return The metrics.
   */
  @Override
  public Metrics getMetrics() {
    // Never returns null. An unset field and a field set to default metrics both return a
    // default-valued Metrics here and differ only in hasMetrics and on the wire.
    return metrics_ == null ? Metrics.getDefaultInstance() : metrics_;
  }

  /**
   * <code>optional .sonarjs.analyzeproject.v1.common.Metrics metrics = 5;</code>
   */
  @Override
  public MetricsOrBuilder getMetricsOrBuilder() {
    return metrics_ == null ? Metrics.getDefaultInstance() : metrics_;
  }

  /**
   * Read on the wire as tag 50, which is 6 << 3 | 2.
   */
  public static final int CPD_TOKENS_FIELD_NUMBER = 6;
  @SuppressWarnings("serial")
  private java.util.List<CpdToken> cpdTokens_;

  /**
   * <pre>
   * List of copy-paste detection tokens.
   * </pre>
   *
   * <code>repeated .sonarjs.analyzeproject.v1.common.CpdToken cpd_tokens = 6;</code>
   */
  @Override
  public java.util.List<CpdToken> getCpdTokensList() {
    // The cpdTokens list is stored and returned as built; no sorting or de-duplication is done on
    // either side of serialization.
    return cpdTokens_;
  }

  /**
   * <pre>
   * List of copy-paste detection tokens.
   * </pre>
   *
   * <code>repeated .sonarjs.analyzeproject.v1.common.CpdToken cpd_tokens = 6;</code>
   */
  @Override
  public java.util.List<? extends CpdTokenOrBuilder>
      getCpdTokensOrBuilderList() {
    return cpdTokens_;
  }

  /**
   * <pre>
   * List of copy-paste detection tokens.
   * </pre>
   *
   * <code>repeated .sonarjs.analyzeproject.v1.common.CpdToken cpd_tokens = 6;</code>
   */
  @Override
  public int getCpdTokensCount() {
    return cpdTokens_.size();
  }

  /**
   * <pre>
   * List of copy-paste detection tokens.
   * </pre>
   *
   * <code>repeated .sonarjs.analyzeproject.v1.common.CpdToken cpd_tokens = 6;</code>
   */
  @Override
  public CpdToken getCpdTokens(int index) {
    return cpdTokens_.get(index);
  }

  /**
   * <pre>
   * List of copy-paste detection tokens.
   * </pre>
   *
   * <code>repeated .sonarjs.analyzeproject.v1.common.CpdToken cpd_tokens = 6;</code>
   */
  @Override
  public CpdTokenOrBuilder getCpdTokensOrBuilder(
      int index) {
    return cpdTokens_.get(index);
  }

  /**
   * Read on the wire as tag 58, which is 7 << 3 | 2.
   */
  public static final int AST_FIELD_NUMBER = 7;
  /**
   * No presence bit is kept for this field in the message. writeTo skips it when empty, so a
   * message whose ast was set to empty bytes writes, compares and hashes the same as one that
   * never got an ast.
   */
  private com.google.protobuf.ByteString ast_ = com.google.protobuf.ByteString.EMPTY;

  /**
   * <pre>
   * Binary serialized Abtract Syntax Tree
   * </pre>
   *
   * <code>optional bytes ast = 7;</code>
   * @return The ast.
   */
  @Override
  public com.google.protobuf.ByteString getAst() {
    // Returns the stored ByteString; a ByteString cannot be modified, so handing it out exposes no
    // internal state.
    return ast_;
  }

  /**
   * Read on the wire as tag 66, which is 8 << 3 | 2.
   */
  public static final int ERROR_FIELD_NUMBER = 8;
  /**
   * Holds either a String or a ByteString. Each getter converts to the other form on demand and
   * stores the result back, and volatile makes that stored replacement visible to other threads
   * reading the same message.
   */
  @SuppressWarnings("serial")
  private volatile Object error_ = "";

  /**
   * <pre>
   * error that is reported by analysis, in case it failed
   * </pre>
   *
   * <code>optional string error = 8;</code>
   * @return Whether the error field is set.
   */
  @Override
  public boolean hasError() {
    // Tests message bit 0x2. Because of the bit, an error set to the empty string still reports
    // true and is still written, while an unset error reports false and writes nothing.
    return ((bitField0_ & 0x00000002) != 0);
  }

  /**
   * <pre>
   * error that is reported by analysis, in case it failed
   * </pre>
   *
   * <code>optional string error = 8;</code>
   * @return The error.
   */
  @Override
  public String getError() {
    // A parsed message holds the raw ByteString here. The first call decodes it as UTF-8 and
    // caches the String, so later calls skip the decode; the bytes are valid UTF-8 because parsing
    // used readStringRequireUtf8 and setErrorBytes checks its input.
    Object ref = error_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      com.google.protobuf.ByteString bs = 
          (com.google.protobuf.ByteString) ref;
      String s = bs.toStringUtf8();
      // Replacing the field with the decoded String is the caching step; the value the message
      // represents does not change, only its stored form.
      error_ = s;
      return s;
    }
  }

  /**
   * <pre>
   * error that is reported by analysis, in case it failed
   * </pre>
   *
   * <code>optional string error = 8;</code>
   * @return The bytes for error.
   */
  @Override
  public com.google.protobuf.ByteString
      getErrorBytes() {
    // Inverse of getError: a String is encoded once as UTF-8 and the ByteString is cached in its
    // place. Calling both getters in turn swaps the stored form back and forth but never changes
    // the text.
    Object ref = error_;
    if (ref instanceof String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (String) ref);
      error_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  /**
   * Read on the wire as tag 74, which is 9 << 3 | 2.
   */
  public static final int SONAR_RESOLVE_COMMENTS_FIELD_NUMBER = 9;
  @SuppressWarnings("serial")
  private java.util.List<SonarResolveComment> sonarResolveComments_;

  /**
   * <code>repeated .sonarjs.analyzeproject.v1.common.SonarResolveComment sonar_resolve_comments = 9;</code>
   */
  @Override
  public java.util.List<SonarResolveComment> getSonarResolveCommentsList() {
    // Entries keep the order in which field-9 records were parsed or added through the builder.
    return sonarResolveComments_;
  }

  /**
   * <code>repeated .sonarjs.analyzeproject.v1.common.SonarResolveComment sonar_resolve_comments = 9;</code>
   */
  @Override
  public java.util.List<? extends SonarResolveCommentOrBuilder>
      getSonarResolveCommentsOrBuilderList() {
    return sonarResolveComments_;
  }

  /**
   * <code>repeated .sonarjs.analyzeproject.v1.common.SonarResolveComment sonar_resolve_comments = 9;</code>
   */
  @Override
  public int getSonarResolveCommentsCount() {
    return sonarResolveComments_.size();
  }

  /**
   * <code>repeated .sonarjs.analyzeproject.v1.common.SonarResolveComment sonar_resolve_comments = 9;</code>
   */
  @Override
  public SonarResolveComment getSonarResolveComments(int index) {
    return sonarResolveComments_.get(index);
  }

  /**
   * <code>repeated .sonarjs.analyzeproject.v1.common.SonarResolveComment sonar_resolve_comments = 9;</code>
   */
  @Override
  public SonarResolveCommentOrBuilder getSonarResolveCommentsOrBuilder(
      int index) {
    return sonarResolveComments_.get(index);
  }

  /**
   * Read on the wire as tag 82, which is 10 << 3 | 2. At 82 the tag is still below 128, so it
   * takes a single varint byte like the other nine tags.
   */
  public static final int SUPPRESSED_ISSUES_FIELD_NUMBER = 10;
  @SuppressWarnings("serial")
  private java.util.List<Issue> suppressedIssues_;

  /**
   * <pre>
   * Issues that are suppressed due to sonar-resolve comments
   * </pre>
   *
   * <code>repeated .sonarjs.analyzeproject.v1.common.Issue suppressed_issues = 10;</code>
   */
  @Override
  public java.util.List<Issue> getSuppressedIssuesList() {
    // Holds the suppressed Issue entries kept apart from issues_; each list is serialized,
    // compared and hashed on its own.
    return suppressedIssues_;
  }

  /**
   * <pre>
   * Issues that are suppressed due to sonar-resolve comments
   * </pre>
   *
   * <code>repeated .sonarjs.analyzeproject.v1.common.Issue suppressed_issues = 10;</code>
   */
  @Override
  public java.util.List<? extends IssueOrBuilder>
      getSuppressedIssuesOrBuilderList() {
    return suppressedIssues_;
  }

  /**
   * <pre>
   * Issues that are suppressed due to sonar-resolve comments
   * </pre>
   *
   * <code>repeated .sonarjs.analyzeproject.v1.common.Issue suppressed_issues = 10;</code>
   */
  @Override
  public int getSuppressedIssuesCount() {
    return suppressedIssues_.size();
  }

  /**
   * <pre>
   * Issues that are suppressed due to sonar-resolve comments
   * </pre>
   *
   * <code>repeated .sonarjs.analyzeproject.v1.common.Issue suppressed_issues = 10;</code>
   */
  @Override
  public Issue getSuppressedIssues(int index) {
    return suppressedIssues_.get(index);
  }

  /**
   * <pre>
   * Issues that are suppressed due to sonar-resolve comments
   * </pre>
   *
   * <code>repeated .sonarjs.analyzeproject.v1.common.Issue suppressed_issues = 10;</code>
   */
  @Override
  public IssueOrBuilder getSuppressedIssuesOrBuilder(
      int index) {
    return suppressedIssues_.get(index);
  }

  /**
   * Caches the initialization check: minus one means not computed, zero means false, one means
   * true.
   */
  private byte memoizedIsInitialized = -1;

  /**
   * This message has no required fields and no checks on nested messages, so the first call stores
   * one and returns true; the zero branch is never reached from this class.
   */
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  /**
   * Writes fields in ascending field-number order, so equal messages produce identical bytes.
   * computeSerializedSize_0 must test exactly the same conditions, because a nested message's
   * length prefix is taken from getSerializedSize before its body is written.
   */
  @Override
  public void writeTo(com.google.protobuf.CodedOutputStream output)
                      throws java.io.IOException {
    // Each element becomes its own tag-10 record with a length prefix; an empty list writes
    // nothing at all.
    for (int i = 0; i < parsingErrors_.size(); i++) {
      output.writeMessage(1, parsingErrors_.get(i));
    }
    for (int i = 0; i < issues_.size(); i++) {
      output.writeMessage(2, issues_.get(i));
    }
    for (int i = 0; i < highlights_.size(); i++) {
      output.writeMessage(3, highlights_.get(i));
    }
    for (int i = 0; i < highlightedSymbols_.size(); i++) {
      output.writeMessage(4, highlightedSymbols_.get(i));
    }
    // Tests the presence bit, not metrics_ != null, so a message holding explicitly set default
    // metrics still writes field 5 as a tag byte followed by a zero length.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(5, getMetrics());
    }
    for (int i = 0; i < cpdTokens_.size(); i++) {
      output.writeMessage(6, cpdTokens_.get(i));
    }
    // Emptiness stands in for presence here: an empty ast leaves no trace in the output, matching
    // the size computation below.
    if (!ast_.isEmpty()) {
      output.writeBytes(7, ast_);
    }
    // Written whenever the presence bit is set, even for an empty string, which costs two bytes:
    // tag 66 and a zero length.
    if (((bitField0_ & 0x00000002) != 0)) {
      com.google.protobuf.GeneratedMessage.writeString(output, 8, error_);
    }
    for (int i = 0; i < sonarResolveComments_.size(); i++) {
      output.writeMessage(9, sonarResolveComments_.get(i));
    }
    for (int i = 0; i < suppressedIssues_.size(); i++) {
      output.writeMessage(10, suppressedIssues_.get(i));
    }
    // Unknown fields kept from parsing are written last, so data from a newer schema survives a
    // parse and re-serialize round trip.
    getUnknownFields().writeTo(output);
  }

  /**
   * Sums the same fields writeTo emits. Each repeated element costs its body plus a varint length
   * prefix, from computeMessageSizeNoTag, and one tag byte is added per element because every tag
   * here is below 128. Example: two issues with 5- and 200-byte bodies cost (1+5) + (2+200) + 2
   * tag bytes = 210 bytes.
   */
  private int computeSerializedSize_0() {
    int size = 0;
    for (int i = 0; i < parsingErrors_.size(); i++) {
      size += com.google.protobuf.CodedOutputStream
          .computeMessageSizeNoTag(parsingErrors_.get(i));
    }
    // One byte per element for the tag, since tag 10 fits in one varint byte; a field number of 16
    // or more would need two bytes here.
    size += 1 * parsingErrors_.size();
    for (int i = 0; i < issues_.size(); i++) {
      size += com.google.protobuf.CodedOutputStream
          .computeMessageSizeNoTag(issues_.get(i));
    }
    size += 1 * issues_.size();
    for (int i = 0; i < highlights_.size(); i++) {
      size += com.google.protobuf.CodedOutputStream
          .computeMessageSizeNoTag(highlights_.get(i));
    }
    size += 1 * highlights_.size();
    for (int i = 0; i < highlightedSymbols_.size(); i++) {
      size += com.google.protobuf.CodedOutputStream
          .computeMessageSizeNoTag(highlightedSymbols_.get(i));
    }
    size += 1 * highlightedSymbols_.size();
    // computeMessageSize includes the tag byte itself, unlike the NoTag calls used for the lists.
    if (((bitField0_ & 0x00000001) != 0)) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(5, getMetrics());
    }
    for (int i = 0; i < cpdTokens_.size(); i++) {
      size += com.google.protobuf.CodedOutputStream
          .computeMessageSizeNoTag(cpdTokens_.get(i));
    }
    size += 1 * cpdTokens_.size();
    // Counts ast only when non-empty, the same test writeTo uses, so the two cannot disagree.
    if (!ast_.isEmpty()) {
      size += com.google.protobuf.CodedOutputStream
        .computeBytesSize(7, ast_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      // computeStringSize accepts error_ in either stored form, String or ByteString, and counts
      // its UTF-8 length, the length prefix and the tag.
      size += com.google.protobuf.GeneratedMessage.computeStringSize(8, error_);
    }
    for (int i = 0; i < sonarResolveComments_.size(); i++) {
      size += com.google.protobuf.CodedOutputStream
          .computeMessageSizeNoTag(sonarResolveComments_.get(i));
    }
    size += 1 * sonarResolveComments_.size();
    for (int i = 0; i < suppressedIssues_.size(); i++) {
      size += com.google.protobuf.CodedOutputStream
          .computeMessageSizeNoTag(suppressedIssues_.get(i));
    }
    size += 1 * suppressedIssues_.size();
    return size;
  }

  /**
   * The result is cached in memoizedSize, where minus one means not computed; this works only
   * because a built message never changes.
   */
  @Override
  public int getSerializedSize() {
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    size += computeSerializedSize_0();
    // Unknown fields add their own encoded size, matching the final write in writeTo.
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  /**
   * Compares in declaration order and returns false at the first difference. Optional fields are
   * compared on presence first, so an unset error differs from an error set to the empty string
   * even though getError returns the empty string in both cases.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof ProjectAnalysisFileResult)) {
      // An object of another class is handed to the superclass comparison rather than getting a
      // plain false.
      return super.equals(obj);
    }
    ProjectAnalysisFileResult other = (ProjectAnalysisFileResult) obj;

    if (!getParsingErrorsList()
        .equals(other.getParsingErrorsList())) return false;
    if (!getIssuesList()
        .equals(other.getIssuesList())) return false;
    if (!getHighlightsList()
        .equals(other.getHighlightsList())) return false;
    if (!getHighlightedSymbolsList()
        .equals(other.getHighlightedSymbolsList())) return false;
    // Presence must match before values are compared, because getMetrics returns default metrics
    // when unset, which would otherwise equal explicitly set default metrics.
    if (hasMetrics() != other.hasMetrics()) return false;
    if (hasMetrics()) {
      if (!getMetrics()
          .equals(other.getMetrics())) return false;
    }
    if (!getCpdTokensList()
        .equals(other.getCpdTokensList())) return false;
    // ast is compared without a presence test, which matches how it is written: an unset ast and
    // an empty one are the same value.
    if (!getAst()
        .equals(other.getAst())) return false;
    if (hasError() != other.hasError()) return false;
    if (hasError()) {
      if (!getError()
          .equals(other.getError())) return false;
    }
    if (!getSonarResolveCommentsList()
        .equals(other.getSonarResolveCommentsList())) return false;
    if (!getSuppressedIssuesList()
        .equals(other.getSuppressedIssuesList())) return false;
    // Unknown fields count too, so two messages that differ only in unrecognized data are not
    // equal.
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  /**
   * Cached in memoizedHashCode, where zero means not computed; a hash that comes out as exactly
   * zero is simply recomputed on each call.
   */
  @Override
  public int hashCode() {
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Starts from 41 and mixes in the descriptor with factor 19. For each present field it
    // multiplies by 37 and adds the field number, then multiplies by 53 and adds the value's hash.
    // Example with only error set: h = 37*h + 8, then h = 53*h + getError().hashCode(). Empty
    // lists and unset optionals are skipped, matching equals.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (getParsingErrorsCount() > 0) {
      hash = (37 * hash) + PARSING_ERRORS_FIELD_NUMBER;
      hash = (53 * hash) + getParsingErrorsList().hashCode();
    }
    if (getIssuesCount() > 0) {
      hash = (37 * hash) + ISSUES_FIELD_NUMBER;
      hash = (53 * hash) + getIssuesList().hashCode();
    }
    if (getHighlightsCount() > 0) {
      hash = (37 * hash) + HIGHLIGHTS_FIELD_NUMBER;
      hash = (53 * hash) + getHighlightsList().hashCode();
    }
    if (getHighlightedSymbolsCount() > 0) {
      hash = (37 * hash) + HIGHLIGHTED_SYMBOLS_FIELD_NUMBER;
      hash = (53 * hash) + getHighlightedSymbolsList().hashCode();
    }
    if (hasMetrics()) {
      hash = (37 * hash) + METRICS_FIELD_NUMBER;
      hash = (53 * hash) + getMetrics().hashCode();
    }
    if (getCpdTokensCount() > 0) {
      hash = (37 * hash) + CPD_TOKENS_FIELD_NUMBER;
      hash = (53 * hash) + getCpdTokensList().hashCode();
    }
    // ast is always mixed in, even when empty, so this step is the same for every message that
    // holds no ast.
    hash = (37 * hash) + AST_FIELD_NUMBER;
    hash = (53 * hash) + getAst().hashCode();
    if (hasError()) {
      hash = (37 * hash) + ERROR_FIELD_NUMBER;
      hash = (53 * hash) + getError().hashCode();
    }
    if (getSonarResolveCommentsCount() > 0) {
      hash = (37 * hash) + SONAR_RESOLVE_COMMENTS_FIELD_NUMBER;
      hash = (53 * hash) + getSonarResolveCommentsList().hashCode();
    }
    if (getSuppressedIssuesCount() > 0) {
      hash = (37 * hash) + SUPPRESSED_ISSUES_FIELD_NUMBER;
      hash = (53 * hash) + getSuppressedIssuesList().hashCode();
    }
    // Unknown fields go in last with factor 29, keeping hashCode consistent with equals, which
    // also compares them.
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * All byte-based parseFrom overloads go to PARSER. Malformed input throws
   * InvalidProtocolBufferException, which carries whatever was parsed before the error.
   */
  public static ProjectAnalysisFileResult parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ProjectAnalysisFileResult parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ProjectAnalysisFileResult parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ProjectAnalysisFileResult parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ProjectAnalysisFileResult parseFrom(
      byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ProjectAnalysisFileResult parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * Stream overloads go through parseWithIOException, so a failing stream surfaces as a plain
   * IOException and not wrapped in a protobuf exception.
   */
  public static ProjectAnalysisFileResult parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static ProjectAnalysisFileResult parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * Reads a varint length prefix and then exactly that many bytes, so several messages written
   * back to back can be read one after another from one stream; at end of stream it returns null
   * instead of a message.
   */
  public static ProjectAnalysisFileResult parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static ProjectAnalysisFileResult parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reading from a CodedInputStream does not check for leftover data after the message; the parser
   * stops at the end of input or at an end-group tag.
   */
  public static ProjectAnalysisFileResult parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static ProjectAnalysisFileResult parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  /**
   * DEFAULT_INSTANCE.toBuilder() takes the new Builder() branch of toBuilder, so a fresh builder
   * is made without any merge step.
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  /**
   * Starts empty and merges the prototype, so its lists are adopted by reference and copied only
   * when the builder first changes them.
   */
  public static Builder newBuilder(ProjectAnalysisFileResult prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  /**
   * Any message other than the default is copied in by mergeFrom, so the new builder starts with
   * equal content while the message itself stays unchanged.
   */
  @Override
  public Builder toBuilder() {
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  /**
   * Used when this message is edited inside another message's builder; the parent link lets
   * changes here mark the enclosing builder as changed.
   */
  @Override
  protected Builder newBuilderForType(
      com.google.protobuf.AbstractMessage.BuilderParent parent) {
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * <pre>
   * File analysis results and metrics
   * </pre>
   *
   * Protobuf type {@code sonarjs.analyzeproject.v1.ProjectAnalysisFileResult}
   */
  public static final class Builder extends
      com.google.protobuf.GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:sonarjs.analyzeproject.v1.ProjectAnalysisFileResult)
      ProjectAnalysisFileResultOrBuilder {
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisFileResult_descriptor;
    }

    @Override
    protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      // Same table as the message's internalGetFieldAccessorTable, bound to the message class and
      // this Builder class.
      return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisFileResult_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ProjectAnalysisFileResult.class,
              Builder.class);
    }

    // Construct using org.sonar.plugins.javascript.analyzeproject.grpc.ProjectAnalysisFileResult.newBuilder()
    private Builder() {
      // Builders start with empty lists, no field builders and no bits set, unless the global flag
      // below forces field builders.
      maybeForceBuilderInitialization();
    }

    private Builder(
        com.google.protobuf.AbstractMessage.BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    /**
     * When the runtime's global alwaysUseFieldBuilders flag is on, every message-typed field is
     * moved behind its field builder at once; otherwise those are created lazily, the first time a
     * nested builder is asked for. ast and error are plain values and have no field builder.
     */
    private void maybeForceBuilderInitialization() {
      if (com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders) {
        internalGetParsingErrorsFieldBuilder();
        internalGetIssuesFieldBuilder();
        internalGetHighlightsFieldBuilder();
        internalGetHighlightedSymbolsFieldBuilder();
        internalGetMetricsFieldBuilder();
        internalGetCpdTokensFieldBuilder();
        internalGetSonarResolveCommentsFieldBuilder();
        internalGetSuppressedIssuesFieldBuilder();
      }
    }
    /**
     * Brings the builder back to the default-instance state. Setting bitField0_ to zero drops
     * every presence and mutability bit at once. A list that already has a field builder keeps
     * that builder and empties it, because the list slot must stay null while the builder owns the
     * elements.
     */
    @Override
    public Builder clear() {
      super.clear();
      bitField0_ = 0;
      if (parsingErrorsBuilder_ == null) {
        parsingErrors_ = java.util.Collections.emptyList();
      } else {
        parsingErrors_ = null;
        parsingErrorsBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000001);
      if (issuesBuilder_ == null) {
        issues_ = java.util.Collections.emptyList();
      } else {
        issues_ = null;
        issuesBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000002);
      if (highlightsBuilder_ == null) {
        highlights_ = java.util.Collections.emptyList();
      } else {
        highlights_ = null;
        highlightsBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000004);
      if (highlightedSymbolsBuilder_ == null) {
        highlightedSymbols_ = java.util.Collections.emptyList();
      } else {
        highlightedSymbols_ = null;
        highlightedSymbolsBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000008);
      // The metrics field builder is disposed and dropped rather than emptied, so later reads fall
      // back to metrics_, which is now null.
      metrics_ = null;
      if (metricsBuilder_ != null) {
        metricsBuilder_.dispose();
        metricsBuilder_ = null;
      }
      if (cpdTokensBuilder_ == null) {
        cpdTokens_ = java.util.Collections.emptyList();
      } else {
        cpdTokens_ = null;
        cpdTokensBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000020);
      // ast and error return to their defaults; their bits were already cleared by the reset of
      // bitField0_ above.
      ast_ = com.google.protobuf.ByteString.EMPTY;
      error_ = "";
      if (sonarResolveCommentsBuilder_ == null) {
        sonarResolveComments_ = java.util.Collections.emptyList();
      } else {
        sonarResolveComments_ = null;
        sonarResolveCommentsBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000100);
      if (suppressedIssuesBuilder_ == null) {
        suppressedIssues_ = java.util.Collections.emptyList();
      } else {
        suppressedIssues_ = null;
        suppressedIssuesBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000200);
      return this;
    }

    @Override
    public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
      // Both the builder and the message report the same descriptor, which the reflective merge in
      // mergeFrom(Message) relies on.
      return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisFileResult_descriptor;
    }

    @Override
    public ProjectAnalysisFileResult getDefaultInstanceForType() {
      return ProjectAnalysisFileResult.getDefaultInstance();
    }

    /**
     * The message's isInitialized always returns true, so this never throws here and gives the
     * same result as buildPartial.
     */
    @Override
    public ProjectAnalysisFileResult build() {
      ProjectAnalysisFileResult result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    /**
     * Hands the repeated lists over first, then copies singular fields only if some builder bit is
     * set, and finally calls onBuilt so the runtime can mark this builder clean.
     */
    @Override
    public ProjectAnalysisFileResult buildPartial() {
      ProjectAnalysisFileResult result = new ProjectAnalysisFileResult(this);
      buildPartialRepeatedFields(result);
      // Skipping buildPartial0 when no bit is set loses nothing: the new message already holds
      // null metrics, an empty ast and an empty error.
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    /**
     * For each list without a field builder, a privately owned list (its bit set) is wrapped
     * unmodifiable and the bit is cleared before the message takes it. The next edit then sees the
     * bit clear and copies, so the built message never changes. Example: add two issues, build,
     * add a third, and the first message still reports two.
     */
    private void buildPartialRepeatedFields(ProjectAnalysisFileResult result) {
      if (parsingErrorsBuilder_ == null) {
        if (((bitField0_ & 0x00000001) != 0)) {
          parsingErrors_ = java.util.Collections.unmodifiableList(parsingErrors_);
          bitField0_ = (bitField0_ & ~0x00000001);
        }
        result.parsingErrors_ = parsingErrors_;
      } else {
        // With a field builder, the field builder produces its own list for the message, and later
        // edits to this builder do not reach that list.
        result.parsingErrors_ = parsingErrorsBuilder_.build();
      }
      if (issuesBuilder_ == null) {
        if (((bitField0_ & 0x00000002) != 0)) {
          issues_ = java.util.Collections.unmodifiableList(issues_);
          bitField0_ = (bitField0_ & ~0x00000002);
        }
        result.issues_ = issues_;
      } else {
        result.issues_ = issuesBuilder_.build();
      }
      if (highlightsBuilder_ == null) {
        if (((bitField0_ & 0x00000004) != 0)) {
          highlights_ = java.util.Collections.unmodifiableList(highlights_);
          bitField0_ = (bitField0_ & ~0x00000004);
        }
        result.highlights_ = highlights_;
      } else {
        result.highlights_ = highlightsBuilder_.build();
      }
      if (highlightedSymbolsBuilder_ == null) {
        if (((bitField0_ & 0x00000008) != 0)) {
          highlightedSymbols_ = java.util.Collections.unmodifiableList(highlightedSymbols_);
          bitField0_ = (bitField0_ & ~0x00000008);
        }
        result.highlightedSymbols_ = highlightedSymbols_;
      } else {
        result.highlightedSymbols_ = highlightedSymbolsBuilder_.build();
      }
      if (cpdTokensBuilder_ == null) {
        if (((bitField0_ & 0x00000020) != 0)) {
          cpdTokens_ = java.util.Collections.unmodifiableList(cpdTokens_);
          bitField0_ = (bitField0_ & ~0x00000020);
        }
        result.cpdTokens_ = cpdTokens_;
      } else {
        result.cpdTokens_ = cpdTokensBuilder_.build();
      }
      if (sonarResolveCommentsBuilder_ == null) {
        if (((bitField0_ & 0x00000100) != 0)) {
          sonarResolveComments_ = java.util.Collections.unmodifiableList(sonarResolveComments_);
          bitField0_ = (bitField0_ & ~0x00000100);
        }
        result.sonarResolveComments_ = sonarResolveComments_;
      } else {
        result.sonarResolveComments_ = sonarResolveCommentsBuilder_.build();
      }
      if (suppressedIssuesBuilder_ == null) {
        if (((bitField0_ & 0x00000200) != 0)) {
          suppressedIssues_ = java.util.Collections.unmodifiableList(suppressedIssues_);
          bitField0_ = (bitField0_ & ~0x00000200);
        }
        result.suppressedIssues_ = suppressedIssues_;
      } else {
        result.suppressedIssues_ = suppressedIssuesBuilder_.build();
      }
    }

    /**
     * Maps builder bits onto message bits: builder 0x10 (metrics) becomes message 0x1 and builder
     * 0x80 (error) becomes 0x2. Builder 0x40 only decides whether ast_ is copied and has no
     * message bit. The result is ORed into result's bits rather than assigned.
     */
    private void buildPartial0(ProjectAnalysisFileResult result) {
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000010) != 0)) {
        // Takes the plain value or asks the metrics field builder to build one; only one of the
        // two holds metrics at a time.
        result.metrics_ = metricsBuilder_ == null
            ? metrics_ : metricsBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000040) != 0)) {
        result.ast_ = ast_;
      }
      if (((from_bitField0_ & 0x00000080) != 0)) {
        result.error_ = error_;
        to_bitField0_ |= 0x00000002;
      }
      result.bitField0_ |= to_bitField0_;
    }

    /**
     * Messages of this exact class take the typed path below; any other message goes to the
     * superclass, which merges reflectively through descriptors.
     */
    @Override
    public Builder mergeFrom(com.google.protobuf.Message other) {
      if (other instanceof ProjectAnalysisFileResult) {
        return mergeFrom((ProjectAnalysisFileResult)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    /**
     * Follows protobuf merge rules: lists are joined with this builder's entries first, metrics is
     * merged field by field, and ast and error are overwritten only when other carries them.
     * Merging the default instance returns at once with no change.
     */
    public Builder mergeFrom(ProjectAnalysisFileResult other) {
      if (other == ProjectAnalysisFileResult.getDefaultInstance()) return this;
      if (parsingErrorsBuilder_ == null) {
        // If this list is empty, other's immutable list is adopted by reference and the mutable
        // bit is cleared, so nothing is copied unless a later edit forces it; otherwise the list
        // is made privately owned and other's elements are appended.
        if (!other.parsingErrors_.isEmpty()) {
          if (parsingErrors_.isEmpty()) {
            parsingErrors_ = other.parsingErrors_;
            bitField0_ = (bitField0_ & ~0x00000001);
          } else {
            ensureParsingErrorsIsMutable();
            parsingErrors_.addAll(other.parsingErrors_);
          }
          onChanged();
        }
      } else {
        // If the field builder holds nothing, it is disposed and replaced by other's list. A new
        // field builder is made only under alwaysUseFieldBuilders; otherwise the plain list path
        // is used again from here on.
        if (!other.parsingErrors_.isEmpty()) {
          if (parsingErrorsBuilder_.isEmpty()) {
            parsingErrorsBuilder_.dispose();
            parsingErrorsBuilder_ = null;
            parsingErrors_ = other.parsingErrors_;
            bitField0_ = (bitField0_ & ~0x00000001);
            parsingErrorsBuilder_ = 
              com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders ?
                 internalGetParsingErrorsFieldBuilder() : null;
          } else {
            // A non-empty field builder receives other's elements after its own, so existing
            // nested builders and their pending edits stay valid.
            parsingErrorsBuilder_.addAllMessages(other.parsingErrors_);
          }
        }
      }
      // Issues follow the same adopt-or-append scheme as parsing errors, using mutable bit 0x2.
      if (issuesBuilder_ == null) {
        if (!other.issues_.isEmpty()) {
          if (issues_.isEmpty()) {
            issues_ = other.issues_;
            bitField0_ = (bitField0_ & ~0x00000002);
          } else {
            ensureIssuesIsMutable();
            issues_.addAll(other.issues_);
          }
          onChanged();
        }
      } else {
        if (!other.issues_.isEmpty()) {
          if (issuesBuilder_.isEmpty()) {
            issuesBuilder_.dispose();
            issuesBuilder_ = null;
            issues_ = other.issues_;
            bitField0_ = (bitField0_ & ~0x00000002);
            issuesBuilder_ = 
              com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders ?
                 internalGetIssuesFieldBuilder() : null;
          } else {
            issuesBuilder_.addAllMessages(other.issues_);
          }
        }
      }
      // Highlights follow the same scheme with mutable bit 0x4; entries from other always come
      // after the entries already held.
      if (highlightsBuilder_ == null) {
        if (!other.highlights_.isEmpty()) {
          if (highlights_.isEmpty()) {
            highlights_ = other.highlights_;
            bitField0_ = (bitField0_ & ~0x00000004);
          } else {
            ensureHighlightsIsMutable();
            highlights_.addAll(other.highlights_);
          }
          onChanged();
        }
      } else {
        if (!other.highlights_.isEmpty()) {
          if (highlightsBuilder_.isEmpty()) {
            highlightsBuilder_.dispose();
            highlightsBuilder_ = null;
            highlights_ = other.highlights_;
            bitField0_ = (bitField0_ & ~0x00000004);
            highlightsBuilder_ = 
              com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders ?
                 internalGetHighlightsFieldBuilder() : null;
          } else {
            highlightsBuilder_.addAllMessages(other.highlights_);
          }
        }
      }
      // Highlighted symbols follow the same scheme with mutable bit 0x8.
      if (highlightedSymbolsBuilder_ == null) {
        if (!other.highlightedSymbols_.isEmpty()) {
          if (highlightedSymbols_.isEmpty()) {
            highlightedSymbols_ = other.highlightedSymbols_;
            bitField0_ = (bitField0_ & ~0x00000008);
          } else {
            ensureHighlightedSymbolsIsMutable();
            highlightedSymbols_.addAll(other.highlightedSymbols_);
          }
          onChanged();
        }
      } else {
        if (!other.highlightedSymbols_.isEmpty()) {
          if (highlightedSymbolsBuilder_.isEmpty()) {
            highlightedSymbolsBuilder_.dispose();
            highlightedSymbolsBuilder_ = null;
            highlightedSymbols_ = other.highlightedSymbols_;
            bitField0_ = (bitField0_ & ~0x00000008);
            highlightedSymbolsBuilder_ = 
              com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders ?
                 internalGetHighlightedSymbolsFieldBuilder() : null;
          } else {
            highlightedSymbolsBuilder_.addAllMessages(other.highlightedSymbols_);
          }
        }
      }
      // Only a metrics field present in other is merged; an unset one leaves this builder's
      // metrics and its bit untouched.
      if (other.hasMetrics()) {
        mergeMetrics(other.getMetrics());
      }
      // cpdTokens follow the same adopt-or-append scheme, using mutable bit 0x20.
      if (cpdTokensBuilder_ == null) {
        if (!other.cpdTokens_.isEmpty()) {
          if (cpdTokens_.isEmpty()) {
            cpdTokens_ = other.cpdTokens_;
            bitField0_ = (bitField0_ & ~0x00000020);
          } else {
            ensureCpdTokensIsMutable();
            cpdTokens_.addAll(other.cpdTokens_);
          }
          onChanged();
        }
      } else {
        if (!other.cpdTokens_.isEmpty()) {
          if (cpdTokensBuilder_.isEmpty()) {
            cpdTokensBuilder_.dispose();
            cpdTokensBuilder_ = null;
            cpdTokens_ = other.cpdTokens_;
            bitField0_ = (bitField0_ & ~0x00000020);
            cpdTokensBuilder_ = 
              com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders ?
                 internalGetCpdTokensFieldBuilder() : null;
          } else {
            cpdTokensBuilder_.addAllMessages(other.cpdTokens_);
          }
        }
      }
      // An empty ast in other cannot be told apart from an unset one, so it never overwrites a
      // non-empty ast held here.
      if (!other.getAst().isEmpty()) {
        setAst(other.getAst());
      }
      // Copied in whichever form other holds, String or ByteString, with no conversion; the
      // builder's 0x80 bit is raised even when the text is empty.
      if (other.hasError()) {
        error_ = other.error_;
        bitField0_ |= 0x00000080;
        onChanged();
      }
      // sonarResolveComments follow the same scheme, using mutable bit 0x100.
      if (sonarResolveCommentsBuilder_ == null) {
        if (!other.sonarResolveComments_.isEmpty()) {
          if (sonarResolveComments_.isEmpty()) {
            sonarResolveComments_ = other.sonarResolveComments_;
            bitField0_ = (bitField0_ & ~0x00000100);
          } else {
            ensureSonarResolveCommentsIsMutable();
            sonarResolveComments_.addAll(other.sonarResolveComments_);
          }
          onChanged();
        }
      } else {
        if (!other.sonarResolveComments_.isEmpty()) {
          if (sonarResolveCommentsBuilder_.isEmpty()) {
            sonarResolveCommentsBuilder_.dispose();
            sonarResolveCommentsBuilder_ = null;
            sonarResolveComments_ = other.sonarResolveComments_;
            bitField0_ = (bitField0_ & ~0x00000100);
            sonarResolveCommentsBuilder_ = 
              com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders ?
                 internalGetSonarResolveCommentsFieldBuilder() : null;
          } else {
            sonarResolveCommentsBuilder_.addAllMessages(other.sonarResolveComments_);
          }
        }
      }
      // suppressedIssues follow the same scheme, using mutable bit 0x200, and are merged
      // separately from issues.
      if (suppressedIssuesBuilder_ == null) {
        if (!other.suppressedIssues_.isEmpty()) {
          if (suppressedIssues_.isEmpty()) {
            suppressedIssues_ = other.suppressedIssues_;
            bitField0_ = (bitField0_ & ~0x00000200);
          } else {
            ensureSuppressedIssuesIsMutable();
            suppressedIssues_.addAll(other.suppressedIssues_);
          }
          onChanged();
        }
      } else {
        if (!other.suppressedIssues_.isEmpty()) {
          if (suppressedIssuesBuilder_.isEmpty()) {
            suppressedIssuesBuilder_.dispose();
            suppressedIssuesBuilder_ = null;
            suppressedIssues_ = other.suppressedIssues_;
            bitField0_ = (bitField0_ & ~0x00000200);
            suppressedIssuesBuilder_ = 
              com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders ?
                 internalGetSuppressedIssuesFieldBuilder() : null;
          } else {
            suppressedIssuesBuilder_.addAllMessages(other.suppressedIssues_);
          }
        }
      }
      // Unknown fields from other are merged too, so data from a newer schema is carried along.
      this.mergeUnknownFields(other.getUnknownFields());
      // Called once for the whole merge, even if each field's own branch already signalled a
      // change.
      onChanged();
      return this;
    }

    /**
     * No field is required, so a builder in any state can be built.
     */
    @Override
    public final boolean isInitialized() {
      return true;
    }

    /**
     * Reads tag after tag until readTag returns zero at the end of input, switching on the whole
     * tag value, which is field number << 3 | 2 for every known field. Repeated fields take one
     * element per record, so records of one field may be mixed with others and still end up in
     * arrival order.
     */
    @Override
    public Builder mergeFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      // A null registry is rejected before anything is read, so the builder is not changed in that
      // case.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            // Zero is what readTag returns at the end of input, which ends the message normally.
            case 0:
              done = true;
              break;
            // Tag 10 is field 1: the nested ParsingError is parsed in full by its own parser and
            // then appended to the list or to the field builder, whichever currently owns the
            // field.
            case 10: {
              ParsingError m =
                  input.readMessage(
                      ParsingError.parser(),
                      extensionRegistry);
              if (parsingErrorsBuilder_ == null) {
                ensureParsingErrorsIsMutable();
                parsingErrors_.add(m);
              } else {
                parsingErrorsBuilder_.addMessage(m);
              }
              break;
            } // case 10
            // Tag 18 is field 2; each record adds one issue.
            case 18: {
              Issue m =
                  input.readMessage(
                      Issue.parser(),
                      extensionRegistry);
              if (issuesBuilder_ == null) {
                ensureIssuesIsMutable();
                issues_.add(m);
              } else {
                issuesBuilder_.addMessage(m);
              }
              break;
            } // case 18
            // Tag 26 is field 3; each record adds one highlight.
            case 26: {
              Highlight m =
                  input.readMessage(
                      Highlight.parser(),
                      extensionRegistry);
              if (highlightsBuilder_ == null) {
                ensureHighlightsIsMutable();
                highlights_.add(m);
              } else {
                highlightsBuilder_.addMessage(m);
              }
              break;
            } // case 26
            // Tag 34 is field 4; each record adds one highlighted symbol.
            case 34: {
              HighlightedSymbol m =
                  input.readMessage(
                      HighlightedSymbol.parser(),
                      extensionRegistry);
              if (highlightedSymbolsBuilder_ == null) {
                ensureHighlightedSymbolsIsMutable();
                highlightedSymbols_.add(m);
              } else {
                highlightedSymbolsBuilder_.addMessage(m);
              }
              break;
            } // case 34
            // Tag 42 is field 5. It is parsed straight into the metrics field builder, so a second
            // field-5 record merges into the first instead of replacing it, as protobuf does for
            // repeated records of a singular message field.
            case 42: {
              input.readMessage(
                  internalGetMetricsFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000010;
              break;
            } // case 42
            // Tag 50 is field 6; each record adds one cpdToken.
            case 50: {
              CpdToken m =
                  input.readMessage(
                      CpdToken.parser(),
                      extensionRegistry);
              if (cpdTokensBuilder_ == null) {
                ensureCpdTokensIsMutable();
                cpdTokens_.add(m);
              } else {
                cpdTokensBuilder_.addMessage(m);
              }
              break;
            } // case 50
            // Tag 58 is field 7. The last ast record wins, and bit 0x40 is set even when the value
            // read is empty.
            case 58: {
              ast_ = input.readBytes();
              bitField0_ |= 0x00000040;
              break;
            } // case 58
            // Tag 66 is field 8. readStringRequireUtf8 rejects invalid UTF-8 with
            // InvalidProtocolBufferException, which is why getError can decode later without
            // checking; the last record wins.
            case 66: {
              error_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000080;
              break;
            } // case 66
            // Tag 74 is field 9; each record adds one sonarResolveComments entry.
            case 74: {
              SonarResolveComment m =
                  input.readMessage(
                      SonarResolveComment.parser(),
                      extensionRegistry);
              if (sonarResolveCommentsBuilder_ == null) {
                ensureSonarResolveCommentsIsMutable();
                sonarResolveComments_.add(m);
              } else {
                sonarResolveCommentsBuilder_.addMessage(m);
              }
              break;
            } // case 74
            // Tag 82 is field 10. It is parsed with the same Issue parser as tag 18 but lands in
            // suppressedIssues.
            case 82: {
              Issue m =
                  input.readMessage(
                      Issue.parser(),
                      extensionRegistry);
              if (suppressedIssuesBuilder_ == null) {
                ensureSuppressedIssuesIsMutable();
                suppressedIssues_.add(m);
              } else {
                suppressedIssuesBuilder_.addMessage(m);
              }
              break;
            } // case 82
            // Any other tag, including a known field number sent with a different wire type, is
            // kept among the unknown fields. parseUnknownField returns false only for an end-group
            // tag, which ends this message.
            default: {
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // If the protobuf exception only wraps an IOException, that IOException is rethrown, so
        // stream failures keep their original type.
        throw e.unwrapIOException();
      } finally {
        // Runs on failure as well, so a partly filled builder is still marked changed before
        // PARSER builds the partial message from it.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Builder bits 0x1, 0x2, 0x4, 0x8, 0x20, 0x100 and 0x200 mean the matching list is a privately
     * owned ArrayList this builder may change in place. Bits 0x10, 0x40 and 0x80 mean metrics, ast
     * and error were set. This is a separate field from the message's bitField0_ and uses a
     * different layout.
     */
    private int bitField0_;

    /**
     * Holds parsing errors while no field builder exists. Once
     * internalGetParsingErrorsFieldBuilder takes over it becomes null, which is why every accessor
     * first checks parsingErrorsBuilder_.
     */
    private java.util.List<ParsingError> parsingErrors_ =
      java.util.Collections.emptyList();
    /**
     * Copy on write: while bit 0x1 is clear the list may be the shared empty list or a list
     * adopted from a message, both immutable, so it is copied into a new ArrayList before the
     * first change.
     */
    private void ensureParsingErrorsIsMutable() {
      if (!((bitField0_ & 0x00000001) != 0)) {
        parsingErrors_ = new java.util.ArrayList<ParsingError>(parsingErrors_);
        bitField0_ |= 0x00000001;
      }
    }

    /**
     * Created lazily, the first time a nested builder is requested, or at construction under
     * alwaysUseFieldBuilders; while it exists it alone holds the elements.
     */
    private com.google.protobuf.RepeatedFieldBuilder<
        ParsingError, ParsingError.Builder, ParsingErrorOrBuilder> parsingErrorsBuilder_;

    /**
     * <pre>
     * List of any parsing errors encountered.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.ParsingError parsing_errors = 1;</code>
     */
    public java.util.List<ParsingError> getParsingErrorsList() {
      // Returns a read-only view, not a snapshot; if the next edit first swaps in a fresh copy,
      // this view keeps showing the old list, so callers should fetch the list again after
      // changes.
      if (parsingErrorsBuilder_ == null) {
        return java.util.Collections.unmodifiableList(parsingErrors_);
      } else {
        return parsingErrorsBuilder_.getMessageList();
      }
    }

    /**
     * <pre>
     * List of any parsing errors encountered.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.ParsingError parsing_errors = 1;</code>
     */
    public int getParsingErrorsCount() {
      // Asks whichever side owns the field, so the count is right both before and after the switch
      // to a field builder.
      if (parsingErrorsBuilder_ == null) {
        return parsingErrors_.size();
      } else {
        return parsingErrorsBuilder_.getCount();
      }
    }

    /**
     * <pre>
     * List of any parsing errors encountered.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.ParsingError parsing_errors = 1;</code>
     */
    public ParsingError getParsingErrors(int index) {
      // With a field builder, getMessage builds the element at that index from any pending nested
      // builder edits.
      if (parsingErrorsBuilder_ == null) {
        return parsingErrors_.get(index);
      } else {
        return parsingErrorsBuilder_.getMessage(index);
      }
    }

    /**
     * <pre>
     * List of any parsing errors encountered.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.ParsingError parsing_errors = 1;</code>
     */
    public Builder setParsingErrors(
        int index, ParsingError value) {
      // null is rejected before the list is touched, so no null element can reach the built
      // message; index must lie between zero and count minus one or List.set throws.
      if (parsingErrorsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureParsingErrorsIsMutable();
        parsingErrors_.set(index, value);
        onChanged();
      } else {
        parsingErrorsBuilder_.setMessage(index, value);
      }
      return this;
    }

    /**
     * <pre>
     * List of any parsing errors encountered.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.ParsingError parsing_errors = 1;</code>
     */
    public Builder setParsingErrors(
        int index, ParsingError.Builder builderForValue) {
      // builderForValue is built at once, so later changes to that builder do not reach this one.
      if (parsingErrorsBuilder_ == null) {
        ensureParsingErrorsIsMutable();
        parsingErrors_.set(index, builderForValue.build());
        onChanged();
      } else {
        parsingErrorsBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }

    /**
     * <pre>
     * List of any parsing errors encountered.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.ParsingError parsing_errors = 1;</code>
     */
    public Builder addParsingErrors(ParsingError value) {
      // Appends at the end; the order of calls is the order of elements written later.
      if (parsingErrorsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureParsingErrorsIsMutable();
        parsingErrors_.add(value);
        onChanged();
      } else {
        parsingErrorsBuilder_.addMessage(value);
      }
      return this;
    }

    /**
     * <pre>
     * List of any parsing errors encountered.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.ParsingError parsing_errors = 1;</code>
     */
    public Builder addParsingErrors(
        int index, ParsingError value) {
      // Inserts at index and shifts later elements one place right; index equal to the count
      // appends.
      if (parsingErrorsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureParsingErrorsIsMutable();
        parsingErrors_.add(index, value);
        onChanged();
      } else {
        parsingErrorsBuilder_.addMessage(index, value);
      }
      return this;
    }

    /**
     * <pre>
     * List of any parsing errors encountered.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.ParsingError parsing_errors = 1;</code>
     */
    public Builder addParsingErrors(
        ParsingError.Builder builderForValue) {
      // The element is built from builderForValue at call time; the caller's builder stays
      // separate and can be reused.
      if (parsingErrorsBuilder_ == null) {
        ensureParsingErrorsIsMutable();
        parsingErrors_.add(builderForValue.build());
        onChanged();
      } else {
        parsingErrorsBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }

    /**
     * <pre>
     * List of any parsing errors encountered.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.ParsingError parsing_errors = 1;</code>
     */
    public Builder addParsingErrors(
        int index, ParsingError.Builder builderForValue) {
      if (parsingErrorsBuilder_ == null) {
        ensureParsingErrorsIsMutable();
        parsingErrors_.add(index, builderForValue.build());
        onChanged();
      } else {
        parsingErrorsBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }

    /**
     * <pre>
     * List of any parsing errors encountered.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.ParsingError parsing_errors = 1;</code>
     */
    public Builder addAllParsingErrors(
        Iterable<? extends ParsingError> values) {
      // The values are appended in iteration order after the existing entries, through the
      // library's shared addAll helper.
      if (parsingErrorsBuilder_ == null) {
        ensureParsingErrorsIsMutable();
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, parsingErrors_);
        onChanged();
      } else {
        parsingErrorsBuilder_.addAllMessages(values);
      }
      return this;
    }

    /**
     * <pre>
     * List of any parsing errors encountered.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.ParsingError parsing_errors = 1;</code>
     */
    public Builder clearParsingErrors() {
      // Returns to the shared empty list and clears bit 0x1 so the next add copies it; with a
      // field builder, that builder is emptied and stays in charge of the field.
      if (parsingErrorsBuilder_ == null) {
        parsingErrors_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
        onChanged();
      } else {
        parsingErrorsBuilder_.clear();
      }
      return this;
    }

    /**
     * <pre>
     * List of any parsing errors encountered.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.ParsingError parsing_errors = 1;</code>
     */
    public Builder removeParsingErrors(int index) {
      // Removes one element and shifts later ones left; an index out of range throws.
      if (parsingErrorsBuilder_ == null) {
        ensureParsingErrorsIsMutable();
        parsingErrors_.remove(index);
        onChanged();
      } else {
        parsingErrorsBuilder_.remove(index);
      }
      return this;
    }

    /**
     * <pre>
     * List of any parsing errors encountered.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.ParsingError parsing_errors = 1;</code>
     */
    public ParsingError.Builder getParsingErrorsBuilder(
        int index) {
      // Forces the switch to a field builder. From then on this field is held only there for the
      // rest of this builder's life, since clear keeps it.
      return internalGetParsingErrorsFieldBuilder().getBuilder(index);
    }

    /**
     * <pre>
     * List of any parsing errors encountered.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.ParsingError parsing_errors = 1;</code>
     */
    public ParsingErrorOrBuilder getParsingErrorsOrBuilder(
        int index) {
      // Without a field builder, the stored message is returned as its own OrBuilder view.
      if (parsingErrorsBuilder_ == null) {
        return parsingErrors_.get(index);
      } else {
        return parsingErrorsBuilder_.getMessageOrBuilder(index);
      }
    }

    /**
     * <pre>
     * List of any parsing errors encountered.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.ParsingError parsing_errors = 1;</code>
     */
    public java.util.List<? extends ParsingErrorOrBuilder>
         getParsingErrorsOrBuilderList() {
      // Checks the field builder first, the opposite order of the other accessors, with the same
      // outcome.
      if (parsingErrorsBuilder_ != null) {
        return parsingErrorsBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(parsingErrors_);
      }
    }

    /**
     * <pre>
     * List of any parsing errors encountered.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.ParsingError parsing_errors = 1;</code>
     */
    public ParsingError.Builder addParsingErrorsBuilder() {
      // Appends a default-valued element and returns its nested builder; edits made through that
      // builder show up in this builder's lists and in the built message.
      return internalGetParsingErrorsFieldBuilder().addBuilder(
          ParsingError.getDefaultInstance());
    }

    /**
     * <pre>
     * List of any parsing errors encountered.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.ParsingError parsing_errors = 1;</code>
     */
    public ParsingError.Builder addParsingErrorsBuilder(
        int index) {
      // Inserts the default-valued element at index, shifting later ones right, and returns its
      // nested builder.
      return internalGetParsingErrorsFieldBuilder().addBuilder(
          index, ParsingError.getDefaultInstance());
    }

    /**
     * <pre>
     * List of any parsing errors encountered.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.ParsingError parsing_errors = 1;</code>
     */
    public java.util.List<ParsingError.Builder>
         getParsingErrorsBuilderList() {
      // Each returned builder is live, so editing it changes the matching element of this field.
      return internalGetParsingErrorsFieldBuilder().getBuilderList();
    }
    /**
     * Created on first call from the current list, a flag saying whether this builder owns that
     * list (bit 0x1), the parent link and the clean state. The list slot is then set to null so
     * only one holder owns the elements.
     */
    private com.google.protobuf.RepeatedFieldBuilder<
        ParsingError, ParsingError.Builder, ParsingErrorOrBuilder>
        internalGetParsingErrorsFieldBuilder() {
      if (parsingErrorsBuilder_ == null) {
        parsingErrorsBuilder_ = new com.google.protobuf.RepeatedFieldBuilder<
            ParsingError, ParsingError.Builder, ParsingErrorOrBuilder>(
                parsingErrors_,
                ((bitField0_ & 0x00000001) != 0),
                getParentForChildren(),
                isClean());
        parsingErrors_ = null;
      }
      return parsingErrorsBuilder_;
    }

    /**
     * Holds issues while no field builder exists and becomes null once
     * internalGetIssuesFieldBuilder takes over.
     */
    private java.util.List<Issue> issues_ =
      java.util.Collections.emptyList();
    /**
     * Copies the list into a private ArrayList on the first change while bit 0x2 is clear, since
     * the current list may be shared with a built or merged message.
     */
    private void ensureIssuesIsMutable() {
      if (!((bitField0_ & 0x00000002) != 0)) {
        issues_ = new java.util.ArrayList<Issue>(issues_);
        bitField0_ |= 0x00000002;
      }
    }

    /**
     * Field builder for issues, used only after a nested issue builder has been requested or under
     * alwaysUseFieldBuilders.
     */
    private com.google.protobuf.RepeatedFieldBuilder<
        Issue, Issue.Builder, IssueOrBuilder> issuesBuilder_;

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.common.Issue issues = 2;</code>
     */
    public java.util.List<Issue> getIssuesList() {
      // Read-only view of the current issues; it can go stale if a later edit first replaces the
      // list with a copy.
      if (issuesBuilder_ == null) {
        return java.util.Collections.unmodifiableList(issues_);
      } else {
        return issuesBuilder_.getMessageList();
      }
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.common.Issue issues = 2;</code>
     */
    public int getIssuesCount() {
      if (issuesBuilder_ == null) {
        return issues_.size();
      } else {
        return issuesBuilder_.getCount();
      }
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.common.Issue issues = 2;</code>
     */
    public Issue getIssues(int index) {
      if (issuesBuilder_ == null) {
        return issues_.get(index);
      } else {
        return issuesBuilder_.getMessage(index);
      }
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.common.Issue issues = 2;</code>
     */
    public Builder setIssues(
        int index, Issue value) {
      // A null issue is rejected before the list is copied or changed; an index outside the list
      // throws from List.set.
      if (issuesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureIssuesIsMutable();
        issues_.set(index, value);
        onChanged();
      } else {
        issuesBuilder_.setMessage(index, value);
      }
      return this;
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.common.Issue issues = 2;</code>
     */
    public Builder setIssues(
        int index, Issue.Builder builderForValue) {
      if (issuesBuilder_ == null) {
        ensureIssuesIsMutable();
        issues_.set(index, builderForValue.build());
        onChanged();
      } else {
        issuesBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.common.Issue issues = 2;</code>
     */
    public Builder addIssues(Issue value) {
      // Appends after the existing issues; through the field builder the same call goes to
      // addMessage.
      if (issuesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureIssuesIsMutable();
        issues_.add(value);
        onChanged();
      } else {
        issuesBuilder_.addMessage(value);
      }
      return this;
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.common.Issue issues = 2;</code>
     */
    public Builder addIssues(
        int index, Issue value) {
      if (issuesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureIssuesIsMutable();
        issues_.add(index, value);
        onChanged();
      } else {
        issuesBuilder_.addMessage(index, value);
      }
      return this;
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.common.Issue issues = 2;</code>
     */
    public Builder addIssues(
        Issue.Builder builderForValue) {
      if (issuesBuilder_ == null) {
        ensureIssuesIsMutable();
        issues_.add(builderForValue.build());
        onChanged();
      } else {
        issuesBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.common.Issue issues = 2;</code>
     */
    public Builder addIssues(
        int index, Issue.Builder builderForValue) {
      if (issuesBuilder_ == null) {
        ensureIssuesIsMutable();
        issues_.add(index, builderForValue.build());
        onChanged();
      } else {
        issuesBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.common.Issue issues = 2;</code>
     */
    public Builder addAllIssues(
        Iterable<? extends Issue> values) {
      // Appends every value in iteration order; with bit 0x2 clear the list is copied first, so a
      // list adopted from another message is never changed.
      if (issuesBuilder_ == null) {
        ensureIssuesIsMutable();
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, issues_);
        onChanged();
      } else {
        issuesBuilder_.addAllMessages(values);
      }
      return this;
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.common.Issue issues = 2;</code>
     */
    public Builder clearIssues() {
      // Returns to the shared empty list and clears bit 0x2; a field builder, if present, is
      // emptied but kept.
      if (issuesBuilder_ == null) {
        issues_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000002);
        onChanged();
      } else {
        issuesBuilder_.clear();
      }
      return this;
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.common.Issue issues = 2;</code>
     */
    public Builder removeIssues(int index) {
      // Removing from a list not yet owned copies it first, so the message that list came from
      // keeps all its issues.
      if (issuesBuilder_ == null) {
        ensureIssuesIsMutable();
        issues_.remove(index);
        onChanged();
      } else {
        issuesBuilder_.remove(index);
      }
      return this;
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.common.Issue issues = 2;</code>
     */
    public Issue.Builder getIssuesBuilder(
        int index) {
      // Switches issues to the field builder for good and returns the live builder of one element.
      return internalGetIssuesFieldBuilder().getBuilder(index);
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.common.Issue issues = 2;</code>
     */
    public IssueOrBuilder getIssuesOrBuilder(
        int index) {
      if (issuesBuilder_ == null) {
        return issues_.get(index);
      } else {
        return issuesBuilder_.getMessageOrBuilder(index);
      }
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.common.Issue issues = 2;</code>
     */
    public java.util.List<? extends IssueOrBuilder>
         getIssuesOrBuilderList() {
      if (issuesBuilder_ != null) {
        return issuesBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(issues_);
      }
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.common.Issue issues = 2;</code>
     */
    public Issue.Builder addIssuesBuilder() {
      // Adds a default issue and returns its builder; the element takes its final value when this
      // builder builds.
      return internalGetIssuesFieldBuilder().addBuilder(
          Issue.getDefaultInstance());
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.common.Issue issues = 2;</code>
     */
    public Issue.Builder addIssuesBuilder(
        int index) {
      return internalGetIssuesFieldBuilder().addBuilder(
          index, Issue.getDefaultInstance());
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.common.Issue issues = 2;</code>
     */
    public java.util.List<Issue.Builder>
         getIssuesBuilderList() {
      return internalGetIssuesFieldBuilder().getBuilderList();
    }
    private com.google.protobuf.RepeatedFieldBuilder<
        Issue, Issue.Builder, IssueOrBuilder>
        internalGetIssuesFieldBuilder() {
      // First call hands the current issues and the ownership flag (bit 0x2) to a new field
      // builder and sets issues_ to null.
      if (issuesBuilder_ == null) {
        issuesBuilder_ = new com.google.protobuf.RepeatedFieldBuilder<
            Issue, Issue.Builder, IssueOrBuilder>(
                issues_,
                ((bitField0_ & 0x00000002) != 0),
                getParentForChildren(),
                isClean());
        issues_ = null;
      }
      return issuesBuilder_;
    }

    /**
     * Holds highlights while no field builder exists and becomes null once
     * internalGetHighlightsFieldBuilder takes over.
     */
    private java.util.List<Highlight> highlights_ =
      java.util.Collections.emptyList();
    /**
     * Bit 0x4 marks the list as owned; while it is clear the list is copied before any change,
     * keeping shared lists untouched.
     */
    private void ensureHighlightsIsMutable() {
      if (!((bitField0_ & 0x00000004) != 0)) {
        highlights_ = new java.util.ArrayList<Highlight>(highlights_);
        bitField0_ |= 0x00000004;
      }
    }

    private com.google.protobuf.RepeatedFieldBuilder<
        Highlight, Highlight.Builder, HighlightOrBuilder> highlightsBuilder_;

    /**
     * <pre>
     * List of highlights found in the file.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.Highlight highlights = 3;</code>
     */
    public java.util.List<Highlight> getHighlightsList() {
      // Read-only view; edits in place are only possible through this builder's own methods.
      if (highlightsBuilder_ == null) {
        return java.util.Collections.unmodifiableList(highlights_);
      } else {
        return highlightsBuilder_.getMessageList();
      }
    }

    /**
     * <pre>
     * List of highlights found in the file.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.Highlight highlights = 3;</code>
     */
    public int getHighlightsCount() {
      if (highlightsBuilder_ == null) {
        return highlights_.size();
      } else {
        return highlightsBuilder_.getCount();
      }
    }

    /**
     * <pre>
     * List of highlights found in the file.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.Highlight highlights = 3;</code>
     */
    public Highlight getHighlights(int index) {
      if (highlightsBuilder_ == null) {
        return highlights_.get(index);
      } else {
        return highlightsBuilder_.getMessage(index);
      }
    }

    /**
     * <pre>
     * List of highlights found in the file.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.Highlight highlights = 3;</code>
     */
    public Builder setHighlights(
        int index, Highlight value) {
      // A null highlight is rejected first; the list is then made owned and the element at index
      // replaced.
      if (highlightsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureHighlightsIsMutable();
        highlights_.set(index, value);
        onChanged();
      } else {
        highlightsBuilder_.setMessage(index, value);
      }
      return this;
    }

    /**
     * <pre>
     * List of highlights found in the file.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.Highlight highlights = 3;</code>
     */
    public Builder setHighlights(
        int index, Highlight.Builder builderForValue) {
      if (highlightsBuilder_ == null) {
        ensureHighlightsIsMutable();
        highlights_.set(index, builderForValue.build());
        onChanged();
      } else {
        highlightsBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }

    /**
     * <pre>
     * List of highlights found in the file.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.Highlight highlights = 3;</code>
     */
    public Builder addHighlights(Highlight value) {
      // Appends one highlight after those already present, including any adopted from a merge.
      if (highlightsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureHighlightsIsMutable();
        highlights_.add(value);
        onChanged();
      } else {
        highlightsBuilder_.addMessage(value);
      }
      return this;
    }

    /**
     * <pre>
     * List of highlights found in the file.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.Highlight highlights = 3;</code>
     */
    public Builder addHighlights(
        int index, Highlight value) {
      // Inserting at index shifts later highlights one place right; index equal to the count
      // appends.
      if (highlightsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureHighlightsIsMutable();
        highlights_.add(index, value);
        onChanged();
      } else {
        highlightsBuilder_.addMessage(index, value);
      }
      return this;
    }

    /**
     * <pre>
     * List of highlights found in the file.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.Highlight highlights = 3;</code>
     */
    public Builder addHighlights(
        Highlight.Builder builderForValue) {
      if (highlightsBuilder_ == null) {
        ensureHighlightsIsMutable();
        highlights_.add(builderForValue.build());
        onChanged();
      } else {
        highlightsBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }

    /**
     * <pre>
     * List of highlights found in the file.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.Highlight highlights = 3;</code>
     */
    public Builder addHighlights(
        int index, Highlight.Builder builderForValue) {
      if (highlightsBuilder_ == null) {
        ensureHighlightsIsMutable();
        highlights_.add(index, builderForValue.build());
        onChanged();
      } else {
        highlightsBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }

    /**
     * <pre>
     * List of highlights found in the file.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.Highlight highlights = 3;</code>
     */
    public Builder addAllHighlights(
        Iterable<? extends Highlight> values) {
      // Appends all values in iteration order after copying a shared list if needed.
      if (highlightsBuilder_ == null) {
        ensureHighlightsIsMutable();
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, highlights_);
        onChanged();
      } else {
        highlightsBuilder_.addAllMessages(values);
      }
      return this;
    }

    /**
     * <pre>
     * List of highlights found in the file.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.Highlight highlights = 3;</code>
     */
    public Builder clearHighlights() {
      // Goes back to the shared empty list and clears bit 0x4, so the next add copies again.
      if (highlightsBuilder_ == null) {
        highlights_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000004);
        onChanged();
      } else {
        highlightsBuilder_.clear();
      }
      return this;
    }

    /**
     * <pre>
     * List of highlights found in the file.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.Highlight highlights = 3;</code>
     */
    public Builder removeHighlights(int index) {
      if (highlightsBuilder_ == null) {
        ensureHighlightsIsMutable();
        highlights_.remove(index);
        onChanged();
      } else {
        highlightsBuilder_.remove(index);
      }
      return this;
    }

    /**
     * <pre>
     * List of highlights found in the file.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.Highlight highlights = 3;</code>
     */
    public Highlight.Builder getHighlightsBuilder(
        int index) {
      // Moves highlights behind the field builder for good and returns the live builder for the
      // element at index.
      return internalGetHighlightsFieldBuilder().getBuilder(index);
    }

    /**
     * <pre>
     * List of highlights found in the file.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.Highlight highlights = 3;</code>
     */
    public HighlightOrBuilder getHighlightsOrBuilder(
        int index) {
      if (highlightsBuilder_ == null) {
        return highlights_.get(index);
      } else {
        return highlightsBuilder_.getMessageOrBuilder(index);
      }
    }

    /**
     * <pre>
     * List of highlights found in the file.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.Highlight highlights = 3;</code>
     */
    public java.util.List<? extends HighlightOrBuilder>
         getHighlightsOrBuilderList() {
      if (highlightsBuilder_ != null) {
        return highlightsBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(highlights_);
      }
    }

    /**
     * <pre>
     * List of highlights found in the file.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.Highlight highlights = 3;</code>
     */
    public Highlight.Builder addHighlightsBuilder() {
      // Adds a default highlight and returns its builder so it can be filled in place.
      return internalGetHighlightsFieldBuilder().addBuilder(
          Highlight.getDefaultInstance());
    }

    /**
     * <pre>
     * List of highlights found in the file.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.Highlight highlights = 3;</code>
     */
    public Highlight.Builder addHighlightsBuilder(
        int index) {
      return internalGetHighlightsFieldBuilder().addBuilder(
          index, Highlight.getDefaultInstance());
    }

    /**
     * <pre>
     * List of highlights found in the file.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.Highlight highlights = 3;</code>
     */
    public java.util.List<Highlight.Builder>
         getHighlightsBuilderList() {
      return internalGetHighlightsFieldBuilder().getBuilderList();
    }
    private com.google.protobuf.RepeatedFieldBuilder<
        Highlight, Highlight.Builder, HighlightOrBuilder>
        internalGetHighlightsFieldBuilder() {
      // On first call the field builder takes the current highlights and the ownership flag from
      // bit 0x4, and highlights_ is set to null.
      if (highlightsBuilder_ == null) {
        highlightsBuilder_ = new com.google.protobuf.RepeatedFieldBuilder<
            Highlight, Highlight.Builder, HighlightOrBuilder>(
                highlights_,
                ((bitField0_ & 0x00000004) != 0),
                getParentForChildren(),
                isClean());
        highlights_ = null;
      }
      return highlightsBuilder_;
    }

    /**
     * Holds highlighted symbols while no field builder exists and becomes null once
     * internalGetHighlightedSymbolsFieldBuilder takes over.
     */
    private java.util.List<HighlightedSymbol> highlightedSymbols_ =
      java.util.Collections.emptyList();
    /**
     * Bit 0x8 marks this list as owned; if it is clear, the list is copied before the first
     * change.
     */
    private void ensureHighlightedSymbolsIsMutable() {
      if (!((bitField0_ & 0x00000008) != 0)) {
        highlightedSymbols_ = new java.util.ArrayList<HighlightedSymbol>(highlightedSymbols_);
        bitField0_ |= 0x00000008;
      }
    }

    private com.google.protobuf.RepeatedFieldBuilder<
        HighlightedSymbol, HighlightedSymbol.Builder, HighlightedSymbolOrBuilder> highlightedSymbolsBuilder_;

    /**
     * <pre>
     * List of highlighted symbols found in the file.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.HighlightedSymbol highlighted_symbols = 4;</code>
     */
    public java.util.List<HighlightedSymbol> getHighlightedSymbolsList() {
      // Returns a read-only view of the list or the field builder's message list, whichever
      // currently owns the field.
      if (highlightedSymbolsBuilder_ == null) {
        return java.util.Collections.unmodifiableList(highlightedSymbols_);
      } else {
        return highlightedSymbolsBuilder_.getMessageList();
      }
    }

    /**
     * <pre>
     * List of highlighted symbols found in the file.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.HighlightedSymbol highlighted_symbols = 4;</code>
     */
    public int getHighlightedSymbolsCount() {
      if (highlightedSymbolsBuilder_ == null) {
        return highlightedSymbols_.size();
      } else {
        return highlightedSymbolsBuilder_.getCount();
      }
    }

    /**
     * <pre>
     * List of highlighted symbols found in the file.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.HighlightedSymbol highlighted_symbols = 4;</code>
     */
    public HighlightedSymbol getHighlightedSymbols(int index) {
      if (highlightedSymbolsBuilder_ == null) {
        return highlightedSymbols_.get(index);
      } else {
        return highlightedSymbolsBuilder_.getMessage(index);
      }
    }

    /**
     * <pre>
     * List of highlighted symbols found in the file.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.HighlightedSymbol highlighted_symbols = 4;</code>
     */
    public Builder setHighlightedSymbols(
        int index, HighlightedSymbol value) {
      // A null symbol is rejected; otherwise the element at index is replaced in the owned list.
      if (highlightedSymbolsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureHighlightedSymbolsIsMutable();
        highlightedSymbols_.set(index, value);
        onChanged();
      } else {
        highlightedSymbolsBuilder_.setMessage(index, value);
      }
      return this;
    }

    /**
     * <pre>
     * List of highlighted symbols found in the file.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.HighlightedSymbol highlighted_symbols = 4;</code>
     */
    public Builder setHighlightedSymbols(
        int index, HighlightedSymbol.Builder builderForValue) {
      if (highlightedSymbolsBuilder_ == null) {
        ensureHighlightedSymbolsIsMutable();
        highlightedSymbols_.set(index, builderForValue.build());
        onChanged();
      } else {
        highlightedSymbolsBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }

    /**
     * <pre>
     * List of highlighted symbols found in the file.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.HighlightedSymbol highlighted_symbols = 4;</code>
     */
    public Builder addHighlightedSymbols(HighlightedSymbol value) {
      // Appends one highlighted symbol at the end.
      if (highlightedSymbolsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureHighlightedSymbolsIsMutable();
        highlightedSymbols_.add(value);
        onChanged();
      } else {
        highlightedSymbolsBuilder_.addMessage(value);
      }
      return this;
    }

    /**
     * <pre>
     * List of highlighted symbols found in the file.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.HighlightedSymbol highlighted_symbols = 4;</code>
     */
    public Builder addHighlightedSymbols(
        int index, HighlightedSymbol value) {
      // Inserts at index and shifts later symbols right.
      if (highlightedSymbolsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureHighlightedSymbolsIsMutable();
        highlightedSymbols_.add(index, value);
        onChanged();
      } else {
        highlightedSymbolsBuilder_.addMessage(index, value);
      }
      return this;
    }

    /**
     * <pre>
     * List of highlighted symbols found in the file.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.HighlightedSymbol highlighted_symbols = 4;</code>
     */
    public Builder addHighlightedSymbols(
        HighlightedSymbol.Builder builderForValue) {
      if (highlightedSymbolsBuilder_ == null) {
        ensureHighlightedSymbolsIsMutable();
        highlightedSymbols_.add(builderForValue.build());
        onChanged();
      } else {
        highlightedSymbolsBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }

    /**
     * <pre>
     * List of highlighted symbols found in the file.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.HighlightedSymbol highlighted_symbols = 4;</code>
     */
    public Builder addHighlightedSymbols(
        int index, HighlightedSymbol.Builder builderForValue) {
      if (highlightedSymbolsBuilder_ == null) {
        ensureHighlightedSymbolsIsMutable();
        highlightedSymbols_.add(index, builderForValue.build());
        onChanged();
      } else {
        highlightedSymbolsBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }

    /**
     * <pre>
     * List of highlighted symbols found in the file.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.HighlightedSymbol highlighted_symbols = 4;</code>
     */
    public Builder addAllHighlightedSymbols(
        Iterable<? extends HighlightedSymbol> values) {
      // Appends all values in iteration order after ensuring the list is owned.
      if (highlightedSymbolsBuilder_ == null) {
        ensureHighlightedSymbolsIsMutable();
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, highlightedSymbols_);
        onChanged();
      } else {
        highlightedSymbolsBuilder_.addAllMessages(values);
      }
      return this;
    }

    /**
     * <pre>
     * List of highlighted symbols found in the file.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.HighlightedSymbol highlighted_symbols = 4;</code>
     */
    public Builder clearHighlightedSymbols() {
      // Goes back to the shared empty list and clears bit 0x8; a field builder, if present, is
      // emptied and kept.
      if (highlightedSymbolsBuilder_ == null) {
        highlightedSymbols_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000008);
        onChanged();
      } else {
        highlightedSymbolsBuilder_.clear();
      }
      return this;
    }

    /**
     * <pre>
     * List of highlighted symbols found in the file.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.HighlightedSymbol highlighted_symbols = 4;</code>
     */
    public Builder removeHighlightedSymbols(int index) {
      if (highlightedSymbolsBuilder_ == null) {
        ensureHighlightedSymbolsIsMutable();
        highlightedSymbols_.remove(index);
        onChanged();
      } else {
        highlightedSymbolsBuilder_.remove(index);
      }
      return this;
    }

    /**
     * <pre>
     * List of highlighted symbols found in the file.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.HighlightedSymbol highlighted_symbols = 4;</code>
     */
    public HighlightedSymbol.Builder getHighlightedSymbolsBuilder(
        int index) {
      // Moves highlighted symbols behind the field builder for good and returns the live builder
      // of one element.
      return internalGetHighlightedSymbolsFieldBuilder().getBuilder(index);
    }

    /**
     * <pre>
     * List of highlighted symbols found in the file.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.HighlightedSymbol highlighted_symbols = 4;</code>
     */
    public HighlightedSymbolOrBuilder getHighlightedSymbolsOrBuilder(
        int index) {
      if (highlightedSymbolsBuilder_ == null) {
        return highlightedSymbols_.get(index);
      } else {
        return highlightedSymbolsBuilder_.getMessageOrBuilder(index);
      }
    }

    /**
     * <pre>
     * List of highlighted symbols found in the file.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.HighlightedSymbol highlighted_symbols = 4;</code>
     */
    public java.util.List<? extends HighlightedSymbolOrBuilder>
         getHighlightedSymbolsOrBuilderList() {
      if (highlightedSymbolsBuilder_ != null) {
        return highlightedSymbolsBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(highlightedSymbols_);
      }
    }

    /**
     * <pre>
     * List of highlighted symbols found in the file.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.HighlightedSymbol highlighted_symbols = 4;</code>
     */
    public HighlightedSymbol.Builder addHighlightedSymbolsBuilder() {
      // Adds a default symbol and returns its builder.
      return internalGetHighlightedSymbolsFieldBuilder().addBuilder(
          HighlightedSymbol.getDefaultInstance());
    }

    /**
     * <pre>
     * List of highlighted symbols found in the file.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.HighlightedSymbol highlighted_symbols = 4;</code>
     */
    public HighlightedSymbol.Builder addHighlightedSymbolsBuilder(
        int index) {
      return internalGetHighlightedSymbolsFieldBuilder().addBuilder(
          index, HighlightedSymbol.getDefaultInstance());
    }

    /**
     * <pre>
     * List of highlighted symbols found in the file.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.HighlightedSymbol highlighted_symbols = 4;</code>
     */
    public java.util.List<HighlightedSymbol.Builder>
         getHighlightedSymbolsBuilderList() {
      return internalGetHighlightedSymbolsFieldBuilder().getBuilderList();
    }
    private com.google.protobuf.RepeatedFieldBuilder<
        HighlightedSymbol, HighlightedSymbol.Builder, HighlightedSymbolOrBuilder>
        internalGetHighlightedSymbolsFieldBuilder() {
      // On first call the field builder takes the current list and the ownership flag from bit
      // 0x8, and highlightedSymbols_ is set to null.
      if (highlightedSymbolsBuilder_ == null) {
        highlightedSymbolsBuilder_ = new com.google.protobuf.RepeatedFieldBuilder<
            HighlightedSymbol, HighlightedSymbol.Builder, HighlightedSymbolOrBuilder>(
                highlightedSymbols_,
                ((bitField0_ & 0x00000008) != 0),
                getParentForChildren(),
                isClean());
        highlightedSymbols_ = null;
      }
      return highlightedSymbolsBuilder_;
    }

    /**
     * Holds the plain metrics value while no field builder exists. Once metricsBuilder_ is created
     * this becomes null, and presence is read only from bit 0x10, never from this reference.
     */
    private Metrics metrics_;
    /**
     * Field builder for metrics, created by getMetricsBuilder, by parsing a field-5 record or
     * under alwaysUseFieldBuilders.
     */
    private com.google.protobuf.SingleFieldBuilder<
        Metrics, Metrics.Builder, MetricsOrBuilder> metricsBuilder_;

    /**
     * <code>optional .sonarjs.analyzeproject.v1.common.Metrics metrics = 5;</code>
     * @return Whether the metrics field is set.
     */
    public boolean hasMetrics() {
      // Reads builder bit 0x10, which buildPartial0 turns into message bit 0x1.
      return ((bitField0_ & 0x00000010) != 0);
    }

    /**
     * <code>optional .sonarjs.analyzeproject.v1.common.Metrics metrics = 5;</code>
     * @return The metrics.
     */
    public Metrics getMetrics() {
      // Returns the default Metrics when nothing is stored, so callers never get null and must use
      // hasMetrics for presence.
      if (metricsBuilder_ == null) {
        return metrics_ == null ? Metrics.getDefaultInstance() : metrics_;
      } else {
        return metricsBuilder_.getMessage();
      }
    }

    /**
     * <code>optional .sonarjs.analyzeproject.v1.common.Metrics metrics = 5;</code>
     */
    public Builder setMetrics(Metrics value) {
      // Replaces any earlier metrics outright, without merging; null is rejected on the
      // plain-value path before any change.
      if (metricsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        metrics_ = value;
      } else {
        metricsBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }

    /**
     * <code>optional .sonarjs.analyzeproject.v1.common.Metrics metrics = 5;</code>
     */
    public Builder setMetrics(
        Metrics.Builder builderForValue) {
      // builderForValue is built at call time, so later edits to it do not reach this builder.
      if (metricsBuilder_ == null) {
        metrics_ = builderForValue.build();
      } else {
        metricsBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }

    /**
     * <code>optional .sonarjs.analyzeproject.v1.common.Metrics metrics = 5;</code>
     */
    public Builder mergeMetrics(Metrics value) {
      // Merges field by field only when non-default metrics are already present; otherwise value
      // simply takes the place of the current value. Example: merging into a builder with no
      // metrics stores value itself, with no copy.
      if (metricsBuilder_ == null) {
        if (((bitField0_ & 0x00000010) != 0) &&
          metrics_ != null &&
          metrics_ != Metrics.getDefaultInstance()) {
          // getMetricsBuilder raises bit 0x10, calls onChanged and moves the current value into a
          // field builder, so metrics_ is null afterwards and the block below does not run again.
          getMetricsBuilder().mergeFrom(value);
        } else {
          metrics_ = value;
        }
      } else {
        metricsBuilder_.mergeFrom(value);
      }
      // Presence and change notice follow here only when metrics_ holds a value, which is the
      // plain-value path.
      if (metrics_ != null) {
        bitField0_ |= 0x00000010;
        onChanged();
      }
      return this;
    }

    /**
     * <code>optional .sonarjs.analyzeproject.v1.common.Metrics metrics = 5;</code>
     */
    public Builder clearMetrics() {
      // Drops the bit, the plain value and any field builder, so the next getMetrics returns the
      // default instance.
      bitField0_ = (bitField0_ & ~0x00000010);
      metrics_ = null;
      if (metricsBuilder_ != null) {
        metricsBuilder_.dispose();
        metricsBuilder_ = null;
      }
      onChanged();
      return this;
    }

    /**
     * <code>optional .sonarjs.analyzeproject.v1.common.Metrics metrics = 5;</code>
     */
    public Metrics.Builder getMetricsBuilder() {
      // Marks metrics as present before returning the nested builder, so even an untouched builder
      // makes build emit a metrics field equal to the default.
      bitField0_ |= 0x00000010;
      onChanged();
      return internalGetMetricsFieldBuilder().getBuilder();
    }

    /**
     * <code>optional .sonarjs.analyzeproject.v1.common.Metrics metrics = 5;</code>
     */
    public MetricsOrBuilder getMetricsOrBuilder() {
      // Prefers the field builder's view, which reflects pending edits, and falls back to the
      // plain value or the default.
      if (metricsBuilder_ != null) {
        return metricsBuilder_.getMessageOrBuilder();
      } else {
        return metrics_ == null ?
            Metrics.getDefaultInstance() : metrics_;
      }
    }

    /**
     * <code>optional .sonarjs.analyzeproject.v1.common.Metrics metrics = 5;</code>
     */
    private com.google.protobuf.SingleFieldBuilder<
        Metrics, Metrics.Builder, MetricsOrBuilder>
        internalGetMetricsFieldBuilder() {
      // Starts the field builder from getMetrics, so unset metrics begin as the default instance;
      // metrics_ is then set to null so only one holder remains.
      if (metricsBuilder_ == null) {
        metricsBuilder_ = new com.google.protobuf.SingleFieldBuilder<
            Metrics, Metrics.Builder, MetricsOrBuilder>(
                getMetrics(),
                getParentForChildren(),
                isClean());
        metrics_ = null;
      }
      return metricsBuilder_;
    }

    /**
     * Holds cpdTokens while no field builder exists and becomes null once
     * internalGetCpdTokensFieldBuilder takes over.
     */
    private java.util.List<CpdToken> cpdTokens_ =
      java.util.Collections.emptyList();
    /**
     * Bit 0x20 marks the list as owned; while clear, the list is copied before the first change.
     */
    private void ensureCpdTokensIsMutable() {
      if (!((bitField0_ & 0x00000020) != 0)) {
        cpdTokens_ = new java.util.ArrayList<CpdToken>(cpdTokens_);
        bitField0_ |= 0x00000020;
      }
    }

    private com.google.protobuf.RepeatedFieldBuilder<
        CpdToken, CpdToken.Builder, CpdTokenOrBuilder> cpdTokensBuilder_;

    /**
     * <pre>
     * List of copy-paste detection tokens.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.CpdToken cpd_tokens = 6;</code>
     */
    public java.util.List<CpdToken> getCpdTokensList() {
      // Read-only view of the cpdTokens currently held, in insertion or parse order.
      if (cpdTokensBuilder_ == null) {
        return java.util.Collections.unmodifiableList(cpdTokens_);
      } else {
        return cpdTokensBuilder_.getMessageList();
      }
    }

    /**
     * <pre>
     * List of copy-paste detection tokens.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.CpdToken cpd_tokens = 6;</code>
     */
    public int getCpdTokensCount() {
      if (cpdTokensBuilder_ == null) {
        return cpdTokens_.size();
      } else {
        return cpdTokensBuilder_.getCount();
      }
    }

    /**
     * <pre>
     * List of copy-paste detection tokens.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.CpdToken cpd_tokens = 6;</code>
     */
    public CpdToken getCpdTokens(int index) {
      if (cpdTokensBuilder_ == null) {
        return cpdTokens_.get(index);
      } else {
        return cpdTokensBuilder_.getMessage(index);
      }
    }

    /**
     * <pre>
     * List of copy-paste detection tokens.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.CpdToken cpd_tokens = 6;</code>
     */
    public Builder setCpdTokens(
        int index, CpdToken value) {
      // A null token is rejected; otherwise the element at index is replaced in the owned list.
      if (cpdTokensBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureCpdTokensIsMutable();
        cpdTokens_.set(index, value);
        onChanged();
      } else {
        cpdTokensBuilder_.setMessage(index, value);
      }
      return this;
    }

    /**
     * <pre>
     * List of copy-paste detection tokens.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.CpdToken cpd_tokens = 6;</code>
     */
    public Builder setCpdTokens(
        int index, CpdToken.Builder builderForValue) {
      if (cpdTokensBuilder_ == null) {
        ensureCpdTokensIsMutable();
        cpdTokens_.set(index, builderForValue.build());
        onChanged();
      } else {
        cpdTokensBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }

    /**
     * <pre>
     * List of copy-paste detection tokens.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.CpdToken cpd_tokens = 6;</code>
     */
    public Builder addCpdTokens(CpdToken value) {
      // Appends one token at the end of the list.
      if (cpdTokensBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureCpdTokensIsMutable();
        cpdTokens_.add(value);
        onChanged();
      } else {
        cpdTokensBuilder_.addMessage(value);
      }
      return this;
    }

    /**
     * <pre>
     * List of copy-paste detection tokens.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.CpdToken cpd_tokens = 6;</code>
     */
    public Builder addCpdTokens(
        int index, CpdToken value) {
      // Inserts at index and shifts later tokens right.
      if (cpdTokensBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureCpdTokensIsMutable();
        cpdTokens_.add(index, value);
        onChanged();
      } else {
        cpdTokensBuilder_.addMessage(index, value);
      }
      return this;
    }

    /**
     * <pre>
     * List of copy-paste detection tokens.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.CpdToken cpd_tokens = 6;</code>
     */
    public Builder addCpdTokens(
        CpdToken.Builder builderForValue) {
      if (cpdTokensBuilder_ == null) {
        ensureCpdTokensIsMutable();
        cpdTokens_.add(builderForValue.build());
        onChanged();
      } else {
        cpdTokensBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }

    /**
     * <pre>
     * List of copy-paste detection tokens.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.CpdToken cpd_tokens = 6;</code>
     */
    public Builder addCpdTokens(
        int index, CpdToken.Builder builderForValue) {
      if (cpdTokensBuilder_ == null) {
        ensureCpdTokensIsMutable();
        cpdTokens_.add(index, builderForValue.build());
        onChanged();
      } else {
        cpdTokensBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }

    /**
     * <pre>
     * List of copy-paste detection tokens.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.CpdToken cpd_tokens = 6;</code>
     */
    public Builder addAllCpdTokens(
        Iterable<? extends CpdToken> values) {
      // Appends all values in iteration order after ensuring the list is owned.
      if (cpdTokensBuilder_ == null) {
        ensureCpdTokensIsMutable();
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, cpdTokens_);
        onChanged();
      } else {
        cpdTokensBuilder_.addAllMessages(values);
      }
      return this;
    }

    /**
     * <pre>
     * List of copy-paste detection tokens.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.CpdToken cpd_tokens = 6;</code>
     */
    public Builder clearCpdTokens() {
      // Goes back to the shared empty list and clears bit 0x20; a field builder, if present, is
      // emptied and kept.
      if (cpdTokensBuilder_ == null) {
        cpdTokens_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000020);
        onChanged();
      } else {
        cpdTokensBuilder_.clear();
      }
      return this;
    }

    /**
     * <pre>
     * List of copy-paste detection tokens.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.CpdToken cpd_tokens = 6;</code>
     */
    public Builder removeCpdTokens(int index) {
      // Removing from a list not yet owned copies it first, leaving the source message unchanged.
      if (cpdTokensBuilder_ == null) {
        ensureCpdTokensIsMutable();
        cpdTokens_.remove(index);
        onChanged();
      } else {
        cpdTokensBuilder_.remove(index);
      }
      return this;
    }

    /**
     * <pre>
     * List of copy-paste detection tokens.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.CpdToken cpd_tokens = 6;</code>
     */
    public CpdToken.Builder getCpdTokensBuilder(
        int index) {
      // Moves cpdTokens behind the field builder for good and returns the live builder for the
      // element at index.
      return internalGetCpdTokensFieldBuilder().getBuilder(index);
    }

    /**
     * <pre>
     * List of copy-paste detection tokens.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.CpdToken cpd_tokens = 6;</code>
     */
    public CpdTokenOrBuilder getCpdTokensOrBuilder(
        int index) {
      if (cpdTokensBuilder_ == null) {
        return cpdTokens_.get(index);
      } else {
        return cpdTokensBuilder_.getMessageOrBuilder(index);
      }
    }

    /**
     * <pre>
     * List of copy-paste detection tokens.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.CpdToken cpd_tokens = 6;</code>
     */
    public java.util.List<? extends CpdTokenOrBuilder>
         getCpdTokensOrBuilderList() {
      if (cpdTokensBuilder_ != null) {
        return cpdTokensBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(cpdTokens_);
      }
    }

    /**
     * <pre>
     * List of copy-paste detection tokens.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.CpdToken cpd_tokens = 6;</code>
     */
    public CpdToken.Builder addCpdTokensBuilder() {
      // Adds a default token and returns its builder for filling in place.
      return internalGetCpdTokensFieldBuilder().addBuilder(
          CpdToken.getDefaultInstance());
    }

    /**
     * <pre>
     * List of copy-paste detection tokens.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.CpdToken cpd_tokens = 6;</code>
     */
    public CpdToken.Builder addCpdTokensBuilder(
        int index) {
      return internalGetCpdTokensFieldBuilder().addBuilder(
          index, CpdToken.getDefaultInstance());
    }

    /**
     * <pre>
     * List of copy-paste detection tokens.
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.CpdToken cpd_tokens = 6;</code>
     */
    public java.util.List<CpdToken.Builder>
         getCpdTokensBuilderList() {
      return internalGetCpdTokensFieldBuilder().getBuilderList();
    }
    private com.google.protobuf.RepeatedFieldBuilder<
        CpdToken, CpdToken.Builder, CpdTokenOrBuilder>
        internalGetCpdTokensFieldBuilder() {
      // On first call the field builder takes the current tokens and the ownership flag from bit
      // 0x20, and cpdTokens_ is set to null.
      if (cpdTokensBuilder_ == null) {
        cpdTokensBuilder_ = new com.google.protobuf.RepeatedFieldBuilder<
            CpdToken, CpdToken.Builder, CpdTokenOrBuilder>(
                cpdTokens_,
                ((bitField0_ & 0x00000020) != 0),
                getParentForChildren(),
                isClean());
        cpdTokens_ = null;
      }
      return cpdTokensBuilder_;
    }

    /**
     * Starts as EMPTY; the builder's bit 0x40 records whether it was set, but only a non-empty
     * value reaches the wire.
     */
    private com.google.protobuf.ByteString ast_ = com.google.protobuf.ByteString.EMPTY;

    /**
     * <pre>
     * Binary serialized Abtract Syntax Tree
     * </pre>
     *
     * <code>optional bytes ast = 7;</code>
     * @return The ast.
     */
    @Override
    public com.google.protobuf.ByteString getAst() {
      return ast_;
    }

    /**
     * <pre>
     * Binary serialized Abtract Syntax Tree
     * </pre>
     *
     * <code>optional bytes ast = 7;</code>
     * @param value The ast to set.
     * @return This builder for chaining.
     */
    public Builder setAst(com.google.protobuf.ByteString value) {
      // Any ByteString, EMPTY included, raises bit 0x40 and is copied into the message at build,
      // yet an empty value still writes nothing.
      if (value == null) { throw new NullPointerException(); }
      ast_ = value;
      bitField0_ |= 0x00000040;
      onChanged();
      return this;
    }

    /**
     * <pre>
     * Binary serialized Abtract Syntax Tree
     * </pre>
     *
     * <code>optional bytes ast = 7;</code>
     * @return This builder for chaining.
     */
    public Builder clearAst() {
      // Clears bit 0x40 and restores the default instance's ast, which is EMPTY.
      bitField0_ = (bitField0_ & ~0x00000040);
      ast_ = getDefaultInstance().getAst();
      onChanged();
      return this;
    }

    /**
     * Holds either a String or a ByteString, like the message's field, but is not volatile because
     * a builder is not meant to be shared across threads.
     */
    private Object error_ = "";

    /**
     * <pre>
     * error that is reported by analysis, in case it failed
     * </pre>
     *
     * <code>optional string error = 8;</code>
     * @return Whether the error field is set.
     */
    public boolean hasError() {
      // Reads builder bit 0x80, which buildPartial0 turns into message bit 0x2.
      return ((bitField0_ & 0x00000080) != 0);
    }

    /**
     * <pre>
     * error that is reported by analysis, in case it failed
     * </pre>
     *
     * <code>optional string error = 8;</code>
     * @return The error.
     */
    public String getError() {
      // Converts a stored ByteString to a String once and caches it; the bytes are valid UTF-8
      // because parsing and setErrorBytes both enforce it.
      Object ref = error_;
      if (!(ref instanceof String)) {
        com.google.protobuf.ByteString bs =
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        error_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }

    /**
     * <pre>
     * error that is reported by analysis, in case it failed
     * </pre>
     *
     * <code>optional string error = 8;</code>
     * @return The bytes for error.
     */
    public com.google.protobuf.ByteString
        getErrorBytes() {
      // Converts a stored String to UTF-8 bytes once and caches them; the text itself is
      // unchanged.
      Object ref = error_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        error_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    /**
     * <pre>
     * error that is reported by analysis, in case it failed
     * </pre>
     *
     * <code>optional string error = 8;</code>
     * @param value The error to set.
     * @return This builder for chaining.
     */
    public Builder setError(
        String value) {
      // null is rejected before anything changes; an empty string is accepted and still marks
      // error as present.
      if (value == null) { throw new NullPointerException(); }
      error_ = value;
      bitField0_ |= 0x00000080;
      onChanged();
      return this;
    }

    /**
     * <pre>
     * error that is reported by analysis, in case it failed
     * </pre>
     *
     * <code>optional string error = 8;</code>
     * @return This builder for chaining.
     */
    public Builder clearError() {
      // Restores the empty string and clears bit 0x80, so hasError turns false and the field is no
      // longer written.
      error_ = getDefaultInstance().getError();
      bitField0_ = (bitField0_ & ~0x00000080);
      onChanged();
      return this;
    }

    /**
     * <pre>
     * error that is reported by analysis, in case it failed
     * </pre>
     *
     * <code>optional string error = 8;</code>
     * @param value The bytes for error to set.
     * @return This builder for chaining.
     */
    public Builder setErrorBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Bytes that are not valid UTF-8 make this throw IllegalArgumentException before anything is
      // stored, so getError can later decode without loss.
      checkByteStringIsUtf8(value);
      error_ = value;
      bitField0_ |= 0x00000080;
      onChanged();
      return this;
    }

    /**
     * Holds sonarResolveComments while no field builder exists and becomes null once
     * internalGetSonarResolveCommentsFieldBuilder takes over.
     */
    private java.util.List<SonarResolveComment> sonarResolveComments_ =
      java.util.Collections.emptyList();
    /**
     * Bit 0x100 marks the list as owned; while clear, the list is copied before the first change.
     */
    private void ensureSonarResolveCommentsIsMutable() {
      if (!((bitField0_ & 0x00000100) != 0)) {
        sonarResolveComments_ = new java.util.ArrayList<SonarResolveComment>(sonarResolveComments_);
        bitField0_ |= 0x00000100;
      }
    }

    private com.google.protobuf.RepeatedFieldBuilder<
        SonarResolveComment, SonarResolveComment.Builder, SonarResolveCommentOrBuilder> sonarResolveCommentsBuilder_;

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.common.SonarResolveComment sonar_resolve_comments = 9;</code>
     */
    public java.util.List<SonarResolveComment> getSonarResolveCommentsList() {
      // Read-only view of the entries currently held, in insertion or parse order.
      if (sonarResolveCommentsBuilder_ == null) {
        return java.util.Collections.unmodifiableList(sonarResolveComments_);
      } else {
        return sonarResolveCommentsBuilder_.getMessageList();
      }
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.common.SonarResolveComment sonar_resolve_comments = 9;</code>
     */
    public int getSonarResolveCommentsCount() {
      if (sonarResolveCommentsBuilder_ == null) {
        return sonarResolveComments_.size();
      } else {
        return sonarResolveCommentsBuilder_.getCount();
      }
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.common.SonarResolveComment sonar_resolve_comments = 9;</code>
     */
    public SonarResolveComment getSonarResolveComments(int index) {
      if (sonarResolveCommentsBuilder_ == null) {
        return sonarResolveComments_.get(index);
      } else {
        return sonarResolveCommentsBuilder_.getMessage(index);
      }
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.common.SonarResolveComment sonar_resolve_comments = 9;</code>
     */
    public Builder setSonarResolveComments(
        int index, SonarResolveComment value) {
      // A null entry is rejected; otherwise the element at index is replaced in the owned list.
      if (sonarResolveCommentsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureSonarResolveCommentsIsMutable();
        sonarResolveComments_.set(index, value);
        onChanged();
      } else {
        sonarResolveCommentsBuilder_.setMessage(index, value);
      }
      return this;
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.common.SonarResolveComment sonar_resolve_comments = 9;</code>
     */
    public Builder setSonarResolveComments(
        int index, SonarResolveComment.Builder builderForValue) {
      if (sonarResolveCommentsBuilder_ == null) {
        ensureSonarResolveCommentsIsMutable();
        sonarResolveComments_.set(index, builderForValue.build());
        onChanged();
      } else {
        sonarResolveCommentsBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.common.SonarResolveComment sonar_resolve_comments = 9;</code>
     */
    public Builder addSonarResolveComments(SonarResolveComment value) {
      // Appends one entry at the end of the list.
      if (sonarResolveCommentsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureSonarResolveCommentsIsMutable();
        sonarResolveComments_.add(value);
        onChanged();
      } else {
        sonarResolveCommentsBuilder_.addMessage(value);
      }
      return this;
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.common.SonarResolveComment sonar_resolve_comments = 9;</code>
     */
    public Builder addSonarResolveComments(
        int index, SonarResolveComment value) {
      // Inserts at index and shifts later entries right.
      if (sonarResolveCommentsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureSonarResolveCommentsIsMutable();
        sonarResolveComments_.add(index, value);
        onChanged();
      } else {
        sonarResolveCommentsBuilder_.addMessage(index, value);
      }
      return this;
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.common.SonarResolveComment sonar_resolve_comments = 9;</code>
     */
    public Builder addSonarResolveComments(
        SonarResolveComment.Builder builderForValue) {
      if (sonarResolveCommentsBuilder_ == null) {
        ensureSonarResolveCommentsIsMutable();
        sonarResolveComments_.add(builderForValue.build());
        onChanged();
      } else {
        sonarResolveCommentsBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.common.SonarResolveComment sonar_resolve_comments = 9;</code>
     */
    public Builder addSonarResolveComments(
        int index, SonarResolveComment.Builder builderForValue) {
      if (sonarResolveCommentsBuilder_ == null) {
        ensureSonarResolveCommentsIsMutable();
        sonarResolveComments_.add(index, builderForValue.build());
        onChanged();
      } else {
        sonarResolveCommentsBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.common.SonarResolveComment sonar_resolve_comments = 9;</code>
     */
    public Builder addAllSonarResolveComments(
        Iterable<? extends SonarResolveComment> values) {
      // Appends all values in iteration order after ensuring the list is owned.
      if (sonarResolveCommentsBuilder_ == null) {
        ensureSonarResolveCommentsIsMutable();
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, sonarResolveComments_);
        onChanged();
      } else {
        sonarResolveCommentsBuilder_.addAllMessages(values);
      }
      return this;
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.common.SonarResolveComment sonar_resolve_comments = 9;</code>
     */
    public Builder clearSonarResolveComments() {
      // Goes back to the shared empty list and clears bit 0x100; a field builder, if present, is
      // emptied and kept.
      if (sonarResolveCommentsBuilder_ == null) {
        sonarResolveComments_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000100);
        onChanged();
      } else {
        sonarResolveCommentsBuilder_.clear();
      }
      return this;
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.common.SonarResolveComment sonar_resolve_comments = 9;</code>
     */
    public Builder removeSonarResolveComments(int index) {
      if (sonarResolveCommentsBuilder_ == null) {
        ensureSonarResolveCommentsIsMutable();
        sonarResolveComments_.remove(index);
        onChanged();
      } else {
        sonarResolveCommentsBuilder_.remove(index);
      }
      return this;
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.common.SonarResolveComment sonar_resolve_comments = 9;</code>
     */
    public SonarResolveComment.Builder getSonarResolveCommentsBuilder(
        int index) {
      // Moves this field behind its field builder for good and returns the live builder for one
      // element.
      return internalGetSonarResolveCommentsFieldBuilder().getBuilder(index);
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.common.SonarResolveComment sonar_resolve_comments = 9;</code>
     */
    public SonarResolveCommentOrBuilder getSonarResolveCommentsOrBuilder(
        int index) {
      if (sonarResolveCommentsBuilder_ == null) {
        return sonarResolveComments_.get(index);
      } else {
        return sonarResolveCommentsBuilder_.getMessageOrBuilder(index);
      }
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.common.SonarResolveComment sonar_resolve_comments = 9;</code>
     */
    public java.util.List<? extends SonarResolveCommentOrBuilder>
         getSonarResolveCommentsOrBuilderList() {
      if (sonarResolveCommentsBuilder_ != null) {
        return sonarResolveCommentsBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(sonarResolveComments_);
      }
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.common.SonarResolveComment sonar_resolve_comments = 9;</code>
     */
    public SonarResolveComment.Builder addSonarResolveCommentsBuilder() {
      // Adds a default entry and returns its builder.
      return internalGetSonarResolveCommentsFieldBuilder().addBuilder(
          SonarResolveComment.getDefaultInstance());
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.common.SonarResolveComment sonar_resolve_comments = 9;</code>
     */
    public SonarResolveComment.Builder addSonarResolveCommentsBuilder(
        int index) {
      return internalGetSonarResolveCommentsFieldBuilder().addBuilder(
          index, SonarResolveComment.getDefaultInstance());
    }

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.common.SonarResolveComment sonar_resolve_comments = 9;</code>
     */
    public java.util.List<SonarResolveComment.Builder>
         getSonarResolveCommentsBuilderList() {
      return internalGetSonarResolveCommentsFieldBuilder().getBuilderList();
    }
    private com.google.protobuf.RepeatedFieldBuilder<
        SonarResolveComment, SonarResolveComment.Builder, SonarResolveCommentOrBuilder>
        internalGetSonarResolveCommentsFieldBuilder() {
      // On first call the field builder takes the current entries and the ownership flag from bit
      // 0x100, and sonarResolveComments_ is set to null.
      if (sonarResolveCommentsBuilder_ == null) {
        sonarResolveCommentsBuilder_ = new com.google.protobuf.RepeatedFieldBuilder<
            SonarResolveComment, SonarResolveComment.Builder, SonarResolveCommentOrBuilder>(
                sonarResolveComments_,
                ((bitField0_ & 0x00000100) != 0),
                getParentForChildren(),
                isClean());
        sonarResolveComments_ = null;
      }
      return sonarResolveCommentsBuilder_;
    }

    /**
     * Holds suppressedIssues while no field builder exists and becomes null once
     * internalGetSuppressedIssuesFieldBuilder takes over.
     */
    private java.util.List<Issue> suppressedIssues_ =
      java.util.Collections.emptyList();
    /**
     * Bit 0x200 marks the list as owned; while clear, the list is copied before the first change.
     */
    private void ensureSuppressedIssuesIsMutable() {
      if (!((bitField0_ & 0x00000200) != 0)) {
        suppressedIssues_ = new java.util.ArrayList<Issue>(suppressedIssues_);
        bitField0_ |= 0x00000200;
      }
    }

    /**
     * A separate field builder from issuesBuilder_ even though both hold Issue, so switching one
     * list to builders leaves the other alone.
     */
    private com.google.protobuf.RepeatedFieldBuilder<
        Issue, Issue.Builder, IssueOrBuilder> suppressedIssuesBuilder_;

    /**
     * <pre>
     * Issues that are suppressed due to sonar-resolve comments
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.Issue suppressed_issues = 10;</code>
     */
    public java.util.List<Issue> getSuppressedIssuesList() {
      // Read-only view of the suppressed issues currently held.
      if (suppressedIssuesBuilder_ == null) {
        return java.util.Collections.unmodifiableList(suppressedIssues_);
      } else {
        return suppressedIssuesBuilder_.getMessageList();
      }
    }

    /**
     * <pre>
     * Issues that are suppressed due to sonar-resolve comments
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.Issue suppressed_issues = 10;</code>
     */
    public int getSuppressedIssuesCount() {
      if (suppressedIssuesBuilder_ == null) {
        return suppressedIssues_.size();
      } else {
        return suppressedIssuesBuilder_.getCount();
      }
    }

    /**
     * <pre>
     * Issues that are suppressed due to sonar-resolve comments
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.Issue suppressed_issues = 10;</code>
     */
    public Issue getSuppressedIssues(int index) {
      if (suppressedIssuesBuilder_ == null) {
        return suppressedIssues_.get(index);
      } else {
        return suppressedIssuesBuilder_.getMessage(index);
      }
    }

    /**
     * <pre>
     * Issues that are suppressed due to sonar-resolve comments
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.Issue suppressed_issues = 10;</code>
     */
    public Builder setSuppressedIssues(
        int index, Issue value) {
      // A null issue is rejected; otherwise the element at index is replaced in the owned list.
      if (suppressedIssuesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureSuppressedIssuesIsMutable();
        suppressedIssues_.set(index, value);
        onChanged();
      } else {
        suppressedIssuesBuilder_.setMessage(index, value);
      }
      return this;
    }

    /**
     * <pre>
     * Issues that are suppressed due to sonar-resolve comments
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.Issue suppressed_issues = 10;</code>
     */
    public Builder setSuppressedIssues(
        int index, Issue.Builder builderForValue) {
      if (suppressedIssuesBuilder_ == null) {
        ensureSuppressedIssuesIsMutable();
        suppressedIssues_.set(index, builderForValue.build());
        onChanged();
      } else {
        suppressedIssuesBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }

    /**
     * <pre>
     * Issues that are suppressed due to sonar-resolve comments
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.Issue suppressed_issues = 10;</code>
     */
    public Builder addSuppressedIssues(Issue value) {
      // Appends one suppressed issue at the end; issues_ is not touched.
      if (suppressedIssuesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureSuppressedIssuesIsMutable();
        suppressedIssues_.add(value);
        onChanged();
      } else {
        suppressedIssuesBuilder_.addMessage(value);
      }
      return this;
    }

    /**
     * <pre>
     * Issues that are suppressed due to sonar-resolve comments
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.Issue suppressed_issues = 10;</code>
     */
    public Builder addSuppressedIssues(
        int index, Issue value) {
      // Inserts at index and shifts later suppressed issues right.
      if (suppressedIssuesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureSuppressedIssuesIsMutable();
        suppressedIssues_.add(index, value);
        onChanged();
      } else {
        suppressedIssuesBuilder_.addMessage(index, value);
      }
      return this;
    }

    /**
     * <pre>
     * Issues that are suppressed due to sonar-resolve comments
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.Issue suppressed_issues = 10;</code>
     */
    public Builder addSuppressedIssues(
        Issue.Builder builderForValue) {
      if (suppressedIssuesBuilder_ == null) {
        ensureSuppressedIssuesIsMutable();
        suppressedIssues_.add(builderForValue.build());
        onChanged();
      } else {
        suppressedIssuesBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }

    /**
     * <pre>
     * Issues that are suppressed due to sonar-resolve comments
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.Issue suppressed_issues = 10;</code>
     */
    public Builder addSuppressedIssues(
        int index, Issue.Builder builderForValue) {
      if (suppressedIssuesBuilder_ == null) {
        ensureSuppressedIssuesIsMutable();
        suppressedIssues_.add(index, builderForValue.build());
        onChanged();
      } else {
        suppressedIssuesBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }

    /**
     * <pre>
     * Issues that are suppressed due to sonar-resolve comments
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.Issue suppressed_issues = 10;</code>
     */
    public Builder addAllSuppressedIssues(
        Iterable<? extends Issue> values) {
      // Appends all values in iteration order after ensuring the list is owned.
      if (suppressedIssuesBuilder_ == null) {
        ensureSuppressedIssuesIsMutable();
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, suppressedIssues_);
        onChanged();
      } else {
        suppressedIssuesBuilder_.addAllMessages(values);
      }
      return this;
    }

    /**
     * <pre>
     * Issues that are suppressed due to sonar-resolve comments
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.Issue suppressed_issues = 10;</code>
     */
    public Builder clearSuppressedIssues() {
      // Goes back to the shared empty list and clears bit 0x200; a field builder, if present, is
      // emptied and kept.
      if (suppressedIssuesBuilder_ == null) {
        suppressedIssues_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000200);
        onChanged();
      } else {
        suppressedIssuesBuilder_.clear();
      }
      return this;
    }

    /**
     * <pre>
     * Issues that are suppressed due to sonar-resolve comments
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.Issue suppressed_issues = 10;</code>
     */
    public Builder removeSuppressedIssues(int index) {
      // Removing from a list not yet owned copies it first, leaving the source message unchanged.
      if (suppressedIssuesBuilder_ == null) {
        ensureSuppressedIssuesIsMutable();
        suppressedIssues_.remove(index);
        onChanged();
      } else {
        suppressedIssuesBuilder_.remove(index);
      }
      return this;
    }

    /**
     * <pre>
     * Issues that are suppressed due to sonar-resolve comments
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.Issue suppressed_issues = 10;</code>
     */
    public Issue.Builder getSuppressedIssuesBuilder(
        int index) {
      // Moves suppressedIssues behind the field builder for good and returns the live builder for
      // the element at index.
      return internalGetSuppressedIssuesFieldBuilder().getBuilder(index);
    }

    /**
     * <pre>
     * Issues that are suppressed due to sonar-resolve comments
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.Issue suppressed_issues = 10;</code>
     */
    public IssueOrBuilder getSuppressedIssuesOrBuilder(
        int index) {
      if (suppressedIssuesBuilder_ == null) {
        return suppressedIssues_.get(index);
      } else {
        return suppressedIssuesBuilder_.getMessageOrBuilder(index);
      }
    }

    /**
     * <pre>
     * Issues that are suppressed due to sonar-resolve comments
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.Issue suppressed_issues = 10;</code>
     */
    public java.util.List<? extends IssueOrBuilder>
         getSuppressedIssuesOrBuilderList() {
      if (suppressedIssuesBuilder_ != null) {
        return suppressedIssuesBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(suppressedIssues_);
      }
    }

    /**
     * <pre>
     * Issues that are suppressed due to sonar-resolve comments
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.Issue suppressed_issues = 10;</code>
     */
    public Issue.Builder addSuppressedIssuesBuilder() {
      // Adds a default issue to suppressedIssues and returns its builder.
      return internalGetSuppressedIssuesFieldBuilder().addBuilder(
          Issue.getDefaultInstance());
    }

    /**
     * <pre>
     * Issues that are suppressed due to sonar-resolve comments
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.Issue suppressed_issues = 10;</code>
     */
    public Issue.Builder addSuppressedIssuesBuilder(
        int index) {
      return internalGetSuppressedIssuesFieldBuilder().addBuilder(
          index, Issue.getDefaultInstance());
    }

    /**
     * <pre>
     * Issues that are suppressed due to sonar-resolve comments
     * </pre>
     *
     * <code>repeated .sonarjs.analyzeproject.v1.common.Issue suppressed_issues = 10;</code>
     */
    public java.util.List<Issue.Builder>
         getSuppressedIssuesBuilderList() {
      return internalGetSuppressedIssuesFieldBuilder().getBuilderList();
    }
    private com.google.protobuf.RepeatedFieldBuilder<
        Issue, Issue.Builder, IssueOrBuilder>
        internalGetSuppressedIssuesFieldBuilder() {
      // On first call the field builder takes the current list and the ownership flag from bit
      // 0x200, and suppressedIssues_ is set to null.
      if (suppressedIssuesBuilder_ == null) {
        suppressedIssuesBuilder_ = new com.google.protobuf.RepeatedFieldBuilder<
            Issue, Issue.Builder, IssueOrBuilder>(
                suppressedIssues_,
                ((bitField0_ & 0x00000200) != 0),
                getParentForChildren(),
                isClean());
        suppressedIssues_ = null;
      }
      return suppressedIssuesBuilder_;
    }

    // @@protoc_insertion_point(builder_scope:sonarjs.analyzeproject.v1.ProjectAnalysisFileResult)
  }

  // @@protoc_insertion_point(class_scope:sonarjs.analyzeproject.v1.ProjectAnalysisFileResult)
  private static final ProjectAnalysisFileResult DEFAULT_INSTANCE;
  static {
    // Built through the private no-argument constructor, so every list is empty, metrics is null
    // and no presence bit is set; newBuilder and mergeFrom compare against this instance by
    // identity.
    DEFAULT_INSTANCE = new ProjectAnalysisFileResult();
  }

  /**
   * Returns the same shared instance every time; mergeFrom(other) skips work when given exactly
   * this object.
   */
  public static ProjectAnalysisFileResult getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * parsePartialFrom fills a fresh builder from the stream and builds it without an initialization
   * check. Each failure path attaches buildPartial of whatever was read so far, so a caller
   * catching the exception can still get the partial message from it.
   */
  private static final com.google.protobuf.Parser<ProjectAnalysisFileResult>
      PARSER = new com.google.protobuf.AbstractParser<ProjectAnalysisFileResult>() {
    @Override
    public ProjectAnalysisFileResult parsePartialFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // A protobuf format error is rethrown after the partly read message is attached to it.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (com.google.protobuf.UninitializedMessageException e) {
        // Converted into a format exception so every failure leaving this method has the same
        // type; this message has no required fields, so this branch is not expected to run for it.
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (java.io.IOException e) {
        // Other I/O failures are wrapped in InvalidProtocolBufferException, again with the partial
        // message attached.
        throw new com.google.protobuf.InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial is enough here because build would only add an initialization check that
      // always passes for this message.
      return builder.buildPartial();
    }
  };

  /**
   * Shared stateless parser; nested messages of this type are parsed through it, as the field
   * parsers in Builder.mergeFrom do for their own types.
   */
  public static com.google.protobuf.Parser<ProjectAnalysisFileResult> parser() {
    return PARSER;
  }

  @Override
  public com.google.protobuf.Parser<ProjectAnalysisFileResult> getParserForType() {
    return PARSER;
  }

  /**
   * Returns the same instance as getDefaultInstance, through the instance method the protobuf
   * runtime calls reflectively.
   */
  @Override
  public ProjectAnalysisFileResult getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
