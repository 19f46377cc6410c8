/*
 * Builds and holds the schema for the analyze-project messages and service. A static initializer
 * first checks that the protobuf runtime on the classpath is compatible. It then parses an
 * embedded serialized schema into a FileDescriptor linked to the Empty and Struct descriptors it
 * depends on. Finally it looks up each message type by position and pairs it with a reflection
 * accessor table. All state is static and final and is set once during class initialization, so
 * touching getDescriptor or any package-private handle first runs the whole block. The positions
 * passed to getMessageType and the property name arrays must stay in step with the embedded
 * schema.
 */
package org.sonar.plugins.javascript.analyzeproject.grpc;

import com.google.protobuf.Descriptors;
import com.google.protobuf.EmptyProto;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedFile;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.StructProto;

/**
 * Final and built only from static members, with the private constructor below blocking instances;
 * it acts purely as a holder for descriptor handles that other classes in the same package can
 * read directly.
 */
public final class AnalyzeProjectProto extends GeneratedFile {
  private AnalyzeProjectProto() {}
  /**
   * No-op: the body is empty, so the registry passed in is left unchanged and is never
   * dereferenced, and even a null argument returns without error.
   */
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }

  /**
   * Accepts the full registry type and forwards it, so both overloads end in the same empty body
   * and callers holding either registry type can make the same call.
   */
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
    // The cast is what selects the lite overload; without it, overload resolution would pick this
    // same method and it would recurse until the stack overflowed. ExtensionRegistry is a subtype
    // of ExtensionRegistryLite, so the cast cannot throw, and a null registry is passed through as
    // null.
    registerAllExtensions(
        (ExtensionRegistryLite) registry);
  }

  /**
   * Handle for the top-level request message at position 0. Its accessor table below lists seven
   * properties: configuration, files, rules, CSS rules, bundles, a rules working directory and
   * filesystem cache settings.
   */
  static final Descriptors.Descriptor
    internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectRequest_descriptor;
  /**
   * Each FieldAccessorTable pairs one descriptor with the CamelCase property names that reflection
   * later turns into accessor lookups. For example, "Configuration" is matched with
   * getConfiguration. There is one table field for every descriptor field in this class.
   */
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectRequest_fieldAccessorTable;
  /**
   * Nested entry type under the request, with Key and Value properties. It is reached through
   * getNestedType on its parent descriptor, not by a top-level position, so it does not shift the
   * numbering of top-level messages.
   */
  static final Descriptors.Descriptor
    internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectRequest_FilesEntry_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectRequest_FilesEntry_fieldAccessorTable;
  /**
   * Cache settings message at top-level position 1, with archive path, analysis metadata path,
   * mode, fallback base directory and context metadata properties.
   */
  static final Descriptors.Descriptor
    internal_static_sonarjs_analyzeproject_v1_FilesystemCache_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_sonarjs_analyzeproject_v1_FilesystemCache_fieldAccessorTable;
  /**
   * Streamed reply message at position 2. Its table names three properties, file result, meta and
   * cancelled, plus a fourth name, Message, which is a oneof rather than a field.
   */
  static final Descriptors.Descriptor
    internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectStreamResponse_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectStreamResponse_fieldAccessorTable;
  /**
   * Unary reply message at position 3. It holds a files collection and a meta property, while the
   * streamed reply holds a single file result per message.
   */
  static final Descriptors.Descriptor
    internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectUnaryResponse_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectUnaryResponse_fieldAccessorTable;
  /**
   * Key/Value entry nested inside the unary reply, at nested index 0 of that parent. It is
   * independent of the request's entry type even though both are named FilesEntry.
   */
  static final Descriptors.Descriptor
    internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectUnaryResponse_FilesEntry_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectUnaryResponse_FilesEntry_fieldAccessorTable;
  /**
   * Cancel request at position 4. Its accessor table has an empty name list, so the message
   * carries no properties at all.
   */
  static final Descriptors.Descriptor
    internal_static_sonarjs_analyzeproject_v1_CancelAnalysisRequest_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_sonarjs_analyzeproject_v1_CancelAnalysisRequest_fieldAccessorTable;
  /**
   * Cancel response at position 5, with a single Cancelled property.
   */
  static final Descriptors.Descriptor
    internal_static_sonarjs_analyzeproject_v1_CancelAnalysisResponse_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_sonarjs_analyzeproject_v1_CancelAnalysisResponse_fieldAccessorTable;
  /**
   * Lease request and response (positions 6 and 7) both get empty name lists, so neither carries
   * data beyond its type.
   */
  static final Descriptors.Descriptor
    internal_static_sonarjs_analyzeproject_v1_LeaseRequest_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_sonarjs_analyzeproject_v1_LeaseRequest_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_sonarjs_analyzeproject_v1_LeaseResponse_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_sonarjs_analyzeproject_v1_LeaseResponse_fieldAccessorTable;
  /**
   * Project settings message at position 8, and the largest table here, with 31 properties. They
   * cover the base directory, suffix lists, tsconfig paths, source, test, inclusion and exclusion
   * patterns, and a series of on/off switches.
   */
  static final Descriptors.Descriptor
    internal_static_sonarjs_analyzeproject_v1_ProjectConfiguration_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_sonarjs_analyzeproject_v1_ProjectConfiguration_fieldAccessorTable;
  /**
   * Wrapper message at position 9 with a single Values property.
   */
  static final Descriptors.Descriptor
    internal_static_sonarjs_analyzeproject_v1_StringList_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_sonarjs_analyzeproject_v1_StringList_fieldAccessorTable;
  /**
   * Per-file input at position 10, with content, file type, file status and skip-analysis
   * properties.
   */
  static final Descriptors.Descriptor
    internal_static_sonarjs_analyzeproject_v1_ProjectFileInput_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_sonarjs_analyzeproject_v1_ProjectFileInput_fieldAccessorTable;
  /**
   * JS/TS rule at position 11. Besides a key and configurations, it has file-type targets,
   * language, analysis modes and blacklisted extensions; the CSS rule at position 12 stops after
   * key and configurations.
   */
  static final Descriptors.Descriptor
    internal_static_sonarjs_analyzeproject_v1_JsTsRule_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_sonarjs_analyzeproject_v1_JsTsRule_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_sonarjs_analyzeproject_v1_CssRule_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_sonarjs_analyzeproject_v1_CssRule_fieldAccessorTable;
  /**
   * Position 13 pairs a file path with a result message. The result itself is the separate type at
   * position 14, so the same result type can be reused without the path, as in the unary reply's
   * entries.
   */
  static final Descriptors.Descriptor
    internal_static_sonarjs_analyzeproject_v1_FileResultMessage_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_sonarjs_analyzeproject_v1_FileResultMessage_fieldAccessorTable;
  /**
   * Per-file result with ten properties: parsing errors, issues, highlights, highlighted symbols,
   * metrics, CPD tokens, AST, error, resolve comments and suppressed issues.
   */
  static final Descriptors.Descriptor
    internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisFileResult_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisFileResult_fieldAccessorTable;
  /**
   * Parsing error at position 15, with message, line, column, code and language properties.
   */
  static final Descriptors.Descriptor
    internal_static_sonarjs_analyzeproject_v1_ParsingError_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_sonarjs_analyzeproject_v1_ParsingError_fieldAccessorTable;
  /**
   * Issue at position 16, with thirteen properties. These include start and end positions, rule
   * id, language, secondary locations, cost, quick fixes, ESLint keys, file path and resolution
   * comment.
   */
  static final Descriptors.Descriptor
    internal_static_sonarjs_analyzeproject_v1_Issue_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_sonarjs_analyzeproject_v1_Issue_fieldAccessorTable;
  /**
   * A quick fix (position 17) holds a message and a list of edits. Each edit (position 18) holds
   * replacement text and a Loc property.
   */
  static final Descriptors.Descriptor
    internal_static_sonarjs_analyzeproject_v1_QuickFix_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_sonarjs_analyzeproject_v1_QuickFix_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_sonarjs_analyzeproject_v1_QuickFixEdit_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_sonarjs_analyzeproject_v1_QuickFixEdit_fieldAccessorTable;
  /**
   * Issue location at position 19 uses Line, Column, EndLine, EndColumn and Message names. The
   * plain location at position 20 uses StartLine, StartCol, EndLine and EndCol, so the two types
   * are not interchangeable even though both describe text ranges.
   */
  static final Descriptors.Descriptor
    internal_static_sonarjs_analyzeproject_v1_IssueLocation_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_sonarjs_analyzeproject_v1_IssueLocation_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_sonarjs_analyzeproject_v1_Location_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_sonarjs_analyzeproject_v1_Location_fieldAccessorTable;
  /**
   * Highlight (position 21) pairs a location with a text type. A highlighted symbol (position 22)
   * pairs one declaration with a list of references.
   */
  static final Descriptors.Descriptor
    internal_static_sonarjs_analyzeproject_v1_Highlight_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_sonarjs_analyzeproject_v1_Highlight_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_sonarjs_analyzeproject_v1_HighlightedSymbol_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_sonarjs_analyzeproject_v1_HighlightedSymbol_fieldAccessorTable;
  /**
   * Metrics at position 23, with nine properties, from Ncloc through CognitiveComplexity.
   */
  static final Descriptors.Descriptor
    internal_static_sonarjs_analyzeproject_v1_Metrics_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_sonarjs_analyzeproject_v1_Metrics_fieldAccessorTable;
  /**
   * CPD token at position 24, a location plus an Image string; the resolve comment at position 25
   * holds a line and text.
   */
  static final Descriptors.Descriptor
    internal_static_sonarjs_analyzeproject_v1_CpdToken_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_sonarjs_analyzeproject_v1_CpdToken_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_sonarjs_analyzeproject_v1_SonarResolveComment_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_sonarjs_analyzeproject_v1_SonarResolveComment_fieldAccessorTable;
  /**
   * Run-level metadata at position 26: warnings, a telemetry message and a ContextRecorded flag.
   */
  static final Descriptors.Descriptor
    internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisMeta_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisMeta_fieldAccessorTable;
  /**
   * Telemetry at position 27, with ten properties. Three of them use the nested entry types
   * declared right after it, at nested indexes 0, 1 and 2.
   */
  static final Descriptors.Descriptor
    internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_fieldAccessorTable;
  /**
   * Nested entry types for compiler options, Deno import counts and package import file counts,
   * each with Key and Value properties and each looked up through the telemetry descriptor.
   */
  static final Descriptors.Descriptor
    internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_CompilerOptionsEntry_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_CompilerOptionsEntry_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_DenoImportCountsEntry_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_DenoImportCountsEntry_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_PackageImportFileCountsEntry_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_PackageImportFileCountsEntry_fieldAccessorTable;
  /**
   * Program creation counts at position 28: attempted, succeeded and failed.
   */
  static final Descriptors.Descriptor
    internal_static_sonarjs_analyzeproject_v1_ProgramCreationTelemetry_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_sonarjs_analyzeproject_v1_ProgramCreationTelemetry_fieldAccessorTable;
  /**
   * Generated-sources summary at position 29, with family count, resolved and tagged file counts,
   * and a Families list. The per-family type at position 30 repeats the two file counts under a
   * Family name.
   */
  static final Descriptors.Descriptor
    internal_static_sonarjs_analyzeproject_v1_GeneratedSourcesTelemetry_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_sonarjs_analyzeproject_v1_GeneratedSourcesTelemetry_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_sonarjs_analyzeproject_v1_GeneratedSourceFamilyTelemetry_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_sonarjs_analyzeproject_v1_GeneratedSourceFamilyTelemetry_fieldAccessorTable;

  /**
   * Returns the file descriptor assigned in the static block. Java class initialization completes
   * before any static method runs, so every caller, from any thread, sees the finished, non-null
   * descriptor. If the static block threw, the class fails to initialize and this method cannot be
   * reached.
   */
  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Assigned exactly once, by the parse step in the static block, and exposed only through
   * getDescriptor.
   */
  private static final Descriptors.FileDescriptor
      descriptor;
  static {
    // Runs before anything else, so an incompatible protobuf runtime fails class loading before
    // any bytes are parsed. The check throws, which the JVM surfaces as an initialization error,
    // leaving every handle in this class unusable. The three numbers are the major, minor and
    // patch version this class expects.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      4,
      36,
      2,
      "",
      "AnalyzeProjectProto");
    // Holds the entire schema in serialized form. Each character stands for one byte, written with
    // octal escapes where not printable, and the library converts it back to bytes when building
    // the descriptor. It cannot safely be edited by hand: the message order, nesting and field
    // order inside it must match the index lookups and name arrays that follow.
    String[] descriptorData = {
      "\n$grpc/src/proto/analyze-project.proto\022\031s" +
      "onarjs.analyzeproject.v1\032\033google/protobu" +
      "f/empty.proto\032\034google/protobuf/struct.pr" +
      "oto\"\366\003\n\025AnalyzeProjectRequest\022F\n\rconfigu" +
      "ration\030\001 \001(\0132/.sonarjs.analyzeproject.v1" +
      ".ProjectConfiguration\022J\n\005files\030\002 \003(\0132;.s" +
      "onarjs.analyzeproject.v1.AnalyzeProjectRe" +
      "quest.FilesEntry\0222\n\005rules\030\003 \003(\0132#.sonarj" +
      "s.analyzeproject.v1.JsTsRule\0225\n\tcss_rule" +
      "s\030\004 \003(\0132\".sonarjs.analyzeproject.v1.CssR" +
      "ule\022\017\n\007bundles\030\005 \003(\t\022\032\n\rrules_workdir\030\006 " +
      "\001(\tH\000\210\001\001\022D\n\020filesystem_cache\030\007 \001(\0132*.so" +
      "narjs.analyzeproject.v1.FilesystemCache\032Y" +
      "\n\nFilesEntry\022\013\n\003key\030\001 \001(\t\022:\n\005value\030\002 \001(\0132" +
      "+.sonarjs.analyzeproject.v1.ProjectFileIn" +
      "put:\0028\001B\020\n\016_rules_workdir\"\260\003\n\017Filesystem" +
      "Cache\022\024\n\farchive_path\030\001 \001(\t\022#\n\026analysis_m" +
      "etadata_path\030\002 \001(\tH\000\210\001\001\022<\n\004mode\030\003 \001(\0162.." +
      "sonarjs.analyzeproject.v1.FilesystemCache" +
      "Mode\022\036\n\021fallback_base_dir\030\004 \001(\tH\001\210\001\001\022\035\n\020" +
      "context_metadata\030\005 \001(\tH\002\210\001\001B\031\n\027_analysis" +
      "_metadata_pathB\024\n\022_fallback_base_dirB\023\n\021_" +
      "context_metadataJ\004\010\006\020\007J\004\010\007\020\010J\004\010\010\020\tJ\004\010\t\020\n" +
      "J\004\010\n\020\013R\025baseline_archive_pathR\037baseline_a" +
      "nalysis_metadata_pathR\031baseline_context_m" +
      "etadataR\026snapshot_manifest_pathR\026baseline" +
      "_manifest_path\"\333\001\n\034AnalyzeProjectStreamRe" +
      "sponse\022C\n\013file_result\030\001 \001(\0132,.sonarjs.ana" +
      "lyzeproject.v1.FileResultMessageH\000\022>\n\004met" +
      "a\030\002 \001(\0132..sonarjs.analyzeproject.v1.Proje" +
      "ctAnalysisMetaH\000\022+\n\tcancelled\030\003 \001(\0132\026.go" +
      "ogle.protobuf.EmptyH\000B\t\n\007message\"\221\002\n\033Ana" +
      "lyzeProjectUnaryResponse\022P\n\005files\030\001 \003(\0132A" +
      ".sonarjs.analyzeproject.v1.AnalyzeProject" +
      "UnaryResponse.FilesEntry\022<\n\004meta\030\002 \001(\0132." +
      ".sonarjs.analyzeproject.v1.ProjectAnalysi" +
      "sMeta\032b\n\nFilesEntry\022\013\n\003key\030\001 \001(\t\022C\n\005value" +
      "\030\002 \001(\01324.sonarjs.analyzeproject.v1.Projec" +
      "tAnalysisFileResult:\0028\001\"\027\n\025CancelAnalysis" +
      "Request\"+\n\026CancelAnalysisResponse\022\021\n\tcan" +
      "celled\030\001 \001(\010\"\016\n\014LeaseRequest\"\017\n\rLeaseRes" +
      "ponse\"\233\014\n\024ProjectConfiguration\022\020\n\010base_d" +
      "ir\030\001 \001(\t\022\026\n\tsonarlint\030\002 \001(\010H\000\210\001\001\022\021\n\tfs_e" +
      "vents\030\003 \003(\t\022%\n\030allow_ts_parser_js_files\030\004" +
      " \001(\010H\001\210\001\001\022>\n\ranalysis_mode\030\005 \001(\0162\'.sonar" +
      "js.analyzeproject.v1.AnalysisMode\022\025\n\010skip" +
      "_ast\030\006 \001(\010H\002\210\001\001\022#\n\026ignore_header_comment" +
      "s\030\007 \001(\010H\003\210\001\001\022\032\n\rmax_file_size\030\010 \001(\003H\004\210\001\001" +
      "\022;\n\014environments\030\t \001(\0132%.sonarjs.analyzep" +
      "roject.v1.StringList\0226\n\007globals\030\n \001(\0132%.s" +
      "onarjs.analyzeproject.v1.StringList\022:\n\013t" +
      "s_suffixes\030\013 \001(\0132%.sonarjs.analyzeprojec" +
      "t.v1.StringList\022:\n\013js_suffixes\030\014 \001(\0132%.s" +
      "onarjs.analyzeproject.v1.StringList\022;\n\014c" +
      "ss_suffixes\030\r \001(\0132%.sonarjs.analyzeproje" +
      "ct.v1.StringList\022<\n\rhtml_suffixes\030\016 \001(\0132" +
      "%.sonarjs.analyzeproject.v1.StringList\022<\n" +
      "\ryaml_suffixes\030\017 \001(\0132%.sonarjs.analyzepr" +
      "oject.v1.StringList\022F\n\027css_additional_suf" +
      "fixes\030\020 \001(\0132%.sonarjs.analyzeproject.v1." +
      "StringList\022\027\n\017ts_config_paths\030\021 \003(\t\022?\n\020j" +
      "s_ts_exclusions\030\022 \001(\0132%.sonarjs.analyzep" +
      "roject.v1.StringList\022\017\n\007sources\030\023 \003(\t\022\022\n" +
      "\ninclusions\030\024 \003(\t\022\022\n\nexclusions\030\025 \003(\t\022\r\n" +
      "\005tests\030\026 \003(\t\022\027\n\017test_inclusions\030\027 \003(\t\022\027\n" +
      "\017test_exclusions\030\030 \003(\t\022\033\n\016detect_bundles" +
      "\030\031 \001(\010H\005\210\001\001\022#\n\026can_access_file_system\030\032 \001" +
      "(\010H\006\210\001\001\022/\n\"create_ts_program_for_orphan_" +
      "files\030\033 \001(\010H\007\210\001\001\022\"\n\025disable_type_checkin" +
      "g\030\034 \001(\010H\010\210\001\001\0225\n(skip_node_module_lookup_" +
      "outside_base_dir\030\035 \001(\010H\t\210\001\001\022 \n\023ecma_scri" +
      "pt_version\030\036 \001(\tH\n\210\001\001\022\"\n\025detect_generate" +
      "d_code\030\" \001(\010H\013\210\001\001B\014\n\n_sonarlintB\033\n\031_allow" +
      "_ts_parser_js_filesB\013\n\t_skip_astB\031\n\027_ign" +
      "ore_header_commentsB\020\n\016_max_file_sizeB\021\n" +
      "\017_detect_bundlesB\031\n\027_can_access_file_syst" +
      "emB%\n#_create_ts_program_for_orphan_files" +
      "B\030\n\026_disable_type_checkingB+\n)_skip_node_" +
      "module_lookup_outside_base_dirB\026\n\024_ecma_s" +
      "cript_versionB\030\n\026_detect_generated_code\"\034" +
      "\n\nStringList\022\016\n\006values\030\001 \003(\t\"\340\001\n\020ProjectF" +
      "ileInput\022\031\n\ffile_content\030\001 \001(\tH\000\210\001\001\0226\n\tf" +
      "ile_type\030\002 \001(\0162#.sonarjs.analyzeproject." +
      "v1.FileType\022:\n\013file_status\030\003 \001(\0162%.sonar" +
      "js.analyzeproject.v1.FileStatus\022\032\n\rskip_" +
      "analysis\030\004 \001(\010H\001\210\001\001B\017\n\r_file_contentB\020\n\016" +
      "_skip_analysis\"\243\002\n\010JsTsRule\022\013\n\003key\030\001 \001(\t" +
      "\022.\n\016configurations\030\002 \003(\0132\026.google.protob" +
      "uf.Value\022>\n\021file_type_targets\030\003 \003(\0162#.son" +
      "arjs.analyzeproject.v1.FileType\0229\n\010langua" +
      "ge\030\004 \001(\0162\'.sonarjs.analyzeproject.v1.JsTs" +
      "Language\022?\n\016analysis_modes\030\005 \003(\0162\'.sonar" +
      "js.analyzeproject.v1.AnalysisMode\022\036\n\026bla" +
      "cklisted_extensions\030\006 \003(\t\"F\n\007CssRule\022\013\n\003" +
      "key\030\001 \001(\t\022.\n\016configurations\030\002 \003(\0132\026.goog" +
      "le.protobuf.Value\"l\n\021FileResultMessage\022\021\n" +
      "\tfile_path\030\001 \001(\t\022D\n\006result\030\002 \001(\01324.sonarj" +
      "s.analyzeproject.v1.ProjectAnalysisFileRe" +
      "sult\"\271\004\n\031ProjectAnalysisFileResult\022?\n\016pa" +
      "rsing_errors\030\001 \003(\0132\'.sonarjs.analyzeproj" +
      "ect.v1.ParsingError\0220\n\006issues\030\002 \003(\0132 .son" +
      "arjs.analyzeproject.v1.Issue\0228\n\nhighlight" +
      "s\030\003 \003(\0132$.sonarjs.analyzeproject.v1.High" +
      "light\022I\n\023highlighted_symbols\030\004 \003(\0132,.son" +
      "arjs.analyzeproject.v1.HighlightedSymbol\022" +
      "3\n\007metrics\030\005 \001(\0132\".sonarjs.analyzeproject" +
      ".v1.Metrics\0227\n\ncpd_tokens\030\006 \003(\0132#.sonarj" +
      "s.analyzeproject.v1.CpdToken\022\013\n\003ast\030\007 \001(\014" +
      "\022\022\n\005error\030\010 \001(\tH\000\210\001\001\022N\n\026sonar_resolve_c" +
      "omments\030\t \003(\0132..sonarjs.analyzeproject.v" +
      "1.SonarResolveComment\022;\n\021suppressed_issue" +
      "s\030\n \003(\0132 .sonarjs.analyzeproject.v1.Issue" +
      "B\010\n\006_error\"\325\001\n\014ParsingError\022\017\n\007message\030\001" +
      " \001(\t\022\021\n\004line\030\002 \001(\005H\000\210\001\001\022\023\n\006column\030\003 \001(\005H\001" +
      "\210\001\001\0229\n\004code\030\004 \001(\0162+.sonarjs.analyzeprojec" +
      "t.v1.ParsingErrorCode\022=\n\010language\030\005 \001(\0162+" +
      ".sonarjs.analyzeproject.v1.AnalysisLangua" +
      "geB\007\n\005_lineB\t\n\007_column\"\324\003\n\005Issue\022\014\n\004line" +
      "\030\001 \001(\005\022\016\n\006column\030\002 \001(\005\022\025\n\010end_line\030\003 \001(\005H" +
      "\000\210\001\001\022\027\n\nend_column\030\004 \001(\005H\001\210\001\001\022\017\n\007message\030" +
      "\005 \001(\t\022\017\n\007rule_id\030\006 \001(\t\022=\n\010language\030\007 \001(\0162" +
      "+.sonarjs.analyzeproject.v1.AnalysisLangu" +
      "age\022E\n\023secondary_locations\030\010 \003(\0132(.sonar" +
      "js.analyzeproject.v1.IssueLocation\022\021\n\004cos" +
      "t\030\t \001(\001H\002\210\001\001\0228\n\013quick_fixes\030\n \003(\0132#.son" +
      "arjs.analyzeproject.v1.QuickFix\022\030\n\020rule_" +
      "eslint_keys\030\013 \003(\t\022\021\n\tfile_path\030\014 \001(\t\022\037\n\022r" +
      "esolution_comment\030\r \001(\tH\003\210\001\001B\013\n\t_end_lin" +
      "eB\r\n\013_end_columnB\007\n\005_costB\025\n\023_resolution" +
      "_comment\"S\n\010QuickFix\022\017\n\007message\030\001 \001(\t\0226\n\005" +
      "edits\030\002 \003(\0132\'.sonarjs.analyzeproject.v1." +
      "QuickFixEdit\"S\n\014QuickFixEdit\022\014\n\004text\030\001 \001(" +
      "\t\0225\n\003loc\030\002 \001(\0132(.sonarjs.analyzeproject" +
      ".v1.IssueLocation\"\271\001\n\rIssueLocation\022\021\n\004li" +
      "ne\030\001 \001(\005H\000\210\001\001\022\023\n\006column\030\002 \001(\005H\001\210\001\001\022\025\n\010en" +
      "d_line\030\003 \001(\005H\002\210\001\001\022\027\n\nend_column\030\004 \001(\005H\003\210" +
      "\001\001\022\024\n\007message\030\005 \001(\tH\004\210\001\001B\007\n\005_lineB\t\n\007_co" +
      "lumnB\013\n\t_end_lineB\r\n\013_end_columnB\n\n\010_mess" +
      "age\"T\n\010Location\022\022\n\nstart_line\030\001 \001(\005\022\021\n\ts" +
      "tart_col\030\002 \001(\005\022\020\n\010end_line\030\003 \001(\005\022\017\n\007end_c" +
      "ol\030\004 \001(\005\"z\n\tHighlight\0225\n\010location\030\001 \001(\0132" +
      "#.sonarjs.analyzeproject.v1.Location\0226\n\t" +
      "text_type\030\002 \001(\0162#.sonarjs.analyzeproject" +
      ".v1.TextType\"\206\001\n\021HighlightedSymbol\0228\n\013dec" +
      "laration\030\001 \001(\0132#.sonarjs.analyzeproject." +
      "v1.Location\0227\n\nreferences\030\002 \003(\0132#.sonarjs" +
      ".analyzeproject.v1.Location\"\312\001\n\007Metrics\022\r" +
      "\n\005ncloc\030\001 \003(\005\022\025\n\rcomment_lines\030\002 \003(\005\022\025\n\r" +
      "nosonar_lines\030\003 \003(\005\022\030\n\020executable_lines" +
      "\030\004 \003(\005\022\021\n\tfunctions\030\005 \001(\005\022\022\n\nstatements\030" +
      "\006 \001(\005\022\017\n\007classes\030\007 \001(\005\022\022\n\ncomplexity\030\010 \001" +
      "(\005\022\034\n\024cognitive_complexity\030\t \001(\005\"P\n\010CpdTo" +
      "ken\0225\n\010location\030\001 \001(\0132#.sonarjs.analyzepr" +
      "oject.v1.Location\022\r\n\005image\030\002 \001(\t\"1\n\023Sona" +
      "rResolveComment\022\014\n\004line\030\001 \001(\005\022\014\n\004text\030\002 \001" +
      "(\t\"\211\001\n\023ProjectAnalysisMeta\022\020\n\010warnings\030\001 " +
      "\003(\t\022F\n\ttelemetry\030\002 \001(\01323.sonarjs.analyzep" +
      "roject.v1.ProjectAnalysisTelemetry\022\030\n\020con" +
      "text_recorded\030\003 \001(\010\"\341\006\n\030ProjectAnalysisT" +
      "elemetry\022\033\n\023typescript_versions\030\001 \003(\t\022!\n\031" +
      "typescript_native_preview\030\002 \001(\010\022b\n\020compil" +
      "er_options\030\003 \003(\0132H.sonarjs.analyzeprojec" +
      "t.v1.ProjectAnalysisTelemetry.CompilerOpt" +
      "ionsEntry\022\034\n\024ecma_script_versions\030\004 \003(\t\022M" +
      "\n\020program_creation\030\005 \001(\01323.sonarjs.analyz" +
      "eproject.v1.ProgramCreationTelemetry\022\026\n\016e" +
      "sm_file_count\030\006 \001(\005\022\026\n\016cjs_file_count\030\007 \001" +
      "(\005\022e\n\022deno_import_counts\030\010 \003(\0132I.sonarjs." +
      "analyzeproject.v1.ProjectAnalysisTelemetr" +
      "y.DenoImportCountsEntry\022O\n\021generated_sour" +
      "ces\030\t \001(\01324.sonarjs.analyzeproject.v1.Gen" +
      "eratedSourcesTelemetry\022t\n\032package_import_" +
      "file_counts\030\n \003(\0132P.sonarjs.analyzeproje" +
      "ct.v1.ProjectAnalysisTelemetry.PackageImp" +
      "ortFileCountsEntry\032]\n\024CompilerOptionsEnt" +
      "ry\022\013\n\003key\030\001 \001(\t\0224\n\005value\030\002 \001(\0132%.sonarjs" +
      ".analyzeproject.v1.StringList:\0028\001\0327\n\025Deno" +
      "ImportCountsEntry\022\013\n\003key\030\001 \001(\t\022\r\n\005value\030" +
      "\002 \001(\005:\0028\001\032>\n\034PackageImportFileCountsEntr" +
      "y\022\013\n\003key\030\001 \001(\t\022\r\n\005value\030\002 \001(\005:\0028\001\"P\n\030Pro" +
      "gramCreationTelemetry\022\021\n\tattempted\030\001 \001(\005\022" +
      "\021\n\tsucceeded\030\002 \001(\005\022\016\n\006failed\030\003 \001(\005\"\302\001\n\031G" +
      "eneratedSourcesTelemetry\022\024\n\ffamily_count" +
      "\030\001 \001(\005\022\033\n\023resolved_file_count\030\002 \001(\005\022\031\n\021ta" +
      "gged_file_count\030\003 \001(\005\022K\n\010families\030\006 \003(\0132" +
      "9.sonarjs.analyzeproject.v1.GeneratedSour" +
      "ceFamilyTelemetryJ\004\010\004\020\005J\004\010\005\020\006\"t\n\036Generate" +
      "dSourceFamilyTelemetry\022\016\n\006family\030\001 \001(\t\022\033" +
      "\n\023resolved_file_count\030\002 \001(\005\022\031\n\021tagged_fi" +
      "le_count\030\003 \001(\005J\004\010\004\020\005J\004\010\005\020\006*\200\001\n\023Filesystem" +
      "CacheMode\022%\n!FILESYSTEM_CACHE_MODE_UNSPEC" +
      "IFIED\020\000\022 \n\034FILESYSTEM_CACHE_MODE_RECORD\020" +
      "\001\022 \n\034FILESYSTEM_CACHE_MODE_REPLAY\020\002*M\n\010Fi" +
      "leType\022\031\n\025FILE_TYPE_UNSPECIFIED\020\000\022\022\n\016FILE" +
      "_TYPE_MAIN\020\001\022\022\n\016FILE_TYPE_TEST\020\002*o\n\nFile" +
      "Status\022\033\n\027FILE_STATUS_UNSPECIFIED\020\000\022\024\n\020FI" +
      "LE_STATUS_SAME\020\001\022\027\n\023FILE_STATUS_CHANGED\020" +
      "\002\022\025\n\021FILE_STATUS_ADDED\020\003*j\n\014AnalysisMode\022" +
      "\035\n\031ANALYSIS_MODE_UNSPECIFIED\020\000\022\031\n\025ANALYSI" +
      "S_MODE_DEFAULT\020\001\022 \n\034ANALYSIS_MODE_SKIP_U" +
      "NCHANGED\020\002*\\\n\014JsTsLanguage\022\036\n\032JS_TS_LANG" +
      "UAGE_UNSPECIFIED\020\000\022\025\n\021JS_TS_LANGUAGE_JS\020" +
      "\001\022\025\n\021JS_TS_LANGUAGE_TS\020\002*\204\001\n\020AnalysisLang" +
      "uage\022!\n\035ANALYSIS_LANGUAGE_UNSPECIFIED\020\000\022\030" +
      "\n\024ANALYSIS_LANGUAGE_JS\020\001\022\030\n\024ANALYSIS_LANG" +
      "UAGE_TS\020\002\022\031\n\025ANALYSIS_LANGUAGE_CSS\020\003*\257\001\n" +
      "\020ParsingErrorCode\022\"\n\036PARSING_ERROR_CODE_" +
      "UNSPECIFIED\020\000\022\036\n\032PARSING_ERROR_CODE_PARS" +
      "ING\020\001\022)\n%PARSING_ERROR_CODE_FAILING_TYPES" +
      "CRIPT\020\002\022,\n(PARSING_ERROR_CODE_LINTER_INI" +
      "TIALIZATION\020\003*\243\001\n\010TextType\022\031\n\025TEXT_TYPE_" +
      "UNSPECIFIED\020\000\022\026\n\022TEXT_TYPE_CONSTANT\020\001\022\025\n" +
      "\021TEXT_TYPE_COMMENT\020\002\022 \n\034TEXT_TYPE_STRUCTU" +
      "RED_COMMENT\020\003\022\025\n\021TEXT_TYPE_KEYWORD\020\004\022\024\n\020" +
      "TEXT_TYPE_STRING\020\0052\356\003\n\025AnalyzeProjectSer" +
      "vice\022}\n\016AnalyzeProject\0220.sonarjs.analyzep" +
      "roject.v1.AnalyzeProjectRequest\0327.sonarjs" +
      ".analyzeproject.v1.AnalyzeProjectStreamRe" +
      "sponse0\001\022\177\n\023AnalyzeProjectUnary\0220.sonarjs" +
      ".analyzeproject.v1.AnalyzeProjectRequest\032" +
      "6.sonarjs.analyzeproject.v1.AnalyzeProjec" +
      "tUnaryResponse\022u\n\016CancelAnalysis\0220.sonarj" +
      "s.analyzeproject.v1.CancelAnalysisRequest" +
      "\0321.sonarjs.analyzeproject.v1.CancelAnalys" +
      "isResponse\022^\n\005Lease\022\'.sonarjs.analyzeproj" +
      "ect.v1.LeaseRequest\032(.sonarjs.analyzeproj" +
      "ect.v1.LeaseResponse(\0010\001BI\n0org.sonar.plu" +
      "gins.javascript.analyzeproject.grpcB\023Anal" +
      "yzeProjectProtoP\001b\006proto3"
    };
    // Parses the bytes and resolves cross-file references against the two dependency descriptors
    // in the array. The build fails, and with it class initialization, if the data is malformed or
    // a referenced dependency is not supplied.
    descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
      new Descriptors.FileDescriptor[] {
        EmptyProto.getDescriptor(),
        StructProto.getDescriptor(),
      });
    // Position 0 among top-level messages. Each later getMessageType call uses the next position
    // in schema order, up to 30. A shifted index would not fail here but would bind a handle to a
    // different message whose fields do not match its name list.
    internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectRequest_descriptor =
      getDescriptor().getMessageType(0);
    // Building the table does not resolve any methods yet; the two-argument constructor only
    // stores the names. Accessors are bound later, when ensureFieldAccessorsInitialized is given
    // the message and builder classes, so a misspelled name surfaces only at first reflective use.
    // For example, "RulesWorkdir" must match getRulesWorkdir.
    internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectRequest_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectRequest_descriptor,
        new java.lang.String[] { "Configuration", "Files", "Rules", "CssRules", "Bundles", "RulesWorkdir", "FilesystemCache", });
    // Index 0 is relative to the request message's nested types, not to the file. Entries under
    // other parents also start again at 0.
    internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectRequest_FilesEntry_descriptor =
      internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectRequest_descriptor.getNestedType(0);
    // Key and Value are the two properties of the nested entry, in that order.
    internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectRequest_FilesEntry_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectRequest_FilesEntry_descriptor,
        new java.lang.String[] { "Key", "Value", });
    internal_static_sonarjs_analyzeproject_v1_FilesystemCache_descriptor =
      getDescriptor().getMessageType(1);
    internal_static_sonarjs_analyzeproject_v1_FilesystemCache_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_FilesystemCache_descriptor,
        new java.lang.String[] { "ArchivePath", "AnalysisMetadataPath", "Mode", "FallbackBaseDir", "ContextMetadata", });
    internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectStreamResponse_descriptor =
      getDescriptor().getMessageType(2);
    // Four names for three fields: the table takes field names first and oneof names after them.
    // "Message" therefore becomes the oneof accessor, through which reflection can report which
    // member is set.
    internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectStreamResponse_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectStreamResponse_descriptor,
        new java.lang.String[] { "FileResult", "Meta", "Cancelled", "Message", });
    internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectUnaryResponse_descriptor =
      getDescriptor().getMessageType(3);
    // Two names, Files and Meta, matched by position to the unary reply's two fields.
    internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectUnaryResponse_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectUnaryResponse_descriptor,
        new java.lang.String[] { "Files", "Meta", });
    internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectUnaryResponse_FilesEntry_descriptor =
      internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectUnaryResponse_descriptor.getNestedType(0);
    internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectUnaryResponse_FilesEntry_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectUnaryResponse_FilesEntry_descriptor,
        new java.lang.String[] { "Key", "Value", });
    internal_static_sonarjs_analyzeproject_v1_CancelAnalysisRequest_descriptor =
      getDescriptor().getMessageType(4);
    // An empty name array still builds a valid table; reflection on this message simply finds no
    // fields. The lease request and response tables below do the same.
    internal_static_sonarjs_analyzeproject_v1_CancelAnalysisRequest_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_CancelAnalysisRequest_descriptor,
        new java.lang.String[] { });
    internal_static_sonarjs_analyzeproject_v1_CancelAnalysisResponse_descriptor =
      getDescriptor().getMessageType(5);
    // One name for one field; Cancelled maps to getCancelled.
    internal_static_sonarjs_analyzeproject_v1_CancelAnalysisResponse_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_CancelAnalysisResponse_descriptor,
        new java.lang.String[] { "Cancelled", });
    internal_static_sonarjs_analyzeproject_v1_LeaseRequest_descriptor =
      getDescriptor().getMessageType(6);
    internal_static_sonarjs_analyzeproject_v1_LeaseRequest_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_LeaseRequest_descriptor,
        new java.lang.String[] { });
    internal_static_sonarjs_analyzeproject_v1_LeaseResponse_descriptor =
      getDescriptor().getMessageType(7);
    internal_static_sonarjs_analyzeproject_v1_LeaseResponse_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_LeaseResponse_descriptor,
        new java.lang.String[] { });
    internal_static_sonarjs_analyzeproject_v1_ProjectConfiguration_descriptor =
      getDescriptor().getMessageType(8);
    // 31 names matched by position to the 31 fields. Inserting a field into the schema without
    // adding its name at the same spot would shift every later name onto the wrong field. For
    // example, DetectGeneratedCode would end up paired with EcmaScriptVersion's field.
    internal_static_sonarjs_analyzeproject_v1_ProjectConfiguration_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_ProjectConfiguration_descriptor,
        new java.lang.String[] { "BaseDir", "Sonarlint", "FsEvents", "AllowTsParserJsFiles", "AnalysisMode", "SkipAst", "IgnoreHeaderComments", "MaxFileSize", "Environments", "Globals", "TsSuffixes", "JsSuffixes", "CssSuffixes", "HtmlSuffixes", "YamlSuffixes", "CssAdditionalSuffixes", "TsConfigPaths", "JsTsExclusions", "Sources", "Inclusions", "Exclusions", "Tests", "TestInclusions", "TestExclusions", "DetectBundles", "CanAccessFileSystem", "CreateTsProgramForOrphanFiles", "DisableTypeChecking", "SkipNodeModuleLookupOutsideBaseDir", "EcmaScriptVersion", "DetectGeneratedCode", });
    internal_static_sonarjs_analyzeproject_v1_StringList_descriptor =
      getDescriptor().getMessageType(9);
    // Single name Values, matched to the wrapper's only field.
    internal_static_sonarjs_analyzeproject_v1_StringList_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_StringList_descriptor,
        new java.lang.String[] { "Values", });
    internal_static_sonarjs_analyzeproject_v1_ProjectFileInput_descriptor =
      getDescriptor().getMessageType(10);
    // Four names, from FileContent to SkipAnalysis, in the same order as the per-file input
    // fields.
    internal_static_sonarjs_analyzeproject_v1_ProjectFileInput_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_ProjectFileInput_descriptor,
        new java.lang.String[] { "FileContent", "FileType", "FileStatus", "SkipAnalysis", });
    internal_static_sonarjs_analyzeproject_v1_JsTsRule_descriptor =
      getDescriptor().getMessageType(11);
    // Six names, ending with BlacklistedExtensions; the CSS rule table below reuses only the first
    // two.
    internal_static_sonarjs_analyzeproject_v1_JsTsRule_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_JsTsRule_descriptor,
        new java.lang.String[] { "Key", "Configurations", "FileTypeTargets", "Language", "AnalysisModes", "BlacklistedExtensions", });
    internal_static_sonarjs_analyzeproject_v1_CssRule_descriptor =
      getDescriptor().getMessageType(12);
    internal_static_sonarjs_analyzeproject_v1_CssRule_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_CssRule_descriptor,
        new java.lang.String[] { "Key", "Configurations", });
    internal_static_sonarjs_analyzeproject_v1_FileResultMessage_descriptor =
      getDescriptor().getMessageType(13);
    // FilePath comes first and Result second, matching the field order of the message at position
    // 13.
    internal_static_sonarjs_analyzeproject_v1_FileResultMessage_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_FileResultMessage_descriptor,
        new java.lang.String[] { "FilePath", "Result", });
    internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisFileResult_descriptor =
      getDescriptor().getMessageType(14);
    // Ten names in field order. Ast and Error sit between CpdTokens and SonarResolveComments, so
    // reordering them here without reordering the schema would mismatch accessors.
    internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisFileResult_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisFileResult_descriptor,
        new java.lang.String[] { "ParsingErrors", "Issues", "Highlights", "HighlightedSymbols", "Metrics", "CpdTokens", "Ast", "Error", "SonarResolveComments", "SuppressedIssues", });
    internal_static_sonarjs_analyzeproject_v1_ParsingError_descriptor =
      getDescriptor().getMessageType(15);
    internal_static_sonarjs_analyzeproject_v1_ParsingError_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_ParsingError_descriptor,
        new java.lang.String[] { "Message", "Line", "Column", "Code", "Language", });
    internal_static_sonarjs_analyzeproject_v1_Issue_descriptor =
      getDescriptor().getMessageType(16);
    // Thirteen names, the longest list after the project settings. FilePath and ResolutionComment
    // come last.
    internal_static_sonarjs_analyzeproject_v1_Issue_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_Issue_descriptor,
        new java.lang.String[] { "Line", "Column", "EndLine", "EndColumn", "Message", "RuleId", "Language", "SecondaryLocations", "Cost", "QuickFixes", "RuleEslintKeys", "FilePath", "ResolutionComment", });
    internal_static_sonarjs_analyzeproject_v1_QuickFix_descriptor =
      getDescriptor().getMessageType(17);
    internal_static_sonarjs_analyzeproject_v1_QuickFix_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_QuickFix_descriptor,
        new java.lang.String[] { "Message", "Edits", });
    internal_static_sonarjs_analyzeproject_v1_QuickFixEdit_descriptor =
      getDescriptor().getMessageType(18);
    // Text and Loc. Loc points at an issue-location value, not the plain location type.
    internal_static_sonarjs_analyzeproject_v1_QuickFixEdit_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_QuickFixEdit_descriptor,
        new java.lang.String[] { "Text", "Loc", });
    internal_static_sonarjs_analyzeproject_v1_IssueLocation_descriptor =
      getDescriptor().getMessageType(19);
    internal_static_sonarjs_analyzeproject_v1_IssueLocation_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_IssueLocation_descriptor,
        new java.lang.String[] { "Line", "Column", "EndLine", "EndColumn", "Message", });
    internal_static_sonarjs_analyzeproject_v1_Location_descriptor =
      getDescriptor().getMessageType(20);
    // StartLine, StartCol, EndLine and EndCol map to getStartLine and so on. They differ from the
    // Line and Column names used two tables above.
    internal_static_sonarjs_analyzeproject_v1_Location_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_Location_descriptor,
        new java.lang.String[] { "StartLine", "StartCol", "EndLine", "EndCol", });
    internal_static_sonarjs_analyzeproject_v1_Highlight_descriptor =
      getDescriptor().getMessageType(21);
    internal_static_sonarjs_analyzeproject_v1_Highlight_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_Highlight_descriptor,
        new java.lang.String[] { "Location", "TextType", });
    internal_static_sonarjs_analyzeproject_v1_HighlightedSymbol_descriptor =
      getDescriptor().getMessageType(22);
    internal_static_sonarjs_analyzeproject_v1_HighlightedSymbol_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_HighlightedSymbol_descriptor,
        new java.lang.String[] { "Declaration", "References", });
    internal_static_sonarjs_analyzeproject_v1_Metrics_descriptor =
      getDescriptor().getMessageType(23);
    // Nine names. The four line-based ones come first, followed by the five count properties.
    internal_static_sonarjs_analyzeproject_v1_Metrics_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_Metrics_descriptor,
        new java.lang.String[] { "Ncloc", "CommentLines", "NosonarLines", "ExecutableLines", "Functions", "Statements", "Classes", "Complexity", "CognitiveComplexity", });
    internal_static_sonarjs_analyzeproject_v1_CpdToken_descriptor =
      getDescriptor().getMessageType(24);
    internal_static_sonarjs_analyzeproject_v1_CpdToken_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_CpdToken_descriptor,
        new java.lang.String[] { "Location", "Image", });
    internal_static_sonarjs_analyzeproject_v1_SonarResolveComment_descriptor =
      getDescriptor().getMessageType(25);
    internal_static_sonarjs_analyzeproject_v1_SonarResolveComment_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_SonarResolveComment_descriptor,
        new java.lang.String[] { "Line", "Text", });
    internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisMeta_descriptor =
      getDescriptor().getMessageType(26);
    // Warnings, Telemetry and ContextRecorded, in field order.
    internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisMeta_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisMeta_descriptor,
        new java.lang.String[] { "Warnings", "Telemetry", "ContextRecorded", });
    internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_descriptor =
      getDescriptor().getMessageType(27);
    // Ten names. CompilerOptions, DenoImportCounts and PackageImportFileCounts are backed by the
    // three nested entries bound just below.
    internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_descriptor,
        new java.lang.String[] { "TypescriptVersions", "TypescriptNativePreview", "CompilerOptions", "EcmaScriptVersions", "ProgramCreation", "EsmFileCount", "CjsFileCount", "DenoImportCounts", "GeneratedSources", "PackageImportFileCounts", });
    // Nested indexes 0, 1 and 2 follow the declaration order inside the telemetry message.
    // Swapping two of them would bind each map's entry handle to the other's Key/Value types.
    internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_CompilerOptionsEntry_descriptor =
      internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_descriptor.getNestedType(0);
    internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_CompilerOptionsEntry_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_CompilerOptionsEntry_descriptor,
        new java.lang.String[] { "Key", "Value", });
    internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_DenoImportCountsEntry_descriptor =
      internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_descriptor.getNestedType(1);
    internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_DenoImportCountsEntry_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_DenoImportCountsEntry_descriptor,
        new java.lang.String[] { "Key", "Value", });
    internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_PackageImportFileCountsEntry_descriptor =
      internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_descriptor.getNestedType(2);
    internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_PackageImportFileCountsEntry_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_ProjectAnalysisTelemetry_PackageImportFileCountsEntry_descriptor,
        new java.lang.String[] { "Key", "Value", });
    // Top-level numbering resumes at 28 right after position 27, because the three nested entries
    // count only within their parent and never take a top-level slot.
    internal_static_sonarjs_analyzeproject_v1_ProgramCreationTelemetry_descriptor =
      getDescriptor().getMessageType(28);
    internal_static_sonarjs_analyzeproject_v1_ProgramCreationTelemetry_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_ProgramCreationTelemetry_descriptor,
        new java.lang.String[] { "Attempted", "Succeeded", "Failed", });
    internal_static_sonarjs_analyzeproject_v1_GeneratedSourcesTelemetry_descriptor =
      getDescriptor().getMessageType(29);
    // Four names, ending with Families, the list of per-family entries.
    internal_static_sonarjs_analyzeproject_v1_GeneratedSourcesTelemetry_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_GeneratedSourcesTelemetry_descriptor,
        new java.lang.String[] { "FamilyCount", "ResolvedFileCount", "TaggedFileCount", "Families", });
    internal_static_sonarjs_analyzeproject_v1_GeneratedSourceFamilyTelemetry_descriptor =
      getDescriptor().getMessageType(30);
    // The last lookup, position 30, is the highest top-level index used here.
    internal_static_sonarjs_analyzeproject_v1_GeneratedSourceFamilyTelemetry_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_sonarjs_analyzeproject_v1_GeneratedSourceFamilyTelemetry_descriptor,
        new java.lang.String[] { "Family", "ResolvedFileCount", "TaggedFileCount", });
    // Runs after every handle is bound. It resolves feature settings for all descriptors in the
    // file up front, during class initialization, instead of on first lookup.
    descriptor.resolveAllFeaturesImmutable();
    com.google.protobuf.EmptyProto.getDescriptor();
    com.google.protobuf.StructProto.getDescriptor();
  }

  // @@protoc_insertion_point(outer_class_scope)
}
