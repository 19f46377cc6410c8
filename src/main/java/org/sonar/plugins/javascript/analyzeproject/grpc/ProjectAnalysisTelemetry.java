package org.sonar.plugins.javascript.analyzeproject.grpc;

import com.google.protobuf.GeneratedMessage;

/**
 * <pre>
 * Project analysis telemetry data
 * </pre>
 *
 * Protobuf type {@code sonarjs.analyzeproject.v1.ProjectAnalysisTelemetry}
 */
public final class ProjectAnalysisTelemetry extends com.google.protobuf.GeneratedMessage
  implements
    ProjectAnalysisTelemetryOrBuilder {

  private static final long serialVersionUID = 0L;

  static {
    // Runs when the class loads and compares the generated code against the protobuf runtime on
    // the classpath. An incompatible runtime fails here instead of misbehaving later.
    com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
      com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 36,
      /* patch= */ 2,
      /* suffix= */ "",
      "ProjectAnalysisTelemetry"
    );
  }

  /**
   * Holds only the two presence bits for the optional message fields. The builder's ten-bit layout
   * is remapped in buildPartial0.
   */
  private int bitField0_;

  // Use ProjectAnalysisTelemetry.newBuilder() to construct.
  private ProjectAnalysisTelemetry(GeneratedMessage.Builder<?> builder) {
    super(builder);
  }

  /**
   * Used only for the default instance. Both repeated fields start as the shared empty list, and
   * every other field keeps its Java default.
   */
  private ProjectAnalysisTelemetry() {
    typescriptVersions_ = com.google.protobuf.LazyStringArrayList.emptyList();
    ecmaScriptVersions_ = com.google.protobuf.LazyStringArrayList.emptyList();
  }

  public static final com.google.protobuf.Descriptors.Descriptor getDescriptor() {
    return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_descriptor;
  }

  @Override
  public com.google.protobuf.Descriptors.Descriptor getDescriptorForType() {
    return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_descriptor;
  }

  @Override
  @SuppressWarnings({ "rawtypes" })
  protected com.google.protobuf.MapFieldReflectionAccessor internalGetMapFieldReflection(int number) {
    // Only fields 3, 8 and 10 are maps. Reflection asking for any other number is a programming
    // error and throws.
    switch (number) {
      case 3:
        return internalGetCompilerOptions();
      case 8:
        return internalGetDenoImportCounts();
      case 10:
        return internalGetPackageImportFileCounts();
      default:
        throw new RuntimeException("Invalid map field number: " + number);
    }
  }

  @Override
  protected FieldAccessorTable internalGetFieldAccessorTable() {
    return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_fieldAccessorTable.ensureFieldAccessorsInitialized(
      ProjectAnalysisTelemetry.class,
      ProjectAnalysisTelemetry.Builder.class
    );
  }

  public static final int TYPESCRIPT_VERSIONS_FIELD_NUMBER = 1;

  @SuppressWarnings("serial")
  private com.google.protobuf.LazyStringArrayList typescriptVersions_ = com.google.protobuf.LazyStringArrayList.emptyList();

  /**
   * <pre>
   * List of TypeScript versions used in the project
   * </pre>
   *
   * <code>repeated string typescript_versions = 1 [json_name = "typescriptVersions"];</code>
   *
   * @return A list containing the typescriptVersions.
   */
  public com.google.protobuf.ProtocolStringList getTypescriptVersionsList() {
    return typescriptVersions_;
  }

  /**
   * <pre>
   * List of TypeScript versions used in the project
   * </pre>
   *
   * <code>repeated string typescript_versions = 1 [json_name = "typescriptVersions"];</code>
   *
   * @return The count of typescriptVersions.
   */
  public int getTypescriptVersionsCount() {
    return typescriptVersions_.size();
  }

  /**
   * <pre>
   * List of TypeScript versions used in the project
   * </pre>
   *
   * <code>repeated string typescript_versions = 1 [json_name = "typescriptVersions"];</code>
   *
   * @param index The index of the element to return.
   * @return The typescriptVersions at the given index.
   */
  public String getTypescriptVersions(int index) {
    return typescriptVersions_.get(index);
  }

  /**
   * <pre>
   * List of TypeScript versions used in the project
   * </pre>
   *
   * <code>repeated string typescript_versions = 1 [json_name = "typescriptVersions"];</code>
   *
   * @param index The index of the value to return.
   * @return The bytes of the typescriptVersions at the given index.
   */
  public com.google.protobuf.ByteString getTypescriptVersionsBytes(int index) {
    return typescriptVersions_.getByteString(index);
  }

  public static final int TYPESCRIPT_NATIVE_PREVIEW_FIELD_NUMBER = 2;
  private boolean typescriptNativePreview_ = false;

  /**
   * <pre>
   * Whether the project uses TypeScript Native Preview
   * </pre>
   *
   * <code>bool typescript_native_preview = 2 [json_name = "typescriptNativePreview"];</code>
   *
   * @return The typescriptNativePreview.
   */
  @Override
  public boolean getTypescriptNativePreview() {
    return typescriptNativePreview_;
  }

  public static final int COMPILER_OPTIONS_FIELD_NUMBER = 3;

  /**
   * Holder class so the map entry prototype, with default key "" and the default StringList value,
   * is built only when the map is first used.
   */
  private static final class CompilerOptionsDefaultEntryHolder {

    static final com.google.protobuf.MapEntry<String, StringList> defaultEntry = com.google.protobuf.MapEntry.<
      String,
      StringList
    >newDefaultInstance(
      AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_CompilerOptionsEntry_descriptor,
      com.google.protobuf.WireFormat.FieldType.STRING,
      "",
      com.google.protobuf.WireFormat.FieldType.MESSAGE,
      StringList.getDefaultInstance()
    );
  }

  @SuppressWarnings("serial")
  private com.google.protobuf.MapField<String, StringList> compilerOptions_;

  /**
   * An unset map is never null to callers. An empty map field built from the default entry is
   * returned instead, and nothing is stored.
   */
  private com.google.protobuf.MapField<String, StringList> internalGetCompilerOptions() {
    if (compilerOptions_ == null) {
      return com.google.protobuf.MapField.emptyMapField(CompilerOptionsDefaultEntryHolder.defaultEntry);
    }
    return compilerOptions_;
  }

  /**
   * <pre>
   * Compiler options used.
   * </pre>
   *
   * <code>
   * map&lt;string, .sonarjs.analyzeproject.v1.StringList&gt; compiler_options = 3 [json_name = "compilerOptions"];
   * </code>
   */
  @Override
  public int getCompilerOptionsCount() {
    return internalGetCompilerOptions().getMap().size();
  }

  /**
   * <pre>
   * Compiler options used.
   * </pre>
   *
   * <code>
   * map&lt;string, .sonarjs.analyzeproject.v1.StringList&gt; compiler_options = 3 [json_name = "compilerOptions"];
   * </code>
   */
  @Override
  public boolean containsCompilerOptions(String key) {
    // Null keys are rejected up front, because protobuf maps never hold a null key.
    if (key == null) {
      throw new NullPointerException("map key");
    }
    return internalGetCompilerOptions().getMap().containsKey(key);
  }

  /**
   * Use {@link #getCompilerOptionsMap()} instead.
   */
  @Override
  @Deprecated
  public java.util.Map<String, StringList> getCompilerOptions() {
    return getCompilerOptionsMap();
  }

  /**
   * <pre>
   * Compiler options used.
   * </pre>
   *
   * <code>
   * map&lt;string, .sonarjs.analyzeproject.v1.StringList&gt; compiler_options = 3 [json_name = "compilerOptions"];
   * </code>
   */
  @Override
  public java.util.Map<String, StringList> getCompilerOptionsMap() {
    return internalGetCompilerOptions().getMap();
  }

  /**
   * <pre>
   * Compiler options used.
   * </pre>
   *
   * <code>
   * map&lt;string, .sonarjs.analyzeproject.v1.StringList&gt; compiler_options = 3 [json_name = "compilerOptions"];
   * </code>
   */
  @Override
  public /* nullable */ StringList getCompilerOptionsOrDefault(String key, /* nullable */ StringList defaultValue) {
    if (key == null) {
      throw new NullPointerException("map key");
    }
    java.util.Map<String, StringList> map = internalGetCompilerOptions().getMap();
    // A null default is returned as given, so this can return null only when the caller passes
    // null.
    return map.containsKey(key) ? map.get(key) : defaultValue;
  }

  /**
   * <pre>
   * Compiler options used.
   * </pre>
   *
   * <code>
   * map&lt;string, .sonarjs.analyzeproject.v1.StringList&gt; compiler_options = 3 [json_name = "compilerOptions"];
   * </code>
   */
  @Override
  public StringList getCompilerOptionsOrThrow(String key) {
    if (key == null) {
      throw new NullPointerException("map key");
    }
    java.util.Map<String, StringList> map = internalGetCompilerOptions().getMap();
    if (!map.containsKey(key)) {
      // A missing key throws IllegalArgumentException rather than returning a default.
      throw new IllegalArgumentException();
    }
    return map.get(key);
  }

  public static final int ECMA_SCRIPT_VERSIONS_FIELD_NUMBER = 4;

  @SuppressWarnings("serial")
  private com.google.protobuf.LazyStringArrayList ecmaScriptVersions_ = com.google.protobuf.LazyStringArrayList.emptyList();

  /**
   * <pre>
   * List of ECMAScript versions
   * </pre>
   *
   * <code>repeated string ecma_script_versions = 4 [json_name = "ecmaScriptVersions"];</code>
   *
   * @return A list containing the ecmaScriptVersions.
   */
  public com.google.protobuf.ProtocolStringList getEcmaScriptVersionsList() {
    return ecmaScriptVersions_;
  }

  /**
   * <pre>
   * List of ECMAScript versions
   * </pre>
   *
   * <code>repeated string ecma_script_versions = 4 [json_name = "ecmaScriptVersions"];</code>
   *
   * @return The count of ecmaScriptVersions.
   */
  public int getEcmaScriptVersionsCount() {
    return ecmaScriptVersions_.size();
  }

  /**
   * <pre>
   * List of ECMAScript versions
   * </pre>
   *
   * <code>repeated string ecma_script_versions = 4 [json_name = "ecmaScriptVersions"];</code>
   *
   * @param index The index of the element to return.
   * @return The ecmaScriptVersions at the given index.
   */
  public String getEcmaScriptVersions(int index) {
    return ecmaScriptVersions_.get(index);
  }

  /**
   * <pre>
   * List of ECMAScript versions
   * </pre>
   *
   * <code>repeated string ecma_script_versions = 4 [json_name = "ecmaScriptVersions"];</code>
   *
   * @param index The index of the value to return.
   * @return The bytes of the ecmaScriptVersions at the given index.
   */
  public com.google.protobuf.ByteString getEcmaScriptVersionsBytes(int index) {
    return ecmaScriptVersions_.getByteString(index);
  }

  public static final int PROGRAM_CREATION_FIELD_NUMBER = 5;
  private ProgramCreationTelemetry programCreation_;

  /**
   * <pre>
   * The way we create the ts program
   * </pre>
   *
   * <code>
   * optional .sonarjs.analyzeproject.v1.ProgramCreationTelemetry program_creation = 5;
   * </code>
   *
   * @return Whether the programCreation field is set.
   */
  @Override
  public boolean hasProgramCreation() {
    // Message bit 0x1 records presence of field 5, and bit 0x2 records field 9. Scalars have no
    // presence bits.
    return ((bitField0_ & 0x00000001) != 0);
  }

  /**
   * <pre>
   * The way we create the ts program
   * </pre>
   *
   * <code>
   * optional .sonarjs.analyzeproject.v1.ProgramCreationTelemetry program_creation = 5;
   * </code>
   *
   * @return The programCreation.
   */
  @Override
  public ProgramCreationTelemetry getProgramCreation() {
    // Never returns null. Use hasProgramCreation to tell an unset field from one set to an empty
    // message.
    return programCreation_ == null ? ProgramCreationTelemetry.getDefaultInstance() : programCreation_;
  }

  /**
   * <pre>
   * The way we create the ts program
   * </pre>
   *
   * <code>
   * optional .sonarjs.analyzeproject.v1.ProgramCreationTelemetry program_creation = 5;
   * </code>
   */
  @Override
  public ProgramCreationTelemetryOrBuilder getProgramCreationOrBuilder() {
    return programCreation_ == null ? ProgramCreationTelemetry.getDefaultInstance() : programCreation_;
  }

  public static final int ESM_FILE_COUNT_FIELD_NUMBER = 6;
  private int esmFileCount_ = 0;

  /**
   * <pre>
   * Number of ECMAScript modules files
   * </pre>
   *
   * <code>int32 esm_file_count = 6 [json_name = "esmFileCount"];</code>
   *
   * @return The esmFileCount.
   */
  @Override
  public int getEsmFileCount() {
    return esmFileCount_;
  }

  public static final int CJS_FILE_COUNT_FIELD_NUMBER = 7;
  private int cjsFileCount_ = 0;

  /**
   * <code>int32 cjs_file_count = 7 [json_name = "cjsFileCount"];</code>
   *
   * @return The cjsFileCount.
   */
  @Override
  public int getCjsFileCount() {
    return cjsFileCount_;
  }

  public static final int DENO_IMPORT_COUNTS_FIELD_NUMBER = 8;

  private static final class DenoImportCountsDefaultEntryHolder {

    /**
     * Prototype entry for field 8: string keys with default "", and int32 values with default 0.
     */
    static final com.google.protobuf.MapEntry<String, Integer> defaultEntry = com.google.protobuf.MapEntry.<String, Integer>newDefaultInstance(
      AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_DenoImportCountsEntry_descriptor,
      com.google.protobuf.WireFormat.FieldType.STRING,
      "",
      com.google.protobuf.WireFormat.FieldType.INT32,
      0
    );
  }

  @SuppressWarnings("serial")
  private com.google.protobuf.MapField<String, Integer> denoImportCounts_;

  private com.google.protobuf.MapField<String, Integer> internalGetDenoImportCounts() {
    if (denoImportCounts_ == null) {
      return com.google.protobuf.MapField.emptyMapField(DenoImportCountsDefaultEntryHolder.defaultEntry);
    }
    return denoImportCounts_;
  }

  /**
   * <pre>
   * Number of imports per registry
   * </pre>
   *
   * <code>map&lt;string, int32&gt; deno_import_counts = 8 [json_name = "denoImportCounts"];</code>
   */
  @Override
  public int getDenoImportCountsCount() {
    return internalGetDenoImportCounts().getMap().size();
  }

  /**
   * <pre>
   * Number of imports per registry
   * </pre>
   *
   * <code>map&lt;string, int32&gt; deno_import_counts = 8 [json_name = "denoImportCounts"];</code>
   */
  @Override
  public boolean containsDenoImportCounts(String key) {
    if (key == null) {
      throw new NullPointerException("map key");
    }
    return internalGetDenoImportCounts().getMap().containsKey(key);
  }

  /**
   * Use {@link #getDenoImportCountsMap()} instead.
   */
  @Override
  @Deprecated
  public java.util.Map<String, Integer> getDenoImportCounts() {
    return getDenoImportCountsMap();
  }

  /**
   * <pre>
   * Number of imports per registry
   * </pre>
   *
   * <code>map&lt;string, int32&gt; deno_import_counts = 8 [json_name = "denoImportCounts"];</code>
   */
  @Override
  public java.util.Map<String, Integer> getDenoImportCountsMap() {
    return internalGetDenoImportCounts().getMap();
  }

  /**
   * <pre>
   * Number of imports per registry
   * </pre>
   *
   * <code>map&lt;string, int32&gt; deno_import_counts = 8 [json_name = "denoImportCounts"];</code>
   */
  @Override
  public int getDenoImportCountsOrDefault(String key, int defaultValue) {
    if (key == null) {
      throw new NullPointerException("map key");
    }
    java.util.Map<String, Integer> map = internalGetDenoImportCounts().getMap();
    return map.containsKey(key) ? map.get(key) : defaultValue;
  }

  /**
   * <pre>
   * Number of imports per registry
   * </pre>
   *
   * <code>map&lt;string, int32&gt; deno_import_counts = 8 [json_name = "denoImportCounts"];</code>
   */
  @Override
  public int getDenoImportCountsOrThrow(String key) {
    if (key == null) {
      throw new NullPointerException("map key");
    }
    java.util.Map<String, Integer> map = internalGetDenoImportCounts().getMap();
    if (!map.containsKey(key)) {
      throw new IllegalArgumentException();
    }
    return map.get(key);
  }

  public static final int GENERATED_SOURCES_FIELD_NUMBER = 9;
  private GeneratedSourcesTelemetry generatedSources_;

  /**
   * <code>
   * optional .sonarjs.analyzeproject.v1.GeneratedSourcesTelemetry generated_sources = 9;
   * </code>
   *
   * @return Whether the generatedSources field is set.
   */
  @Override
  public boolean hasGeneratedSources() {
    return ((bitField0_ & 0x00000002) != 0);
  }

  /**
   * <code>
   * optional .sonarjs.analyzeproject.v1.GeneratedSourcesTelemetry generated_sources = 9;
   * </code>
   *
   * @return The generatedSources.
   */
  @Override
  public GeneratedSourcesTelemetry getGeneratedSources() {
    // Never returns null. Use hasGeneratedSources to tell an unset field from one set to an empty
    // message.
    return generatedSources_ == null ? GeneratedSourcesTelemetry.getDefaultInstance() : generatedSources_;
  }

  /**
   * <code>
   * optional .sonarjs.analyzeproject.v1.GeneratedSourcesTelemetry generated_sources = 9;
   * </code>
   */
  @Override
  public GeneratedSourcesTelemetryOrBuilder getGeneratedSourcesOrBuilder() {
    return generatedSources_ == null ? GeneratedSourcesTelemetry.getDefaultInstance() : generatedSources_;
  }

  public static final int PACKAGE_IMPORT_FILE_COUNTS_FIELD_NUMBER = 10;

  private static final class PackageImportFileCountsDefaultEntryHolder {

    static final com.google.protobuf.MapEntry<String, Integer> defaultEntry = com.google.protobuf.MapEntry.<String, Integer>newDefaultInstance(
      AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_PackageImportFileCountsEntry_descriptor,
      com.google.protobuf.WireFormat.FieldType.STRING,
      "",
      com.google.protobuf.WireFormat.FieldType.INT32,
      0
    );
  }

  @SuppressWarnings("serial")
  private com.google.protobuf.MapField<String, Integer> packageImportFileCounts_;

  private com.google.protobuf.MapField<String, Integer> internalGetPackageImportFileCounts() {
    if (packageImportFileCounts_ == null) {
      return com.google.protobuf.MapField.emptyMapField(PackageImportFileCountsDefaultEntryHolder.defaultEntry);
    }
    return packageImportFileCounts_;
  }

  /**
   * <pre>
   * Map of npm package import counts
   * </pre>
   *
   * <code>
   * map&lt;string, int32&gt; package_import_file_counts = 10 [json_name = "packageImportFileCounts"];
   * </code>
   */
  @Override
  public int getPackageImportFileCountsCount() {
    return internalGetPackageImportFileCounts().getMap().size();
  }

  /**
   * <pre>
   * Map of npm package import counts
   * </pre>
   *
   * <code>
   * map&lt;string, int32&gt; package_import_file_counts = 10 [json_name = "packageImportFileCounts"];
   * </code>
   */
  @Override
  public boolean containsPackageImportFileCounts(String key) {
    if (key == null) {
      throw new NullPointerException("map key");
    }
    return internalGetPackageImportFileCounts().getMap().containsKey(key);
  }

  /**
   * Use {@link #getPackageImportFileCountsMap()} instead.
   */
  @Override
  @Deprecated
  public java.util.Map<String, Integer> getPackageImportFileCounts() {
    return getPackageImportFileCountsMap();
  }

  /**
   * <pre>
   * Map of npm package import counts
   * </pre>
   *
   * <code>
   * map&lt;string, int32&gt; package_import_file_counts = 10 [json_name = "packageImportFileCounts"];
   * </code>
   */
  @Override
  public java.util.Map<String, Integer> getPackageImportFileCountsMap() {
    return internalGetPackageImportFileCounts().getMap();
  }

  /**
   * <pre>
   * Map of npm package import counts
   * </pre>
   *
   * <code>
   * map&lt;string, int32&gt; package_import_file_counts = 10 [json_name = "packageImportFileCounts"];
   * </code>
   */
  @Override
  public int getPackageImportFileCountsOrDefault(String key, int defaultValue) {
    if (key == null) {
      throw new NullPointerException("map key");
    }
    java.util.Map<String, Integer> map = internalGetPackageImportFileCounts().getMap();
    return map.containsKey(key) ? map.get(key) : defaultValue;
  }

  /**
   * <pre>
   * Map of npm package import counts
   * </pre>
   *
   * <code>
   * map&lt;string, int32&gt; package_import_file_counts = 10 [json_name = "packageImportFileCounts"];
   * </code>
   */
  @Override
  public int getPackageImportFileCountsOrThrow(String key) {
    if (key == null) {
      throw new NullPointerException("map key");
    }
    java.util.Map<String, Integer> map = internalGetPackageImportFileCounts().getMap();
    if (!map.containsKey(key)) {
      throw new IllegalArgumentException();
    }
    return map.get(key);
  }

  /**
   * Memo value: -1 means not yet checked, 1 means initialized, 0 means not initialized.
   */
  private byte memoizedIsInitialized = -1;

  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // No field of this message is required, so the check always succeeds and is memoized as 1.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(com.google.protobuf.CodedOutputStream output) throws java.io.IOException {
    for (int i = 0; i < typescriptVersions_.size(); i++) {
      com.google.protobuf.GeneratedMessage.writeString(output, 1, typescriptVersions_.getRaw(i));
    }
    // Proto3 scalars are written only when they differ from their default, so false, 0 and empty
    // values take no bytes. A reader sees an omitted value as the default.
    if (typescriptNativePreview_ != false) {
      output.writeBool(2, typescriptNativePreview_);
    }
    com.google.protobuf.GeneratedMessage.serializeStringMapTo(
      output,
      internalGetCompilerOptions(),
      CompilerOptionsDefaultEntryHolder.defaultEntry,
      3
    );
    for (int i = 0; i < ecmaScriptVersions_.size(); i++) {
      com.google.protobuf.GeneratedMessage.writeString(output, 4, ecmaScriptVersions_.getRaw(i));
    }
    // Messages are written only when the presence bit is set. Setting a message to its default
    // instance still writes it, with zero length.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(5, getProgramCreation());
    }
    if (esmFileCount_ != 0) {
      output.writeInt32(6, esmFileCount_);
    }
    if (cjsFileCount_ != 0) {
      output.writeInt32(7, cjsFileCount_);
    }
    com.google.protobuf.GeneratedMessage.serializeStringMapTo(
      output,
      internalGetDenoImportCounts(),
      DenoImportCountsDefaultEntryHolder.defaultEntry,
      8
    );
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeMessage(9, getGeneratedSources());
    }
    com.google.protobuf.GeneratedMessage.serializeStringMapTo(
      output,
      internalGetPackageImportFileCounts(),
      PackageImportFileCountsDefaultEntryHolder.defaultEntry,
      10
    );
    // Unknown fields are written last so that fields read from newer senders are passed through
    // unchanged.
    getUnknownFields().writeTo(output);
  }

  private int computeSerializedSize_0() {
    int size = 0;
    {
      int dataSize = 0;
      for (int i = 0; i < typescriptVersions_.size(); i++) {
        dataSize += computeStringSizeNoTag(typescriptVersions_.getRaw(i));
      }
      size += dataSize;
      // Adds one tag byte per element. Field 1 is below 16, so each of its tags fits in a single
      // varint byte. For example, ["5.3"] costs 1 tag byte + 1 length byte + 3 data bytes = 5
      // bytes.
      size += 1 * getTypescriptVersionsList().size();
    }
    if (typescriptNativePreview_ != false) {
      size += com.google.protobuf.CodedOutputStream.computeBoolSize(2, typescriptNativePreview_);
    }
    for (java.util.Map.Entry<String, StringList> entry : internalGetCompilerOptions().getMap().entrySet()) {
      // Each map entry is sized as an embedded message under field 3, built here only to measure
      // it. This matches how serializeStringMapTo writes it.
      com.google.protobuf.MapEntry<String, StringList> compilerOptions__ = CompilerOptionsDefaultEntryHolder.defaultEntry
        .newBuilderForType()
        .setKey(entry.getKey())
        .setValue(entry.getValue())
        .buildPartial();
      size += com.google.protobuf.CodedOutputStream.computeMessageSize(3, compilerOptions__);
    }
    {
      int dataSize = 0;
      for (int i = 0; i < ecmaScriptVersions_.size(); i++) {
        dataSize += computeStringSizeNoTag(ecmaScriptVersions_.getRaw(i));
      }
      size += dataSize;
      // Field 4 is also below 16, so each element again costs one tag byte.
      size += 1 * getEcmaScriptVersionsList().size();
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      size += com.google.protobuf.CodedOutputStream.computeMessageSize(5, getProgramCreation());
    }
    if (esmFileCount_ != 0) {
      size += com.google.protobuf.CodedOutputStream.computeInt32Size(6, esmFileCount_);
    }
    if (cjsFileCount_ != 0) {
      size += com.google.protobuf.CodedOutputStream.computeInt32Size(7, cjsFileCount_);
    }
    for (java.util.Map.Entry<String, Integer> entry : internalGetDenoImportCounts().getMap().entrySet()) {
      com.google.protobuf.MapEntry<String, Integer> denoImportCounts__ = DenoImportCountsDefaultEntryHolder.defaultEntry
        .newBuilderForType()
        .setKey(entry.getKey())
        .setValue(entry.getValue())
        .buildPartial();
      size += com.google.protobuf.CodedOutputStream.computeMessageSize(8, denoImportCounts__);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += com.google.protobuf.CodedOutputStream.computeMessageSize(9, getGeneratedSources());
    }
    for (java.util.Map.Entry<String, Integer> entry : internalGetPackageImportFileCounts().getMap().entrySet()) {
      com.google.protobuf.MapEntry<
        String,
        Integer
      > packageImportFileCounts__ = PackageImportFileCountsDefaultEntryHolder.defaultEntry
        .newBuilderForType()
        .setKey(entry.getKey())
        .setValue(entry.getValue())
        .buildPartial();
      size += com.google.protobuf.CodedOutputStream.computeMessageSize(10, packageImportFileCounts__);
    }
    return size;
  }

  @Override
  public int getSerializedSize() {
    // The size is memoized, and -1 means not yet computed. This relies on the message being
    // immutable after it is built.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    size += computeSerializedSize_0();
    // Unknown fields are included so the computed size matches what writeTo emits.
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    // Objects of any other type are left to the superclass comparison.
    if (!(obj instanceof ProjectAnalysisTelemetry)) {
      return super.equals(obj);
    }
    ProjectAnalysisTelemetry other = (ProjectAnalysisTelemetry) obj;

    if (!getTypescriptVersionsList().equals(other.getTypescriptVersionsList())) return false;
    if (getTypescriptNativePreview() != other.getTypescriptNativePreview()) return false;
    if (!internalGetCompilerOptions().equals(other.internalGetCompilerOptions())) return false;
    if (!getEcmaScriptVersionsList().equals(other.getEcmaScriptVersionsList())) return false;
    // Presence is compared before content, so a field set to its default instance does not equal
    // an unset field.
    if (hasProgramCreation() != other.hasProgramCreation()) return false;
    if (hasProgramCreation()) {
      if (!getProgramCreation().equals(other.getProgramCreation())) return false;
    }
    if (getEsmFileCount() != other.getEsmFileCount()) return false;
    if (getCjsFileCount() != other.getCjsFileCount()) return false;
    if (!internalGetDenoImportCounts().equals(other.internalGetDenoImportCounts())) return false;
    if (hasGeneratedSources() != other.hasGeneratedSources()) return false;
    if (hasGeneratedSources()) {
      if (!getGeneratedSources().equals(other.getGeneratedSources())) return false;
    }
    if (!internalGetPackageImportFileCounts().equals(other.internalGetPackageImportFileCounts())) return false;
    // Unknown fields take part in equality, so two messages that differ only in unrecognised data
    // are not equal.
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // A hash of 0 is taken to mean "not yet computed". A message whose real hash is 0 is therefore
    // recomputed on every call, but the result is still correct.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    // Repeated and map fields join the hash only when they are non-empty, and message fields only
    // when present. This matches equals, where an empty list equals an absent one.
    if (getTypescriptVersionsCount() > 0) {
      hash = (37 * hash) + TYPESCRIPT_VERSIONS_FIELD_NUMBER;
      hash = (53 * hash) + getTypescriptVersionsList().hashCode();
    }
    // Scalars are always mixed in, including false and 0. This stays consistent with equals, which
    // compares scalars by value.
    hash = (37 * hash) + TYPESCRIPT_NATIVE_PREVIEW_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(getTypescriptNativePreview());
    if (!internalGetCompilerOptions().getMap().isEmpty()) {
      hash = (37 * hash) + COMPILER_OPTIONS_FIELD_NUMBER;
      hash = (53 * hash) + internalGetCompilerOptions().hashCode();
    }
    if (getEcmaScriptVersionsCount() > 0) {
      hash = (37 * hash) + ECMA_SCRIPT_VERSIONS_FIELD_NUMBER;
      hash = (53 * hash) + getEcmaScriptVersionsList().hashCode();
    }
    if (hasProgramCreation()) {
      hash = (37 * hash) + PROGRAM_CREATION_FIELD_NUMBER;
      hash = (53 * hash) + getProgramCreation().hashCode();
    }
    hash = (37 * hash) + ESM_FILE_COUNT_FIELD_NUMBER;
    hash = (53 * hash) + getEsmFileCount();
    hash = (37 * hash) + CJS_FILE_COUNT_FIELD_NUMBER;
    hash = (53 * hash) + getCjsFileCount();
    if (!internalGetDenoImportCounts().getMap().isEmpty()) {
      hash = (37 * hash) + DENO_IMPORT_COUNTS_FIELD_NUMBER;
      hash = (53 * hash) + internalGetDenoImportCounts().hashCode();
    }
    if (hasGeneratedSources()) {
      hash = (37 * hash) + GENERATED_SOURCES_FIELD_NUMBER;
      hash = (53 * hash) + getGeneratedSources().hashCode();
    }
    if (!internalGetPackageImportFileCounts().getMap().isEmpty()) {
      hash = (37 * hash) + PACKAGE_IMPORT_FILE_COUNTS_FIELD_NUMBER;
      hash = (53 * hash) + internalGetPackageImportFileCounts().hashCode();
    }
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static ProjectAnalysisTelemetry parseFrom(java.nio.ByteBuffer data) throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static ProjectAnalysisTelemetry parseFrom(
    java.nio.ByteBuffer data,
    com.google.protobuf.ExtensionRegistryLite extensionRegistry
  ) throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static ProjectAnalysisTelemetry parseFrom(com.google.protobuf.ByteString data) throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static ProjectAnalysisTelemetry parseFrom(
    com.google.protobuf.ByteString data,
    com.google.protobuf.ExtensionRegistryLite extensionRegistry
  ) throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static ProjectAnalysisTelemetry parseFrom(byte[] data) throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static ProjectAnalysisTelemetry parseFrom(byte[] data, com.google.protobuf.ExtensionRegistryLite extensionRegistry)
    throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static ProjectAnalysisTelemetry parseFrom(java.io.InputStream input) throws java.io.IOException {
    return com.google.protobuf.GeneratedMessage.parseWithIOException(PARSER, input);
  }

  public static ProjectAnalysisTelemetry parseFrom(
    java.io.InputStream input,
    com.google.protobuf.ExtensionRegistryLite extensionRegistry
  ) throws java.io.IOException {
    return com.google.protobuf.GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * Reads a varint length prefix followed by that many bytes, so several messages can be read from
   * one stream.
   */
  public static ProjectAnalysisTelemetry parseDelimitedFrom(java.io.InputStream input) throws java.io.IOException {
    return com.google.protobuf.GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
  }

  public static ProjectAnalysisTelemetry parseDelimitedFrom(
    java.io.InputStream input,
    com.google.protobuf.ExtensionRegistryLite extensionRegistry
  ) throws java.io.IOException {
    return com.google.protobuf.GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }

  public static ProjectAnalysisTelemetry parseFrom(com.google.protobuf.CodedInputStream input) throws java.io.IOException {
    return com.google.protobuf.GeneratedMessage.parseWithIOException(PARSER, input);
  }

  public static ProjectAnalysisTelemetry parseFrom(
    com.google.protobuf.CodedInputStream input,
    com.google.protobuf.ExtensionRegistryLite extensionRegistry
  ) throws java.io.IOException {
    return com.google.protobuf.GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() {
    return newBuilder();
  }

  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }

  public static Builder newBuilder(ProjectAnalysisTelemetry prototype) {
    // Starts from an empty builder and merges the prototype, so the prototype itself is not
    // changed.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }

  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so it skips the merge.
    return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(BuilderParent parent) {
    Builder builder = new Builder(parent);
    return builder;
  }

  /**
   * <pre>
   * Project analysis telemetry data
   * </pre>
   *
   * Protobuf type {@code sonarjs.analyzeproject.v1.ProjectAnalysisTelemetry}
   */
  public static final class Builder extends GeneratedMessage.Builder<Builder>
    implements
      ProjectAnalysisTelemetryOrBuilder {

    /**
     * One bit per field in field-number order: 0x1 = typescript_versions, 0x2 =
     * typescript_native_preview, 0x4 = compiler_options, 0x8 = ecma_script_versions, 0x10 =
     * program_creation, 0x20 = esm_file_count, 0x40 = cjs_file_count, 0x80 = deno_import_counts,
     * 0x100 = generated_sources, 0x200 = package_import_file_counts.
     */
    private int bitField0_;

    public static final com.google.protobuf.Descriptors.Descriptor getDescriptor() {
      return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_descriptor;
    }

    @Override
    @SuppressWarnings({ "rawtypes" })
    protected com.google.protobuf.MapFieldReflectionAccessor internalGetMapFieldReflection(int number) {
      switch (number) {
        case 3:
          return internalGetCompilerOptions();
        case 8:
          return internalGetDenoImportCounts();
        case 10:
          return internalGetPackageImportFileCounts();
        default:
          throw new RuntimeException("Invalid map field number: " + number);
      }
    }

    @Override
    @SuppressWarnings({ "rawtypes" })
    protected com.google.protobuf.MapFieldReflectionAccessor internalGetMutableMapFieldReflection(int number) {
      switch (number) {
        case 3:
          return internalGetMutableCompilerOptions();
        case 8:
          return internalGetMutableDenoImportCounts();
        case 10:
          return internalGetMutablePackageImportFileCounts();
        default:
          throw new RuntimeException("Invalid map field number: " + number);
      }
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
      return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_fieldAccessorTable.ensureFieldAccessorsInitialized(
        ProjectAnalysisTelemetry.class,
        ProjectAnalysisTelemetry.Builder.class
      );
    }

    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }

    private void maybeForceBuilderInitialization() {
      // When the runtime asks for field builders eagerly, both nested-message builders are created
      // at construction time instead of on first use.
      if (GeneratedMessage.alwaysUseFieldBuilders) {
        internalGetProgramCreationFieldBuilder();
        internalGetGeneratedSourcesFieldBuilder();
      }
    }

    @Override
    public Builder clear() {
      // Resets the base class state before the fields here.
      super.clear();
      bitField0_ = 0;
      typescriptVersions_ = com.google.protobuf.LazyStringArrayList.emptyList();
      typescriptNativePreview_ = false;
      // Empties the map in place; the mutable accessor creates it first when it does not yet
      // exist.
      internalGetMutableCompilerOptions().clear();
      ecmaScriptVersions_ = com.google.protobuf.LazyStringArrayList.emptyList();
      programCreation_ = null;
      // The nested builder is detached from this parent before it is dropped, so it no longer
      // reports changes here.
      if (programCreationBuilder_ != null) {
        programCreationBuilder_.dispose();
        programCreationBuilder_ = null;
      }
      esmFileCount_ = 0;
      cjsFileCount_ = 0;
      internalGetMutableDenoImportCounts().clear();
      generatedSources_ = null;
      if (generatedSourcesBuilder_ != null) {
        generatedSourcesBuilder_.dispose();
        generatedSourcesBuilder_ = null;
      }
      internalGetMutablePackageImportFileCounts().clear();
      return this;
    }

    @Override
    public com.google.protobuf.Descriptors.Descriptor getDescriptorForType() {
      return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_descriptor;
    }

    @Override
    public ProjectAnalysisTelemetry getDefaultInstanceForType() {
      return ProjectAnalysisTelemetry.getDefaultInstance();
    }

    @Override
    public ProjectAnalysisTelemetry build() {
      ProjectAnalysisTelemetry result = buildPartial();
      // Never throws for this message, since no field is required. The check is kept for the
      // general builder contract.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public ProjectAnalysisTelemetry buildPartial() {
      ProjectAnalysisTelemetry result = new ProjectAnalysisTelemetry(this);
      // When no builder bit is set, every field of the result already holds its default, so
      // buildPartial0 is skipped entirely.
      if (bitField0_ != 0) {
        buildPartial0(result);
      }
      onBuilt();
      return result;
    }

    /**
     * Copies only the fields whose builder bits are set. The builder has one bit per field (0x1
     * through 0x200), but the message keeps only two presence bits. Builder bit 0x10
     * (program_creation) becomes message bit 0x1, and builder bit 0x100 (generated_sources)
     * becomes message bit 0x2. Any other field whose bit is clear keeps the default the
     * constructor gave it.
     */
    private void buildPartial0(ProjectAnalysisTelemetry result) {
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        // The list is frozen before it is handed to the message, so the builder and the message
        // share one instance. A later edit through the builder goes through
        // ensureTypescriptVersionsIsMutable, which copies a list that is no longer modifiable, so
        // the built message is never changed afterwards.
        typescriptVersions_.makeImmutable();
        result.typescriptVersions_ = typescriptVersions_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.typescriptNativePreview_ = typescriptNativePreview_;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.compilerOptions_ = internalGetCompilerOptions().build(CompilerOptionsDefaultEntryHolder.defaultEntry);
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        ecmaScriptVersions_.makeImmutable();
        result.ecmaScriptVersions_ = ecmaScriptVersions_;
      }
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000010) != 0)) {
        result.programCreation_ = programCreationBuilder_ == null ? programCreation_ : programCreationBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000020) != 0)) {
        result.esmFileCount_ = esmFileCount_;
      }
      if (((from_bitField0_ & 0x00000040) != 0)) {
        result.cjsFileCount_ = cjsFileCount_;
      }
      if (((from_bitField0_ & 0x00000080) != 0)) {
        // The map field is shared with the result and frozen. internalGetMutableDenoImportCounts
        // copies it on the next builder write, so the built message keeps its entries.
        result.denoImportCounts_ = internalGetDenoImportCounts();
        result.denoImportCounts_.makeImmutable();
      }
      if (((from_bitField0_ & 0x00000100) != 0)) {
        result.generatedSources_ = generatedSourcesBuilder_ == null ? generatedSources_ : generatedSourcesBuilder_.build();
        to_bitField0_ |= 0x00000002;
      }
      if (((from_bitField0_ & 0x00000200) != 0)) {
        result.packageImportFileCounts_ = internalGetPackageImportFileCounts();
        result.packageImportFileCounts_.makeImmutable();
      }
      // Uses OR so that presence bits the message already holds are kept; only the two remapped
      // message bits are added here.
      result.bitField0_ |= to_bitField0_;
    }

    @Override
    public Builder mergeFrom(com.google.protobuf.Message other) {
      if (other instanceof ProjectAnalysisTelemetry) {
        return mergeFrom((ProjectAnalysisTelemetry) other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(ProjectAnalysisTelemetry other) {
      // Merging the shared default instance cannot change anything, so it returns early.
      if (other == ProjectAnalysisTelemetry.getDefaultInstance()) return this;
      if (!other.typescriptVersions_.isEmpty()) {
        if (typescriptVersions_.isEmpty()) {
          // When this builder's list is empty, the other message's frozen list is adopted by
          // reference instead of being copied. ensureTypescriptVersionsIsMutable copies it before
          // any later write, so the other message is never changed.
          typescriptVersions_ = other.typescriptVersions_;
          bitField0_ |= 0x00000001;
        } else {
          ensureTypescriptVersionsIsMutable();
          // Repeated fields concatenate on merge. For example, ["4.9"] merged with ["5.3"] gives
          // ["4.9", "5.3"]. Duplicates are kept.
          typescriptVersions_.addAll(other.typescriptVersions_);
        }
        onChanged();
      }
      // Only true is copied, so merging a message whose flag is false never resets a true already
      // held here.
      if (other.getTypescriptNativePreview() != false) {
        setTypescriptNativePreview(other.getTypescriptNativePreview());
      }
      // Map entries from the other message are added. On a duplicate key, the other message's
      // value replaces the value here. The presence bit is set even when the other map is empty.
      internalGetMutableCompilerOptions().mergeFrom(other.internalGetCompilerOptions());
      bitField0_ |= 0x00000004;
      if (!other.ecmaScriptVersions_.isEmpty()) {
        if (ecmaScriptVersions_.isEmpty()) {
          ecmaScriptVersions_ = other.ecmaScriptVersions_;
          bitField0_ |= 0x00000008;
        } else {
          ensureEcmaScriptVersionsIsMutable();
          ecmaScriptVersions_.addAll(other.ecmaScriptVersions_);
        }
        onChanged();
      }
      // A present program_creation is merged field by field into the one already held here rather
      // than replacing it.
      if (other.hasProgramCreation()) {
        mergeProgramCreation(other.getProgramCreation());
      }
      // Zero counts are not copied, so merging cannot reset a count to 0. A nonzero value from the
      // other message overwrites the value here.
      if (other.getEsmFileCount() != 0) {
        setEsmFileCount(other.getEsmFileCount());
      }
      if (other.getCjsFileCount() != 0) {
        setCjsFileCount(other.getCjsFileCount());
      }
      internalGetMutableDenoImportCounts().mergeFrom(other.internalGetDenoImportCounts());
      bitField0_ |= 0x00000080;
      if (other.hasGeneratedSources()) {
        mergeGeneratedSources(other.getGeneratedSources());
      }
      internalGetMutablePackageImportFileCounts().mergeFrom(other.internalGetPackageImportFileCounts());
      bitField0_ |= 0x00000200;
      // Unknown fields of the other message are carried over, so data from newer schema fields
      // survives a merge.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // Always true because no field of this message is required.
      return true;
    }

    @Override
    public Builder mergeFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry
    ) throws java.io.IOException {
      // A null registry is rejected up front.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // Each tag is (field number << 3) | wire type. For example, 10 = 1<<3|2
          // (length-delimited, field 1), 16 = 2<<3|0 (varint, field 2), 48 = 6<<3|0 and 82 =
          // 10<<3|2. A tag of 0 means the input has ended.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 10: {
              ensureTypescriptVersionsIsMutable();
              // Strings are checked while they are read. A string that is not valid UTF-8 makes
              // the parse fail instead of being stored.
              typescriptVersions_.add(input.readStringRequireUtf8());
              break;
            } // case 10
            case 16: {
              typescriptNativePreview_ = input.readBool();
              bitField0_ |= 0x00000002;
              break;
            } // case 16
            case 26: {
              com.google.protobuf.MapEntry<String, StringList> compilerOptions__ = input.readMessage(
                CompilerOptionsDefaultEntryHolder.defaultEntry.getParserForType(),
                extensionRegistry
              );
              // Each map entry arrives as its own small message. When a key repeats on the wire,
              // the later entry replaces the earlier one.
              internalGetMutableCompilerOptions().ensureBuilderMap().put(compilerOptions__.getKey(), compilerOptions__.getValue());
              bitField0_ |= 0x00000004;
              break;
            } // case 26
            case 34: {
              ensureEcmaScriptVersionsIsMutable();
              ecmaScriptVersions_.add(input.readStringRequireUtf8());
              break;
            } // case 34
            case 42: {
              // Reading into the field builder merges each occurrence of field 5, so a message
              // split across several occurrences is combined rather than replaced.
              input.readMessage(internalGetProgramCreationFieldBuilder().getBuilder(), extensionRegistry);
              bitField0_ |= 0x00000010;
              break;
            } // case 42
            case 48: {
              esmFileCount_ = input.readInt32();
              bitField0_ |= 0x00000020;
              break;
            } // case 48
            case 56: {
              cjsFileCount_ = input.readInt32();
              bitField0_ |= 0x00000040;
              break;
            } // case 56
            case 66: {
              com.google.protobuf.MapEntry<String, Integer> denoImportCounts__ = input.readMessage(
                DenoImportCountsDefaultEntryHolder.defaultEntry.getParserForType(),
                extensionRegistry
              );
              internalGetMutableDenoImportCounts().getMutableMap().put(denoImportCounts__.getKey(), denoImportCounts__.getValue());
              bitField0_ |= 0x00000080;
              break;
            } // case 66
            case 74: {
              input.readMessage(internalGetGeneratedSourcesFieldBuilder().getBuilder(), extensionRegistry);
              bitField0_ |= 0x00000100;
              break;
            } // case 74
            case 82: {
              com.google.protobuf.MapEntry<
                String,
                Integer
              > packageImportFileCounts__ = input.readMessage(
                PackageImportFileCountsDefaultEntryHolder.defaultEntry.getParserForType(),
                extensionRegistry
              );
              internalGetMutablePackageImportFileCounts().getMutableMap().put(packageImportFileCounts__.getKey(),
                packageImportFileCounts__.getValue());
              bitField0_ |= 0x00000200;
              break;
            } // case 82
            default: {
              // Fields this class does not know are kept as unknown fields, so they are written
              // back out by writeTo.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // An IOException wrapped inside the parse exception is rethrown as itself, so callers see
        // the underlying I/O failure.
        throw e.unwrapIOException();
      } finally {
        // Runs even when parsing fails, so listeners learn about the fields that were read before
        // the error.
        onChanged();
      } // finally
      return this;
    }

    private com.google.protobuf.LazyStringArrayList typescriptVersions_ = com.google.protobuf.LazyStringArrayList.emptyList();

    /**
     * Copy-on-write: a list that is frozen (the shared empty list, or one handed to a built
     * message or adopted in mergeFrom) is replaced by a fresh modifiable copy before any write.
     * The call also marks bit 0x1, so the parse loop gets the presence bit without setting it
     * itself.
     */
    private void ensureTypescriptVersionsIsMutable() {
      if (!typescriptVersions_.isModifiable()) {
        typescriptVersions_ = new com.google.protobuf.LazyStringArrayList(typescriptVersions_);
      }
      bitField0_ |= 0x00000001;
    }

    /**
     * <pre>
     * List of TypeScript versions used in the project
     * </pre>
     *
     * <code>repeated string typescript_versions = 1 [json_name = "typescriptVersions"];</code>
     *
     * @return A list containing the typescriptVersions.
     */
    public com.google.protobuf.ProtocolStringList getTypescriptVersionsList() {
      // The list is frozen before it is returned so a caller cannot change the builder through it.
      // The next add or set then copies it.
      typescriptVersions_.makeImmutable();
      return typescriptVersions_;
    }

    /**
     * <pre>
     * List of TypeScript versions used in the project
     * </pre>
     *
     * <code>repeated string typescript_versions = 1 [json_name = "typescriptVersions"];</code>
     *
     * @return The count of typescriptVersions.
     */
    public int getTypescriptVersionsCount() {
      return typescriptVersions_.size();
    }

    /**
     * <pre>
     * List of TypeScript versions used in the project
     * </pre>
     *
     * <code>repeated string typescript_versions = 1 [json_name = "typescriptVersions"];</code>
     *
     * @param index The index of the element to return.
     * @return The typescriptVersions at the given index.
     */
    public String getTypescriptVersions(int index) {
      return typescriptVersions_.get(index);
    }

    /**
     * <pre>
     * List of TypeScript versions used in the project
     * </pre>
     *
     * <code>repeated string typescript_versions = 1 [json_name = "typescriptVersions"];</code>
     *
     * @param index The index of the value to return.
     * @return The bytes of the typescriptVersions at the given index.
     */
    public com.google.protobuf.ByteString getTypescriptVersionsBytes(int index) {
      return typescriptVersions_.getByteString(index);
    }

    /**
     * <pre>
     * List of TypeScript versions used in the project
     * </pre>
     *
     * <code>repeated string typescript_versions = 1 [json_name = "typescriptVersions"];</code>
     *
     * @param index The index to set the value at.
     * @param value The typescriptVersions to set.
     * @return This builder for chaining.
     */
    public Builder setTypescriptVersions(int index, String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureTypescriptVersionsIsMutable();
      typescriptVersions_.set(index, value);
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }

    /**
     * <pre>
     * List of TypeScript versions used in the project
     * </pre>
     *
     * <code>repeated string typescript_versions = 1 [json_name = "typescriptVersions"];</code>
     *
     * @param value The typescriptVersions to add.
     * @return This builder for chaining.
     */
    public Builder addTypescriptVersions(String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureTypescriptVersionsIsMutable();
      typescriptVersions_.add(value);
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }

    /**
     * <pre>
     * List of TypeScript versions used in the project
     * </pre>
     *
     * <code>repeated string typescript_versions = 1 [json_name = "typescriptVersions"];</code>
     *
     * @param values The typescriptVersions to add.
     * @return This builder for chaining.
     */
    public Builder addAllTypescriptVersions(Iterable<String> values) {
      ensureTypescriptVersionsIsMutable();
      com.google.protobuf.AbstractMessageLite.Builder.addAll(values, typescriptVersions_);
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }

    /**
     * <pre>
     * List of TypeScript versions used in the project
     * </pre>
     *
     * <code>repeated string typescript_versions = 1 [json_name = "typescriptVersions"];</code>
     *
     * @return This builder for chaining.
     */
    public Builder clearTypescriptVersions() {
      // Switches back to the shared frozen empty list; a later add copies it.
      typescriptVersions_ = com.google.protobuf.LazyStringArrayList.emptyList();
      bitField0_ = (bitField0_ & ~0x00000001);
      onChanged();
      return this;
    }

    /**
     * <pre>
     * List of TypeScript versions used in the project
     * </pre>
     *
     * <code>repeated string typescript_versions = 1 [json_name = "typescriptVersions"];</code>
     *
     * @param value The bytes of the typescriptVersions to add.
     * @return This builder for chaining.
     */
    public Builder addTypescriptVersionsBytes(com.google.protobuf.ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      // Bytes must be valid UTF-8 before they are stored, which matches the check done when
      // parsing.
      checkByteStringIsUtf8(value);
      ensureTypescriptVersionsIsMutable();
      typescriptVersions_.add(value);
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }

    private boolean typescriptNativePreview_;

    /**
     * <pre>
     * Whether the project uses TypeScript Native Preview
     * </pre>
     *
     * <code>bool typescript_native_preview = 2 [json_name = "typescriptNativePreview"];</code>
     *
     * @return The typescriptNativePreview.
     */
    @Override
    public boolean getTypescriptNativePreview() {
      return typescriptNativePreview_;
    }

    /**
     * <pre>
     * Whether the project uses TypeScript Native Preview
     * </pre>
     *
     * <code>bool typescript_native_preview = 2 [json_name = "typescriptNativePreview"];</code>
     *
     * @param value The typescriptNativePreview to set.
     * @return This builder for chaining.
     */
    public Builder setTypescriptNativePreview(boolean value) {
      typescriptNativePreview_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }

    /**
     * <pre>
     * Whether the project uses TypeScript Native Preview
     * </pre>
     *
     * <code>bool typescript_native_preview = 2 [json_name = "typescriptNativePreview"];</code>
     *
     * @return This builder for chaining.
     */
    public Builder clearTypescriptNativePreview() {
      // Clearing the bit means buildPartial0 leaves the result's false default in place.
      bitField0_ = (bitField0_ & ~0x00000002);
      typescriptNativePreview_ = false;
      onChanged();
      return this;
    }

    /**
     * Map values may be stored either as finished StringList messages or as StringList.Builder
     * objects. build turns either form into a message.
     */
    private static final class CompilerOptionsConverter
      implements com.google.protobuf.MapFieldBuilder.Converter<String, StringListOrBuilder, StringList> {

      @Override
      public StringList build(StringListOrBuilder val) {
        if (val instanceof StringList) {
          return (StringList) val;
        }
        return ((StringList.Builder) val).build();
      }

      @Override
      public com.google.protobuf.MapEntry<
        String,
        StringList
      > defaultEntry() {
        return CompilerOptionsDefaultEntryHolder.defaultEntry;
      }
    }

    private static final CompilerOptionsConverter compilerOptionsConverter = new CompilerOptionsConverter();

    @SuppressWarnings("serial")
    private com.google.protobuf.MapFieldBuilder<
      String,
      StringListOrBuilder,
      StringList,
      StringList.Builder
    > compilerOptions_;

    private com.google.protobuf.MapFieldBuilder<
      String,
      StringListOrBuilder,
      StringList,
      StringList.Builder
    > internalGetCompilerOptions() {
      // A read on an unset map returns a fresh, unattached empty builder without storing it, so
      // reads do not mark the field as present.
      if (compilerOptions_ == null) {
        return new com.google.protobuf.MapFieldBuilder<>(compilerOptionsConverter);
      }
      return compilerOptions_;
    }

    private com.google.protobuf.MapFieldBuilder<
      String,
      StringListOrBuilder,
      StringList,
      StringList.Builder
    > internalGetMutableCompilerOptions() {
      // Creates the map on first write and marks bit 0x4 as present.
      if (compilerOptions_ == null) {
        compilerOptions_ = new com.google.protobuf.MapFieldBuilder<>(compilerOptionsConverter);
      }
      bitField0_ |= 0x00000004;
      onChanged();
      return compilerOptions_;
    }

    /**
     * <pre>
     * Compiler options used.
     * </pre>
     *
     * <code>
     * map&lt;string, .sonarjs.analyzeproject.v1.StringList&gt; compiler_options = 3 [json_name = "compilerOptions"];
     * </code>
     */
    @Override
    public int getCompilerOptionsCount() {
      // Counts entries in the builder view, where values may still be builders.
      return internalGetCompilerOptions().ensureBuilderMap().size();
    }

    /**
     * <pre>
     * Compiler options used.
     * </pre>
     *
     * <code>
     * map&lt;string, .sonarjs.analyzeproject.v1.StringList&gt; compiler_options = 3 [json_name = "compilerOptions"];
     * </code>
     */
    @Override
    public boolean containsCompilerOptions(String key) {
      if (key == null) {
        throw new NullPointerException("map key");
      }
      return internalGetCompilerOptions().ensureBuilderMap().containsKey(key);
    }

    /**
     * Use {@link #getCompilerOptionsMap()} instead.
     */
    @Override
    @Deprecated
    public java.util.Map<String, StringList> getCompilerOptions() {
      return getCompilerOptionsMap();
    }

    /**
     * <pre>
     * Compiler options used.
     * </pre>
     *
     * <code>
     * map&lt;string, .sonarjs.analyzeproject.v1.StringList&gt; compiler_options = 3 [json_name = "compilerOptions"];
     * </code>
     */
    @Override
    public java.util.Map<String, StringList> getCompilerOptionsMap() {
      // Returns a read-only view with every value turned into a built StringList.
      return internalGetCompilerOptions().getImmutableMap();
    }

    /**
     * <pre>
     * Compiler options used.
     * </pre>
     *
     * <code>
     * map&lt;string, .sonarjs.analyzeproject.v1.StringList&gt; compiler_options = 3 [json_name = "compilerOptions"];
     * </code>
     */
    @Override
    public /* nullable */ StringList getCompilerOptionsOrDefault(String key, /* nullable */ StringList defaultValue) {
      if (key == null) {
        throw new NullPointerException("map key");
      }
      // This lookup goes through the mutable accessor, so even a read creates the map and sets bit
      // 0x4.
      java.util.Map<String, StringListOrBuilder> map = internalGetMutableCompilerOptions().ensureBuilderMap();
      return map.containsKey(key) ? compilerOptionsConverter.build(map.get(key)) : defaultValue;
    }

    /**
     * <pre>
     * Compiler options used.
     * </pre>
     *
     * <code>
     * map&lt;string, .sonarjs.analyzeproject.v1.StringList&gt; compiler_options = 3 [json_name = "compilerOptions"];
     * </code>
     */
    @Override
    public StringList getCompilerOptionsOrThrow(String key) {
      if (key == null) {
        throw new NullPointerException("map key");
      }
      // Also goes through the mutable accessor, so the lookup sets bit 0x4.
      java.util.Map<String, StringListOrBuilder> map = internalGetMutableCompilerOptions().ensureBuilderMap();
      if (!map.containsKey(key)) {
        throw new IllegalArgumentException();
      }
      return compilerOptionsConverter.build(map.get(key));
    }

    public Builder clearCompilerOptions() {
      bitField0_ = (bitField0_ & ~0x00000004);
      internalGetMutableCompilerOptions().clear();
      return this;
    }

    /**
     * <pre>
     * Compiler options used.
     * </pre>
     *
     * <code>
     * map&lt;string, .sonarjs.analyzeproject.v1.StringList&gt; compiler_options = 3 [json_name = "compilerOptions"];
     * </code>
     */
    public Builder removeCompilerOptions(String key) {
      if (key == null) {
        throw new NullPointerException("map key");
      }
      internalGetMutableCompilerOptions().ensureBuilderMap().remove(key);
      return this;
    }

    /**
     * Use alternate mutation accessors instead.
     */
    @Deprecated
    public java.util.Map<String, StringList> getMutableCompilerOptions() {
      bitField0_ |= 0x00000004;
      // Returns a map of built messages that callers may edit directly. Any StringList builders
      // held for this field are turned into messages first.
      return internalGetMutableCompilerOptions().ensureMessageMap();
    }

    /**
     * <pre>
     * Compiler options used.
     * </pre>
     *
     * <code>
     * map&lt;string, .sonarjs.analyzeproject.v1.StringList&gt; compiler_options = 3 [json_name = "compilerOptions"];
     * </code>
     */
    public Builder putCompilerOptions(String key, StringList value) {
      if (key == null) {
        throw new NullPointerException("map key");
      }
      if (value == null) {
        throw new NullPointerException("map value");
      }
      internalGetMutableCompilerOptions().ensureBuilderMap().put(key, value);
      bitField0_ |= 0x00000004;
      return this;
    }

    /**
     * <pre>
     * Compiler options used.
     * </pre>
     *
     * <code>
     * map&lt;string, .sonarjs.analyzeproject.v1.StringList&gt; compiler_options = 3 [json_name = "compilerOptions"];
     * </code>
     */
    public Builder putAllCompilerOptions(java.util.Map<String, StringList> values) {
      // Every entry is checked before any is inserted, so a null key or value leaves the map
      // unchanged.
      for (java.util.Map.Entry<String, StringList> e : values.entrySet()) {
        if (e.getKey() == null || e.getValue() == null) {
          throw new NullPointerException();
        }
      }
      internalGetMutableCompilerOptions().ensureBuilderMap().putAll(values);
      bitField0_ |= 0x00000004;
      return this;
    }

    /**
     * <pre>
     * Compiler options used.
     * </pre>
     *
     * <code>
     * map&lt;string, .sonarjs.analyzeproject.v1.StringList&gt; compiler_options = 3 [json_name = "compilerOptions"];
     * </code>
     */
    public StringList.Builder putCompilerOptionsBuilderIfAbsent(String key) {
      // The key is not null-checked here.
      java.util.Map<String, StringListOrBuilder> builderMap = internalGetMutableCompilerOptions().ensureBuilderMap();
      StringListOrBuilder entry = builderMap.get(key);
      if (entry == null) {
        entry = StringList.newBuilder();
        builderMap.put(key, entry);
      }
      // A stored message is swapped for its builder, so edits made through the returned builder go
      // into the map.
      if (entry instanceof StringList) {
        entry = ((StringList) entry).toBuilder();
        builderMap.put(key, entry);
      }
      return (StringList.Builder) entry;
    }

    private com.google.protobuf.LazyStringArrayList ecmaScriptVersions_ = com.google.protobuf.LazyStringArrayList.emptyList();

    /**
     * Same copy-on-write rule as for typescript_versions, using bit 0x8.
     */
    private void ensureEcmaScriptVersionsIsMutable() {
      if (!ecmaScriptVersions_.isModifiable()) {
        ecmaScriptVersions_ = new com.google.protobuf.LazyStringArrayList(ecmaScriptVersions_);
      }
      bitField0_ |= 0x00000008;
    }

    /**
     * <pre>
     * List of ECMAScript versions
     * </pre>
     *
     * <code>repeated string ecma_script_versions = 4 [json_name = "ecmaScriptVersions"];</code>
     *
     * @return A list containing the ecmaScriptVersions.
     */
    public com.google.protobuf.ProtocolStringList getEcmaScriptVersionsList() {
      // Freezes the list before returning it; the next builder write copies it.
      ecmaScriptVersions_.makeImmutable();
      return ecmaScriptVersions_;
    }

    /**
     * <pre>
     * List of ECMAScript versions
     * </pre>
     *
     * <code>repeated string ecma_script_versions = 4 [json_name = "ecmaScriptVersions"];</code>
     *
     * @return The count of ecmaScriptVersions.
     */
    public int getEcmaScriptVersionsCount() {
      return ecmaScriptVersions_.size();
    }

    /**
     * <pre>
     * List of ECMAScript versions
     * </pre>
     *
     * <code>repeated string ecma_script_versions = 4 [json_name = "ecmaScriptVersions"];</code>
     *
     * @param index The index of the element to return.
     * @return The ecmaScriptVersions at the given index.
     */
    public String getEcmaScriptVersions(int index) {
      return ecmaScriptVersions_.get(index);
    }

    /**
     * <pre>
     * List of ECMAScript versions
     * </pre>
     *
     * <code>repeated string ecma_script_versions = 4 [json_name = "ecmaScriptVersions"];</code>
     *
     * @param index The index of the value to return.
     * @return The bytes of the ecmaScriptVersions at the given index.
     */
    public com.google.protobuf.ByteString getEcmaScriptVersionsBytes(int index) {
      return ecmaScriptVersions_.getByteString(index);
    }

    /**
     * <pre>
     * List of ECMAScript versions
     * </pre>
     *
     * <code>repeated string ecma_script_versions = 4 [json_name = "ecmaScriptVersions"];</code>
     *
     * @param index The index to set the value at.
     * @param value The ecmaScriptVersions to set.
     * @return This builder for chaining.
     */
    public Builder setEcmaScriptVersions(int index, String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureEcmaScriptVersionsIsMutable();
      ecmaScriptVersions_.set(index, value);
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }

    /**
     * <pre>
     * List of ECMAScript versions
     * </pre>
     *
     * <code>repeated string ecma_script_versions = 4 [json_name = "ecmaScriptVersions"];</code>
     *
     * @param value The ecmaScriptVersions to add.
     * @return This builder for chaining.
     */
    public Builder addEcmaScriptVersions(String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureEcmaScriptVersionsIsMutable();
      ecmaScriptVersions_.add(value);
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }

    /**
     * <pre>
     * List of ECMAScript versions
     * </pre>
     *
     * <code>repeated string ecma_script_versions = 4 [json_name = "ecmaScriptVersions"];</code>
     *
     * @param values The ecmaScriptVersions to add.
     * @return This builder for chaining.
     */
    public Builder addAllEcmaScriptVersions(Iterable<String> values) {
      ensureEcmaScriptVersionsIsMutable();
      com.google.protobuf.AbstractMessageLite.Builder.addAll(values, ecmaScriptVersions_);
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }

    /**
     * <pre>
     * List of ECMAScript versions
     * </pre>
     *
     * <code>repeated string ecma_script_versions = 4 [json_name = "ecmaScriptVersions"];</code>
     *
     * @return This builder for chaining.
     */
    public Builder clearEcmaScriptVersions() {
      // Switches back to the shared frozen empty list; a later add copies it.
      ecmaScriptVersions_ = com.google.protobuf.LazyStringArrayList.emptyList();
      bitField0_ = (bitField0_ & ~0x00000008);
      onChanged();
      return this;
    }

    /**
     * <pre>
     * List of ECMAScript versions
     * </pre>
     *
     * <code>repeated string ecma_script_versions = 4 [json_name = "ecmaScriptVersions"];</code>
     *
     * @param value The bytes of the ecmaScriptVersions to add.
     * @return This builder for chaining.
     */
    public Builder addEcmaScriptVersionsBytes(com.google.protobuf.ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      // Bytes must be valid UTF-8 before they are stored.
      checkByteStringIsUtf8(value);
      ensureEcmaScriptVersionsIsMutable();
      ecmaScriptVersions_.add(value);
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }

    private ProgramCreationTelemetry programCreation_;
    private com.google.protobuf.SingleFieldBuilder<ProgramCreationTelemetry, ProgramCreationTelemetry.Builder, ProgramCreationTelemetryOrBuilder> programCreationBuilder_;

    /**
     * <pre>
     * The way we create the ts program
     * </pre>
     *
     * <code>
     * optional .sonarjs.analyzeproject.v1.ProgramCreationTelemetry program_creation = 5;
     * </code>
     *
     * @return Whether the programCreation field is set.
     */
    public boolean hasProgramCreation() {
      return ((bitField0_ & 0x00000010) != 0);
    }

    /**
     * <pre>
     * The way we create the ts program
     * </pre>
     *
     * <code>
     * optional .sonarjs.analyzeproject.v1.ProgramCreationTelemetry program_creation = 5;
     * </code>
     *
     * @return The programCreation.
     */
    public ProgramCreationTelemetry getProgramCreation() {
      // Once a field builder exists it owns the value, and programCreation_ stays null.
      if (programCreationBuilder_ == null) {
        return programCreation_ == null ? ProgramCreationTelemetry.getDefaultInstance() : programCreation_;
      } else {
        return programCreationBuilder_.getMessage();
      }
    }

    /**
     * <pre>
     * The way we create the ts program
     * </pre>
     *
     * <code>
     * optional .sonarjs.analyzeproject.v1.ProgramCreationTelemetry program_creation = 5;
     * </code>
     */
    public Builder setProgramCreation(ProgramCreationTelemetry value) {
      // A null value is rejected only on this path. When a field builder exists, setMessage
      // receives the value.
      if (programCreationBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        programCreation_ = value;
      } else {
        programCreationBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }

    /**
     * <pre>
     * The way we create the ts program
     * </pre>
     *
     * <code>
     * optional .sonarjs.analyzeproject.v1.ProgramCreationTelemetry program_creation = 5;
     * </code>
     */
    public Builder setProgramCreation(ProgramCreationTelemetry.Builder builderForValue) {
      if (programCreationBuilder_ == null) {
        programCreation_ = builderForValue.build();
      } else {
        programCreationBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }

    /**
     * <pre>
     * The way we create the ts program
     * </pre>
     *
     * <code>
     * optional .sonarjs.analyzeproject.v1.ProgramCreationTelemetry program_creation = 5;
     * </code>
     */
    public Builder mergeProgramCreation(ProgramCreationTelemetry value) {
      if (programCreationBuilder_ == null) {
        // Merges field by field only into a value already present that is not the default
        // instance. Otherwise the incoming message is taken as is.
        if (((bitField0_ & 0x00000010) != 0) && programCreation_ != null && programCreation_ != ProgramCreationTelemetry.getDefaultInstance()) {
          getProgramCreationBuilder().mergeFrom(value);
        } else {
          programCreation_ = value;
        }
      } else {
        programCreationBuilder_.mergeFrom(value);
      }
      if (programCreation_ != null) {
        bitField0_ |= 0x00000010;
        onChanged();
      }
      return this;
    }

    /**
     * <pre>
     * The way we create the ts program
     * </pre>
     *
     * <code>
     * optional .sonarjs.analyzeproject.v1.ProgramCreationTelemetry program_creation = 5;
     * </code>
     */
    public Builder clearProgramCreation() {
      // Clears presence and the stored value, and detaches any nested builder.
      bitField0_ = (bitField0_ & ~0x00000010);
      programCreation_ = null;
      if (programCreationBuilder_ != null) {
        programCreationBuilder_.dispose();
        programCreationBuilder_ = null;
      }
      onChanged();
      return this;
    }

    /**
     * <pre>
     * The way we create the ts program
     * </pre>
     *
     * <code>
     * optional .sonarjs.analyzeproject.v1.ProgramCreationTelemetry program_creation = 5;
     * </code>
     */
    public ProgramCreationTelemetry.Builder getProgramCreationBuilder() {
      // Asking for the nested builder marks the field present even if nothing is then set on it.
      bitField0_ |= 0x00000010;
      onChanged();
      return internalGetProgramCreationFieldBuilder().getBuilder();
    }

    /**
     * <pre>
     * The way we create the ts program
     * </pre>
     *
     * <code>
     * optional .sonarjs.analyzeproject.v1.ProgramCreationTelemetry program_creation = 5;
     * </code>
     */
    public ProgramCreationTelemetryOrBuilder getProgramCreationOrBuilder() {
      if (programCreationBuilder_ != null) {
        return programCreationBuilder_.getMessageOrBuilder();
      } else {
        return programCreation_ == null ? ProgramCreationTelemetry.getDefaultInstance() : programCreation_;
      }
    }

    /**
     * <pre>
     * The way we create the ts program
     * </pre>
     *
     * <code>
     * optional .sonarjs.analyzeproject.v1.ProgramCreationTelemetry program_creation = 5;
     * </code>
     */
    private com.google.protobuf.SingleFieldBuilder<ProgramCreationTelemetry, ProgramCreationTelemetry.Builder, ProgramCreationTelemetryOrBuilder> internalGetProgramCreationFieldBuilder() {
      if (programCreationBuilder_ == null) {
        // Moves the current value into a new field builder, which will report changes to this
        // builder. After that, programCreation_ is cleared so the field builder is the only owner.
        programCreationBuilder_ = new com.google.protobuf.SingleFieldBuilder<>(getProgramCreation(), getParentForChildren(), isClean());
        programCreation_ = null;
      }
      return programCreationBuilder_;
    }

    private int esmFileCount_;

    /**
     * <pre>
     * Number of ECMAScript modules files
     * </pre>
     *
     * <code>int32 esm_file_count = 6 [json_name = "esmFileCount"];</code>
     *
     * @return The esmFileCount.
     */
    @Override
    public int getEsmFileCount() {
      return esmFileCount_;
    }

    /**
     * <pre>
     * Number of ECMAScript modules files
     * </pre>
     *
     * <code>int32 esm_file_count = 6 [json_name = "esmFileCount"];</code>
     *
     * @param value The esmFileCount to set.
     * @return This builder for chaining.
     */
    public Builder setEsmFileCount(int value) {
      esmFileCount_ = value;
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }

    /**
     * <pre>
     * Number of ECMAScript modules files
     * </pre>
     *
     * <code>int32 esm_file_count = 6 [json_name = "esmFileCount"];</code>
     *
     * @return This builder for chaining.
     */
    public Builder clearEsmFileCount() {
      // With the bit clear, the built message keeps 0.
      bitField0_ = (bitField0_ & ~0x00000020);
      esmFileCount_ = 0;
      onChanged();
      return this;
    }

    private int cjsFileCount_;

    /**
     * <code>int32 cjs_file_count = 7 [json_name = "cjsFileCount"];</code>
     *
     * @return The cjsFileCount.
     */
    @Override
    public int getCjsFileCount() {
      return cjsFileCount_;
    }

    /**
     * <code>int32 cjs_file_count = 7 [json_name = "cjsFileCount"];</code>
     *
     * @param value The cjsFileCount to set.
     * @return This builder for chaining.
     */
    public Builder setCjsFileCount(int value) {
      cjsFileCount_ = value;
      bitField0_ |= 0x00000040;
      onChanged();
      return this;
    }

    /**
     * <code>int32 cjs_file_count = 7 [json_name = "cjsFileCount"];</code>
     *
     * @return This builder for chaining.
     */
    public Builder clearCjsFileCount() {
      // With the bit clear, the built message keeps 0.
      bitField0_ = (bitField0_ & ~0x00000040);
      cjsFileCount_ = 0;
      onChanged();
      return this;
    }

    private com.google.protobuf.MapField<String, Integer> denoImportCounts_;

    private com.google.protobuf.MapField<String, Integer> internalGetDenoImportCounts() {
      if (denoImportCounts_ == null) {
        return com.google.protobuf.MapField.emptyMapField(DenoImportCountsDefaultEntryHolder.defaultEntry);
      }
      return denoImportCounts_;
    }

    private com.google.protobuf.MapField<String, Integer> internalGetMutableDenoImportCounts() {
      if (denoImportCounts_ == null) {
        denoImportCounts_ = com.google.protobuf.MapField.newMapField(DenoImportCountsDefaultEntryHolder.defaultEntry);
      }
      // A map frozen by buildPartial0 is copied before it is written, so the built message keeps
      // its entries.
      if (!denoImportCounts_.isMutable()) {
        denoImportCounts_ = denoImportCounts_.copy();
      }
      bitField0_ |= 0x00000080;
      onChanged();
      return denoImportCounts_;
    }

    /**
     * <pre>
     * Number of imports per registry
     * </pre>
     *
     * <code>map&lt;string, int32&gt; deno_import_counts = 8 [json_name = "denoImportCounts"];</code>
     */
    @Override
    public int getDenoImportCountsCount() {
      return internalGetDenoImportCounts().getMap().size();
    }

    /**
     * <pre>
     * Number of imports per registry
     * </pre>
     *
     * <code>map&lt;string, int32&gt; deno_import_counts = 8 [json_name = "denoImportCounts"];</code>
     */
    @Override
    public boolean containsDenoImportCounts(String key) {
      if (key == null) {
        throw new NullPointerException("map key");
      }
      return internalGetDenoImportCounts().getMap().containsKey(key);
    }

    /**
     * Use {@link #getDenoImportCountsMap()} instead.
     */
    @Override
    @Deprecated
    public java.util.Map<String, Integer> getDenoImportCounts() {
      return getDenoImportCountsMap();
    }

    /**
     * <pre>
     * Number of imports per registry
     * </pre>
     *
     * <code>map&lt;string, int32&gt; deno_import_counts = 8 [json_name = "denoImportCounts"];</code>
     */
    @Override
    public java.util.Map<String, Integer> getDenoImportCountsMap() {
      return internalGetDenoImportCounts().getMap();
    }

    /**
     * <pre>
     * Number of imports per registry
     * </pre>
     *
     * <code>map&lt;string, int32&gt; deno_import_counts = 8 [json_name = "denoImportCounts"];</code>
     */
    @Override
    public int getDenoImportCountsOrDefault(String key, int defaultValue) {
      if (key == null) {
        throw new NullPointerException("map key");
      }
      java.util.Map<String, Integer> map = internalGetDenoImportCounts().getMap();
      return map.containsKey(key) ? map.get(key) : defaultValue;
    }

    /**
     * <pre>
     * Number of imports per registry
     * </pre>
     *
     * <code>map&lt;string, int32&gt; deno_import_counts = 8 [json_name = "denoImportCounts"];</code>
     */
    @Override
    public int getDenoImportCountsOrThrow(String key) {
      if (key == null) {
        throw new NullPointerException("map key");
      }
      java.util.Map<String, Integer> map = internalGetDenoImportCounts().getMap();
      if (!map.containsKey(key)) {
        throw new IllegalArgumentException();
      }
      return map.get(key);
    }

    public Builder clearDenoImportCounts() {
      bitField0_ = (bitField0_ & ~0x00000080);
      internalGetMutableDenoImportCounts().getMutableMap().clear();
      return this;
    }

    /**
     * <pre>
     * Number of imports per registry
     * </pre>
     *
     * <code>map&lt;string, int32&gt; deno_import_counts = 8 [json_name = "denoImportCounts"];</code>
     */
    public Builder removeDenoImportCounts(String key) {
      if (key == null) {
        throw new NullPointerException("map key");
      }
      internalGetMutableDenoImportCounts().getMutableMap().remove(key);
      return this;
    }

    /**
     * Use alternate mutation accessors instead.
     */
    @Deprecated
    public java.util.Map<String, Integer> getMutableDenoImportCounts() {
      bitField0_ |= 0x00000080;
      return internalGetMutableDenoImportCounts().getMutableMap();
    }

    /**
     * <pre>
     * Number of imports per registry
     * </pre>
     *
     * <code>map&lt;string, int32&gt; deno_import_counts = 8 [json_name = "denoImportCounts"];</code>
     */
    public Builder putDenoImportCounts(String key, int value) {
      if (key == null) {
        throw new NullPointerException("map key");
      }

      // The value is a primitive int, so only the key needs a null check. An existing key is
      // overwritten.
      internalGetMutableDenoImportCounts().getMutableMap().put(key, value);
      bitField0_ |= 0x00000080;
      return this;
    }

    /**
     * <pre>
     * Number of imports per registry
     * </pre>
     *
     * <code>map&lt;string, int32&gt; deno_import_counts = 8 [json_name = "denoImportCounts"];</code>
     */
    public Builder putAllDenoImportCounts(java.util.Map<String, Integer> values) {
      // Entries are copied into the map. On a duplicate key, the value from the argument wins.
      internalGetMutableDenoImportCounts().getMutableMap().putAll(values);
      bitField0_ |= 0x00000080;
      return this;
    }

    private GeneratedSourcesTelemetry generatedSources_;
    private com.google.protobuf.SingleFieldBuilder<GeneratedSourcesTelemetry, GeneratedSourcesTelemetry.Builder, GeneratedSourcesTelemetryOrBuilder> generatedSourcesBuilder_;

    /**
     * <code>
     * optional .sonarjs.analyzeproject.v1.GeneratedSourcesTelemetry generated_sources = 9;
     * </code>
     *
     * @return Whether the generatedSources field is set.
     */
    public boolean hasGeneratedSources() {
      return ((bitField0_ & 0x00000100) != 0);
    }

    /**
     * <code>
     * optional .sonarjs.analyzeproject.v1.GeneratedSourcesTelemetry generated_sources = 9;
     * </code>
     *
     * @return The generatedSources.
     */
    public GeneratedSourcesTelemetry getGeneratedSources() {
      if (generatedSourcesBuilder_ == null) {
        return generatedSources_ == null ? GeneratedSourcesTelemetry.getDefaultInstance() : generatedSources_;
      } else {
        return generatedSourcesBuilder_.getMessage();
      }
    }

    /**
     * <code>
     * optional .sonarjs.analyzeproject.v1.GeneratedSourcesTelemetry generated_sources = 9;
     * </code>
     */
    public Builder setGeneratedSources(GeneratedSourcesTelemetry value) {
      if (generatedSourcesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        generatedSources_ = value;
      } else {
        generatedSourcesBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000100;
      onChanged();
      return this;
    }

    /**
     * <code>
     * optional .sonarjs.analyzeproject.v1.GeneratedSourcesTelemetry generated_sources = 9;
     * </code>
     */
    public Builder setGeneratedSources(GeneratedSourcesTelemetry.Builder builderForValue) {
      if (generatedSourcesBuilder_ == null) {
        generatedSources_ = builderForValue.build();
      } else {
        generatedSourcesBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000100;
      onChanged();
      return this;
    }

    /**
     * <code>
     * optional .sonarjs.analyzeproject.v1.GeneratedSourcesTelemetry generated_sources = 9;
     * </code>
     */
    public Builder mergeGeneratedSources(GeneratedSourcesTelemetry value) {
      if (generatedSourcesBuilder_ == null) {
        // Merges field by field only into a present value that is not the default instance.
        // Otherwise the incoming message is taken as is.
        if (((bitField0_ & 0x00000100) != 0) && generatedSources_ != null
          && generatedSources_ != GeneratedSourcesTelemetry.getDefaultInstance()) {
          getGeneratedSourcesBuilder().mergeFrom(value);
        } else {
          generatedSources_ = value;
        }
      } else {
        generatedSourcesBuilder_.mergeFrom(value);
      }
      if (generatedSources_ != null) {
        bitField0_ |= 0x00000100;
        onChanged();
      }
      return this;
    }

    /**
     * <code>
     * optional .sonarjs.analyzeproject.v1.GeneratedSourcesTelemetry generated_sources = 9;
     * </code>
     */
    public Builder clearGeneratedSources() {
      // Clears presence and the stored value, and detaches any nested builder.
      bitField0_ = (bitField0_ & ~0x00000100);
      generatedSources_ = null;
      if (generatedSourcesBuilder_ != null) {
        generatedSourcesBuilder_.dispose();
        generatedSourcesBuilder_ = null;
      }
      onChanged();
      return this;
    }

    /**
     * <code>
     * optional .sonarjs.analyzeproject.v1.GeneratedSourcesTelemetry generated_sources = 9;
     * </code>
     */
    public GeneratedSourcesTelemetry.Builder getGeneratedSourcesBuilder() {
      // Marks generated_sources present before handing out its builder.
      bitField0_ |= 0x00000100;
      onChanged();
      return internalGetGeneratedSourcesFieldBuilder().getBuilder();
    }

    /**
     * <code>
     * optional .sonarjs.analyzeproject.v1.GeneratedSourcesTelemetry generated_sources = 9;
     * </code>
     */
    public GeneratedSourcesTelemetryOrBuilder getGeneratedSourcesOrBuilder() {
      if (generatedSourcesBuilder_ != null) {
        return generatedSourcesBuilder_.getMessageOrBuilder();
      } else {
        return generatedSources_ == null ? GeneratedSourcesTelemetry.getDefaultInstance() : generatedSources_;
      }
    }

    /**
     * <code>
     * optional .sonarjs.analyzeproject.v1.GeneratedSourcesTelemetry generated_sources = 9;
     * </code>
     */
    private com.google.protobuf.SingleFieldBuilder<GeneratedSourcesTelemetry, GeneratedSourcesTelemetry.Builder, GeneratedSourcesTelemetryOrBuilder> internalGetGeneratedSourcesFieldBuilder() {
      if (generatedSourcesBuilder_ == null) {
        // Moves the current value into a new field builder and clears generatedSources_, so the
        // field builder is the only owner.
        generatedSourcesBuilder_ = new com.google.protobuf.SingleFieldBuilder<>(getGeneratedSources(), getParentForChildren(), isClean());
        generatedSources_ = null;
      }
      return generatedSourcesBuilder_;
    }

    private com.google.protobuf.MapField<String, Integer> packageImportFileCounts_;

    private com.google.protobuf.MapField<String, Integer> internalGetPackageImportFileCounts() {
      if (packageImportFileCounts_ == null) {
        return com.google.protobuf.MapField.emptyMapField(PackageImportFileCountsDefaultEntryHolder.defaultEntry);
      }
      return packageImportFileCounts_;
    }

    private com.google.protobuf.MapField<String, Integer> internalGetMutablePackageImportFileCounts() {
      if (packageImportFileCounts_ == null) {
        packageImportFileCounts_ = com.google.protobuf.MapField.newMapField(PackageImportFileCountsDefaultEntryHolder.defaultEntry);
      }
      // A map frozen by buildPartial0 is copied before it is written, so the built message keeps
      // its entries.
      if (!packageImportFileCounts_.isMutable()) {
        packageImportFileCounts_ = packageImportFileCounts_.copy();
      }
      bitField0_ |= 0x00000200;
      onChanged();
      return packageImportFileCounts_;
    }

    /**
     * <pre>
     * Map of npm package import counts
     * </pre>
     *
     * <code>
     * map&lt;string, int32&gt; package_import_file_counts = 10 [json_name = "packageImportFileCounts"];
     * </code>
     */
    @Override
    public int getPackageImportFileCountsCount() {
      return internalGetPackageImportFileCounts().getMap().size();
    }

    /**
     * <pre>
     * Map of npm package import counts
     * </pre>
     *
     * <code>
     * map&lt;string, int32&gt; package_import_file_counts = 10 [json_name = "packageImportFileCounts"];
     * </code>
     */
    @Override
    public boolean containsPackageImportFileCounts(String key) {
      if (key == null) {
        throw new NullPointerException("map key");
      }
      return internalGetPackageImportFileCounts().getMap().containsKey(key);
    }

    /**
     * Use {@link #getPackageImportFileCountsMap()} instead.
     */
    @Override
    @Deprecated
    public java.util.Map<String, Integer> getPackageImportFileCounts() {
      return getPackageImportFileCountsMap();
    }

    /**
     * <pre>
     * Map of npm package import counts
     * </pre>
     *
     * <code>
     * map&lt;string, int32&gt; package_import_file_counts = 10 [json_name = "packageImportFileCounts"];
     * </code>
     */
    @Override
    public java.util.Map<String, Integer> getPackageImportFileCountsMap() {
      return internalGetPackageImportFileCounts().getMap();
    }

    /**
     * <pre>
     * Map of npm package import counts
     * </pre>
     *
     * <code>
     * map&lt;string, int32&gt; package_import_file_counts = 10 [json_name = "packageImportFileCounts"];
     * </code>
     */
    @Override
    public int getPackageImportFileCountsOrDefault(String key, int defaultValue) {
      if (key == null) {
        throw new NullPointerException("map key");
      }
      java.util.Map<String, Integer> map = internalGetPackageImportFileCounts().getMap();
      return map.containsKey(key) ? map.get(key) : defaultValue;
    }

    /**
     * <pre>
     * Map of npm package import counts
     * </pre>
     *
     * <code>
     * map&lt;string, int32&gt; package_import_file_counts = 10 [json_name = "packageImportFileCounts"];
     * </code>
     */
    @Override
    public int getPackageImportFileCountsOrThrow(String key) {
      if (key == null) {
        throw new NullPointerException("map key");
      }
      java.util.Map<String, Integer> map = internalGetPackageImportFileCounts().getMap();
      if (!map.containsKey(key)) {
        throw new IllegalArgumentException();
      }
      return map.get(key);
    }

    public Builder clearPackageImportFileCounts() {
      bitField0_ = (bitField0_ & ~0x00000200);
      internalGetMutablePackageImportFileCounts().getMutableMap().clear();
      return this;
    }

    /**
     * <pre>
     * Map of npm package import counts
     * </pre>
     *
     * <code>
     * map&lt;string, int32&gt; package_import_file_counts = 10 [json_name = "packageImportFileCounts"];
     * </code>
     */
    public Builder removePackageImportFileCounts(String key) {
      if (key == null) {
        throw new NullPointerException("map key");
      }
      internalGetMutablePackageImportFileCounts().getMutableMap().remove(key);
      return this;
    }

    /**
     * Use alternate mutation accessors instead.
     */
    @Deprecated
    public java.util.Map<String, Integer> getMutablePackageImportFileCounts() {
      bitField0_ |= 0x00000200;
      return internalGetMutablePackageImportFileCounts().getMutableMap();
    }

    /**
     * <pre>
     * Map of npm package import counts
     * </pre>
     *
     * <code>
     * map&lt;string, int32&gt; package_import_file_counts = 10 [json_name = "packageImportFileCounts"];
     * </code>
     */
    public Builder putPackageImportFileCounts(String key, int value) {
      if (key == null) {
        throw new NullPointerException("map key");
      }

      // An existing key has its count overwritten, not added to.
      internalGetMutablePackageImportFileCounts().getMutableMap().put(key, value);
      bitField0_ |= 0x00000200;
      return this;
    }

    /**
     * <pre>
     * Map of npm package import counts
     * </pre>
     *
     * <code>
     * map&lt;string, int32&gt; package_import_file_counts = 10 [json_name = "packageImportFileCounts"];
     * </code>
     */
    public Builder putAllPackageImportFileCounts(java.util.Map<String, Integer> values) {
      // Entries are copied into the map. On a duplicate key, the value from the argument wins.
      internalGetMutablePackageImportFileCounts().getMutableMap().putAll(values);
      bitField0_ |= 0x00000200;
      return this;
    }
  }

  /**
   * Shared empty instance. newBuilder, toBuilder and getDefaultInstance all start from it, and
   * mergeFrom treats it by identity as having nothing to merge.
   */
  private static final ProjectAnalysisTelemetry DEFAULT_INSTANCE = new ProjectAnalysisTelemetry();

  public static ProjectAnalysisTelemetry getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * One shared stateless parser. Each parse uses its own fresh builder.
   */
  private static final com.google.protobuf.Parser<ProjectAnalysisTelemetry> PARSER = new com.google.protobuf.AbstractParser<ProjectAnalysisTelemetry>() {
    @Override
    public ProjectAnalysisTelemetry parsePartialFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry
    ) throws com.google.protobuf.InvalidProtocolBufferException {
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // On failure, the fields read so far are attached to the exception, so callers can inspect
        // the partial message.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (com.google.protobuf.UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (java.io.IOException e) {
        throw new com.google.protobuf.InvalidProtocolBufferException(e).setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial is used because this message has no required fields. build would only repeat
      // the always-passing isInitialized check.
      return builder.buildPartial();
    }
  };

  public static com.google.protobuf.Parser<ProjectAnalysisTelemetry> parser() {
    return PARSER;
  }

  @Override
  public com.google.protobuf.Parser<ProjectAnalysisTelemetry> getParserForType() {
    return PARSER;
  }

  @Override
  public ProjectAnalysisTelemetry getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }
}
