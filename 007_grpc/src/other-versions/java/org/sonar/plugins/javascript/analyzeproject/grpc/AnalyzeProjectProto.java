/*
 * Builds the protobuf file descriptor for the analyze-project schema once, when the class loads,
 * and exposes it together with one Descriptor and one FieldAccessorTable for each message type.
 * Class initialization runs in a fixed order. It first checks the protobuf runtime against the
 * expected gencode version. It then parses the serialized descriptor text and links it to its two
 * imported well-known files. Next it looks up each message by position and builds its reflection
 * table, and last it resolves and freezes features. Every static field is final and set only
 * during that sequence, so after loading the state is shared and read-only.
 */
package org.sonar.plugins.javascript.analyzeproject.grpc;

/**
 * Every member is static, so nothing here needs an instance. The protobuf runtime reaches the
 * parsed schema through getDescriptor. The descriptor and accessor-table fields have
 * package-private access, so only classes in this package can read them directly.
 */
public final class AnalyzeProjectProto extends com.google.protobuf.GeneratedFile {
  /**
   * The private constructor stops callers from creating instances. The class only offers static
   * state, and that state is filled in by the static blocks when the JVM initializes the class.
   */
  private AnalyzeProjectProto() {
  }

  static {
    // This check runs before the descriptor is built because static initializers execute in
    // textual order. An incompatible protobuf runtime on the classpath therefore fails class
    // loading here, with a version exception, rather than partway through parsing. The integers 4,
    // 36 and 2 are the major, minor and patch parts of the expected version. The PUBLIC domain
    // must match the runtime's own domain. The last argument identifies this class in any failure
    // message.
    com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC, 4,
        36, 2, "", "AnalyzeProjectProto");
  }

  /**
   * The body is empty, so any registry passed in is left unchanged. A parser given that registry
   * therefore finds no extensions contributed by this schema. Nothing is dereferenced, so even a
   * null argument returns without error.
   */
  public static void registerAllExtensions(com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * This overload lets callers that hold a full ExtensionRegistry use the same entry point without
   * converting it themselves. It adds nothing of its own and only forwards to the Lite overload.
   */
  public static void registerAllExtensions(com.google.protobuf.ExtensionRegistry registry) {
    // The cast always succeeds because ExtensionRegistry extends ExtensionRegistryLite. It is also
    // what selects the Lite overload: without it, Java overload resolution would pick this same
    // method again and the call would recurse until the stack overflowed.
    registerAllExtensions((com.google.protobuf.ExtensionRegistryLite) registry);
  }

  /**
   * Each message type gets a pair of static finals: a Descriptor that describes its fields, and a
   * FieldAccessorTable that maps those fields to reflective getters and setters. There are 36
   * pairs, 31 for top-level messages and 5 for map-entry types, and all are assigned in the second
   * static block. None has an initializer, so Java requires each one to be assigned exactly once
   * there, or the class does not compile.
   */
  static final com.google.protobuf.Descriptors.Descriptor internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectRequest_descriptor;
  /**
   * An accessor table is created from the descriptor and a list of names only. The library binds
   * it to real methods later, when ensureFieldAccessorsInitialized is called with the message and
   * builder classes. A wrong name therefore shows up only at that first reflective use, not at
   * class load.
   */
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectRequest_fieldAccessorTable;
  /**
   * A map field is carried on the wire as a repeated nested entry message. That is why this entry
   * type has its own descriptor and table even though the field appears as a map. Its descriptor
   * is looked up under its parent message, not among the top-level types.
   */
  static final com.google.protobuf.Descriptors.Descriptor internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectRequest_FilesEntry_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectRequest_FilesEntry_fieldAccessorTable;
  /**
   * The filesystem cache message is the second top-level type, so its descriptor comes from index
   * 1 in the static block.
   */
  static final com.google.protobuf.Descriptors.Descriptor internal_static_sonarjs_analyzeproject_v1_FilesystemCache_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_sonarjs_analyzeproject_v1_FilesystemCache_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectStreamResponse_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectStreamResponse_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectUnaryResponse_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectUnaryResponse_fieldAccessorTable;
  /**
   * A second map-entry pair, this time nested under the unary response. Its nested index, 0, is
   * counted within that parent and is unrelated to the request's own entry type at nested index 0.
   */
  static final com.google.protobuf.Descriptors.Descriptor internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectUnaryResponse_FilesEntry_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectUnaryResponse_FilesEntry_fieldAccessorTable;
  /**
   * CancelAnalysisRequest, LeaseRequest and LeaseResponse are all given tables with empty name
   * arrays, so reflection over them finds no fields to read or set. The pairs still exist because
   * every message type in the schema is given one.
   */
  static final com.google.protobuf.Descriptors.Descriptor internal_static_sonarjs_analyzeproject_v1_CancelAnalysisRequest_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_sonarjs_analyzeproject_v1_CancelAnalysisRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_sonarjs_analyzeproject_v1_CancelAnalysisResponse_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_sonarjs_analyzeproject_v1_CancelAnalysisResponse_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_sonarjs_analyzeproject_v1_LeaseRequest_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_sonarjs_analyzeproject_v1_LeaseRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_sonarjs_analyzeproject_v1_LeaseResponse_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_sonarjs_analyzeproject_v1_LeaseResponse_fieldAccessorTable;
  /**
   * The ProjectConfiguration table carries the longest name list in the class, 31 entries. That
   * makes it the place where a name is most likely to drift out of step with the descriptor's
   * field order.
   */
  static final com.google.protobuf.Descriptors.Descriptor internal_static_sonarjs_analyzeproject_v1_ProjectConfiguration_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_sonarjs_analyzeproject_v1_ProjectConfiguration_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_sonarjs_analyzeproject_v1_StringList_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_sonarjs_analyzeproject_v1_StringList_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_sonarjs_analyzeproject_v1_ProjectFileInput_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_sonarjs_analyzeproject_v1_ProjectFileInput_fieldAccessorTable;
  /**
   * Rule messages for JS/TS and CSS get separate pairs even where their leading names match, such
   * as Key and Configurations. Each table is bound only to its own descriptor, so the two never
   * share accessors.
   */
  static final com.google.protobuf.Descriptors.Descriptor internal_static_sonarjs_analyzeproject_v1_JsTsRule_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_sonarjs_analyzeproject_v1_JsTsRule_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_sonarjs_analyzeproject_v1_CssRule_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_sonarjs_analyzeproject_v1_CssRule_fieldAccessorTable;
  /**
   * The per-file result wrapper and the result body it holds are distinct types, at indices 13 and
   * 14, each with its own descriptor and table.
   */
  static final com.google.protobuf.Descriptors.Descriptor internal_static_sonarjs_analyzeproject_v1_FileResultMessage_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_sonarjs_analyzeproject_v1_FileResultMessage_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisFileResult_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisFileResult_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_sonarjs_analyzeproject_v1_ParsingError_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_sonarjs_analyzeproject_v1_ParsingError_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_sonarjs_analyzeproject_v1_Issue_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_sonarjs_analyzeproject_v1_Issue_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_sonarjs_analyzeproject_v1_QuickFix_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_sonarjs_analyzeproject_v1_QuickFix_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_sonarjs_analyzeproject_v1_QuickFixEdit_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_sonarjs_analyzeproject_v1_QuickFixEdit_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_sonarjs_analyzeproject_v1_IssueLocation_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_sonarjs_analyzeproject_v1_IssueLocation_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_sonarjs_analyzeproject_v1_Location_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_sonarjs_analyzeproject_v1_Location_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_sonarjs_analyzeproject_v1_Highlight_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_sonarjs_analyzeproject_v1_Highlight_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_sonarjs_analyzeproject_v1_HighlightedSymbol_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_sonarjs_analyzeproject_v1_HighlightedSymbol_fieldAccessorTable;
  /**
   * Metrics, CpdToken and SonarResolveComment sit at top-level indices 23, 24 and 25, one after
   * another, matching the order of their assignments in the static block.
   */
  static final com.google.protobuf.Descriptors.Descriptor internal_static_sonarjs_analyzeproject_v1_Metrics_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_sonarjs_analyzeproject_v1_Metrics_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_sonarjs_analyzeproject_v1_CpdToken_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_sonarjs_analyzeproject_v1_CpdToken_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_sonarjs_analyzeproject_v1_SonarResolveComment_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_sonarjs_analyzeproject_v1_SonarResolveComment_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisMeta_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisMeta_fieldAccessorTable;
  /**
   * The telemetry message owns three map-entry types, declared just below it. Their descriptors
   * come from the telemetry descriptor through nested indices 0, 1 and 2.
   */
  static final com.google.protobuf.Descriptors.Descriptor internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_CompilerOptionsEntry_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_CompilerOptionsEntry_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_DenoImportCountsEntry_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_DenoImportCountsEntry_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_PackageImportFileCountsEntry_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_PackageImportFileCountsEntry_fieldAccessorTable;
  /**
   * This pair is declared after the telemetry entry pairs, yet its top-level index is 28, right
   * after telemetry's 27. Nested entry types do not use up top-level indices.
   */
  static final com.google.protobuf.Descriptors.Descriptor internal_static_sonarjs_analyzeproject_v1_ProgramCreationTelemetry_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_sonarjs_analyzeproject_v1_ProgramCreationTelemetry_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_sonarjs_analyzeproject_v1_GeneratedSourcesTelemetry_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_sonarjs_analyzeproject_v1_GeneratedSourcesTelemetry_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_sonarjs_analyzeproject_v1_GeneratedSourceFamilyTelemetry_descriptor;
  static final com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_sonarjs_analyzeproject_v1_GeneratedSourceFamilyTelemetry_fieldAccessorTable;

  /**
   * Returns the descriptor parsed in the second static block. Code that calls it after class
   * initialization always gets the fully built, feature-resolved value. The static block also
   * calls it while it fetches the per-message descriptors. That works because the assignment to
   * descriptor comes before those calls in the same block.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor getDescriptor() {
    return descriptor;
  }

  /**
   * The field is declared after the version-check block but assigned in the block that follows.
   * Java lets getDescriptor refer to it regardless of textual position. Because it is final, only
   * that static block may set it, and it must do so exactly once.
   */
  private static final com.google.protobuf.Descriptors.FileDescriptor descriptor;
  static {
    // The serialized file descriptor is stored as one array element built from string literals
    // joined with +, with each char carrying one byte of the encoded data. The library converts
    // the array back to bytes and parses them. Changing any character alters those bytes, so a
    // stray edit makes parsing or name resolution fail and the class cannot load. The order of
    // messages and nested types in this data fixes every index used below.
    String[] descriptorData = {
        "\n$grpc/src/proto/analyze-project.proto\022\031sonarjs.analyzeproject.v1\032\033google/protobu" +
        "f/empty.proto\032\034google/protobuf/struct.proto\"\366\003\n\025AnalyzeProjectReques" +
        "t\022F\n\rconfiguration\030\001 \001(\0132/.sonarjs.analy" +
        "zeproject.v1.ProjectConfiguration\022J\n\005fil" +
        "es\030\002 \003(\0132;.sonarjs.analyzeproject.v1.Ana" +
        "lyzeProjectRequest.FilesEntry\0222\n\005rules\030" +
        "\003 \003(\0132#.sonarjs.analyzeproject.v1.JsTsRu" +
        "le\0225\n\tcss_rules\030\004 \003(\0132\".sonarjs.analyz" +
        "eproject.v1.CssRule\022\017\n\007bundles\030\005 \003(\t\022\032\n" +
        "\rrules_workdir\030\006 \001(\tH\000\210\001\001\022D\n\020filesystem" +
        "_cache\030\007 \001(\0132*.sonarjs.analyzeproject.v1" +
        ".FilesystemCache\032Y\n\nFilesEntry\022\013\n\003key\030\001" +
        " \001(\t\022:\n\005value\030\002 \001(\0132+.sonarjs.analyzepro" +
        "ject.v1.ProjectFileInput:\0028\001B\020\n\016_rules_w" +
        "orkdir\"\217\002\n\017FilesystemCache\022\024\n\farchive_pa" +
        "th\030\001 \001(\t\022#\n\026analysis_metadata_path\030\002 \001(\t" +
        "H\000\210\001\001\022<\n\004mode\030\003 \001(\0162..sonarjs.analyzepro" +
        "ject.v1.FilesystemCacheMode\022\036\n\021fallback_" +
        "base_dir\030\004 \001(\tH\001\210\001\001\022\035\n\020context_metadata" +
        "\030\005 \001(\tH\002\210\001\001B\031\n\027_analysis_metadata_pathB\024\n" +
        "\022_fallback_base_dirB\023\n\021_context_metadata" +
        "\"\333\001\n\034AnalyzeProjectStreamResponse\022C\n\013file" +
        "_result\030\001 \001(\0132,.sonarjs.analyzeproject.v" +
        "1.FileResultMessageH\000\022>\n\004meta\030\002 \001(\0132..so" +
        "narjs.analyzeproject.v1.ProjectAnalysisM" +
        "etaH\000\022+\n\tcancelled\030\003 \001(\0132\026.google.protob" +
        "uf.EmptyH\000B\t\n\007message\"\221\002\n\033AnalyzeProject" +
        "UnaryResponse\022P\n\005files\030\001 \003(\0132A.sonarjs.a" +
        "nalyzeproject.v1.AnalyzeProjectUnaryResp" +
        "onse.FilesEntry\022<\n\004meta\030\002 \001(\0132..sonarjs." +
        "analyzeproject.v1.ProjectAnalysisMeta\032b\n" +
        "\nFilesEntry\022\013\n\003key\030\001 \001(\t\022C\n\005value\030\002 \001(\0132" +
        "4.sonarjs.analyzeproject.v1.ProjectAnaly" +
        "sisFileResult:\0028\001\"\027\n\025CancelAnalysisReque" +
        "st\"+\n\026CancelAnalysisResponse\022\021\n\tcancelle" +
        "d\030\001 \001(\b\"\016\n\014LeaseRequest\"\017\n\rLeaseRespons" +
        "e\"\233\014\n\024ProjectConfiguration\022\020\n\010base_dir\030\001" +
        " \001(\t\022\026\n\tsonarlint\030\002 \001(\010H\000\210\001\001\022\021\n\tfs_even" +
        "ts\030\003 \003(\t\022%\n\030allow_ts_parser_js_files\030\004 \001" +
        "(\010H\001\210\001\001\022>\n\ranalysis_mode\030\005 \001(\0162\'.sonarj" +
        "s.analyzeproject.v1.AnalysisMode\022\025\n\010skip" +
        "_ast\030\006 \001(\010H\002\210\001\001\022#\n\026ignore_header_comment" +
        "s\030\007 \001(\010H\003\210\001\001\022\032\n\rmax_file_size\030\010 \001(\003H\004\210\001\001" +
        "\022;\n\014environments\030\t \001(\0132%.sonarjs.analyze" +
        "project.v1.StringList\0226\n\007globals\030\n \001(\0132%" +
        ".sonarjs.analyzeproject.v1.StringList\022:\n" +
        "\013ts_suffixes\030\013 \001(\0132%.sonarjs.analyzeproj" +
        "ect.v1.StringList\022:\n\013js_suffixes\030\014 \001(\0132%" +
        ".sonarjs.analyzeproject.v1.StringList\022;\n" +
        "\014css_suffixes\030\r \001(\0132%.sonarjs.analyzepro" +
        "ject.v1.StringList\022<\n\rhtml_suffixes\030\016 \001(" +
        "\0132%.sonarjs.analyzeproject.v1.StringList" +
        "\022<\n\ryaml_suffixes\030\017 \001(\0132%.sonarjs.analyz" +
        "eproject.v1.StringList\022F\n\027css_additional" +
        "_suffixes\030\020 \001(\0132%.sonarjs.analyzeproject" +
        ".v1.StringList\022\027\n\017ts_config_paths\030\021 \003(\t\022" +
        "?\n\020js_ts_exclusions\030\022 \001(\0132%.sonarjs.anal" +
        "yzeproject.v1.StringList\022\017\n\007sources\030\023 \003(" +
        "\t\022\022\n\ninclusions\030\024 \003(\t\022\022\n\nexclusions\030\025 \003" +
        "(\t\022\r\n\005tests\030\026 \003(\t\022\027\n\017test_inclusions\030\027 \003" +
        "(\t\022\027\n\017test_exclusions\030\030 \003(\t\022\033\n\016detect_bu" +
        "ndles\030\031 \001(\010H\005\210\001\001\022#\n\026can_access_file_syst" +
        "em\030\032 \001(\010H\006\210\001\001\022/\n\"create_ts_program_for_" +
        "orphan_files\030\033 \001(\010H\007\210\001\001\022\"\n\025disable_type_" +
        "checking\030\034 \001(\010H\010\210\001\001\0225\n(skip_node_module_" +
        "lookup_outside_base_dir\030\035 \001(\010H\t\210\001\001\022 \n\023ec" +
        "ma_script_version\030\036 \001(\tH\n\210\001\001\022\"\n\025detect_" +
        "generated_code\030\" \001(\010H\013\210\001\001B\014\n\n_sonarlintB" +
        "\033\n\031_allow_ts_parser_js_filesB\013\n\t_skip_as" +
        "tB\031\n\027_ignore_header_commentsB\020\n\016_max_file" +
        "_sizeB\021\n\017_detect_bundlesB\031\n\027_can_access_f" +
        "ile_systemB%\n#_create_ts_program_for_orp" +
        "han_filesB\030\n\026_disable_type_checkingB+\n)_s" +
        "kip_node_module_lookup_outside_base_dirB\026" +
        "\n\024_ecma_script_versionB\030\n\026_detect_generat" +
        "ed_code\"\034\n\nStringList\022\016\n\006values\030\001 \003(\t\"\262\001" +
        "\n\020ProjectFileInput\022\031\n\014file_content\030\001 \001(\tH" +
        "\000\210\001\001\0226\n\tfile_type\030\002 \001(\0162#.sonarjs.analyz" +
        "eproject.v1.FileType\022:\n\013file_status\030\003 \001(" +
        "\0162%.sonarjs.analyzeproject.v1.FileStatusB" +
        "\017\n\r_file_content\"\243\002\n\010JsTsRule\022\013\n\003key\030\001 " +
        "\001(\t\022.\n\016configurations\030\002 \003(\0132\026.google.pro" +
        "tobuf.Value\022>\n\021file_type_targets\030\003 \003(\0162#" +
        ".sonarjs.analyzeproject.v1.FileType\0229\n\bl" +
        "anguage\030\004 \001(\0162\'.sonarjs.analyzeproject.v" +
        "1.JsTsLanguage\022?\n\016analysis_modes\030\005 \003(\0162\'" +
        ".sonarjs.analyzeproject.v1.AnalysisMode\022\036" +
        "\n\026blacklisted_extensions\030\006 \003(\t\"F\n\007CssRul" +
        "e\022\013\n\003key\030\001 \001(\t\022.\n\016configurations\030\002 \003(\0132\026" +
        ".google.protobuf.Value\"l\n\021FileResultMess" +
        "age\022\021\n\tfile_path\030\001 \001(\t\022D\n\006result\030\002 \001(\0132" +
        "4.sonarjs.analyzeproject.v1.ProjectAnaly" +
        "sisFileResult\"\271\004\n\031ProjectAnalysisFileRes" +
        "ult\022?\n\016parsing_errors\030\001 \003(\0132\'.sonarjs.an" +
        "alyzeproject.v1.ParsingError\0220\n\006issues\030\002 " +
        "\003(\0132 .sonarjs.analyzeproject.v1.Issue\0228\n" +
        "\nhighlights\030\003 \003(\0132$.sonarjs.analyzeproje" +
        "ct.v1.Highlight\022I\n\023highlighted_symbols\030\004 " +
        "\003(\0132,.sonarjs.analyzeproject.v1.Highlight" +
        "edSymbol\0223\n\007metrics\030\005 \001(\0132\".sonarjs.anal" +
        "yzeproject.v1.Metrics\0227\n\ncpd_tokens\030\006 \003" +
        "(\0132#.sonarjs.analyzeproject.v1.CpdToken\022" +
        "\013\n\003ast\030\007 \001(\f\022\022\n\005error\030\010 \001(\tH\000\210\001\001\022N\n\026son" +
        "ar_resolve_comments\030\t \003(\0132..sonarjs.anal" +
        "yzeproject.v1.SonarResolveComment\022;\n\021sup" +
        "pressed_issues\030\n \003(\0132 .sonarjs.analyzepr" +
        "oject.v1.IssueB\010\n\006_error\"\325\001\n\014ParsingErro" +
        "r\022\017\n\007message\030\001 \001(\t\022\021\n\004line\030\002 \001(\005H\000\210\001\001\022\023" +
        "\n\006column\030\003 \001(\005H\001\210\001\001\0229\n\004code\030\004 \001(\0162+.sonar" +
        "js.analyzeproject.v1.ParsingErrorCode\022=\n" +
        "\010language\030\005 \001(\0162+.sonarjs.analyzeproject" +
        ".v1.AnalysisLanguageB\007\n\005_lineB\t\n\007_column" +
        "\"\324\003\n\005Issue\022\014\n\004line\030\001 \001(\005\022\016\n\006column\030\002 \001(\005" +
        "\022\025\n\010end_line\030\003 \001(\005H\000\210\001\001\022\027\n\nend_column\030\004 \001" +
        "(\005H\001\210\001\001\022\017\n\007message\030\005 \001(\t\022\017\n\007rule_id\030\006 \001(\t" +
        "\022=\n\010language\030\007 \001(\0162+.sonarjs.analyzeproje" +
        "ct.v1.AnalysisLanguage\022E\n\023secondary_loca" +
        "tions\030\010 \003(\0132(.sonarjs.analyzeproject.v1." +
        "IssueLocation\022\021\n\004cost\030\t \001(\001H\002\210\001\001\0228\n\013quic" +
        "k_fixes\030\n \003(\0132#.sonarjs.analyzeproject.v" +
        "1.QuickFix\022\030\n\020rule_eslint_keys\030\013 \003(\t\022\021\n\t" +
        "file_path\030\014 \001(\t\022\037\n\022resolution_comment\030\r " +
        "\001(\tH\003\210\001\001B\013\n\t_end_lineB\r\n\013_end_columnB\007\n\005" +
        "_costB\025\n\023_resolution_comment\"S\n\010QuickFix" +
        "\022\017\n\007message\030\001 \001(\t\0226\n\005edits\030\002 \003(\0132\'.sonar" +
        "js.analyzeproject.v1.QuickFixEdit\"S\n\014Qui" +
        "ckFixEdit\022\014\n\004text\030\001 \001(\t\0225\n\003loc\030\002 \001(\0132(.s" +
        "onarjs.analyzeproject.v1.IssueLocation\"\271\001" +
        "\n\rIssueLocation\022\021\n\004line\030\001 \001(\005H\000\210\001\001\022\023\n\006co" +
        "lumn\030\002 \001(\005H\001\210\001\001\022\025\n\010end_line\030\003 \001(\005H\002\210\001\001\022\027" +
        "\n\nend_column\030\004 \001(\005H\003\210\001\001\022\024\n\007message\030\005 \001(\t" +
        "H\004\210\001\001B\007\n\005_lineB\t\n\007_columnB\013\n\t_end_lineB\r\n" +
        "\013_end_columnB\n\n\010_message\"T\n\010Location\022\022\n\n" +
        "start_line\030\001 \001(\005\022\021\n\tstart_col\030\002 \001(\005\022\020\n\be" +
        "nd_line\030\003 \001(\005\022\017\n\007end_col\030\004 \001(\005\"z\n\tHighli" +
        "ght\0225\n\blocation\030\001 \001(\0132#.sonarjs.analyzep" +
        "roject.v1.Location\0226\n\ttext_type\030\002 \001(\0162#." +
        "sonarjs.analyzeproject.v1.TextType\"\206\001\n\021H" +
        "ighlightedSymbol\0228\n\013declaration\030\001 \001(\0132#." +
        "sonarjs.analyzeproject.v1.Location\0227\n\nre" +
        "ferences\030\002 \003(\0132#.sonarjs.analyzeproject." +
        "v1.Location\"\312\001\n\007Metrics\022\r\n\005ncloc\030\001 \003(\005\022\025" +
        "\n\rcomment_lines\030\002 \003(\005\022\025\n\rnosonar_lines\030\003" +
        " \003(\005\022\030\n\020executable_lines\030\004 \003(\005\022\021\n\tfuncti" +
        "ons\030\005 \001(\005\022\022\n\nstatements\030\006 \001(\005\022\017\n\007classe" +
        "s\030\007 \001(\005\022\022\n\ncomplexity\030\010 \001(\005\022\034\n\024cognitive" +
        "_complexity\030\t \001(\005\"P\n\010CpdToken\0225\n\blocati" +
        "on\030\001 \001(\0132#.sonarjs.analyzeproject.v1.Loc" +
        "ation\022\r\n\005image\030\002 \001(\t\"1\n\023SonarResolveCom" +
        "ment\022\014\n\004line\030\001 \001(\005\022\014\n\004text\030\002 \001(\t\"o\n\023Proj" +
        "ectAnalysisMeta\022\020\n\010warnings\030\001 \003(\t\022F\n\ttel" +
        "emetry\030\002 \001(\01323.sonarjs.analyzeproject.v1" +
        ".ProjectAnalysisTelemetry\"\341\006\n\030ProjectAna" +
        "lysisTelemetry\022\033\n\023typescript_versions\030\001 \003" +
        "(\t\022!\n\031typescript_native_preview\030\002 \001(\010\022b\n" +
        "\020compiler_options\030\003 \003(\0132H.sonarjs.analyz" +
        "eproject.v1.ProjectAnalysisTelemetry.Com" +
        "pilerOptionsEntry\022\034\n\024ecma_script_version" +
        "s\030\004 \003(\t\022M\n\020program_creation\030\005 \001(\01323.sona" +
        "rjs.analyzeproject.v1.ProgramCreationTele" +
        "metry\022\026\n\016esm_file_count\030\006 \001(\005\022\026\n\016cjs_fil" +
        "e_count\030\007 \001(\005\022e\n\022deno_import_counts\030\010 \003(\013" +
        "2I.sonarjs.analyzeproject.v1.ProjectAnaly" +
        "sisTelemetry.DenoImportCountsEntry\022O\n\021gen" +
        "erated_sources\030\t \001(\01324.sonarjs.analyzepr" +
        "oject.v1.GeneratedSourcesTelemetry\022t\n\032pa" +
        "ckage_import_file_counts\030\n \003(\0132P.sonarjs" +
        ".analyzeproject.v1.ProjectAnalysisTelemet" +
        "ry.PackageImportFileCountsEntry\032]\n\024Compi" +
        "lerOptionsEntry\022\013\n\003key\030\001 \001(\t\0224\n\005value\030\002 \001" +
        "(\0132%.sonarjs.analyzeproject.v1.StringList" +
        ":\0028\001\0327\n\025DenoImportCountsEntry\022\013\n\003key\030\001 \001(" +
        "\t\022\r\n\005value\030\002 \001(\005:\0028\001\032>\n\034PackageImportFil" +
        "eCountsEntry\022\013\n\003key\030\001 \001(\t\022\r\n\005value\030\002 \001(\005:" +
        "\0028\001\"P\n\030ProgramCreationTelemetry\022\021\n\tattem" +
        "pted\030\001 \001(\005\022\021\n\tsucceeded\030\002 \001(\005\022\016\n\006failed\030" +
        "\003 \001(\005\"\302\001\n\031GeneratedSourcesTelemetry\022\024\n\ff" +
        "amily_count\030\001 \001(\005\022\033\n\023resolved_file_count" +
        "\030\002 \001(\005\022\031\n\021tagged_file_count\030\003 \001(\005\022K\n\010fami" +
        "lies\030\006 \003(\01329.sonarjs.analyzeproject.v1.Ge" +
        "neratedSourceFamilyTelemetryJ\004\b\004\020\005J\004\b\005\020\006" +
        "\"t\n\036GeneratedSourceFamilyTelemetry\022\016\n\006fa" +
        "mily\030\001 \001(\t\022\033\n\023resolved_file_count\030\002 \001(\005\022\031" +
        "\n\021tagged_file_count\030\003 \001(\005J\004\b\004\020\005J\004\b\005\020\006*\200" +
        "\001\n\023FilesystemCacheMode\022%\n!FILESYSTEM_CACH" +
        "E_MODE_UNSPECIFIED\020\000\022 \n\034FILESYSTEM_CACHE" +
        "_MODE_RECORD\020\001\022 \n\034FILESYSTEM_CACHE_MODE_" +
        "REPLAY\020\002*M\n\010FileType\022\031\n\025FILE_TYPE_UNSPEC" +
        "IFIED\020\000\022\022\n\016FILE_TYPE_MAIN\020\001\022\022\n\016FILE_TYPE" +
        "_TEST\020\002*o\n\nFileStatus\022\033\n\027FILE_STATUS_UNSP" +
        "ECIFIED\020\000\022\024\n\020FILE_STATUS_SAME\020\001\022\027\n\023FILE_" +
        "STATUS_CHANGED\020\002\022\025\n\021FILE_STATUS_ADDED\020\003*j" +
        "\n\014AnalysisMode\022\035\n\031ANALYSIS_MODE_UNSPECIF" +
        "IED\020\000\022\031\n\025ANALYSIS_MODE_DEFAULT\020\001\022 \n\034ANAL" +
        "YSIS_MODE_SKIP_UNCHANGED\020\002*\\\n\014JsTsLangua" +
        "ge\022\036\n\032JS_TS_LANGUAGE_UNSPECIFIED\020\000\022\025\n\021JS" +
        "_TS_LANGUAGE_JS\020\001\022\025\n\021JS_TS_LANGUAGE_TS\020\002*" +
        "\204\001\n\020AnalysisLanguage\022!\n\035ANALYSIS_LANGUAGE" +
        "_UNSPECIFIED\020\000\022\030\n\024ANALYSIS_LANGUAGE_JS\020\001\022" +
        "\030\n\024ANALYSIS_LANGUAGE_TS\020\002\022\031\n\025ANALYSIS_LAN" +
        "GUAGE_CSS\020\003*\257\001\n\020ParsingErrorCode\022\"\n\036PARS" +
        "ING_ERROR_CODE_UNSPECIFIED\020\000\022\036\n\032PARSING_" +
        "ERROR_CODE_PARSING\020\001\022)\n%PARSING_ERROR_CO" +
        "DE_FAILING_TYPESCRIPT\020\002\022,\n(PARSING_ERROR" +
        "_CODE_LINTER_INITIALIZATION\020\003*\243\001\n\010TextTy" +
        "pe\022\031\n\025TEXT_TYPE_UNSPECIFIED\020\000\022\026\n\022TEXT_TY" +
        "PE_CONSTANT\020\001\022\025\n\021TEXT_TYPE_COMMENT\020\002\022 \n\034" +
        "TEXT_TYPE_STRUCTURED_COMMENT\020\003\022\025\n\021TEXT_TY" +
        "PE_KEYWORD\020\004\022\024\n\020TEXT_TYPE_STRING\020\0052\356\003\n\025A" +
        "nalyzeProjectService\022}\n\016AnalyzeProject\0220." +
        "sonarjs.analyzeproject.v1.AnalyzeProjectR" +
        "equest\0327.sonarjs.analyzeproject.v1.Analyz" +
        "eProjectStreamResponse0\001\022\177\n\023AnalyzeProje" +
        "ctUnary\0220.sonarjs.analyzeproject.v1.Anal" +
        "yzeProjectRequest\0326.sonarjs.analyzeproje" +
        "ct.v1.AnalyzeProjectUnaryResponse\022u\n\016Can" +
        "celAnalysis\0220.sonarjs.analyzeproject.v1.C" +
        "ancelAnalysisRequest\0321.sonarjs.analyzepro" +
        "ject.v1.CancelAnalysisResponse\022^\n\005Lease\022" +
        "\'.sonarjs.analyzeproject.v1.LeaseRequest\032" +
        "(.sonarjs.analyzeproject.v1.LeaseResponse" +
        "(\0010\001BI\n0org.sonar.plugins.javascript.anal" +
        "yzeproject.grpcB\023AnalyzeProjectProtoP\001b\006p" +
        "roto3"
    };
    // internalBuildGeneratedFileFrom parses the data and links it to the descriptors of its
    // imports, here the Empty and Struct well-known files, so references into those files resolve
    // to the shared library descriptors. If a needed dependency is missing from this array,
    // resolution throws. That aborts class initialization with ExceptionInInitializerError, and
    // every later attempt to use the class then throws NoClassDefFoundError.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.google.protobuf.EmptyProto.getDescriptor(),
          com.google.protobuf.StructProto.getDescriptor(),
        });
    // getMessageType takes the zero-based position of a top-level message in the parsed file, so
    // index 0 is the first message declared. The index must match the message named by the field
    // it is stored in. Otherwise every lookup through that field describes the wrong message, and
    // reflection reads the wrong fields without any error.
    internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectRequest_descriptor =
      getDescriptor().getMessageType(0);
    // The library pairs the camel-case names with the descriptor's fields by position. The list
    // must therefore follow the descriptor's field order, and each name must match accessor
    // methods on the message and builder, for example Configuration with getConfiguration and
    // setConfiguration. A reordered list binds accessors to the wrong fields. A list shorter than
    // the field count fails with an index error when the table is built.
    internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectRequest_descriptor,
        new java.lang.String[] { "Configuration", "Files", "Rules", "CssRules", "Bundles", "RulesWorkdir", "FilesystemCache", });
    // getNestedType(0) counts only the types nested inside the request message, so it returns the
    // first of them. Files is a map, and map entries always have exactly two fields, key and
    // value. That is why this table lists just Key and Value.
    internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectRequest_FilesEntry_descriptor =
      internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectRequest_descriptor.getNestedType(0);
    internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectRequest_FilesEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectRequest_FilesEntry_descriptor,
        new java.lang.String[] { "Key", "Value", });
    // Index 1 is the second top-level message. Each later lookup moves forward by one in
    // declaration order, up to 30. Inserting a message in the middle of the schema therefore
    // shifts the index of every message after it.
    internal_static_sonarjs_analyzeproject_v1_FilesystemCache_descriptor =
      getDescriptor().getMessageType(1);
    internal_static_sonarjs_analyzeproject_v1_FilesystemCache_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_FilesystemCache_descriptor,
        new java.lang.String[] { "ArchivePath", "AnalysisMetadataPath", "Mode", "FallbackBaseDir", "ContextMetadata", });
    internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectStreamResponse_descriptor =
      getDescriptor().getMessageType(2);
    // Names past the descriptor's field count are read as oneof names rather than field names. So
    // a list can hold more entries than the message has fields, and those extra entries must come
    // after all field names.
    internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectStreamResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectStreamResponse_descriptor,
        new java.lang.String[] { "FileResult", "Meta", "Cancelled", "Message", });
    // The unary response is index 3. Its table pairs Files, a map backed by the entry type fetched
    // next, with Meta.
    internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectUnaryResponse_descriptor =
      getDescriptor().getMessageType(3);
    internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectUnaryResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectUnaryResponse_descriptor,
        new java.lang.String[] { "Files", "Meta", });
    // Same nested-type rule as for the request: index 0 here is the first type nested in the unary
    // response, which backs its Files map.
    internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectUnaryResponse_FilesEntry_descriptor =
      internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectUnaryResponse_descriptor.getNestedType(0);
    internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectUnaryResponse_FilesEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectUnaryResponse_FilesEntry_descriptor,
        new java.lang.String[] { "Key", "Value", });
    // Index 4 describes a message with no fields, so its table gets an empty name array. The array
    // has to stay empty as long as the descriptor has no fields; adding a field to the message
    // without adding a name would fail when the table is built.
    internal_static_sonarjs_analyzeproject_v1_CancelAnalysisRequest_descriptor =
      getDescriptor().getMessageType(4);
    internal_static_sonarjs_analyzeproject_v1_CancelAnalysisRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_CancelAnalysisRequest_descriptor,
        new java.lang.String[] {});
    // Index 5 has a single named field, Cancelled, so its table has one accessor.
    internal_static_sonarjs_analyzeproject_v1_CancelAnalysisResponse_descriptor =
      getDescriptor().getMessageType(5);
    internal_static_sonarjs_analyzeproject_v1_CancelAnalysisResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_CancelAnalysisResponse_descriptor,
        new java.lang.String[] { "Cancelled", });
    // Indices 6 and 7 are the two lease messages. Both have no fields, so both use empty name
    // arrays like index 4.
    internal_static_sonarjs_analyzeproject_v1_LeaseRequest_descriptor =
      getDescriptor().getMessageType(6);
    internal_static_sonarjs_analyzeproject_v1_LeaseRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_LeaseRequest_descriptor,
        new java.lang.String[] {});
    internal_static_sonarjs_analyzeproject_v1_LeaseResponse_descriptor =
      getDescriptor().getMessageType(7);
    internal_static_sonarjs_analyzeproject_v1_LeaseResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_LeaseResponse_descriptor,
        new java.lang.String[] {});
    // Index 8 is the configuration message. All 31 of its fields are covered by the next table, so
    // the index and the name list both depend on the same declaration order.
    internal_static_sonarjs_analyzeproject_v1_ProjectConfiguration_descriptor =
      getDescriptor().getMessageType(8);
    // There are 31 names, from BaseDir through DetectGeneratedCode. A field added to the message
    // needs its camel-case name inserted at the field's own position in the descriptor. Appending
    // the name at the end only works if the field is also last in the descriptor.
    internal_static_sonarjs_analyzeproject_v1_ProjectConfiguration_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_ProjectConfiguration_descriptor,
        new java.lang.String[] { "BaseDir", "Sonarlint", "FsEvents", "AllowTsParserJsFiles", "AnalysisMode", "SkipAst", "IgnoreHeaderComments", "MaxFileSize", "Environments", "Globals", "TsSuffixes", "JsSuffixes", "CssSuffixes", "HtmlSuffixes", "YamlSuffixes", "CssAdditionalSuffixes", "TsConfigPaths", "JsTsExclusions", "Sources", "Inclusions", "Exclusions", "Tests", "TestInclusions", "TestExclusions", "DetectBundles", "CanAccessFileSystem", "CreateTsProgramForOrphanFiles", "DisableTypeChecking", "SkipNodeModuleLookupOutsideBaseDir", "EcmaScriptVersion", "DetectGeneratedCode", });
    // Index 9 is a wrapper with one repeated field, Values. Many configuration fields reuse this
    // type, but it still has a single descriptor and table.
    internal_static_sonarjs_analyzeproject_v1_StringList_descriptor =
      getDescriptor().getMessageType(9);
    internal_static_sonarjs_analyzeproject_v1_StringList_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_StringList_descriptor,
        new java.lang.String[] { "Values", });
    // Index 10 holds the per-file input: content, type and status, in that order in both the
    // descriptor and the name list.
    internal_static_sonarjs_analyzeproject_v1_ProjectFileInput_descriptor =
      getDescriptor().getMessageType(10);
    internal_static_sonarjs_analyzeproject_v1_ProjectFileInput_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_ProjectFileInput_descriptor,
        new java.lang.String[] { "FileContent", "FileType", "FileStatus", });
    // Index 11 has six names. FileTypeTargets, AnalysisModes and BlacklistedExtensions are reached
    // through the same get and set lookup as single-valued fields; the descriptor, not the name,
    // tells the table which fields are repeated.
    internal_static_sonarjs_analyzeproject_v1_JsTsRule_descriptor =
      getDescriptor().getMessageType(11);
    internal_static_sonarjs_analyzeproject_v1_JsTsRule_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_JsTsRule_descriptor,
        new java.lang.String[] { "Key", "Configurations", "FileTypeTargets", "Language", "AnalysisModes", "BlacklistedExtensions", });
    internal_static_sonarjs_analyzeproject_v1_CssRule_descriptor =
      getDescriptor().getMessageType(12);
    internal_static_sonarjs_analyzeproject_v1_CssRule_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_CssRule_descriptor,
        new java.lang.String[] { "Key", "Configurations", });
    // Index 13, the per-file message, pairs FilePath with Result, whose type is the message at
    // index 14.
    internal_static_sonarjs_analyzeproject_v1_FileResultMessage_descriptor =
      getDescriptor().getMessageType(13);
    internal_static_sonarjs_analyzeproject_v1_FileResultMessage_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_FileResultMessage_descriptor,
        new java.lang.String[] { "FilePath", "Result", });
    // Index 14 lists ten names, from ParsingErrors through SuppressedIssues. Issues and
    // SuppressedIssues are separate entries, so each keeps its own position and accessors even
    // though they share a message type.
    internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisFileResult_descriptor =
      getDescriptor().getMessageType(14);
    internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisFileResult_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisFileResult_descriptor,
        new java.lang.String[] { "ParsingErrors", "Issues", "Highlights", "HighlightedSymbols", "Metrics", "CpdTokens", "Ast", "Error", "SonarResolveComments", "SuppressedIssues", });
    // Index 15 has five names. Line and Column come before Code and Language, following the
    // descriptor's order.
    internal_static_sonarjs_analyzeproject_v1_ParsingError_descriptor =
      getDescriptor().getMessageType(15);
    internal_static_sonarjs_analyzeproject_v1_ParsingError_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_ParsingError_descriptor,
        new java.lang.String[] { "Message", "Line", "Column", "Code", "Language", });
    internal_static_sonarjs_analyzeproject_v1_Issue_descriptor =
      getDescriptor().getMessageType(16);
    // Index 16 has thirteen names, the second longest list. Its last name, ResolutionComment, must
    // stay last as long as the field is last in the descriptor.
    internal_static_sonarjs_analyzeproject_v1_Issue_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_Issue_descriptor,
        new java.lang.String[] { "Line", "Column", "EndLine", "EndColumn", "Message", "RuleId", "Language", "SecondaryLocations", "Cost", "QuickFixes", "RuleEslintKeys", "FilePath", "ResolutionComment", });
    internal_static_sonarjs_analyzeproject_v1_QuickFix_descriptor =
      getDescriptor().getMessageType(17);
    internal_static_sonarjs_analyzeproject_v1_QuickFix_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_QuickFix_descriptor,
        new java.lang.String[] { "Message", "Edits", });
    internal_static_sonarjs_analyzeproject_v1_QuickFixEdit_descriptor =
      getDescriptor().getMessageType(18);
    internal_static_sonarjs_analyzeproject_v1_QuickFixEdit_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_QuickFixEdit_descriptor,
        new java.lang.String[] { "Text", "Loc", });
    internal_static_sonarjs_analyzeproject_v1_IssueLocation_descriptor =
      getDescriptor().getMessageType(19);
    internal_static_sonarjs_analyzeproject_v1_IssueLocation_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_IssueLocation_descriptor,
        new java.lang.String[] { "Line", "Column", "EndLine", "EndColumn", "Message", });
    // Index 20 is a different type from IssueLocation at index 19, even though both describe
    // positions. Its names are StartLine, StartCol, EndLine and EndCol rather than Line, Column,
    // EndLine and EndColumn, so the two tables cannot be swapped.
    internal_static_sonarjs_analyzeproject_v1_Location_descriptor =
      getDescriptor().getMessageType(20);
    internal_static_sonarjs_analyzeproject_v1_Location_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_Location_descriptor,
        new java.lang.String[] { "StartLine", "StartCol", "EndLine", "EndCol", });
    internal_static_sonarjs_analyzeproject_v1_Highlight_descriptor =
      getDescriptor().getMessageType(21);
    internal_static_sonarjs_analyzeproject_v1_Highlight_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_Highlight_descriptor,
        new java.lang.String[] { "Location", "TextType", });
    internal_static_sonarjs_analyzeproject_v1_HighlightedSymbol_descriptor =
      getDescriptor().getMessageType(22);
    internal_static_sonarjs_analyzeproject_v1_HighlightedSymbol_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_HighlightedSymbol_descriptor,
        new java.lang.String[] { "Declaration", "References", });
    internal_static_sonarjs_analyzeproject_v1_Metrics_descriptor =
      getDescriptor().getMessageType(23);
    internal_static_sonarjs_analyzeproject_v1_Metrics_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_Metrics_descriptor,
        new java.lang.String[] { "Ncloc", "CommentLines", "NosonarLines", "ExecutableLines", "Functions", "Statements", "Classes", "Complexity", "CognitiveComplexity", });
    internal_static_sonarjs_analyzeproject_v1_CpdToken_descriptor =
      getDescriptor().getMessageType(24);
    internal_static_sonarjs_analyzeproject_v1_CpdToken_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_CpdToken_descriptor,
        new java.lang.String[] { "Location", "Image", });
    internal_static_sonarjs_analyzeproject_v1_SonarResolveComment_descriptor =
      getDescriptor().getMessageType(25);
    internal_static_sonarjs_analyzeproject_v1_SonarResolveComment_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_SonarResolveComment_descriptor,
        new java.lang.String[] { "Line", "Text", });
    // Index 26 pairs Warnings with Telemetry, whose type is the message looked up next at index
    // 27.
    internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisMeta_descriptor =
      getDescriptor().getMessageType(26);
    internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisMeta_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisMeta_descriptor,
        new java.lang.String[] { "Warnings", "Telemetry", });
    // Index 27 is the telemetry message. Its three map-entry types are resolved from this
    // descriptor right after its table is built.
    internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_descriptor =
      getDescriptor().getMessageType(27);
    // Ten names. CompilerOptions, DenoImportCounts and PackageImportFileCounts are map fields, and
    // each is backed by one of the entry types resolved below.
    internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_descriptor,
        new java.lang.String[] { "TypescriptVersions", "TypescriptNativePreview", "CompilerOptions", "EcmaScriptVersions", "ProgramCreation", "EsmFileCount", "CjsFileCount", "DenoImportCounts", "GeneratedSources", "PackageImportFileCounts", });
    // Nested index 0 counts within telemetry. The entries are ordered CompilerOptions at 0,
    // DenoImportCounts at 1 and PackageImportFileCounts at 2, so swapping two of these indices
    // would attach each map's reflection to the other's key and value types.
    internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_CompilerOptionsEntry_descriptor =
      internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_descriptor.getNestedType(0);
    internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_CompilerOptionsEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_CompilerOptionsEntry_descriptor,
        new java.lang.String[] { "Key", "Value", });
    // Nested index 1 picks the second entry type inside telemetry, the one behind the
    // DenoImportCounts map.
    internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_DenoImportCountsEntry_descriptor =
      internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_descriptor.getNestedType(1);
    internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_DenoImportCountsEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_DenoImportCountsEntry_descriptor,
        new java.lang.String[] { "Key", "Value", });
    // Nested index 2 picks the third and last entry type inside telemetry.
    internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_PackageImportFileCountsEntry_descriptor =
      internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_descriptor.getNestedType(2);
    internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_PackageImportFileCountsEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_PackageImportFileCountsEntry_descriptor,
        new java.lang.String[] { "Key", "Value", });
    // Numbering resumes at 28 right after telemetry's 27, because the three nested entries above
    // did not use top-level indices.
    internal_static_sonarjs_analyzeproject_v1_ProgramCreationTelemetry_descriptor =
      getDescriptor().getMessageType(28);
    internal_static_sonarjs_analyzeproject_v1_ProgramCreationTelemetry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_ProgramCreationTelemetry_descriptor,
        new java.lang.String[] { "Attempted", "Succeeded", "Failed", });
    // Index 29 has four names, and Families holds repeated values of the message type at index 30.
    internal_static_sonarjs_analyzeproject_v1_GeneratedSourcesTelemetry_descriptor =
      getDescriptor().getMessageType(29);
    internal_static_sonarjs_analyzeproject_v1_GeneratedSourcesTelemetry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_GeneratedSourcesTelemetry_descriptor,
        new java.lang.String[] { "FamilyCount", "ResolvedFileCount", "TaggedFileCount", "Families", });
    // Index 30 is the last top-level message, so the file declares 31 top-level messages in total,
    // indices 0 through 30.
    internal_static_sonarjs_analyzeproject_v1_GeneratedSourceFamilyTelemetry_descriptor =
      getDescriptor().getMessageType(30);
    internal_static_sonarjs_analyzeproject_v1_GeneratedSourceFamilyTelemetry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_GeneratedSourceFamilyTelemetry_descriptor,
        new java.lang.String[] { "Family", "ResolvedFileCount", "TaggedFileCount", });
    // Resolves the feature settings of the file and of every descriptor in it, then makes them
    // immutable. It runs only after every descriptor and table is in place, so later reads through
    // any of them see the resolved values.
    descriptor.resolveAllFeaturesImmutable();
    // Calling getDescriptor on each imported file forces that class to finish initializing. The
    // returned values are discarded; the calls are kept only for that side effect. StructProto on
    // the next line is handled the same way.
    com.google.protobuf.EmptyProto.getDescriptor();
    com.google.protobuf.StructProto.getDescriptor();
  }
}
