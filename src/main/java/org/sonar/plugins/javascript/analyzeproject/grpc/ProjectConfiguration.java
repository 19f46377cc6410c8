/*
 * Holds the settings for analysing a project as an immutable protobuf message with a mutable
 * Builder, and converts them to and from the protobuf wire format. A Builder is filled through
 * setters, merges or the wire parser, and buildPartial then copies its values into a new message,
 * freezing and sharing the repeated lists rather than copying them; toBuilder and
 * newBuilder(prototype) go the other way through mergeFrom. The message and the Builder each keep
 * their own bitField0_ of presence bits, with different layouts. The Builder has one bit for every
 * field it has touched, while the message has bits only for fields with explicit presence.
 * writeTo, getSerializedSize, equals and hashCode all follow those bits, except for baseDir,
 * analysisMode and the repeated lists, which count by being non-empty or non-zero.
 */
package org.sonar.plugins.javascript.analyzeproject.grpc;

/**
 * After construction no method changes a field value; the only writes are the getters swapping
 * baseDir_ and ecmaScriptVersion_ between their String and ByteString forms, which hold the same
 * text. All changes go through Builder, then buildPartial or build.
 */
public final class ProjectConfiguration extends
		com.google.protobuf.GeneratedMessage implements
		ProjectConfigurationOrBuilder {
    private static final long serialVersionUID = 0L;
	/**
	 * Called only by Builder.buildPartial. The field initializers supply empty defaults first, and
	 * buildPartial0 then overwrites just the fields whose builder bits are set.
	 */
	private ProjectConfiguration(
			com.google.protobuf.GeneratedMessage.Builder<?> builder) {
		super(builder);
	}

	/**
	 * Used only to create DEFAULT_INSTANCE. It sets every field to the same empty value as the
	 * initializers, so the default instance has no presence bit set, empty lists and a zero
	 * analysis mode.
	 */
	private ProjectConfiguration() {
		baseDir_ = "";
		fsEvents_ = com.google.protobuf.LazyStringArrayList.emptyList();
		analysisMode_ = 0;
		tsConfigPaths_ = com.google.protobuf.LazyStringArrayList.emptyList();
		sources_ = com.google.protobuf.LazyStringArrayList.emptyList();
		inclusions_ = com.google.protobuf.LazyStringArrayList.emptyList();
		exclusions_ = com.google.protobuf.LazyStringArrayList.emptyList();
		tests_ = com.google.protobuf.LazyStringArrayList.emptyList();
		testInclusions_ = com.google.protobuf.LazyStringArrayList.emptyList();
		testExclusions_ = com.google.protobuf.LazyStringArrayList.emptyList();
		ecmaScriptVersion_ = "";
	}

	/**
	 * The schema descriptor is owned by AnalyzeProjectProto. Reflective paths use it, such as
	 * mergeFrom(Message) with a foreign message type and the superclass equals fallback.
	 */
	public static final com.google.protobuf.Descriptors.Descriptor getDescriptor() {
		return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_ProjectConfiguration_descriptor;
	}

	@Override
	public com.google.protobuf.Descriptors.Descriptor getDescriptorForType() {
		return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_ProjectConfiguration_descriptor;
	}

	/**
	 * ensureFieldAccessorsInitialized binds the reflective accessor table to this class and its
	 * Builder on first use. Later calls return the already bound table.
	 */
	@Override
	protected com.google.protobuf.GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
		return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_ProjectConfiguration_fieldAccessorTable
				.ensureFieldAccessorsInitialized(
						ProjectConfiguration.class,
						ProjectConfiguration.Builder.class);
	}

	/**
	 * Message presence bits, one per field with explicit presence. 0x1 is sonarlint, 0x2
	 * allowTsParserJsFiles, 0x4 skipAst, 0x8 ignoreHeaderComments and 0x10 maxFileSize. 0x20 to
	 * 0x2000 are the nine StringList fields in field order. 0x4000 detectBundles runs up to
	 * 0x100000 detectGeneratedCode. baseDir, analysisMode and the repeated lists have no bit here.
	 * Only Builder.buildPartial0 sets this field.
	 */
	private int bitField0_;
	/**
	 * A field number becomes its wire tag as number times 8 plus the wire type, so field 1, a
	 * length-delimited string, is read as tag 10 by the parser. hashCode also mixes these
	 * constants in.
	 */
	public static final int BASE_DIR_FIELD_NUMBER = 1;
	/**
	 * Holds either a String or a ByteString of UTF-8 bytes, and each getter caches the form it
	 * produced back into the field. volatile makes a replacement written by one thread visible
	 * whole to others. Both forms carry the same text, so concurrent callers at worst repeat the
	 * conversion.
	 */
	@SuppressWarnings("serial")
	private volatile Object baseDir_ = "";

	/**
	 * Returns the String directly when that form is stored. Otherwise it decodes the ByteString
	 * once and stores the String, so later calls skip the decode. It never returns null, because
	 * the field is never null.
	 */
	@Override
	public String getBaseDir() {
		Object ref = baseDir_;
		if (ref instanceof String) {
			return (String) ref;
		} else {
			com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString) ref;
			String s = bs.toStringUtf8();
			baseDir_ = s;
			return s;
		}
	}

	/**
	 * Mirror of getBaseDir: it encodes a stored String to UTF-8 once and caches the ByteString.
	 * writeTo and computeSerializedSize_0 pass the raw field, so they use whichever form is cached
	 * at that moment.
	 */
	@Override
	public com.google.protobuf.ByteString getBaseDirBytes() {
		Object ref = baseDir_;
		if (ref instanceof String) {
			com.google.protobuf.ByteString b = com.google.protobuf.ByteString
					.copyFromUtf8((String) ref);
			baseDir_ = b;
			return b;
		} else {
			return (com.google.protobuf.ByteString) ref;
		}
	}

	/**
	 * Field 2, tag 16. It has explicit presence, tracked by message bit 0x1.
	 */
	public static final int SONARLINT_FIELD_NUMBER = 2;
	/**
	 * An unset field reads as false, so hasSonarlint is the only way to tell "not sent" apart from
	 * an explicit false.
	 */
	private boolean sonarlint_ = false;

	/**
	 * Message bit 0x1. In the Builder the same field uses bit 0x2, and buildPartial0 translates
	 * between the two.
	 */
	@Override
	public boolean hasSonarlint() {
		return ((bitField0_ & 0x00000001) != 0);
	}

	@Override
	public boolean getSonarlint() {
		return sonarlint_;
	}

	/**
	 * Repeated string field 3, written once per element with tag 26.
	 */
	public static final int FS_EVENTS_FIELD_NUMBER = 3;
	/**
	 * Never null. It is either the shared empty list or a list frozen by Builder.buildPartial0,
	 * which the built message may share with its builder.
	 */
	@SuppressWarnings("serial")
	private com.google.protobuf.LazyStringArrayList fsEvents_ = com.google.protobuf.LazyStringArrayList
			.emptyList();

	/**
	 * Returns the stored list itself, not a copy. The list is frozen, so callers cannot change the
	 * message through it.
	 */
	public com.google.protobuf.ProtocolStringList getFsEventsList() {
		return fsEvents_;
	}

	/**
	 * The element count. Zero means the field is absent, both on the wire and for hashCode.
	 */
	@Override
	public int getFsEventsCount() {
		return fsEvents_.size();
	}

	/**
	 * Delegates to the list, so an index outside 0 to count minus 1 throws
	 * IndexOutOfBoundsException.
	 */
	@Override
	public String getFsEvents(int index) {
		return fsEvents_.get(index);
	}

	/**
	 * Returns the UTF-8 bytes of one element, converting it if it is held as a String.
	 */
	@Override
	public com.google.protobuf.ByteString getFsEventsBytes(int index) {
		return fsEvents_.getByteString(index);
	}

	/**
	 * Field 4, tag 32. It has explicit presence, tracked by message bit 0x2.
	 */
	public static final int ALLOW_TS_PARSER_JS_FILES_FIELD_NUMBER = 4;
	private boolean allowTsParserJsFiles_ = false;

	/**
	 * Message bit 0x2. The Builder uses 0x8 for this field.
	 */
	@Override
	public boolean hasAllowTsParserJsFiles() {
		return ((bitField0_ & 0x00000002) != 0);
	}

	@Override
	public boolean getAllowTsParserJsFiles() {
		return allowTsParserJsFiles_;
	}

	/**
	 * Field 5, tag 40. It has no presence bit, so a zero value counts as absent.
	 */
	public static final int ANALYSIS_MODE_FIELD_NUMBER = 5;
	/**
	 * Holds the raw enum number as an int, so a number with no AnalysisMode constant survives a
	 * parse and is written back out unchanged.
	 */
	private int analysisMode_ = 0;

	@Override
	public int getAnalysisModeValue() {
		return analysisMode_;
	}

	/**
	 * forNumber returns null for a number with no constant, and this maps that case to
	 * UNRECOGNIZED so callers never get null. getAnalysisModeValue still returns the raw number.
	 */
	@Override
	public AnalysisMode getAnalysisMode() {
		AnalysisMode result = AnalysisMode.forNumber(analysisMode_);
		return result == null ? AnalysisMode.UNRECOGNIZED : result;
	}

	/**
	 * Field 6, tag 48. It has explicit presence, tracked by message bit 0x4.
	 */
	public static final int SKIP_AST_FIELD_NUMBER = 6;
	private boolean skipAst_ = false;

	@Override
	public boolean hasSkipAst() {
		return ((bitField0_ & 0x00000004) != 0);
	}

	@Override
	public boolean getSkipAst() {
		return skipAst_;
	}

	/**
	 * Field 7, tag 56. It has explicit presence, tracked by message bit 0x8.
	 */
	public static final int IGNORE_HEADER_COMMENTS_FIELD_NUMBER = 7;
	private boolean ignoreHeaderComments_ = false;

	@Override
	public boolean hasIgnoreHeaderComments() {
		return ((bitField0_ & 0x00000008) != 0);
	}

	@Override
	public boolean getIgnoreHeaderComments() {
		return ignoreHeaderComments_;
	}

	/**
	 * Field 8, tag 64. It has explicit presence, tracked by message bit 0x10, and is encoded as a
	 * signed 64-bit varint.
	 */
	public static final int MAX_FILE_SIZE_FIELD_NUMBER = 8;
	/**
	 * Any long is kept as given. A negative value takes ten varint bytes on the wire, so -1 costs
	 * 1 tag byte plus 10, which is 11 bytes.
	 */
	private long maxFileSize_ = 0L;

	@Override
	public boolean hasMaxFileSize() {
		return ((bitField0_ & 0x00000010) != 0);
	}

	@Override
	public long getMaxFileSize() {
		return maxFileSize_;
	}

	/**
	 * Field 9, tag 74. It is a nested StringList sub-message with presence bit 0x20.
	 */
	public static final int ENVIRONMENTS_FIELD_NUMBER = 9;
	/**
	 * Null until a value is set. The getters substitute StringList's default instance, so the
	 * presence bit, not a null check, tells whether the field was sent.
	 */
	private org.sonar.plugins.javascript.analyzeproject.grpc.StringList environments_;

	@Override
	public boolean hasEnvironments() {
		return ((bitField0_ & 0x00000020) != 0);
	}

	/**
	 * Never returns null. An unset field reads as an empty StringList.
	 */
	@Override
	public org.sonar.plugins.javascript.analyzeproject.grpc.StringList getEnvironments() {
		return environments_ == null ? org.sonar.plugins.javascript.analyzeproject.grpc.StringList
				.getDefaultInstance()
				: environments_;
	}

	/**
	 * On a built message it returns the same object as getEnvironments. In Builder the same method
	 * can return a live nested builder.
	 */
	@Override
	public org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder getEnvironmentsOrBuilder() {
		return environments_ == null ? org.sonar.plugins.javascript.analyzeproject.grpc.StringList
				.getDefaultInstance()
				: environments_;
	}

	/**
	 * Field 10, tag 82. It uses the same nullable scheme as environments, with message bit 0x40.
	 */
	public static final int GLOBALS_FIELD_NUMBER = 10;
	private org.sonar.plugins.javascript.analyzeproject.grpc.StringList globals_;

	@Override
	public boolean hasGlobals() {
		return ((bitField0_ & 0x00000040) != 0);
	}

	@Override
	public org.sonar.plugins.javascript.analyzeproject.grpc.StringList getGlobals() {
		return globals_ == null ? org.sonar.plugins.javascript.analyzeproject.grpc.StringList
				.getDefaultInstance()
				: globals_;
	}

	@Override
	public org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder getGlobalsOrBuilder() {
		return globals_ == null ? org.sonar.plugins.javascript.analyzeproject.grpc.StringList
				.getDefaultInstance()
				: globals_;
	}

	/**
	 * Field 11, tag 90, with message bit 0x80. It follows the nullable scheme of environments.
	 */
	public static final int TS_SUFFIXES_FIELD_NUMBER = 11;
	private org.sonar.plugins.javascript.analyzeproject.grpc.StringList tsSuffixes_;

	@Override
	public boolean hasTsSuffixes() {
		return ((bitField0_ & 0x00000080) != 0);
	}

	@Override
	public org.sonar.plugins.javascript.analyzeproject.grpc.StringList getTsSuffixes() {
		return tsSuffixes_ == null ? org.sonar.plugins.javascript.analyzeproject.grpc.StringList
				.getDefaultInstance()
				: tsSuffixes_;
	}

	@Override
	public org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder getTsSuffixesOrBuilder() {
		return tsSuffixes_ == null ? org.sonar.plugins.javascript.analyzeproject.grpc.StringList
				.getDefaultInstance()
				: tsSuffixes_;
	}

	/**
	 * Field 12, tag 98, with message bit 0x100. An unset field reads as StringList's default
	 * instance.
	 */
	public static final int JS_SUFFIXES_FIELD_NUMBER = 12;
	private org.sonar.plugins.javascript.analyzeproject.grpc.StringList jsSuffixes_;

	@Override
	public boolean hasJsSuffixes() {
		return ((bitField0_ & 0x00000100) != 0);
	}

	@Override
	public org.sonar.plugins.javascript.analyzeproject.grpc.StringList getJsSuffixes() {
		return jsSuffixes_ == null ? org.sonar.plugins.javascript.analyzeproject.grpc.StringList
				.getDefaultInstance()
				: jsSuffixes_;
	}

	@Override
	public org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder getJsSuffixesOrBuilder() {
		return jsSuffixes_ == null ? org.sonar.plugins.javascript.analyzeproject.grpc.StringList
				.getDefaultInstance()
				: jsSuffixes_;
	}

	/**
	 * Field 13, tag 106, with message bit 0x200.
	 */
	public static final int CSS_SUFFIXES_FIELD_NUMBER = 13;
	private org.sonar.plugins.javascript.analyzeproject.grpc.StringList cssSuffixes_;

	@Override
	public boolean hasCssSuffixes() {
		return ((bitField0_ & 0x00000200) != 0);
	}

	@Override
	public org.sonar.plugins.javascript.analyzeproject.grpc.StringList getCssSuffixes() {
		return cssSuffixes_ == null ? org.sonar.plugins.javascript.analyzeproject.grpc.StringList
				.getDefaultInstance()
				: cssSuffixes_;
	}

	@Override
	public org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder getCssSuffixesOrBuilder() {
		return cssSuffixes_ == null ? org.sonar.plugins.javascript.analyzeproject.grpc.StringList
				.getDefaultInstance()
				: cssSuffixes_;
	}

	/**
	 * Field 14, tag 114, with message bit 0x400. The Builder stores the same field under bit
	 * 0x2000.
	 */
	public static final int HTML_SUFFIXES_FIELD_NUMBER = 14;
	private org.sonar.plugins.javascript.analyzeproject.grpc.StringList htmlSuffixes_;

	@Override
	public boolean hasHtmlSuffixes() {
		return ((bitField0_ & 0x00000400) != 0);
	}

	@Override
	public org.sonar.plugins.javascript.analyzeproject.grpc.StringList getHtmlSuffixes() {
		return htmlSuffixes_ == null ? org.sonar.plugins.javascript.analyzeproject.grpc.StringList
				.getDefaultInstance()
				: htmlSuffixes_;
	}

	@Override
	public org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder getHtmlSuffixesOrBuilder() {
		return htmlSuffixes_ == null ? org.sonar.plugins.javascript.analyzeproject.grpc.StringList
				.getDefaultInstance()
				: htmlSuffixes_;
	}

	/**
	 * Field 15, tag 122, with message bit 0x800.
	 */
	public static final int YAML_SUFFIXES_FIELD_NUMBER = 15;
	private org.sonar.plugins.javascript.analyzeproject.grpc.StringList yamlSuffixes_;

	@Override
	public boolean hasYamlSuffixes() {
		return ((bitField0_ & 0x00000800) != 0);
	}

	@Override
	public org.sonar.plugins.javascript.analyzeproject.grpc.StringList getYamlSuffixes() {
		return yamlSuffixes_ == null ? org.sonar.plugins.javascript.analyzeproject.grpc.StringList
				.getDefaultInstance()
				: yamlSuffixes_;
	}

	@Override
	public org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder getYamlSuffixesOrBuilder() {
		return yamlSuffixes_ == null ? org.sonar.plugins.javascript.analyzeproject.grpc.StringList
				.getDefaultInstance()
				: yamlSuffixes_;
	}

	/**
	 * Field 16, tag 130, with message bit 0x1000. It is the first field whose tag needs two varint
	 * bytes.
	 */
	public static final int CSS_ADDITIONAL_SUFFIXES_FIELD_NUMBER = 16;
	private org.sonar.plugins.javascript.analyzeproject.grpc.StringList cssAdditionalSuffixes_;

	@Override
	public boolean hasCssAdditionalSuffixes() {
		return ((bitField0_ & 0x00001000) != 0);
	}

	@Override
	public org.sonar.plugins.javascript.analyzeproject.grpc.StringList getCssAdditionalSuffixes() {
		return cssAdditionalSuffixes_ == null ? org.sonar.plugins.javascript.analyzeproject.grpc.StringList
				.getDefaultInstance()
				: cssAdditionalSuffixes_;
	}

	@Override
	public org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder getCssAdditionalSuffixesOrBuilder() {
		return cssAdditionalSuffixes_ == null ? org.sonar.plugins.javascript.analyzeproject.grpc.StringList
				.getDefaultInstance()
				: cssAdditionalSuffixes_;
	}

	/**
	 * Repeated string field 17, tag 138. Each element is written with a two-byte tag.
	 */
	public static final int TS_CONFIG_PATHS_FIELD_NUMBER = 17;
	/**
	 * A frozen list, as with fsEvents_. In the Builder, touching this list sets bit 0x10000, but
	 * the message keeps no bit for it.
	 */
	@SuppressWarnings("serial")
	private com.google.protobuf.LazyStringArrayList tsConfigPaths_ = com.google.protobuf.LazyStringArrayList
			.emptyList();

	/**
	 * Returns the frozen list itself. No copy is made.
	 */
	public com.google.protobuf.ProtocolStringList getTsConfigPathsList() {
		return tsConfigPaths_;
	}

	@Override
	public int getTsConfigPathsCount() {
		return tsConfigPaths_.size();
	}

	@Override
	public String getTsConfigPaths(int index) {
		return tsConfigPaths_.get(index);
	}

	@Override
	public com.google.protobuf.ByteString getTsConfigPathsBytes(int index) {
		return tsConfigPaths_.getByteString(index);
	}

	/**
	 * Field 18, tag 146. It occupies message bit 0x2000, which in the Builder belongs to
	 * htmlSuffixes.
	 */
	public static final int JS_TS_EXCLUSIONS_FIELD_NUMBER = 18;
	private org.sonar.plugins.javascript.analyzeproject.grpc.StringList jsTsExclusions_;

	@Override
	public boolean hasJsTsExclusions() {
		return ((bitField0_ & 0x00002000) != 0);
	}

	@Override
	public org.sonar.plugins.javascript.analyzeproject.grpc.StringList getJsTsExclusions() {
		return jsTsExclusions_ == null ? org.sonar.plugins.javascript.analyzeproject.grpc.StringList
				.getDefaultInstance()
				: jsTsExclusions_;
	}

	@Override
	public org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder getJsTsExclusionsOrBuilder() {
		return jsTsExclusions_ == null ? org.sonar.plugins.javascript.analyzeproject.grpc.StringList
				.getDefaultInstance()
				: jsTsExclusions_;
	}

	/**
	 * Repeated string field 19, tag 154.
	 */
	public static final int SOURCES_FIELD_NUMBER = 19;
	/**
	 * A frozen list shared with the builder that produced it. Its Builder bit is 0x40000.
	 */
	@SuppressWarnings("serial")
	private com.google.protobuf.LazyStringArrayList sources_ = com.google.protobuf.LazyStringArrayList
			.emptyList();

	public com.google.protobuf.ProtocolStringList getSourcesList() {
		return sources_;
	}

	@Override
	public int getSourcesCount() {
		return sources_.size();
	}

	@Override
	public String getSources(int index) {
		return sources_.get(index);
	}

	@Override
	public com.google.protobuf.ByteString getSourcesBytes(int index) {
		return sources_.getByteString(index);
	}

	/**
	 * Repeated string field 20, tag 162.
	 */
	public static final int INCLUSIONS_FIELD_NUMBER = 20;
	/**
	 * A frozen list. Its Builder bit is 0x80000.
	 */
	@SuppressWarnings("serial")
	private com.google.protobuf.LazyStringArrayList inclusions_ = com.google.protobuf.LazyStringArrayList
			.emptyList();

	public com.google.protobuf.ProtocolStringList getInclusionsList() {
		return inclusions_;
	}

	@Override
	public int getInclusionsCount() {
		return inclusions_.size();
	}

	@Override
	public String getInclusions(int index) {
		return inclusions_.get(index);
	}

	@Override
	public com.google.protobuf.ByteString getInclusionsBytes(int index) {
		return inclusions_.getByteString(index);
	}

	/**
	 * Repeated string field 21, tag 170.
	 */
	public static final int EXCLUSIONS_FIELD_NUMBER = 21;
	/**
	 * A frozen list. Its Builder bit is 0x100000.
	 */
	@SuppressWarnings("serial")
	private com.google.protobuf.LazyStringArrayList exclusions_ = com.google.protobuf.LazyStringArrayList
			.emptyList();

	public com.google.protobuf.ProtocolStringList getExclusionsList() {
		return exclusions_;
	}

	@Override
	public int getExclusionsCount() {
		return exclusions_.size();
	}

	@Override
	public String getExclusions(int index) {
		return exclusions_.get(index);
	}

	@Override
	public com.google.protobuf.ByteString getExclusionsBytes(int index) {
		return exclusions_.getByteString(index);
	}

	/**
	 * Repeated string field 22, tag 178.
	 */
	public static final int TESTS_FIELD_NUMBER = 22;
	/**
	 * A frozen list. Its Builder bit is 0x200000.
	 */
	@SuppressWarnings("serial")
	private com.google.protobuf.LazyStringArrayList tests_ = com.google.protobuf.LazyStringArrayList
			.emptyList();

	public com.google.protobuf.ProtocolStringList getTestsList() {
		return tests_;
	}

	@Override
	public int getTestsCount() {
		return tests_.size();
	}

	@Override
	public String getTests(int index) {
		return tests_.get(index);
	}

	@Override
	public com.google.protobuf.ByteString getTestsBytes(int index) {
		return tests_.getByteString(index);
	}

	/**
	 * Repeated string field 23, tag 186.
	 */
	public static final int TEST_INCLUSIONS_FIELD_NUMBER = 23;
	/**
	 * A frozen list. Its Builder bit is 0x400000.
	 */
	@SuppressWarnings("serial")
	private com.google.protobuf.LazyStringArrayList testInclusions_ = com.google.protobuf.LazyStringArrayList
			.emptyList();

	public com.google.protobuf.ProtocolStringList getTestInclusionsList() {
		return testInclusions_;
	}

	@Override
	public int getTestInclusionsCount() {
		return testInclusions_.size();
	}

	@Override
	public String getTestInclusions(int index) {
		return testInclusions_.get(index);
	}

	@Override
	public com.google.protobuf.ByteString getTestInclusionsBytes(int index) {
		return testInclusions_.getByteString(index);
	}

	/**
	 * Repeated string field 24, tag 194. It is the last repeated field.
	 */
	public static final int TEST_EXCLUSIONS_FIELD_NUMBER = 24;
	/**
	 * A frozen list. Its Builder bit is 0x800000.
	 */
	@SuppressWarnings("serial")
	private com.google.protobuf.LazyStringArrayList testExclusions_ = com.google.protobuf.LazyStringArrayList
			.emptyList();

	public com.google.protobuf.ProtocolStringList getTestExclusionsList() {
		return testExclusions_;
	}

	@Override
	public int getTestExclusionsCount() {
		return testExclusions_.size();
	}

	@Override
	public String getTestExclusions(int index) {
		return testExclusions_.get(index);
	}

	@Override
	public com.google.protobuf.ByteString getTestExclusionsBytes(int index) {
		return testExclusions_.getByteString(index);
	}

	/**
	 * Field 25, tag 200, with message bit 0x4000. The Builder stores it under 0x01000000.
	 */
	public static final int DETECT_BUNDLES_FIELD_NUMBER = 25;
	private boolean detectBundles_ = false;

	@Override
	public boolean hasDetectBundles() {
		return ((bitField0_ & 0x00004000) != 0);
	}

	@Override
	public boolean getDetectBundles() {
		return detectBundles_;
	}

	/**
	 * Field 26, tag 208, with message bit 0x8000. The Builder stores it under 0x02000000.
	 */
	public static final int CAN_ACCESS_FILE_SYSTEM_FIELD_NUMBER = 26;
	private boolean canAccessFileSystem_ = false;

	@Override
	public boolean hasCanAccessFileSystem() {
		return ((bitField0_ & 0x00008000) != 0);
	}

	@Override
	public boolean getCanAccessFileSystem() {
		return canAccessFileSystem_;
	}

	/**
	 * Field 27, tag 216, with message bit 0x10000. The Builder stores it under 0x04000000.
	 */
	public static final int CREATE_TS_PROGRAM_FOR_ORPHAN_FILES_FIELD_NUMBER = 27;
	private boolean createTsProgramForOrphanFiles_ = false;

	@Override
	public boolean hasCreateTsProgramForOrphanFiles() {
		return ((bitField0_ & 0x00010000) != 0);
	}

	@Override
	public boolean getCreateTsProgramForOrphanFiles() {
		return createTsProgramForOrphanFiles_;
	}

	/**
	 * Field 28, tag 224, with message bit 0x20000. The Builder stores it under 0x08000000.
	 */
	public static final int DISABLE_TYPE_CHECKING_FIELD_NUMBER = 28;
	private boolean disableTypeChecking_ = false;

	@Override
	public boolean hasDisableTypeChecking() {
		return ((bitField0_ & 0x00020000) != 0);
	}

	@Override
	public boolean getDisableTypeChecking() {
		return disableTypeChecking_;
	}

	/**
	 * Field 29, tag 232, with message bit 0x40000. The Builder stores it under 0x10000000.
	 */
	public static final int SKIP_NODE_MODULE_LOOKUP_OUTSIDE_BASE_DIR_FIELD_NUMBER = 29;
	private boolean skipNodeModuleLookupOutsideBaseDir_ = false;

	@Override
	public boolean hasSkipNodeModuleLookupOutsideBaseDir() {
		return ((bitField0_ & 0x00040000) != 0);
	}

	@Override
	public boolean getSkipNodeModuleLookupOutsideBaseDir() {
		return skipNodeModuleLookupOutsideBaseDir_;
	}

	/**
	 * Field 30, tag 242. Unlike baseDir this string has explicit presence, with message bit
	 * 0x80000.
	 */
	public static final int ECMA_SCRIPT_VERSION_FIELD_NUMBER = 30;
	/**
	 * Uses the same String or ByteString caching as baseDir_, and is volatile for the same reason.
	 */
	@SuppressWarnings("serial")
	private volatile Object ecmaScriptVersion_ = "";

	/**
	 * True only if the builder set the value, even when that value is the empty string.
	 */
	@Override
	public boolean hasEcmaScriptVersion() {
		return ((bitField0_ & 0x00080000) != 0);
	}

	/**
	 * Decodes and caches exactly like getBaseDir. An unset field reads as the constructor default.
	 */
	@Override
	public String getEcmaScriptVersion() {
		Object ref = ecmaScriptVersion_;
		if (ref instanceof String) {
			return (String) ref;
		} else {
			com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString) ref;
			String s = bs.toStringUtf8();
			ecmaScriptVersion_ = s;
			return s;
		}
	}

	@Override
	public com.google.protobuf.ByteString getEcmaScriptVersionBytes() {
		Object ref = ecmaScriptVersion_;
		if (ref instanceof String) {
			com.google.protobuf.ByteString b = com.google.protobuf.ByteString
					.copyFromUtf8((String) ref);
			ecmaScriptVersion_ = b;
			return b;
		} else {
			return (com.google.protobuf.ByteString) ref;
		}
	}

	/**
	 * Field 34, tag 272, with message bit 0x100000. The Builder stores it under 0x40000000, its
	 * highest used bit.
	 */
	public static final int DETECT_GENERATED_CODE_FIELD_NUMBER = 34;
	private boolean detectGeneratedCode_ = false;

	@Override
	public boolean hasDetectGeneratedCode() {
		return ((bitField0_ & 0x00100000) != 0);
	}

	@Override
	public boolean getDetectGeneratedCode() {
		return detectGeneratedCode_;
	}

	/**
	 * A cache for isInitialized: -1 means not yet computed, 0 means false and 1 means true.
	 */
	private byte memoizedIsInitialized = -1;

	/**
	 * The message declares no required fields, so the first call caches 1 and returns true. Every
	 * later call returns at the first check.
	 */
	@Override
	public final boolean isInitialized() {
		byte isInitialized = memoizedIsInitialized;
		if (isInitialized == 1)
			return true;
		if (isInitialized == 0)
			return false;

		memoizedIsInitialized = 1;
		return true;
	}

	/**
	 * Writes known fields in ascending field number, then any unknown fields kept from parsing. It
	 * must include and skip exactly the same fields as computeSerializedSize_0, because an
	 * enclosing message writes the length prefix from getSerializedSize before calling this.
	 */
	@Override
	public void writeTo(com.google.protobuf.CodedOutputStream output)
			throws java.io.IOException {
		// baseDir has no presence, so an empty value is left out. A reader then sees the same
		// empty default.
		if (!com.google.protobuf.GeneratedMessage.isStringEmpty(baseDir_)) {
			com.google.protobuf.GeneratedMessage.writeString(output, 1, baseDir_);
		}
		// An optional scalar is written whenever its bit is set, even when the value is false.
		// This lets an explicit false survive a round trip.
		if (((bitField0_ & 0x00000001) != 0)) {
			output.writeBool(2, sonarlint_);
		}
		// Writes one tag-length-value record per element, in list order. getRaw hands over the
		// stored String or ByteString without decoding it.
		for (int i = 0; i < fsEvents_.size(); i++) {
			com.google.protobuf.GeneratedMessage.writeString(output, 3, fsEvents_.getRaw(i));
		}
		if (((bitField0_ & 0x00000002) != 0)) {
			output.writeBool(4, allowTsParserJsFiles_);
		}
		// The mode is omitted when it equals ANALYSIS_MODE_UNSPECIFIED's number. Any other number
		// is written, including one with no constant.
		if (analysisMode_ != AnalysisMode.ANALYSIS_MODE_UNSPECIFIED
				.getNumber()) {
			output.writeEnum(5, analysisMode_);
		}
		if (((bitField0_ & 0x00000004) != 0)) {
			output.writeBool(6, skipAst_);
		}
		if (((bitField0_ & 0x00000008) != 0)) {
			output.writeBool(7, ignoreHeaderComments_);
		}
		// writeInt64 uses a plain varint, so negative sizes always cost ten bytes.
		if (((bitField0_ & 0x00000010) != 0)) {
			output.writeInt64(8, maxFileSize_);
		}
		// A nested StringList is written as tag 74, then a length, then the sub-message bytes.
		// writeMessage takes the length from the sub-message's own getSerializedSize.
		if (((bitField0_ & 0x00000020) != 0)) {
			output.writeMessage(9, getEnvironments());
		}
		if (((bitField0_ & 0x00000040) != 0)) {
			output.writeMessage(10, getGlobals());
		}
		if (((bitField0_ & 0x00000080) != 0)) {
			output.writeMessage(11, getTsSuffixes());
		}
		if (((bitField0_ & 0x00000100) != 0)) {
			output.writeMessage(12, getJsSuffixes());
		}
		if (((bitField0_ & 0x00000200) != 0)) {
			output.writeMessage(13, getCssSuffixes());
		}
		if (((bitField0_ & 0x00000400) != 0)) {
			output.writeMessage(14, getHtmlSuffixes());
		}
		if (((bitField0_ & 0x00000800) != 0)) {
			output.writeMessage(15, getYamlSuffixes());
		}
		if (((bitField0_ & 0x00001000) != 0)) {
			output.writeMessage(16, getCssAdditionalSuffixes());
		}
		// Each element gets a two-byte tag, 138, as computeSerializedSize_0 assumes.
		for (int i = 0; i < tsConfigPaths_.size(); i++) {
			com.google.protobuf.GeneratedMessage.writeString(output, 17, tsConfigPaths_.getRaw(i));
		}
		if (((bitField0_ & 0x00002000) != 0)) {
			output.writeMessage(18, getJsTsExclusions());
		}
		// The source, inclusion, exclusion and test lists follow in field order, 19 to 24, each
		// written once per element.
		for (int i = 0; i < sources_.size(); i++) {
			com.google.protobuf.GeneratedMessage.writeString(output, 19, sources_.getRaw(i));
		}
		for (int i = 0; i < inclusions_.size(); i++) {
			com.google.protobuf.GeneratedMessage.writeString(output, 20, inclusions_.getRaw(i));
		}
		for (int i = 0; i < exclusions_.size(); i++) {
			com.google.protobuf.GeneratedMessage.writeString(output, 21, exclusions_.getRaw(i));
		}
		for (int i = 0; i < tests_.size(); i++) {
			com.google.protobuf.GeneratedMessage.writeString(output, 22, tests_.getRaw(i));
		}
		for (int i = 0; i < testInclusions_.size(); i++) {
			com.google.protobuf.GeneratedMessage.writeString(output, 23, testInclusions_.getRaw(i));
		}
		for (int i = 0; i < testExclusions_.size(); i++) {
			com.google.protobuf.GeneratedMessage.writeString(output, 24, testExclusions_.getRaw(i));
		}
		// The bools from field 25 on have two-byte tags, which CodedOutputStream encodes itself.
		if (((bitField0_ & 0x00004000) != 0)) {
			output.writeBool(25, detectBundles_);
		}
		if (((bitField0_ & 0x00008000) != 0)) {
			output.writeBool(26, canAccessFileSystem_);
		}
		if (((bitField0_ & 0x00010000) != 0)) {
			output.writeBool(27, createTsProgramForOrphanFiles_);
		}
		if (((bitField0_ & 0x00020000) != 0)) {
			output.writeBool(28, disableTypeChecking_);
		}
		if (((bitField0_ & 0x00040000) != 0)) {
			output.writeBool(29, skipNodeModuleLookupOutsideBaseDir_);
		}
		// Unlike baseDir, this string is written whenever its bit is set, even when it is empty.
		if (((bitField0_ & 0x00080000) != 0)) {
			com.google.protobuf.GeneratedMessage.writeString(output, 30, ecmaScriptVersion_);
		}
		// Field 34 is written last among the known fields because it has the highest number.
		if (((bitField0_ & 0x00100000) != 0)) {
			output.writeBool(34, detectGeneratedCode_);
		}
		// Writes back unrecognised fields exactly as they were read, so a round trip keeps data
		// this class does not understand.
		getUnknownFields().writeTo(output);
	}

	/**
	 * Returns the byte count writeTo will produce for the known fields, checking each condition
	 * the same way writeTo does. getSerializedSize adds the unknown fields.
	 */
	private int computeSerializedSize_0() {
		int size = 0;
		if (!com.google.protobuf.GeneratedMessage.isStringEmpty(baseDir_)) {
			// computeStringSize counts the tag, the length prefix and the UTF-8 bytes. A baseDir
			// of "src" gives 1 + 1 + 3 = 5 bytes.
			size += com.google.protobuf.GeneratedMessage.computeStringSize(1, baseDir_);
		}
		if (((bitField0_ & 0x00000001) != 0)) {
			// A present bool costs a one-byte tag plus a one-byte varint, so field 2 adds 2 bytes.
			size += com.google.protobuf.CodedOutputStream.computeBoolSize(2, sonarlint_);
		}
        // dataSize sums the length-prefixed payloads without tags, and the tags are added per
        // element afterwards. For fsEvents ["a", "bc"] the payloads are (1+1) + (1+2) = 5 bytes,
        // plus one tag byte each, for 7 in total.
        int dataSize = 0;
        for (int i = 0; i < fsEvents_.size(); i++) {
          dataSize += computeStringSizeNoTag(fsEvents_.getRaw(i));
        }
        size += dataSize;
        // Field 3's tag, 26, is below 128 and fits in one varint byte, hence the factor 1.
        size += 1 * getFsEventsList().size();
		if (((bitField0_ & 0x00000002) != 0)) {
			size += com.google.protobuf.CodedOutputStream.computeBoolSize(4, allowTsParserJsFiles_);
		}
		// The same condition writeTo uses, so an unspecified mode adds zero bytes.
		if (analysisMode_ != AnalysisMode.ANALYSIS_MODE_UNSPECIFIED.getNumber()) {
			size += com.google.protobuf.CodedOutputStream
					.computeEnumSize(5, analysisMode_);
		}
		if (((bitField0_ & 0x00000004) != 0)) {
			size += com.google.protobuf.CodedOutputStream.computeBoolSize(6, skipAst_);
		}
		if (((bitField0_ & 0x00000008) != 0)) {
			size += com.google.protobuf.CodedOutputStream.computeBoolSize(7, ignoreHeaderComments_);
		}
		if (((bitField0_ & 0x00000010) != 0)) {
			// computeInt64Size sizes a negative long as ten varint bytes, matching writeInt64.
			size += com.google.protobuf.CodedOutputStream.computeInt64Size(8, maxFileSize_);
		}
		if (((bitField0_ & 0x00000020) != 0)) {
			// computeMessageSize adds the tag, the length varint and the sub-message's memoized
			// size.
			size += com.google.protobuf.CodedOutputStream.computeMessageSize(9, getEnvironments());
		}
		if (((bitField0_ & 0x00000040) != 0)) {
			size += com.google.protobuf.CodedOutputStream.computeMessageSize(10, getGlobals());
		}
		if (((bitField0_ & 0x00000080) != 0)) {
			size += com.google.protobuf.CodedOutputStream.computeMessageSize(11, getTsSuffixes());
		}
		if (((bitField0_ & 0x00000100) != 0)) {
			size += com.google.protobuf.CodedOutputStream.computeMessageSize(12, getJsSuffixes());
		}
		if (((bitField0_ & 0x00000200) != 0)) {
			size += com.google.protobuf.CodedOutputStream.computeMessageSize(13, getCssSuffixes());
		}
		if (((bitField0_ & 0x00000400) != 0)) {
			size += com.google.protobuf.CodedOutputStream.computeMessageSize(14, getHtmlSuffixes());
		}
		if (((bitField0_ & 0x00000800) != 0)) {
			size += com.google.protobuf.CodedOutputStream.computeMessageSize(15, getYamlSuffixes());
		}
		if (((bitField0_ & 0x00001000) != 0)) {
			size += com.google.protobuf.CodedOutputStream.computeMessageSize(16, getCssAdditionalSuffixes());
		}
        // dataSize is reset before each list, so no list's bytes are counted twice.
        dataSize = 0;
        for (int i = 0; i < tsConfigPaths_.size(); i++) {
          dataSize += computeStringSizeNoTag(tsConfigPaths_.getRaw(i));
        }
        size += dataSize;
        // Fields 17 to 24 have tags from 138 to 194, all at least 128, so every tag takes two
        // varint bytes, hence the factor 2. For example, tsConfigPaths ["tsconfig.json"] costs 2 +
        // 1 + 13 = 16 bytes.
        size += 2 * getTsConfigPathsList().size();
		if (((bitField0_ & 0x00002000) != 0)) {
			size += com.google.protobuf.CodedOutputStream.computeMessageSize(18, getJsTsExclusions());
		}
        dataSize = 0;
        for (int i = 0; i < sources_.size(); i++) {
          dataSize += computeStringSizeNoTag(sources_.getRaw(i));
        }
        size += dataSize;
        size += 2 * getSourcesList().size();
        dataSize = 0;
        for (int i = 0; i < inclusions_.size(); i++) {
          dataSize += computeStringSizeNoTag(inclusions_.getRaw(i));
        }
        size += dataSize;
        size += 2 * getInclusionsList().size();
        dataSize = 0;
        for (int i = 0; i < exclusions_.size(); i++) {
          dataSize += computeStringSizeNoTag(exclusions_.getRaw(i));
        }
        size += dataSize;
        size += 2 * getExclusionsList().size();
        dataSize = 0;
        for (int i = 0; i < tests_.size(); i++) {
          dataSize += computeStringSizeNoTag(tests_.getRaw(i));
        }
        size += dataSize;
        size += 2 * getTestsList().size();
        dataSize = 0;
        for (int i = 0; i < testInclusions_.size(); i++) {
          dataSize += computeStringSizeNoTag(testInclusions_.getRaw(i));
        }
        size += dataSize;
        size += 2 * getTestInclusionsList().size();
        dataSize = 0;
        for (int i = 0; i < testExclusions_.size(); i++) {
          dataSize += computeStringSizeNoTag(testExclusions_.getRaw(i));
        }
        size += dataSize;
        size += 2 * getTestExclusionsList().size();
		if (((bitField0_ & 0x00004000) != 0)) {
			// Tags for fields 25 to 29 and 34 also take two bytes, and computeBoolSize accounts
			// for that. Each present bool adds 3 bytes.
			size += com.google.protobuf.CodedOutputStream.computeBoolSize(25, detectBundles_);
		}
		if (((bitField0_ & 0x00008000) != 0)) {
			size += com.google.protobuf.CodedOutputStream.computeBoolSize(26, canAccessFileSystem_);
		}
		if (((bitField0_ & 0x00010000) != 0)) {
			size += com.google.protobuf.CodedOutputStream.computeBoolSize(27, createTsProgramForOrphanFiles_);
		}
		if (((bitField0_ & 0x00020000) != 0)) {
			size += com.google.protobuf.CodedOutputStream.computeBoolSize(28, disableTypeChecking_);
		}
		if (((bitField0_ & 0x00040000) != 0)) {
			size += com.google.protobuf.CodedOutputStream.computeBoolSize(29, skipNodeModuleLookupOutsideBaseDir_);
		}
		if (((bitField0_ & 0x00080000) != 0)) {
			// Counted whenever the bit is set, matching writeTo, so an explicitly empty version
			// still adds its 2-byte tag plus a 1-byte length.
			size += com.google.protobuf.GeneratedMessage.computeStringSize(30, ecmaScriptVersion_);
		}
		if (((bitField0_ & 0x00100000) != 0)) {
			size += com.google.protobuf.CodedOutputStream.computeBoolSize(34, detectGeneratedCode_);
		}
		return size;
	}

	/**
	 * memoizedSize starts at -1, meaning not yet computed. Caching is valid because field values
	 * do not change after building.
	 */
	@Override
	public int getSerializedSize() {
		int size = memoizedSize;
		if (size != -1)
			return size;

		size = 0;
		size += computeSerializedSize_0();
		// Unknown fields add their own encoded length, since writeTo emits them last.
		size += getUnknownFields().getSerializedSize();
		memoizedSize = size;
		return size;
	}

	/**
	 * Compares field by field, following the presence rules. An unset optional field differs from
	 * one explicitly set to its default, so skipAst unset versus skipAst set to false makes equals
	 * return false. Any other message type falls back to the superclass comparison.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof ProjectConfiguration)) {
			return super.equals(obj);
		}
		ProjectConfiguration other = (ProjectConfiguration) obj;

		// baseDir has no presence, so it is compared by value only. getBaseDir decodes either side
		// if it is stored as bytes.
		if (!getBaseDir().equals(other.getBaseDir()))
			return false;
		// Presence is compared first, and values only when both sides have the field.
		if (hasSonarlint() != other.hasSonarlint())
			return false;
		if (hasSonarlint()) {
			if (getSonarlint() != other.getSonarlint())
				return false;
		}
		// Lists are compared element by element in order, so ["a","b"] and ["b","a"] are not
		// equal.
		if (!getFsEventsList().equals(other.getFsEventsList()))
			return false;
		if (hasAllowTsParserJsFiles() != other.hasAllowTsParserJsFiles())
			return false;
		if (hasAllowTsParserJsFiles()) {
			if (getAllowTsParserJsFiles() != other
					.getAllowTsParserJsFiles())
				return false;
		}
		// The raw numbers are compared, so two different unknown numbers are unequal even though
		// both read as UNRECOGNIZED.
		if (analysisMode_ != other.analysisMode_)
			return false;
		if (hasSkipAst() != other.hasSkipAst())
			return false;
		if (hasSkipAst()) {
			if (getSkipAst() != other.getSkipAst())
				return false;
		}
		if (hasIgnoreHeaderComments() != other
				.hasIgnoreHeaderComments())
			return false;
		if (hasIgnoreHeaderComments()) {
			if (getIgnoreHeaderComments() != other
					.getIgnoreHeaderComments())
				return false;
		}
		if (hasMaxFileSize() != other.hasMaxFileSize())
			return false;
		if (hasMaxFileSize()) {
			if (getMaxFileSize() != other.getMaxFileSize())
				return false;
		}
		if (hasEnvironments() != other.hasEnvironments())
			return false;
		if (hasEnvironments()) {
			// Delegates to StringList's own equals once both sides are known to hold the field.
			if (!getEnvironments().equals(other.getEnvironments()))
				return false;
		}
		if (hasGlobals() != other.hasGlobals())
			return false;
		if (hasGlobals()) {
			if (!getGlobals().equals(other.getGlobals()))
				return false;
		}
		if (hasTsSuffixes() != other.hasTsSuffixes())
			return false;
		if (hasTsSuffixes()) {
			if (!getTsSuffixes().equals(other.getTsSuffixes()))
				return false;
		}
		if (hasJsSuffixes() != other.hasJsSuffixes())
			return false;
		if (hasJsSuffixes()) {
			if (!getJsSuffixes().equals(other.getJsSuffixes()))
				return false;
		}
		if (hasCssSuffixes() != other.hasCssSuffixes())
			return false;
		if (hasCssSuffixes()) {
			if (!getCssSuffixes().equals(other.getCssSuffixes()))
				return false;
		}
		if (hasHtmlSuffixes() != other.hasHtmlSuffixes())
			return false;
		if (hasHtmlSuffixes()) {
			if (!getHtmlSuffixes().equals(other.getHtmlSuffixes()))
				return false;
		}
		if (hasYamlSuffixes() != other.hasYamlSuffixes())
			return false;
		if (hasYamlSuffixes()) {
			if (!getYamlSuffixes().equals(other.getYamlSuffixes()))
				return false;
		}
		if (hasCssAdditionalSuffixes() != other
				.hasCssAdditionalSuffixes())
			return false;
		if (hasCssAdditionalSuffixes()) {
			if (!getCssAdditionalSuffixes().equals(other.getCssAdditionalSuffixes()))
				return false;
		}
		// tsConfigPaths has no presence bit, so an empty list on both sides counts as equal.
		if (!getTsConfigPathsList().equals(other.getTsConfigPathsList()))
			return false;
		if (hasJsTsExclusions() != other.hasJsTsExclusions())
			return false;
		if (hasJsTsExclusions()) {
			if (!getJsTsExclusions().equals(other.getJsTsExclusions()))
				return false;
		}
		if (!getSourcesList().equals(other.getSourcesList()))
			return false;
		if (!getInclusionsList().equals(other.getInclusionsList()))
			return false;
		if (!getExclusionsList().equals(other.getExclusionsList()))
			return false;
		if (!getTestsList().equals(other.getTestsList()))
			return false;
		if (!getTestInclusionsList().equals(other.getTestInclusionsList()))
			return false;
		if (!getTestExclusionsList().equals(other.getTestExclusionsList()))
			return false;
		if (hasDetectBundles() != other.hasDetectBundles())
			return false;
		if (hasDetectBundles()) {
			if (getDetectBundles() != other.getDetectBundles())
				return false;
		}
		if (hasCanAccessFileSystem() != other.hasCanAccessFileSystem())
			return false;
		if (hasCanAccessFileSystem()) {
			if (getCanAccessFileSystem() != other
					.getCanAccessFileSystem())
				return false;
		}
		if (hasCreateTsProgramForOrphanFiles() != other
				.hasCreateTsProgramForOrphanFiles())
			return false;
		if (hasCreateTsProgramForOrphanFiles()) {
			if (getCreateTsProgramForOrphanFiles() != other
					.getCreateTsProgramForOrphanFiles())
				return false;
		}
		if (hasDisableTypeChecking() != other
				.hasDisableTypeChecking())
			return false;
		if (hasDisableTypeChecking()) {
			if (getDisableTypeChecking() != other
					.getDisableTypeChecking())
				return false;
		}
		if (hasSkipNodeModuleLookupOutsideBaseDir() != other
				.hasSkipNodeModuleLookupOutsideBaseDir())
			return false;
		if (hasSkipNodeModuleLookupOutsideBaseDir()) {
			if (getSkipNodeModuleLookupOutsideBaseDir() != other
					.getSkipNodeModuleLookupOutsideBaseDir())
				return false;
		}
		// Presence matters here, so a version explicitly set to empty is not equal to an unset
		// one.
		if (hasEcmaScriptVersion() != other.hasEcmaScriptVersion())
			return false;
		if (hasEcmaScriptVersion()) {
			if (!getEcmaScriptVersion()
					.equals(other.getEcmaScriptVersion()))
				return false;
		}
		if (hasDetectGeneratedCode() != other.hasDetectGeneratedCode())
			return false;
		if (hasDetectGeneratedCode()) {
			if (getDetectGeneratedCode() != other.getDetectGeneratedCode())
				return false;
		}
		// Messages that agree on every known field still differ if parsing left them different
		// unknown fields.
		if (!getUnknownFields().equals(other.getUnknownFields()))
			return false;
		return true;
	}

	/**
	 * Caches the result in memoizedHashCode, with 0 meaning not yet computed. A hash that is
	 * really 0 is simply recomputed on each call.
	 */
	@Override
	public int hashCode() {
		if (memoizedHashCode != 0) {
			return memoizedHashCode;
		}
		// Starts from 41 and the descriptor's hash, then mixes in each included field's number
		// before its value. The same value in two different fields therefore hashes differently.
		int hash = 41;
		hash = (19 * hash) + getDescriptor().hashCode();
		// baseDir is always mixed in, even when empty, because equals always compares it.
		hash = (37 * hash) + BASE_DIR_FIELD_NUMBER;
		hash = (53 * hash) + getBaseDir().hashCode();
		// Optional fields are included only when set, so hashCode agrees with equals, which also
		// tells unset apart from set to its default.
		if (hasSonarlint()) {
			hash = (37 * hash) + SONARLINT_FIELD_NUMBER;
			hash = (53 * hash)
					+ com.google.protobuf.Internal
							.hashBoolean(getSonarlint());
		}
		// Empty lists are skipped. Equal messages have equal lists, so both skip them or both
		// include them.
		if (getFsEventsCount() > 0) {
			hash = (37 * hash) + FS_EVENTS_FIELD_NUMBER;
			hash = (53 * hash) + getFsEventsList().hashCode();
		}
		if (hasAllowTsParserJsFiles()) {
			hash = (37 * hash) + ALLOW_TS_PARSER_JS_FILES_FIELD_NUMBER;
			hash = (53 * hash)
					+ com.google.protobuf.Internal
							.hashBoolean(getAllowTsParserJsFiles());
		}
		// analysisMode is always included, matching equals, which compares the raw number
		// unconditionally.
		hash = (37 * hash) + ANALYSIS_MODE_FIELD_NUMBER;
		hash = (53 * hash) + analysisMode_;
		if (hasSkipAst()) {
			hash = (37 * hash) + SKIP_AST_FIELD_NUMBER;
			hash = (53 * hash)
					+ com.google.protobuf.Internal
							.hashBoolean(getSkipAst());
		}
		if (hasIgnoreHeaderComments()) {
			hash = (37 * hash) + IGNORE_HEADER_COMMENTS_FIELD_NUMBER;
			hash = (53 * hash)
					+ com.google.protobuf.Internal
							.hashBoolean(getIgnoreHeaderComments());
		}
		if (hasMaxFileSize()) {
			// hashLong folds the 64-bit value into an int so the high bits still count.
			hash = (37 * hash) + MAX_FILE_SIZE_FIELD_NUMBER;
			hash = (53 * hash)
					+ com.google.protobuf.Internal
							.hashLong(getMaxFileSize());
		}
		if (hasEnvironments()) {
			hash = (37 * hash) + ENVIRONMENTS_FIELD_NUMBER;
			hash = (53 * hash) + getEnvironments().hashCode();
		}
		if (hasGlobals()) {
			hash = (37 * hash) + GLOBALS_FIELD_NUMBER;
			hash = (53 * hash) + getGlobals().hashCode();
		}
		if (hasTsSuffixes()) {
			hash = (37 * hash) + TS_SUFFIXES_FIELD_NUMBER;
			hash = (53 * hash) + getTsSuffixes().hashCode();
		}
		if (hasJsSuffixes()) {
			hash = (37 * hash) + JS_SUFFIXES_FIELD_NUMBER;
			hash = (53 * hash) + getJsSuffixes().hashCode();
		}
		if (hasCssSuffixes()) {
			hash = (37 * hash) + CSS_SUFFIXES_FIELD_NUMBER;
			hash = (53 * hash) + getCssSuffixes().hashCode();
		}
		if (hasHtmlSuffixes()) {
			hash = (37 * hash) + HTML_SUFFIXES_FIELD_NUMBER;
			hash = (53 * hash) + getHtmlSuffixes().hashCode();
		}
		if (hasYamlSuffixes()) {
			hash = (37 * hash) + YAML_SUFFIXES_FIELD_NUMBER;
			hash = (53 * hash) + getYamlSuffixes().hashCode();
		}
		if (hasCssAdditionalSuffixes()) {
			hash = (37 * hash) + CSS_ADDITIONAL_SUFFIXES_FIELD_NUMBER;
			hash = (53 * hash)
					+ getCssAdditionalSuffixes().hashCode();
		}
		if (getTsConfigPathsCount() > 0) {
			hash = (37 * hash) + TS_CONFIG_PATHS_FIELD_NUMBER;
			hash = (53 * hash) + getTsConfigPathsList().hashCode();
		}
		if (hasJsTsExclusions()) {
			hash = (37 * hash) + JS_TS_EXCLUSIONS_FIELD_NUMBER;
			hash = (53 * hash) + getJsTsExclusions().hashCode();
		}
		if (getSourcesCount() > 0) {
			hash = (37 * hash) + SOURCES_FIELD_NUMBER;
			hash = (53 * hash) + getSourcesList().hashCode();
		}
		if (getInclusionsCount() > 0) {
			hash = (37 * hash) + INCLUSIONS_FIELD_NUMBER;
			hash = (53 * hash) + getInclusionsList().hashCode();
		}
		if (getExclusionsCount() > 0) {
			hash = (37 * hash) + EXCLUSIONS_FIELD_NUMBER;
			hash = (53 * hash) + getExclusionsList().hashCode();
		}
		if (getTestsCount() > 0) {
			hash = (37 * hash) + TESTS_FIELD_NUMBER;
			hash = (53 * hash) + getTestsList().hashCode();
		}
		if (getTestInclusionsCount() > 0) {
			hash = (37 * hash) + TEST_INCLUSIONS_FIELD_NUMBER;
			hash = (53 * hash) + getTestInclusionsList().hashCode();
		}
		if (getTestExclusionsCount() > 0) {
			hash = (37 * hash) + TEST_EXCLUSIONS_FIELD_NUMBER;
			hash = (53 * hash) + getTestExclusionsList().hashCode();
		}
		if (hasDetectBundles()) {
			hash = (37 * hash) + DETECT_BUNDLES_FIELD_NUMBER;
			hash = (53 * hash)
					+ com.google.protobuf.Internal
							.hashBoolean(getDetectBundles());
		}
		if (hasCanAccessFileSystem()) {
			hash = (37 * hash) + CAN_ACCESS_FILE_SYSTEM_FIELD_NUMBER;
			hash = (53 * hash)
					+ com.google.protobuf.Internal
							.hashBoolean(getCanAccessFileSystem());
		}
		if (hasCreateTsProgramForOrphanFiles()) {
			hash = (37 * hash)
					+ CREATE_TS_PROGRAM_FOR_ORPHAN_FILES_FIELD_NUMBER;
			hash = (53 * hash)
					+ com.google.protobuf.Internal
							.hashBoolean(getCreateTsProgramForOrphanFiles());
		}
		if (hasDisableTypeChecking()) {
			hash = (37 * hash) + DISABLE_TYPE_CHECKING_FIELD_NUMBER;
			hash = (53 * hash)
					+ com.google.protobuf.Internal
							.hashBoolean(getDisableTypeChecking());
		}
		if (hasSkipNodeModuleLookupOutsideBaseDir()) {
			hash = (37 * hash)
					+ SKIP_NODE_MODULE_LOOKUP_OUTSIDE_BASE_DIR_FIELD_NUMBER;
			hash = (53 * hash)
					+ com.google.protobuf.Internal
							.hashBoolean(
									getSkipNodeModuleLookupOutsideBaseDir());
		}
		if (hasEcmaScriptVersion()) {
			hash = (37 * hash) + ECMA_SCRIPT_VERSION_FIELD_NUMBER;
			hash = (53 * hash) + getEcmaScriptVersion().hashCode();
		}
		if (hasDetectGeneratedCode()) {
			hash = (37 * hash) + DETECT_GENERATED_CODE_FIELD_NUMBER;
			hash = (53 * hash)
					+ com.google.protobuf.Internal
							.hashBoolean(getDetectGeneratedCode());
		}
		// Unknown fields join the hash, matching their place in equals.
		hash = (29 * hash) + getUnknownFields().hashCode();
		memoizedHashCode = hash;
		return hash;
	}

	/**
	 * Every parseFrom overload delegates to PARSER, which throws InvalidProtocolBufferException on
	 * malformed bytes or invalid UTF-8 in a string field.
	 */
	public static ProjectConfiguration
	parseFrom(java.nio.ByteBuffer data)
			throws com.google.protobuf.InvalidProtocolBufferException {
		return PARSER.parseFrom(data);
	}

	/**
	 * The extension registry is passed through to the parse loop, which rejects a null registry
	 * with NullPointerException.
	 */
	public static ProjectConfiguration
	parseFrom(java.nio.ByteBuffer data,
			com.google.protobuf.ExtensionRegistryLite extensionRegistry)
			throws com.google.protobuf.InvalidProtocolBufferException {
		return PARSER.parseFrom(data, extensionRegistry);
	}

	public static ProjectConfiguration parseFrom(
			com.google.protobuf.ByteString data)
			throws com.google.protobuf.InvalidProtocolBufferException {
		return PARSER.parseFrom(data);
	}

	public static ProjectConfiguration
	parseFrom(com.google.protobuf.ByteString data,
			com.google.protobuf.ExtensionRegistryLite extensionRegistry)
			throws com.google.protobuf.InvalidProtocolBufferException {
		return PARSER.parseFrom(data, extensionRegistry);
	}

	public static ProjectConfiguration parseFrom(byte[] data)
			throws com.google.protobuf.InvalidProtocolBufferException {
		return PARSER.parseFrom(data);
	}

	public static ProjectConfiguration
	parseFrom(byte[] data,
			com.google.protobuf.ExtensionRegistryLite extensionRegistry)
			throws com.google.protobuf.InvalidProtocolBufferException {
		return PARSER.parseFrom(data, extensionRegistry);
	}

	/**
	 * The stream is read to its end as one message, and a read failure surfaces as the stream's
	 * IOException.
	 */
	public static ProjectConfiguration parseFrom(java.io.InputStream input)
			throws java.io.IOException {
		return com.google.protobuf.GeneratedMessage
				.parseWithIOException(PARSER, input);
	}

	public static ProjectConfiguration
	parseFrom(java.io.InputStream input,
			com.google.protobuf.ExtensionRegistryLite extensionRegistry)
			throws java.io.IOException {
		return com.google.protobuf.GeneratedMessage
				.parseWithIOException(PARSER, input, extensionRegistry);
	}

	/**
	 * Reads a varint length first and then exactly that many bytes, so several messages can follow
	 * each other on one stream. It returns null when the stream is already at its end.
	 */
	public static ProjectConfiguration
	parseDelimitedFrom(java.io.InputStream input)
			throws java.io.IOException {
		return com.google.protobuf.GeneratedMessage
				.parseDelimitedWithIOException(PARSER, input);
	}

	public static ProjectConfiguration
	parseDelimitedFrom(java.io.InputStream input,
			com.google.protobuf.ExtensionRegistryLite extensionRegistry)
			throws java.io.IOException {
		return com.google.protobuf.GeneratedMessage
				.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
	}

	/**
	 * Parses from the current position of an existing CodedInputStream.
	 */
	public static ProjectConfiguration parseFrom(
			com.google.protobuf.CodedInputStream input)
			throws java.io.IOException {
		return com.google.protobuf.GeneratedMessage
				.parseWithIOException(PARSER, input);
	}

	public static ProjectConfiguration
	parseFrom(com.google.protobuf.CodedInputStream input,
			com.google.protobuf.ExtensionRegistryLite extensionRegistry)
			throws java.io.IOException {
		return com.google.protobuf.GeneratedMessage
				.parseWithIOException(PARSER, input, extensionRegistry);
	}

	@Override
	public Builder newBuilderForType() {
		return newBuilder();
	}

	/**
	 * DEFAULT_INSTANCE.toBuilder() takes toBuilder's first branch and returns an empty Builder
	 * without merging anything.
	 */
	public static Builder newBuilder() {
		return DEFAULT_INSTANCE.toBuilder();
	}

	/**
	 * Copies prototype through mergeFrom, so prototype's frozen lists are adopted, not copied,
	 * until the builder first changes them.
	 */
	public static Builder newBuilder(ProjectConfiguration prototype) {
		return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
	}

	/**
	 * Copying is skipped for the default instance because merging it would change nothing. Any
	 * other message is merged into a fresh Builder.
	 */
	@Override
	public Builder toBuilder() {
		return this == DEFAULT_INSTANCE ? new Builder()
				: new Builder().mergeFrom(this);
	}

	/**
	 * Used when this message is nested in another message's builder. The parent is passed so that
	 * changes here are reported back to it.
	 */
	@Override
	protected Builder newBuilderForType(
			com.google.protobuf.AbstractMessage.BuilderParent parent) {
		Builder builder = new Builder(parent);
		return builder;
	}

	/**
	 * The mutable side of the message. Its bitField0_ has one bit per field, in field order, from
	 * 0x1 for baseDir to 0x40000000 for detectGeneratedCode, using 31 of the 32 bits. Each mutator
	 * sets or clears its bit and calls onChanged so a parent builder, if there is one, sees the
	 * change.
	 */
	public static final class Builder extends
			com.google.protobuf.GeneratedMessage.Builder<Builder>
			implements
			ProjectConfigurationOrBuilder {
		public static final com.google.protobuf.Descriptors.Descriptor getDescriptor() {
			return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_ProjectConfiguration_descriptor;
		}

		@Override
		protected com.google.protobuf.GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
			return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_ProjectConfiguration_fieldAccessorTable
					.ensureFieldAccessorsInitialized(
							ProjectConfiguration.class,
							ProjectConfiguration.Builder.class);
		}

		private Builder() {
			maybeForceBuilderInitialization();
		}

		/**
		 * The constructor used when this builder is nested in a parent. super(parent) records
		 * where to report changes.
		 */
		private Builder(
				com.google.protobuf.AbstractMessage.BuilderParent parent) {
			super(parent);
			maybeForceBuilderInitialization();
		}

		/**
		 * alwaysUseFieldBuilders is a library flag. When it is set, all nine nested StringList
		 * builders are created up front. Otherwise each is created lazily on first need, through
		 * its internalGet method.
		 */
		private void maybeForceBuilderInitialization() {
			if (com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders) {
				internalGetEnvironmentsFieldBuilder();
				internalGetGlobalsFieldBuilder();
				internalGetTsSuffixesFieldBuilder();
				internalGetJsSuffixesFieldBuilder();
				internalGetCssSuffixesFieldBuilder();
				internalGetHtmlSuffixesFieldBuilder();
				internalGetYamlSuffixesFieldBuilder();
				internalGetCssAdditionalSuffixesFieldBuilder();
				internalGetJsTsExclusionsFieldBuilder();
			}
		}

		/**
		 * Resets every field to its default and clears every presence bit in one assignment.
		 * Nested builders are disposed so they stop reporting to this builder, and the next access
		 * starts from a fresh value.
		 */
		@Override
		public Builder clear() {
			super.clear();
			bitField0_ = 0;
			baseDir_ = "";
			sonarlint_ = false;
			// The list is replaced with the shared empty list rather than cleared in place,
			// because the current list may be shared with a message already built.
			fsEvents_ = com.google.protobuf.LazyStringArrayList.emptyList();
			allowTsParserJsFiles_ = false;
			analysisMode_ = 0;
			skipAst_ = false;
			ignoreHeaderComments_ = false;
			maxFileSize_ = 0L;
			// The plain field is cleared and the nested builder dropped, because a value lives in
			// only one of the two places.
			environments_ = null;
			if (environmentsBuilder_ != null) {
				environmentsBuilder_.dispose();
				environmentsBuilder_ = null;
			}
			globals_ = null;
			if (globalsBuilder_ != null) {
				globalsBuilder_.dispose();
				globalsBuilder_ = null;
			}
			tsSuffixes_ = null;
			if (tsSuffixesBuilder_ != null) {
				tsSuffixesBuilder_.dispose();
				tsSuffixesBuilder_ = null;
			}
			jsSuffixes_ = null;
			if (jsSuffixesBuilder_ != null) {
				jsSuffixesBuilder_.dispose();
				jsSuffixesBuilder_ = null;
			}
			cssSuffixes_ = null;
			if (cssSuffixesBuilder_ != null) {
				cssSuffixesBuilder_.dispose();
				cssSuffixesBuilder_ = null;
			}
			htmlSuffixes_ = null;
			if (htmlSuffixesBuilder_ != null) {
				htmlSuffixesBuilder_.dispose();
				htmlSuffixesBuilder_ = null;
			}
			yamlSuffixes_ = null;
			if (yamlSuffixesBuilder_ != null) {
				yamlSuffixesBuilder_.dispose();
				yamlSuffixesBuilder_ = null;
			}
			cssAdditionalSuffixes_ = null;
			if (cssAdditionalSuffixesBuilder_ != null) {
				cssAdditionalSuffixesBuilder_.dispose();
				cssAdditionalSuffixesBuilder_ = null;
			}
			tsConfigPaths_ = com.google.protobuf.LazyStringArrayList.emptyList();
			jsTsExclusions_ = null;
			if (jsTsExclusionsBuilder_ != null) {
				jsTsExclusionsBuilder_.dispose();
				jsTsExclusionsBuilder_ = null;
			}
			sources_ = com.google.protobuf.LazyStringArrayList.emptyList();
			inclusions_ = com.google.protobuf.LazyStringArrayList.emptyList();
			exclusions_ = com.google.protobuf.LazyStringArrayList.emptyList();
			tests_ = com.google.protobuf.LazyStringArrayList.emptyList();
			testInclusions_ = com.google.protobuf.LazyStringArrayList.emptyList();
			testExclusions_ = com.google.protobuf.LazyStringArrayList.emptyList();
			detectBundles_ = false;
			canAccessFileSystem_ = false;
			createTsProgramForOrphanFiles_ = false;
			disableTypeChecking_ = false;
			skipNodeModuleLookupOutsideBaseDir_ = false;
			ecmaScriptVersion_ = "";
			detectGeneratedCode_ = false;
			return this;
		}

		@Override
		public com.google.protobuf.Descriptors.Descriptor getDescriptorForType() {
			return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_ProjectConfiguration_descriptor;
		}

		@Override
		public ProjectConfiguration getDefaultInstanceForType() {
			return ProjectConfiguration.getDefaultInstance();
		}

		/**
		 * isInitialized always returns true for this message, so build never throws and returns
		 * the same as buildPartial.
		 */
		@Override
		public ProjectConfiguration build() {
			ProjectConfiguration result = buildPartial();
			if (!result.isInitialized()) {
				throw newUninitializedMessageException(result);
			}
			return result;
		}

		/**
		 * Skips buildPartial0 when no bit is set, which leaves the new message at its
		 * field-initializer defaults. The builder stays usable afterwards.
		 */
		@Override
		public ProjectConfiguration buildPartial() {
			ProjectConfiguration result = new ProjectConfiguration(
					this);
			if (bitField0_ != 0) {
				buildPartial0(result);
			}
			// Tells the builder base class that a message was produced from the current state.
			onBuilt();
			return result;
		}

		/**
		 * Copies each touched field into result and translates presence bits from the Builder
		 * layout to the message layout. For example, builder bit 0x2 (sonarlint) becomes message
		 * bit 0x1, while builder bit 0x1 (baseDir) copies the value with no bit, because the
		 * message tracks no presence for baseDir.
		 */
		private void buildPartial0(ProjectConfiguration result) {
			// A local snapshot of the builder bits, read once for all the checks below.
			int from_bitField0_ = bitField0_;
			if (((from_bitField0_ & 0x00000001) != 0)) {
				result.baseDir_ = baseDir_;
			}
			// Collects the translated bits, which are added to result in a single step at the end.
			int to_bitField0_ = 0;
			if (((from_bitField0_ & 0x00000002) != 0)) {
				result.sonarlint_ = sonarlint_;
				to_bitField0_ |= 0x00000001;
			}
			// Freezes the list and hands over the same instance, so the message and this builder
			// now share it. ensureFsEventsIsMutable copies it before the builder's next change, so
			// the message is never affected.
			if (((from_bitField0_ & 0x00000004) != 0)) {
				fsEvents_.makeImmutable();
				result.fsEvents_ = fsEvents_;
			}
			if (((from_bitField0_ & 0x00000008) != 0)) {
				result.allowTsParserJsFiles_ = allowTsParserJsFiles_;
				to_bitField0_ |= 0x00000002;
			}
			// analysisMode has no message bit. The value alone decides whether it is written.
			if (((from_bitField0_ & 0x00000010) != 0)) {
				result.analysisMode_ = analysisMode_;
			}
			if (((from_bitField0_ & 0x00000020) != 0)) {
				result.skipAst_ = skipAst_;
				to_bitField0_ |= 0x00000004;
			}
			if (((from_bitField0_ & 0x00000040) != 0)) {
				result.ignoreHeaderComments_ = ignoreHeaderComments_;
				to_bitField0_ |= 0x00000008;
			}
			if (((from_bitField0_ & 0x00000080) != 0)) {
				result.maxFileSize_ = maxFileSize_;
				to_bitField0_ |= 0x00000010;
			}
			// Takes the nested builder's build() when one exists, because
			// internalGetEnvironmentsFieldBuilder nulls environments_ once the nested builder owns
			// the value.
			if (((from_bitField0_ & 0x00000100) != 0)) {
				result.environments_ = environmentsBuilder_ == null ? environments_
						: environmentsBuilder_.build();
				to_bitField0_ |= 0x00000020;
			}
			if (((from_bitField0_ & 0x00000200) != 0)) {
				result.globals_ = globalsBuilder_ == null ? globals_
						: globalsBuilder_.build();
				to_bitField0_ |= 0x00000040;
			}
			if (((from_bitField0_ & 0x00000400) != 0)) {
				result.tsSuffixes_ = tsSuffixesBuilder_ == null ? tsSuffixes_
						: tsSuffixesBuilder_.build();
				to_bitField0_ |= 0x00000080;
			}
			if (((from_bitField0_ & 0x00000800) != 0)) {
				result.jsSuffixes_ = jsSuffixesBuilder_ == null ? jsSuffixes_
						: jsSuffixesBuilder_.build();
				to_bitField0_ |= 0x00000100;
			}
			if (((from_bitField0_ & 0x00001000) != 0)) {
				result.cssSuffixes_ = cssSuffixesBuilder_ == null ? cssSuffixes_
						: cssSuffixesBuilder_.build();
				to_bitField0_ |= 0x00000200;
			}
			if (((from_bitField0_ & 0x00002000) != 0)) {
				result.htmlSuffixes_ = htmlSuffixesBuilder_ == null ? htmlSuffixes_
						: htmlSuffixesBuilder_.build();
				to_bitField0_ |= 0x00000400;
			}
			if (((from_bitField0_ & 0x00004000) != 0)) {
				result.yamlSuffixes_ = yamlSuffixesBuilder_ == null ? yamlSuffixes_
						: yamlSuffixesBuilder_.build();
				to_bitField0_ |= 0x00000800;
			}
			if (((from_bitField0_ & 0x00008000) != 0)) {
				result.cssAdditionalSuffixes_ = cssAdditionalSuffixesBuilder_ == null
						? cssAdditionalSuffixes_ : cssAdditionalSuffixesBuilder_.build();
				to_bitField0_ |= 0x00001000;
			}
			// Builder bit 0x10000 guards the handover, but no bit is added to the message, because
			// repeated fields have none.
			if (((from_bitField0_ & 0x00010000) != 0)) {
				tsConfigPaths_.makeImmutable();
				result.tsConfigPaths_ = tsConfigPaths_;
			}
			if (((from_bitField0_ & 0x00020000) != 0)) {
				result.jsTsExclusions_ = jsTsExclusionsBuilder_ == null
						? jsTsExclusions_ : jsTsExclusionsBuilder_.build();
				to_bitField0_ |= 0x00002000;
			}
			// Frozen and shared in the same way as fsEvents. The same holds for the five lists
			// that follow.
			if (((from_bitField0_ & 0x00040000) != 0)) {
				sources_.makeImmutable();
				result.sources_ = sources_;
			}
			if (((from_bitField0_ & 0x00080000) != 0)) {
				inclusions_.makeImmutable();
				result.inclusions_ = inclusions_;
			}
			if (((from_bitField0_ & 0x00100000) != 0)) {
				exclusions_.makeImmutable();
				result.exclusions_ = exclusions_;
			}
			if (((from_bitField0_ & 0x00200000) != 0)) {
				tests_.makeImmutable();
				result.tests_ = tests_;
			}
			if (((from_bitField0_ & 0x00400000) != 0)) {
				testInclusions_.makeImmutable();
				result.testInclusions_ = testInclusions_;
			}
			if (((from_bitField0_ & 0x00800000) != 0)) {
				testExclusions_.makeImmutable();
				result.testExclusions_ = testExclusions_;
			}
			// From here the Builder bits 0x01000000 and up shift down to message bits 0x4000 and
			// up. The gap is ten bits: the builder also counts baseDir, analysisMode and the eight
			// repeated lists.
			if (((from_bitField0_ & 0x01000000) != 0)) {
				result.detectBundles_ = detectBundles_;
				to_bitField0_ |= 0x00004000;
			}
			if (((from_bitField0_ & 0x02000000) != 0)) {
				result.canAccessFileSystem_ = canAccessFileSystem_;
				to_bitField0_ |= 0x00008000;
			}
			if (((from_bitField0_ & 0x04000000) != 0)) {
				result.createTsProgramForOrphanFiles_ = createTsProgramForOrphanFiles_;
				to_bitField0_ |= 0x00010000;
			}
			if (((from_bitField0_ & 0x08000000) != 0)) {
				result.disableTypeChecking_ = disableTypeChecking_;
				to_bitField0_ |= 0x00020000;
			}
			if (((from_bitField0_ & 0x10000000) != 0)) {
				result.skipNodeModuleLookupOutsideBaseDir_ = skipNodeModuleLookupOutsideBaseDir_;
				to_bitField0_ |= 0x00040000;
			}
			// The raw String or ByteString is copied, so no conversion happens during the build.
			if (((from_bitField0_ & 0x20000000) != 0)) {
				result.ecmaScriptVersion_ = ecmaScriptVersion_;
				to_bitField0_ |= 0x00080000;
			}
			if (((from_bitField0_ & 0x40000000) != 0)) {
				result.detectGeneratedCode_ = detectGeneratedCode_;
				to_bitField0_ |= 0x00100000;
			}
			// result was just constructed with bitField0_ at 0, so OR-ing sets exactly the
			// translated bits.
			result.bitField0_ |= to_bitField0_;
		}

		/**
		 * Dispatches to the typed merge when possible. Any other message is merged reflectively by
		 * the superclass.
		 */
		@Override
		public Builder mergeFrom(
				com.google.protobuf.Message other) {
			if (other instanceof ProjectConfiguration) {
				return mergeFrom((ProjectConfiguration) other);
			} else {
				super.mergeFrom(other);
				return this;
			}
		}

		/**
		 * Standard protobuf merge. Set scalars in other overwrite ours, lists are appended, and
		 * nested StringLists are merged field by field. Merging the default instance returns at
		 * once because it would change nothing.
		 */
		public Builder mergeFrom(ProjectConfiguration other) {
			if (other == ProjectConfiguration.getDefaultInstance())
				return this;
			// baseDir has no presence, so only a non-empty value in other overwrites ours. The raw
			// field is copied, so no decode happens.
			if (!other.getBaseDir().isEmpty()) {
				baseDir_ = other.baseDir_;
				bitField0_ |= 0x00000001;
				onChanged();
			}
			// Goes through the setter, which sets this builder's bit and calls onChanged.
			if (other.hasSonarlint()) {
				setSonarlint(other.getSonarlint());
			}
			// If our list is empty, the other message's frozen list is adopted as-is. Otherwise
			// ours is made mutable and the other's elements are appended, so ours ["a"] and theirs
			// ["b"] give ["a","b"].
			if (!other.fsEvents_.isEmpty()) {
				if (fsEvents_.isEmpty()) {
					fsEvents_ = other.fsEvents_;
					bitField0_ |= 0x00000004;
				} else {
					ensureFsEventsIsMutable();
					fsEvents_.addAll(other.fsEvents_);
				}
				onChanged();
			}
			if (other.hasAllowTsParserJsFiles()) {
				setAllowTsParserJsFiles(other.getAllowTsParserJsFiles());
			}
			// A raw value of 0 in other never overwrites our mode.
			if (other.analysisMode_ != 0) {
				setAnalysisModeValue(other.getAnalysisModeValue());
			}
			if (other.hasSkipAst()) {
				setSkipAst(other.getSkipAst());
			}
			if (other.hasIgnoreHeaderComments()) {
				setIgnoreHeaderComments(other.getIgnoreHeaderComments());
			}
			if (other.hasMaxFileSize()) {
				setMaxFileSize(other.getMaxFileSize());
			}
			// mergeEnvironments combines the two StringLists when we already hold a set,
			// non-default value. Otherwise it adopts other's value.
			if (other.hasEnvironments()) {
				mergeEnvironments(other.getEnvironments());
			}
			if (other.hasGlobals()) {
				mergeGlobals(other.getGlobals());
			}
			if (other.hasTsSuffixes()) {
				mergeTsSuffixes(other.getTsSuffixes());
			}
			if (other.hasJsSuffixes()) {
				mergeJsSuffixes(other.getJsSuffixes());
			}
			if (other.hasCssSuffixes()) {
				mergeCssSuffixes(other.getCssSuffixes());
			}
			if (other.hasHtmlSuffixes()) {
				mergeHtmlSuffixes(other.getHtmlSuffixes());
			}
			if (other.hasYamlSuffixes()) {
				mergeYamlSuffixes(other.getYamlSuffixes());
			}
			if (other.hasCssAdditionalSuffixes()) {
				mergeCssAdditionalSuffixes(other.getCssAdditionalSuffixes());
			}
			// Lists are adopted or appended exactly as for fsEvents, each with its own bit.
			if (!other.tsConfigPaths_.isEmpty()) {
				if (tsConfigPaths_.isEmpty()) {
					tsConfigPaths_ = other.tsConfigPaths_;
					bitField0_ |= 0x00010000;
				} else {
					ensureTsConfigPathsIsMutable();
					tsConfigPaths_.addAll(other.tsConfigPaths_);
				}
				onChanged();
			}
			if (other.hasJsTsExclusions()) {
				mergeJsTsExclusions(other.getJsTsExclusions());
			}
			if (!other.sources_.isEmpty()) {
				if (sources_.isEmpty()) {
					sources_ = other.sources_;
					bitField0_ |= 0x00040000;
				} else {
					ensureSourcesIsMutable();
					sources_.addAll(other.sources_);
				}
				onChanged();
			}
			if (!other.inclusions_.isEmpty()) {
				if (inclusions_.isEmpty()) {
					inclusions_ = other.inclusions_;
					bitField0_ |= 0x00080000;
				} else {
					ensureInclusionsIsMutable();
					inclusions_.addAll(other.inclusions_);
				}
				onChanged();
			}
			if (!other.exclusions_.isEmpty()) {
				if (exclusions_.isEmpty()) {
					exclusions_ = other.exclusions_;
					bitField0_ |= 0x00100000;
				} else {
					ensureExclusionsIsMutable();
					exclusions_.addAll(other.exclusions_);
				}
				onChanged();
			}
			if (!other.tests_.isEmpty()) {
				if (tests_.isEmpty()) {
					tests_ = other.tests_;
					bitField0_ |= 0x00200000;
				} else {
					ensureTestsIsMutable();
					tests_.addAll(other.tests_);
				}
				onChanged();
			}
			if (!other.testInclusions_.isEmpty()) {
				if (testInclusions_.isEmpty()) {
					testInclusions_ = other.testInclusions_;
					bitField0_ |= 0x00400000;
				} else {
					ensureTestInclusionsIsMutable();
					testInclusions_.addAll(other.testInclusions_);
				}
				onChanged();
			}
			if (!other.testExclusions_.isEmpty()) {
				if (testExclusions_.isEmpty()) {
					testExclusions_ = other.testExclusions_;
					bitField0_ |= 0x00800000;
				} else {
					ensureTestExclusionsIsMutable();
					testExclusions_.addAll(other.testExclusions_);
				}
				onChanged();
			}
			if (other.hasDetectBundles()) {
				setDetectBundles(other.getDetectBundles());
			}
			if (other.hasCanAccessFileSystem()) {
				setCanAccessFileSystem(other.getCanAccessFileSystem());
			}
			if (other.hasCreateTsProgramForOrphanFiles()) {
				setCreateTsProgramForOrphanFiles(other.getCreateTsProgramForOrphanFiles());
			}
			if (other.hasDisableTypeChecking()) {
				setDisableTypeChecking(other.getDisableTypeChecking());
			}
			if (other.hasSkipNodeModuleLookupOutsideBaseDir()) {
				setSkipNodeModuleLookupOutsideBaseDir(other.getSkipNodeModuleLookupOutsideBaseDir());
			}
			// Copied raw, and copied even when empty, because this field has presence and other
			// had it set.
			if (other.hasEcmaScriptVersion()) {
				ecmaScriptVersion_ = other.ecmaScriptVersion_;
				bitField0_ |= 0x20000000;
				onChanged();
			}
			if (other.hasDetectGeneratedCode()) {
				setDetectGeneratedCode(other.getDetectGeneratedCode());
			}
			// Unknown fields from other are appended to ours so they are written out again.
			mergeUnknownFields(other.getUnknownFields());
			onChanged();
			return this;
		}

		@Override
		public final boolean isInitialized() {
			return true;
		}

		/**
		 * Wire parser. It reads tags until end of input (tag 0) or an end-group tag, dispatching
		 * on tag = field number * 8 + wire type. Scalars overwrite, so the last occurrence wins.
		 * Repeated strings append. Nested messages merge into the existing nested builder, so a
		 * field sent twice is combined. Values already in the builder are kept unless the input
		 * overwrites them.
		 */
		@Override
		public Builder mergeFrom(
				com.google.protobuf.CodedInputStream input,
				com.google.protobuf.ExtensionRegistryLite extensionRegistry)
				throws java.io.IOException {
			// A null registry is rejected before any bytes are consumed.
			if (extensionRegistry == null) {
				throw new NullPointerException();
			}
			try {
				boolean done = false;
				while (!done) {
					int tag = input.readTag();
					switch (tag) {
					// readTag returns 0 at end of input, which ends the loop normally.
					case 0:
						done = true;
						break;
					// Tag 10 is field 1 with wire type 2 (length-delimited). readStringRequireUtf8
					// throws InvalidProtocolBufferException on invalid UTF-8.
					case 10: {
						baseDir_ = input.readStringRequireUtf8();
						bitField0_ |= 0x00000001;
						break;
					} // case 10
					// Tag 16 is field 2 with wire type 0 (varint). Reading sets the bit, so an
					// explicit false on the wire counts as present.
					case 16: {
						sonarlint_ = input.readBool();
						bitField0_ |= 0x00000002;
						break;
					} // case 16
					// Each occurrence of tag 26 appends one element. ensureFsEventsIsMutable both
					// copies the list if it is frozen and sets its bit.
					case 26: {
						ensureFsEventsIsMutable();
						fsEvents_.add(input.readStringRequireUtf8());
						break;
					} // case 26
					case 32: {
						allowTsParserJsFiles_ = input.readBool();
						bitField0_ |= 0x00000008;
						break;
					} // case 32
					// The enum number is stored unchecked. A number with no constant is kept and
					// reads back as UNRECOGNIZED.
					case 40: {
						analysisMode_ = input.readEnum();
						bitField0_ |= 0x00000010;
						break;
					} // case 40
					case 48: {
						skipAst_ = input.readBool();
						bitField0_ |= 0x00000020;
						break;
					} // case 48
					case 56: {
						ignoreHeaderComments_ = input.readBool();
						bitField0_ |= 0x00000040;
						break;
					} // case 56
					// Tag 64 is field 8 as a varint, read as a signed 64-bit value.
					case 64: {
						maxFileSize_ = input.readInt64();
						bitField0_ |= 0x00000080;
						break;
					} // case 64
					// Tag 74 is field 9 with wire type 2. readMessage parses into the nested
					// builder, creating it on first use, so a repeated occurrence merges into the
					// earlier one.
					case 74: {
						input.readMessage(
								internalGetEnvironmentsFieldBuilder().getBuilder(),
								extensionRegistry);
						bitField0_ |= 0x00000100;
						break;
					} // case 74
					case 82: {
						input.readMessage(
								internalGetGlobalsFieldBuilder().getBuilder(),
								extensionRegistry);
						bitField0_ |= 0x00000200;
						break;
					} // case 82
					case 90: {
						input.readMessage(
								internalGetTsSuffixesFieldBuilder().getBuilder(),
								extensionRegistry);
						bitField0_ |= 0x00000400;
						break;
					} // case 90
					case 98: {
						input.readMessage(
								internalGetJsSuffixesFieldBuilder().getBuilder(),
								extensionRegistry);
						bitField0_ |= 0x00000800;
						break;
					} // case 98
					case 106: {
						input.readMessage(
								internalGetCssSuffixesFieldBuilder().getBuilder(),
								extensionRegistry);
						bitField0_ |= 0x00001000;
						break;
					} // case 106
					case 114: {
						input.readMessage(
								internalGetHtmlSuffixesFieldBuilder().getBuilder(),
								extensionRegistry);
						bitField0_ |= 0x00002000;
						break;
					} // case 114
					case 122: {
						input.readMessage(
								internalGetYamlSuffixesFieldBuilder().getBuilder(),
								extensionRegistry);
						bitField0_ |= 0x00004000;
						break;
					} // case 122
					// From field 16 on, tags need two varint bytes: 16 * 8 + 2 = 130.
					case 130: {
						input.readMessage(
								internalGetCssAdditionalSuffixesFieldBuilder().getBuilder(),
								extensionRegistry);
						bitField0_ |= 0x00008000;
						break;
					} // case 130
					// Tag 138 is field 17, a repeated string. Every occurrence adds one path.
					case 138: {
						ensureTsConfigPathsIsMutable();
						tsConfigPaths_.add(input.readStringRequireUtf8());
						break;
					} // case 138
					case 146: {
						input.readMessage(
								internalGetJsTsExclusionsFieldBuilder().getBuilder(),
								extensionRegistry);
						bitField0_ |= 0x00020000;
						break;
					} // case 146
					// Tags 154 to 194 are the repeated fields 19 to 24, each appending one element
					// per occurrence.
					case 154: {
						ensureSourcesIsMutable();
						sources_.add(input.readStringRequireUtf8());
						break;
					} // case 154
					case 162: {
						ensureInclusionsIsMutable();
						inclusions_.add(input.readStringRequireUtf8());
						break;
					} // case 162
					case 170: {
						ensureExclusionsIsMutable();
						exclusions_.add(input.readStringRequireUtf8());
						break;
					} // case 170
					case 178: {
						ensureTestsIsMutable();
						tests_.add(input.readStringRequireUtf8());
						break;
					} // case 178
					case 186: {
						ensureTestInclusionsIsMutable();
						testInclusions_.add(input.readStringRequireUtf8());
						break;
					} // case 186
					case 194: {
						ensureTestExclusionsIsMutable();
						testExclusions_.add(input.readStringRequireUtf8());
						break;
					} // case 194
					// Tag 200 is field 25 as a varint bool.
					case 200: {
						detectBundles_ = input.readBool();
						bitField0_ |= 0x01000000;
						break;
					} // case 200
					case 208: {
						canAccessFileSystem_ = input.readBool();
						bitField0_ |= 0x02000000;
						break;
					} // case 208
					case 216: {
						createTsProgramForOrphanFiles_ = input.readBool();
						bitField0_ |= 0x04000000;
						break;
					} // case 216
					case 224: {
						disableTypeChecking_ = input.readBool();
						bitField0_ |= 0x08000000;
						break;
					} // case 224
					case 232: {
						skipNodeModuleLookupOutsideBaseDir_ = input.readBool();
						bitField0_ |= 0x10000000;
						break;
					} // case 232
					// Tag 242 is field 30. Its presence bit is set even if the string read is
					// empty.
					case 242: {
						ecmaScriptVersion_ = input.readStringRequireUtf8();
						bitField0_ |= 0x20000000;
						break;
					} // case 242
					// Tag 272 is field 34 times 8 plus wire type 0.
					case 272: {
						detectGeneratedCode_ = input.readBool();
						bitField0_ |= 0x40000000;
						break;
					} // case 272
					// Unrecognised tags go into the unknown-field set so writeTo can emit them
					// again. parseUnknownField returns false only for an end-group tag, which ends
					// this message.
					default: {
						if (!super.parseUnknownField(input, extensionRegistry,
								tag)) {
							done = true; // was an endgroup tag
						}
						break;
					} // default:
					} // switch (tag)
				} // while (!done)
			} catch (com.google.protobuf.InvalidProtocolBufferException e) {
				// unwrapIOException rethrows the underlying IOException when the parse error only
				// wraps a stream failure, so callers see the real I/O cause.
				throw e.unwrapIOException();
			} finally {
				// Runs even when parsing fails, so a parent builder learns about the changes
				// already applied.
				onChanged();
			} // finally
			return this;
		}

		/**
		 * One bit per field in field order: 0x1 baseDir, 0x2 sonarlint, 0x4 fsEvents, and so on up
		 * to 0x40000000 detectGeneratedCode. A set bit means this builder has touched the field,
		 * and buildPartial0 copies only those fields.
		 */
		private int bitField0_;

		/**
		 * Holds a String or a ByteString, like the message field. It is not volatile.
		 */
		private Object baseDir_ = "";

		/**
		 * The same decode-and-cache as the message getter, with the branches in the other order.
		 */
		public String getBaseDir() {
			Object ref = baseDir_;
			if (!(ref instanceof String)) {
				com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString) ref;
				String s = bs.toStringUtf8();
				baseDir_ = s;
				return s;
			} else {
				return (String) ref;
			}
		}

		public com.google.protobuf.ByteString getBaseDirBytes() {
			Object ref = baseDir_;
			if (ref instanceof String) {
				com.google.protobuf.ByteString b = com.google.protobuf.ByteString
						.copyFromUtf8((String) ref);
				baseDir_ = b;
				return b;
			} else {
				return (com.google.protobuf.ByteString) ref;
			}
		}

		/**
		 * Rejects null with NullPointerException. It sets the bit even for an empty string, though
		 * the message drops empty values when writing.
		 */
		public Builder setBaseDir(
				String value) {
			if (value == null) {
				throw new NullPointerException();
			}
			baseDir_ = value;
			bitField0_ |= 0x00000001;
			onChanged();
			return this;
		}

		/**
		 * Restores the default instance's value and clears the bit, so buildPartial0 leaves the
		 * message field at its default.
		 */
		public Builder clearBaseDir() {
			baseDir_ = getDefaultInstance().getBaseDir();
			bitField0_ = (bitField0_ & ~0x00000001);
			onChanged();
			return this;
		}

		/**
		 * checkByteStringIsUtf8 throws IllegalArgumentException for bytes that are not valid
		 * UTF-8, before any state changes.
		 */
		public Builder setBaseDirBytes(
				com.google.protobuf.ByteString value) {
			if (value == null) {
				throw new NullPointerException();
			}
			checkByteStringIsUtf8(value);
			baseDir_ = value;
			bitField0_ |= 0x00000001;
			onChanged();
			return this;
		}

		/**
		 * The value is meaningful only while bit 0x2 is set.
		 */
		private boolean sonarlint_;

		@Override
		public boolean hasSonarlint() {
			return ((bitField0_ & 0x00000002) != 0);
		}

		@Override
		public boolean getSonarlint() {
			return sonarlint_;
		}

		/**
		 * Marks the field present even when value is false, so an explicit false is written.
		 */
		public Builder setSonarlint(boolean value) {

			sonarlint_ = value;
			bitField0_ |= 0x00000002;
			onChanged();
			return this;
		}

		/**
		 * Clears the bit first and resets the value, so the field is absent from the next build.
		 */
		public Builder clearSonarlint() {
			bitField0_ = (bitField0_ & ~0x00000002);
			sonarlint_ = false;
			onChanged();
			return this;
		}

		/**
		 * Starts as the shared frozen empty list. A private mutable copy is made on the first
		 * write.
		 */
		private com.google.protobuf.LazyStringArrayList fsEvents_ = com.google.protobuf.LazyStringArrayList
				.emptyList();

		/**
		 * Copy on write. It replaces the list with a mutable copy whenever the list is frozen,
		 * which happens for the shared empty list, a list adopted in mergeFrom, or one frozen by
		 * getFsEventsList or buildPartial0. It always sets the bit, even if the caller then adds
		 * nothing.
		 */
		private void ensureFsEventsIsMutable() {
			if (!fsEvents_.isModifiable()) {
				fsEvents_ = new com.google.protobuf.LazyStringArrayList(
						fsEvents_);
			}
			bitField0_ |= 0x00000004;
		}

		/**
		 * Freezes the builder's own list before returning it, so the caller holds a stable
		 * snapshot. The next add copies the list instead of changing the returned one.
		 */
		public com.google.protobuf.ProtocolStringList
		getFsEventsList() {
			fsEvents_.makeImmutable();
			return fsEvents_;
		}

		public int getFsEventsCount() {
			return fsEvents_.size();
		}

		public String getFsEvents(int index) {
			return fsEvents_.get(index);
		}

		public com.google.protobuf.ByteString getFsEventsBytes(int index) {
			return fsEvents_.getByteString(index);
		}

		/**
		 * Replaces one element. An index outside 0 to count minus 1 throws
		 * IndexOutOfBoundsException from the list.
		 */
		public Builder setFsEvents(
				int index, String value) {
			if (value == null) {
				throw new NullPointerException();
			}
			ensureFsEventsIsMutable();
			fsEvents_.set(index, value);
			bitField0_ |= 0x00000004;
			onChanged();
			return this;
		}

		/**
		 * Null is rejected before the list is copied or the bit is set.
		 */
		public Builder addFsEvents(String value) {
			if (value == null) {
				throw new NullPointerException();
			}
			ensureFsEventsIsMutable();
			fsEvents_.add(value);
			bitField0_ |= 0x00000004;
			onChanged();
			return this;
		}

		/**
		 * Appends in iteration order. The bit is set even for an empty iterable.
		 */
		public Builder addAllFsEvents(
				Iterable<String> values) {
			ensureFsEventsIsMutable();
			com.google.protobuf.AbstractMessageLite.Builder.addAll(
					values, fsEvents_);
			bitField0_ |= 0x00000004;
			onChanged();
			return this;
		}

		/**
		 * Swaps in the shared empty list instead of clearing in place, so a message built earlier
		 * keeps its elements.
		 */
		public Builder clearFsEvents() {
			fsEvents_ = com.google.protobuf.LazyStringArrayList.emptyList();
			bitField0_ = (bitField0_ & ~0x00000004);
			onChanged();
			return this;
		}

		/**
		 * Validates UTF-8 before storing the raw bytes, so invalid bytes never reach the list.
		 */
		public Builder addFsEventsBytes(
				com.google.protobuf.ByteString value) {
			if (value == null) {
				throw new NullPointerException();
			}
			checkByteStringIsUtf8(value);
			ensureFsEventsIsMutable();
			fsEvents_.add(value);
			bitField0_ |= 0x00000004;
			onChanged();
			return this;
		}

		/**
		 * The value is meaningful only while bit 0x8 is set.
		 */
		private boolean allowTsParserJsFiles_;

		@Override
		public boolean hasAllowTsParserJsFiles() {
			return ((bitField0_ & 0x00000008) != 0);
		}

		@Override
		public boolean getAllowTsParserJsFiles() {
			return allowTsParserJsFiles_;
		}

		/**
		 * Sets bit 0x8, which buildPartial0 maps to message bit 0x2.
		 */
		public Builder setAllowTsParserJsFiles(boolean value) {

			allowTsParserJsFiles_ = value;
			bitField0_ |= 0x00000008;
			onChanged();
			return this;
		}

		public Builder clearAllowTsParserJsFiles() {
			bitField0_ = (bitField0_ & ~0x00000008);
			allowTsParserJsFiles_ = false;
			onChanged();
			return this;
		}

		/**
		 * The raw enum number. Bit 0x10 records that it was touched.
		 */
		private int analysisMode_ = 0;

		@Override
		public int getAnalysisModeValue() {
			return analysisMode_;
		}

		/**
		 * Accepts any int, including numbers with no AnalysisMode constant. getAnalysisMode
		 * reports those as UNRECOGNIZED.
		 */
		public Builder setAnalysisModeValue(int value) {
			analysisMode_ = value;
			bitField0_ |= 0x00000010;
			onChanged();
			return this;
		}

		@Override
		public AnalysisMode getAnalysisMode() {
			AnalysisMode result = AnalysisMode.forNumber(analysisMode_);
			return result == null ? AnalysisMode.UNRECOGNIZED : result;
		}

		/**
		 * Stores the constant's number. A null constant throws NullPointerException before the bit
		 * is set.
		 */
		public Builder setAnalysisMode(AnalysisMode value) {
			if (value == null) {
				throw new NullPointerException();
			}
			bitField0_ |= 0x00000010;
			analysisMode_ = value.getNumber();
			onChanged();
			return this;
		}

		/**
		 * Resets to 0, which writeTo skips and mergeFrom never copies.
		 */
		public Builder clearAnalysisMode() {
			bitField0_ = (bitField0_ & ~0x00000010);
			analysisMode_ = 0;
			onChanged();
			return this;
		}

		/**
		 * The value is meaningful only while bit 0x20 is set.
		 */
		private boolean skipAst_;

		@Override
		public boolean hasSkipAst() {
			return ((bitField0_ & 0x00000020) != 0);
		}

		@Override
		public boolean getSkipAst() {
			return skipAst_;
		}

		/**
		 * Bit 0x20 maps to message bit 0x4.
		 */
		public Builder setSkipAst(boolean value) {

			skipAst_ = value;
			bitField0_ |= 0x00000020;
			onChanged();
			return this;
		}

		public Builder clearSkipAst() {
			bitField0_ = (bitField0_ & ~0x00000020);
			skipAst_ = false;
			onChanged();
			return this;
		}

		/**
		 * The value is meaningful only while bit 0x40 is set.
		 */
		private boolean ignoreHeaderComments_;

		@Override
		public boolean hasIgnoreHeaderComments() {
			return ((bitField0_ & 0x00000040) != 0);
		}

		@Override
		public boolean getIgnoreHeaderComments() {
			return ignoreHeaderComments_;
		}

		/**
		 * Bit 0x40 maps to message bit 0x8.
		 */
		public Builder setIgnoreHeaderComments(boolean value) {

			ignoreHeaderComments_ = value;
			bitField0_ |= 0x00000040;
			onChanged();
			return this;
		}

		public Builder clearIgnoreHeaderComments() {
			bitField0_ = (bitField0_ & ~0x00000040);
			ignoreHeaderComments_ = false;
			onChanged();
			return this;
		}

		/**
		 * Bit 0x80. There is no range check, so negative values are accepted.
		 */
		private long maxFileSize_;

		@Override
		public boolean hasMaxFileSize() {
			return ((bitField0_ & 0x00000080) != 0);
		}

		@Override
		public long getMaxFileSize() {
			return maxFileSize_;
		}

		/**
		 * Bit 0x80 maps to message bit 0x10.
		 */
		public Builder setMaxFileSize(long value) {

			maxFileSize_ = value;
			bitField0_ |= 0x00000080;
			onChanged();
			return this;
		}

		public Builder clearMaxFileSize() {
			bitField0_ = (bitField0_ & ~0x00000080);
			maxFileSize_ = 0L;
			onChanged();
			return this;
		}

		/**
		 * Together with environmentsBuilder_, the value lives in exactly one place. It is in
		 * environments_ until a nested builder is created, then in environmentsBuilder_, with
		 * environments_ set to null.
		 */
		private org.sonar.plugins.javascript.analyzeproject.grpc.StringList environments_;
		private com.google.protobuf.SingleFieldBuilder<org.sonar.plugins.javascript.analyzeproject.grpc.StringList, org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder, org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder> environmentsBuilder_;

		@Override
		public boolean hasEnvironments() {
			return ((bitField0_ & 0x00000100) != 0);
		}

		/**
		 * Reads from whichever holder is active. On the nested builder, getMessage returns its
		 * current state as a message.
		 */
		@Override
		public org.sonar.plugins.javascript.analyzeproject.grpc.StringList getEnvironments() {
			if (environmentsBuilder_ == null) {
				return environments_ == null ? org.sonar.plugins.javascript.analyzeproject.grpc.StringList
						.getDefaultInstance()
						: environments_;
			} else {
				return environmentsBuilder_.getMessage();
			}
		}

		/**
		 * Replaces any earlier value. In the plain-field path, null is rejected with
		 * NullPointerException.
		 */
		public Builder setEnvironments(
				org.sonar.plugins.javascript.analyzeproject.grpc.StringList value) {
			if (environmentsBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				environments_ = value;
			} else {
				environmentsBuilder_.setMessage(value);
			}
			bitField0_ |= 0x00000100;
			onChanged();
			return this;
		}

		/**
		 * Builds builderForValue at once, so later changes to that builder do not reach this one.
		 */
		public Builder setEnvironments(
				org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder builderForValue) {
			if (environmentsBuilder_ == null) {
				environments_ = builderForValue.build();
			} else {
				environmentsBuilder_.setMessage(builderForValue.build());
			}
			bitField0_ |= 0x00000100;
			onChanged();
			return this;
		}

		/**
		 * Combines with the held value only when that value is set and not the default instance.
		 * Otherwise value is adopted as-is. With a nested builder present, value is merged into
		 * it.
		 */
		public Builder mergeEnvironments(
				org.sonar.plugins.javascript.analyzeproject.grpc.StringList value) {
			if (environmentsBuilder_ == null) {
				if (((bitField0_ & 0x00000100) != 0)
						&& environments_ != null
						&& environments_ != org.sonar.plugins.javascript.analyzeproject.grpc.StringList
								.getDefaultInstance()) {
					// getEnvironmentsBuilder moves the held value into a nested builder, so
					// mergeFrom can append to its lists.
					getEnvironmentsBuilder().mergeFrom(value);
				} else {
					environments_ = value;
				}
			} else {
				environmentsBuilder_.mergeFrom(value);
			}
			// Sets the bit only when the plain field now holds a value. On the nested-builder
			// paths environments_ is null, and the bit stays as it was.
			if (environments_ != null) {
				bitField0_ |= 0x00000100;
				onChanged();
			}
			return this;
		}

		/**
		 * Clears the bit and both holders. Disposing the nested builder detaches it from this
		 * parent.
		 */
		public Builder clearEnvironments() {
			bitField0_ = (bitField0_ & ~0x00000100);
			environments_ = null;
			if (environmentsBuilder_ != null) {
				environmentsBuilder_.dispose();
				environmentsBuilder_ = null;
			}
			onChanged();
			return this;
		}

		/**
		 * Marks the field present before handing out the nested builder, because edits made
		 * through it bypass this class's setters.
		 */
		public org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder getEnvironmentsBuilder() {
			bitField0_ |= 0x00000100;
			onChanged();
			return internalGetEnvironmentsFieldBuilder().getBuilder();
		}

		/**
		 * Gives a read view without creating a nested builder or building its state.
		 */
		@Override
		public org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder getEnvironmentsOrBuilder() {
			if (environmentsBuilder_ != null) {
				return environmentsBuilder_.getMessageOrBuilder();
			} else {
				return environments_ == null ? org.sonar.plugins.javascript.analyzeproject.grpc.StringList
						.getDefaultInstance()
						: environments_;
			}
		}

		/**
		 * Creates the nested builder lazily, seeded with the current value and with this builder
		 * as its parent. getEnvironments is evaluated as an argument before environments_ is
		 * nulled, so the value moves across without loss.
		 */
		private com.google.protobuf.SingleFieldBuilder<org.sonar.plugins.javascript.analyzeproject.grpc.StringList, org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder, org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder> internalGetEnvironmentsFieldBuilder() {
			if (environmentsBuilder_ == null) {
				environmentsBuilder_ = new com.google.protobuf.SingleFieldBuilder<org.sonar.plugins.javascript.analyzeproject.grpc.StringList, org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder, org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder>(
						getEnvironments(),
						getParentForChildren(), isClean());
				environments_ = null;
			}
			return environmentsBuilder_;
		}

		/**
		 * Same single-holder scheme as environments, under bit 0x200, which maps to message bit
		 * 0x40.
		 */
		private org.sonar.plugins.javascript.analyzeproject.grpc.StringList globals_;
		private com.google.protobuf.SingleFieldBuilder<org.sonar.plugins.javascript.analyzeproject.grpc.StringList, org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder, org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder> globalsBuilder_;

		@Override
		public boolean hasGlobals() {
			return ((bitField0_ & 0x00000200) != 0);
		}

		@Override
		public org.sonar.plugins.javascript.analyzeproject.grpc.StringList getGlobals() {
			if (globalsBuilder_ == null) {
				return globals_ == null ? org.sonar.plugins.javascript.analyzeproject.grpc.StringList
						.getDefaultInstance()
						: globals_;
			} else {
				return globalsBuilder_.getMessage();
			}
		}

		/**
		 * Replaces the value and sets bit 0x200.
		 */
		public Builder setGlobals(
				org.sonar.plugins.javascript.analyzeproject.grpc.StringList value) {
			if (globalsBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				globals_ = value;
			} else {
				globalsBuilder_.setMessage(value);
			}
			bitField0_ |= 0x00000200;
			onChanged();
			return this;
		}

		public Builder setGlobals(
				org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder builderForValue) {
			if (globalsBuilder_ == null) {
				globals_ = builderForValue.build();
			} else {
				globalsBuilder_.setMessage(builderForValue.build());
			}
			bitField0_ |= 0x00000200;
			onChanged();
			return this;
		}

		/**
		 * Merges into an existing non-default value and otherwise adopts value, as
		 * mergeEnvironments does.
		 */
		public Builder mergeGlobals(
				org.sonar.plugins.javascript.analyzeproject.grpc.StringList value) {
			if (globalsBuilder_ == null) {
				if (((bitField0_ & 0x00000200) != 0)
						&& globals_ != null
						&& globals_ != org.sonar.plugins.javascript.analyzeproject.grpc.StringList
								.getDefaultInstance()) {
					getGlobalsBuilder().mergeFrom(value);
				} else {
					globals_ = value;
				}
			} else {
				globalsBuilder_.mergeFrom(value);
			}
			if (globals_ != null) {
				bitField0_ |= 0x00000200;
				onChanged();
			}
			return this;
		}

		public Builder clearGlobals() {
			bitField0_ = (bitField0_ & ~0x00000200);
			globals_ = null;
			if (globalsBuilder_ != null) {
				globalsBuilder_.dispose();
				globalsBuilder_ = null;
			}
			onChanged();
			return this;
		}

		/**
		 * Sets bit 0x200 before returning the nested builder.
		 */
		public org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder getGlobalsBuilder() {
			bitField0_ |= 0x00000200;
			onChanged();
			return internalGetGlobalsFieldBuilder().getBuilder();
		}

		@Override
		public org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder getGlobalsOrBuilder() {
			if (globalsBuilder_ != null) {
				return globalsBuilder_.getMessageOrBuilder();
			} else {
				return globals_ == null ? org.sonar.plugins.javascript.analyzeproject.grpc.StringList
						.getDefaultInstance()
						: globals_;
			}
		}

		/**
		 * Creates globalsBuilder_ on first use and hands the current value over to it.
		 */
		private com.google.protobuf.SingleFieldBuilder<org.sonar.plugins.javascript.analyzeproject.grpc.StringList, org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder, org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder> internalGetGlobalsFieldBuilder() {
			if (globalsBuilder_ == null) {
				globalsBuilder_ = new com.google.protobuf.SingleFieldBuilder<org.sonar.plugins.javascript.analyzeproject.grpc.StringList, org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder, org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder>(
						getGlobals(),
						getParentForChildren(), isClean());
				globals_ = null;
			}
			return globalsBuilder_;
		}

		/**
		 * Same single-holder scheme under bit 0x400, which maps to message bit 0x80.
		 */
		private org.sonar.plugins.javascript.analyzeproject.grpc.StringList tsSuffixes_;
		private com.google.protobuf.SingleFieldBuilder<org.sonar.plugins.javascript.analyzeproject.grpc.StringList, org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder, org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder> tsSuffixesBuilder_;

		@Override
		public boolean hasTsSuffixes() {
			return ((bitField0_ & 0x00000400) != 0);
		}

		@Override
		public org.sonar.plugins.javascript.analyzeproject.grpc.StringList getTsSuffixes() {
			if (tsSuffixesBuilder_ == null) {
				return tsSuffixes_ == null ? org.sonar.plugins.javascript.analyzeproject.grpc.StringList
						.getDefaultInstance()
						: tsSuffixes_;
			} else {
				return tsSuffixesBuilder_.getMessage();
			}
		}

		public Builder setTsSuffixes(
				org.sonar.plugins.javascript.analyzeproject.grpc.StringList value) {
			if (tsSuffixesBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				tsSuffixes_ = value;
			} else {
				tsSuffixesBuilder_.setMessage(value);
			}
			bitField0_ |= 0x00000400;
			onChanged();
			return this;
		}

		public Builder setTsSuffixes(
				org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder builderForValue) {
			if (tsSuffixesBuilder_ == null) {
				tsSuffixes_ = builderForValue.build();
			} else {
				tsSuffixesBuilder_.setMessage(builderForValue.build());
			}
			bitField0_ |= 0x00000400;
			onChanged();
			return this;
		}

		/**
		 * Merges only into a set, non-default value. Otherwise value is adopted.
		 */
		public Builder mergeTsSuffixes(
				org.sonar.plugins.javascript.analyzeproject.grpc.StringList value) {
			if (tsSuffixesBuilder_ == null) {
				if (((bitField0_ & 0x00000400) != 0)
						&& tsSuffixes_ != null
						&& tsSuffixes_ != org.sonar.plugins.javascript.analyzeproject.grpc.StringList
								.getDefaultInstance()) {
					getTsSuffixesBuilder().mergeFrom(value);
				} else {
					tsSuffixes_ = value;
				}
			} else {
				tsSuffixesBuilder_.mergeFrom(value);
			}
			if (tsSuffixes_ != null) {
				bitField0_ |= 0x00000400;
				onChanged();
			}
			return this;
		}

		public Builder clearTsSuffixes() {
			bitField0_ = (bitField0_ & ~0x00000400);
			tsSuffixes_ = null;
			if (tsSuffixesBuilder_ != null) {
				tsSuffixesBuilder_.dispose();
				tsSuffixesBuilder_ = null;
			}
			onChanged();
			return this;
		}

		public org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder getTsSuffixesBuilder() {
			bitField0_ |= 0x00000400;
			onChanged();
			return internalGetTsSuffixesFieldBuilder().getBuilder();
		}

		@Override
		public org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder getTsSuffixesOrBuilder() {
			if (tsSuffixesBuilder_ != null) {
				return tsSuffixesBuilder_.getMessageOrBuilder();
			} else {
				return tsSuffixes_ == null ? org.sonar.plugins.javascript.analyzeproject.grpc.StringList
						.getDefaultInstance()
						: tsSuffixes_;
			}
		}

		/**
		 * Creates tsSuffixesBuilder_ on first use and moves the value into it.
		 */
		private com.google.protobuf.SingleFieldBuilder<org.sonar.plugins.javascript.analyzeproject.grpc.StringList, org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder, org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder> internalGetTsSuffixesFieldBuilder() {
			if (tsSuffixesBuilder_ == null) {
				tsSuffixesBuilder_ = new com.google.protobuf.SingleFieldBuilder<org.sonar.plugins.javascript.analyzeproject.grpc.StringList, org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder, org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder>(
						getTsSuffixes(),
						getParentForChildren(), isClean());
				tsSuffixes_ = null;
			}
			return tsSuffixesBuilder_;
		}

		/**
		 * Same single-holder scheme under bit 0x800, which maps to message bit 0x100.
		 */
		private org.sonar.plugins.javascript.analyzeproject.grpc.StringList jsSuffixes_;
		private com.google.protobuf.SingleFieldBuilder<org.sonar.plugins.javascript.analyzeproject.grpc.StringList, org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder, org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder> jsSuffixesBuilder_;

		@Override
		public boolean hasJsSuffixes() {
			return ((bitField0_ & 0x00000800) != 0);
		}

		@Override
		public org.sonar.plugins.javascript.analyzeproject.grpc.StringList getJsSuffixes() {
			if (jsSuffixesBuilder_ == null) {
				return jsSuffixes_ == null ? org.sonar.plugins.javascript.analyzeproject.grpc.StringList
						.getDefaultInstance()
						: jsSuffixes_;
			} else {
				return jsSuffixesBuilder_.getMessage();
			}
		}

		public Builder setJsSuffixes(
				org.sonar.plugins.javascript.analyzeproject.grpc.StringList value) {
			if (jsSuffixesBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				jsSuffixes_ = value;
			} else {
				jsSuffixesBuilder_.setMessage(value);
			}
			bitField0_ |= 0x00000800;
			onChanged();
			return this;
		}

		public Builder setJsSuffixes(
				org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder builderForValue) {
			if (jsSuffixesBuilder_ == null) {
				jsSuffixes_ = builderForValue.build();
			} else {
				jsSuffixesBuilder_.setMessage(builderForValue.build());
			}
			bitField0_ |= 0x00000800;
			onChanged();
			return this;
		}

		/**
		 * Same merge rule as the other StringList fields.
		 */
		public Builder mergeJsSuffixes(
				org.sonar.plugins.javascript.analyzeproject.grpc.StringList value) {
			if (jsSuffixesBuilder_ == null) {
				if (((bitField0_ & 0x00000800) != 0)
						&& jsSuffixes_ != null
						&& jsSuffixes_ != org.sonar.plugins.javascript.analyzeproject.grpc.StringList
								.getDefaultInstance()) {
					getJsSuffixesBuilder().mergeFrom(value);
				} else {
					jsSuffixes_ = value;
				}
			} else {
				jsSuffixesBuilder_.mergeFrom(value);
			}
			if (jsSuffixes_ != null) {
				bitField0_ |= 0x00000800;
				onChanged();
			}
			return this;
		}

		public Builder clearJsSuffixes() {
			bitField0_ = (bitField0_ & ~0x00000800);
			jsSuffixes_ = null;
			if (jsSuffixesBuilder_ != null) {
				jsSuffixesBuilder_.dispose();
				jsSuffixesBuilder_ = null;
			}
			onChanged();
			return this;
		}

		public org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder getJsSuffixesBuilder() {
			bitField0_ |= 0x00000800;
			onChanged();
			return internalGetJsSuffixesFieldBuilder().getBuilder();
		}

		@Override
		public org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder getJsSuffixesOrBuilder() {
			if (jsSuffixesBuilder_ != null) {
				return jsSuffixesBuilder_.getMessageOrBuilder();
			} else {
				return jsSuffixes_ == null ? org.sonar.plugins.javascript.analyzeproject.grpc.StringList
						.getDefaultInstance()
						: jsSuffixes_;
			}
		}

		/**
		 * Creates jsSuffixesBuilder_ on first use and moves the value into it.
		 */
		private com.google.protobuf.SingleFieldBuilder<org.sonar.plugins.javascript.analyzeproject.grpc.StringList, org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder, org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder> internalGetJsSuffixesFieldBuilder() {
			if (jsSuffixesBuilder_ == null) {
				jsSuffixesBuilder_ = new com.google.protobuf.SingleFieldBuilder<org.sonar.plugins.javascript.analyzeproject.grpc.StringList, org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder, org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder>(
						getJsSuffixes(),
						getParentForChildren(), isClean());
				jsSuffixes_ = null;
			}
			return jsSuffixesBuilder_;
		}

		/**
		 * Same single-holder scheme under bit 0x1000, which maps to message bit 0x200.
		 */
		private org.sonar.plugins.javascript.analyzeproject.grpc.StringList cssSuffixes_;
		private com.google.protobuf.SingleFieldBuilder<org.sonar.plugins.javascript.analyzeproject.grpc.StringList, org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder, org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder> cssSuffixesBuilder_;

		@Override
		public boolean hasCssSuffixes() {
			return ((bitField0_ & 0x00001000) != 0);
		}

		@Override
		public org.sonar.plugins.javascript.analyzeproject.grpc.StringList getCssSuffixes() {
			if (cssSuffixesBuilder_ == null) {
				return cssSuffixes_ == null ? org.sonar.plugins.javascript.analyzeproject.grpc.StringList
						.getDefaultInstance()
						: cssSuffixes_;
			} else {
				return cssSuffixesBuilder_.getMessage();
			}
		}

		public Builder setCssSuffixes(
				org.sonar.plugins.javascript.analyzeproject.grpc.StringList value) {
			if (cssSuffixesBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				cssSuffixes_ = value;
			} else {
				cssSuffixesBuilder_.setMessage(value);
			}
			bitField0_ |= 0x00001000;
			onChanged();
			return this;
		}

		public Builder setCssSuffixes(
				org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder builderForValue) {
			if (cssSuffixesBuilder_ == null) {
				cssSuffixes_ = builderForValue.build();
			} else {
				cssSuffixesBuilder_.setMessage(builderForValue.build());
			}
			bitField0_ |= 0x00001000;
			onChanged();
			return this;
		}

		/**
		 * Same merge rule as the other StringList fields.
		 */
		public Builder mergeCssSuffixes(
				org.sonar.plugins.javascript.analyzeproject.grpc.StringList value) {
			if (cssSuffixesBuilder_ == null) {
				if (((bitField0_ & 0x00001000) != 0)
						&& cssSuffixes_ != null
						&& cssSuffixes_ != org.sonar.plugins.javascript.analyzeproject.grpc.StringList
								.getDefaultInstance()) {
					getCssSuffixesBuilder().mergeFrom(value);
				} else {
					cssSuffixes_ = value;
				}
			} else {
				cssSuffixesBuilder_.mergeFrom(value);
			}
			if (cssSuffixes_ != null) {
				bitField0_ |= 0x00001000;
				onChanged();
			}
			return this;
		}

		public Builder clearCssSuffixes() {
			bitField0_ = (bitField0_ & ~0x00001000);
			cssSuffixes_ = null;
			if (cssSuffixesBuilder_ != null) {
				cssSuffixesBuilder_.dispose();
				cssSuffixesBuilder_ = null;
			}
			onChanged();
			return this;
		}

		public org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder getCssSuffixesBuilder() {
			bitField0_ |= 0x00001000;
			onChanged();
			return internalGetCssSuffixesFieldBuilder().getBuilder();
		}

		@Override
		public org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder getCssSuffixesOrBuilder() {
			if (cssSuffixesBuilder_ != null) {
				return cssSuffixesBuilder_.getMessageOrBuilder();
			} else {
				return cssSuffixes_ == null ? org.sonar.plugins.javascript.analyzeproject.grpc.StringList
						.getDefaultInstance()
						: cssSuffixes_;
			}
		}

		private com.google.protobuf.SingleFieldBuilder<org.sonar.plugins.javascript.analyzeproject.grpc.StringList, org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder, org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder> internalGetCssSuffixesFieldBuilder() {
			if (cssSuffixesBuilder_ == null) {
				cssSuffixesBuilder_ = new com.google.protobuf.SingleFieldBuilder<org.sonar.plugins.javascript.analyzeproject.grpc.StringList, org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder, org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder>(
						getCssSuffixes(),
						getParentForChildren(), isClean());
				cssSuffixes_ = null;
			}
			return cssSuffixesBuilder_;
		}

		/**
		 * Same single-holder scheme under bit 0x2000, which maps to message bit 0x400.
		 */
		private org.sonar.plugins.javascript.analyzeproject.grpc.StringList htmlSuffixes_;
		private com.google.protobuf.SingleFieldBuilder<org.sonar.plugins.javascript.analyzeproject.grpc.StringList, org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder, org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder> htmlSuffixesBuilder_;

		@Override
		public boolean hasHtmlSuffixes() {
			return ((bitField0_ & 0x00002000) != 0);
		}

		@Override
		public org.sonar.plugins.javascript.analyzeproject.grpc.StringList getHtmlSuffixes() {
			if (htmlSuffixesBuilder_ == null) {
				return htmlSuffixes_ == null ? org.sonar.plugins.javascript.analyzeproject.grpc.StringList
						.getDefaultInstance()
						: htmlSuffixes_;
			} else {
				return htmlSuffixesBuilder_.getMessage();
			}
		}

		public Builder setHtmlSuffixes(
				org.sonar.plugins.javascript.analyzeproject.grpc.StringList value) {
			if (htmlSuffixesBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				htmlSuffixes_ = value;
			} else {
				htmlSuffixesBuilder_.setMessage(value);
			}
			bitField0_ |= 0x00002000;
			onChanged();
			return this;
		}

		public Builder setHtmlSuffixes(
				org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder builderForValue) {
			if (htmlSuffixesBuilder_ == null) {
				htmlSuffixes_ = builderForValue.build();
			} else {
				htmlSuffixesBuilder_.setMessage(builderForValue.build());
			}
			bitField0_ |= 0x00002000;
			onChanged();
			return this;
		}

		/**
		 * Same merge rule as the other StringList fields.
		 */
		public Builder mergeHtmlSuffixes(
				org.sonar.plugins.javascript.analyzeproject.grpc.StringList value) {
			if (htmlSuffixesBuilder_ == null) {
				if (((bitField0_ & 0x00002000) != 0)
						&& htmlSuffixes_ != null
						&& htmlSuffixes_ != org.sonar.plugins.javascript.analyzeproject.grpc.StringList
								.getDefaultInstance()) {
					getHtmlSuffixesBuilder().mergeFrom(value);
				} else {
					htmlSuffixes_ = value;
				}
			} else {
				htmlSuffixesBuilder_.mergeFrom(value);
			}
			if (htmlSuffixes_ != null) {
				bitField0_ |= 0x00002000;
				onChanged();
			}
			return this;
		}

		public Builder clearHtmlSuffixes() {
			bitField0_ = (bitField0_ & ~0x00002000);
			htmlSuffixes_ = null;
			if (htmlSuffixesBuilder_ != null) {
				htmlSuffixesBuilder_.dispose();
				htmlSuffixesBuilder_ = null;
			}
			onChanged();
			return this;
		}

		public org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder getHtmlSuffixesBuilder() {
			bitField0_ |= 0x00002000;
			onChanged();
			return internalGetHtmlSuffixesFieldBuilder().getBuilder();
		}

		@Override
		public org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder getHtmlSuffixesOrBuilder() {
			if (htmlSuffixesBuilder_ != null) {
				return htmlSuffixesBuilder_.getMessageOrBuilder();
			} else {
				return htmlSuffixes_ == null ? org.sonar.plugins.javascript.analyzeproject.grpc.StringList
						.getDefaultInstance()
						: htmlSuffixes_;
			}
		}

		private com.google.protobuf.SingleFieldBuilder<org.sonar.plugins.javascript.analyzeproject.grpc.StringList, org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder, org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder> internalGetHtmlSuffixesFieldBuilder() {
			if (htmlSuffixesBuilder_ == null) {
				htmlSuffixesBuilder_ = new com.google.protobuf.SingleFieldBuilder<org.sonar.plugins.javascript.analyzeproject.grpc.StringList, org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder, org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder>(
						getHtmlSuffixes(),
						getParentForChildren(), isClean());
				htmlSuffixes_ = null;
			}
			return htmlSuffixesBuilder_;
		}

		/**
		 * Same single-holder scheme under bit 0x4000, which maps to message bit 0x800.
		 */
		private org.sonar.plugins.javascript.analyzeproject.grpc.StringList yamlSuffixes_;
		private com.google.protobuf.SingleFieldBuilder<org.sonar.plugins.javascript.analyzeproject.grpc.StringList, org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder, org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder> yamlSuffixesBuilder_;

		@Override
		public boolean hasYamlSuffixes() {
			return ((bitField0_ & 0x00004000) != 0);
		}

		@Override
		public org.sonar.plugins.javascript.analyzeproject.grpc.StringList getYamlSuffixes() {
			if (yamlSuffixesBuilder_ == null) {
				return yamlSuffixes_ == null ? org.sonar.plugins.javascript.analyzeproject.grpc.StringList
						.getDefaultInstance()
						: yamlSuffixes_;
			} else {
				return yamlSuffixesBuilder_.getMessage();
			}
		}

		public Builder setYamlSuffixes(
				org.sonar.plugins.javascript.analyzeproject.grpc.StringList value) {
			if (yamlSuffixesBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				yamlSuffixes_ = value;
			} else {
				yamlSuffixesBuilder_.setMessage(value);
			}
			bitField0_ |= 0x00004000;
			onChanged();
			return this;
		}

		public Builder setYamlSuffixes(
				org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder builderForValue) {
			if (yamlSuffixesBuilder_ == null) {
				yamlSuffixes_ = builderForValue.build();
			} else {
				yamlSuffixesBuilder_.setMessage(builderForValue.build());
			}
			bitField0_ |= 0x00004000;
			onChanged();
			return this;
		}

		/**
		 * Same merge rule as the other StringList fields.
		 */
		public Builder mergeYamlSuffixes(
				org.sonar.plugins.javascript.analyzeproject.grpc.StringList value) {
			if (yamlSuffixesBuilder_ == null) {
				if (((bitField0_ & 0x00004000) != 0)
						&& yamlSuffixes_ != null
						&& yamlSuffixes_ != org.sonar.plugins.javascript.analyzeproject.grpc.StringList
								.getDefaultInstance()) {
					getYamlSuffixesBuilder().mergeFrom(value);
				} else {
					yamlSuffixes_ = value;
				}
			} else {
				yamlSuffixesBuilder_.mergeFrom(value);
			}
			if (yamlSuffixes_ != null) {
				bitField0_ |= 0x00004000;
				onChanged();
			}
			return this;
		}

		public Builder clearYamlSuffixes() {
			bitField0_ = (bitField0_ & ~0x00004000);
			yamlSuffixes_ = null;
			if (yamlSuffixesBuilder_ != null) {
				yamlSuffixesBuilder_.dispose();
				yamlSuffixesBuilder_ = null;
			}
			onChanged();
			return this;
		}

		public org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder getYamlSuffixesBuilder() {
			bitField0_ |= 0x00004000;
			onChanged();
			return internalGetYamlSuffixesFieldBuilder()
					.getBuilder();
		}

		@Override
		public org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder getYamlSuffixesOrBuilder() {
			if (yamlSuffixesBuilder_ != null) {
				return yamlSuffixesBuilder_
						.getMessageOrBuilder();
			} else {
				return yamlSuffixes_ == null ? org.sonar.plugins.javascript.analyzeproject.grpc.StringList
						.getDefaultInstance()
						: yamlSuffixes_;
			}
		}

		private com.google.protobuf.SingleFieldBuilder<org.sonar.plugins.javascript.analyzeproject.grpc.StringList, org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder, org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder> internalGetYamlSuffixesFieldBuilder() {
			if (yamlSuffixesBuilder_ == null) {
				yamlSuffixesBuilder_ = new com.google.protobuf.SingleFieldBuilder<org.sonar.plugins.javascript.analyzeproject.grpc.StringList, org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder, org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder>(
						getYamlSuffixes(),
						getParentForChildren(), isClean());
				yamlSuffixes_ = null;
			}
			return yamlSuffixesBuilder_;
		}

		/**
		 * Same single-holder scheme under bit 0x8000, which maps to message bit 0x1000.
		 */
		private org.sonar.plugins.javascript.analyzeproject.grpc.StringList cssAdditionalSuffixes_;
		private com.google.protobuf.SingleFieldBuilder<org.sonar.plugins.javascript.analyzeproject.grpc.StringList, org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder, org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder> cssAdditionalSuffixesBuilder_;

		@Override
		public boolean hasCssAdditionalSuffixes() {
			return ((bitField0_ & 0x00008000) != 0);
		}

		@Override
		public org.sonar.plugins.javascript.analyzeproject.grpc.StringList getCssAdditionalSuffixes() {
			if (cssAdditionalSuffixesBuilder_ == null) {
				return cssAdditionalSuffixes_ == null
						? org.sonar.plugins.javascript.analyzeproject.grpc.StringList
								.getDefaultInstance()
						: cssAdditionalSuffixes_;
			} else {
				return cssAdditionalSuffixesBuilder_.getMessage();
			}
		}

		public Builder setCssAdditionalSuffixes(
				org.sonar.plugins.javascript.analyzeproject.grpc.StringList value) {
			if (cssAdditionalSuffixesBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				cssAdditionalSuffixes_ = value;
			} else {
				cssAdditionalSuffixesBuilder_.setMessage(value);
			}
			bitField0_ |= 0x00008000;
			onChanged();
			return this;
		}

		public Builder setCssAdditionalSuffixes(
				org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder builderForValue) {
			if (cssAdditionalSuffixesBuilder_ == null) {
				cssAdditionalSuffixes_ = builderForValue.build();
			} else {
				cssAdditionalSuffixesBuilder_.setMessage(builderForValue.build());
			}
			bitField0_ |= 0x00008000;
			onChanged();
			return this;
		}

		/**
		 * Same merge rule as the other StringList fields.
		 */
		public Builder mergeCssAdditionalSuffixes(
				org.sonar.plugins.javascript.analyzeproject.grpc.StringList value) {
			if (cssAdditionalSuffixesBuilder_ == null) {
				if (((bitField0_ & 0x00008000) != 0)
						&& cssAdditionalSuffixes_ != null
						&& cssAdditionalSuffixes_ != org.sonar.plugins.javascript.analyzeproject.grpc.StringList
								.getDefaultInstance()) {
					getCssAdditionalSuffixesBuilder().mergeFrom(value);
				} else {
					cssAdditionalSuffixes_ = value;
				}
			} else {
				cssAdditionalSuffixesBuilder_.mergeFrom(value);
			}
			if (cssAdditionalSuffixes_ != null) {
				bitField0_ |= 0x00008000;
				onChanged();
			}
			return this;
		}

		public Builder clearCssAdditionalSuffixes() {
			bitField0_ = (bitField0_ & ~0x00008000);
			cssAdditionalSuffixes_ = null;
			if (cssAdditionalSuffixesBuilder_ != null) {
				cssAdditionalSuffixesBuilder_.dispose();
				cssAdditionalSuffixesBuilder_ = null;
			}
			onChanged();
			return this;
		}

		public org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder getCssAdditionalSuffixesBuilder() {
			bitField0_ |= 0x00008000;
			onChanged();
			return internalGetCssAdditionalSuffixesFieldBuilder().getBuilder();
		}

		@Override
		public org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder getCssAdditionalSuffixesOrBuilder() {
			if (cssAdditionalSuffixesBuilder_ != null) {
				return cssAdditionalSuffixesBuilder_.getMessageOrBuilder();
			} else {
				return cssAdditionalSuffixes_ == null
						? org.sonar.plugins.javascript.analyzeproject.grpc.StringList
								.getDefaultInstance()
						: cssAdditionalSuffixes_;
			}
		}

		/**
		 * Creates cssAdditionalSuffixesBuilder_ on first use and moves the current value into it.
		 */
		private com.google.protobuf.SingleFieldBuilder<org.sonar.plugins.javascript.analyzeproject.grpc.StringList, org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder, org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder>
		internalGetCssAdditionalSuffixesFieldBuilder() {
			if (cssAdditionalSuffixesBuilder_ == null) {
				cssAdditionalSuffixesBuilder_ = new com.google.protobuf.SingleFieldBuilder<
						org.sonar.plugins.javascript.analyzeproject.grpc.StringList,
						org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder,
						org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder>(
								getCssAdditionalSuffixes(),
								getParentForChildren(),
								isClean());
				cssAdditionalSuffixes_ = null;
			}
			return cssAdditionalSuffixesBuilder_;
		}

		/**
		 * Bit 0x10000. Copy on write, as for fsEvents_.
		 */
		private com.google.protobuf.LazyStringArrayList tsConfigPaths_ = com.google.protobuf.LazyStringArrayList
				.emptyList();

		/**
		 * Copies a frozen list before the first change and always sets bit 0x10000.
		 */
		private void ensureTsConfigPathsIsMutable() {
			if (!tsConfigPaths_.isModifiable()) {
				tsConfigPaths_ = new com.google.protobuf.LazyStringArrayList(
						tsConfigPaths_);
			}
			bitField0_ |= 0x00010000;
		}

		/**
		 * Freezes and returns the builder's list, so later adds copy it rather than change the
		 * caller's view.
		 */
		public com.google.protobuf.ProtocolStringList
		getTsConfigPathsList() {
			tsConfigPaths_.makeImmutable();
			return tsConfigPaths_;
		}

		public int getTsConfigPathsCount() {
			return tsConfigPaths_.size();
		}

		public String getTsConfigPaths(int index) {
			return tsConfigPaths_.get(index);
		}

		public com.google.protobuf.ByteString getTsConfigPathsBytes(int index) {
			return tsConfigPaths_.getByteString(index);
		}

		/**
		 * Replaces one path. An index out of range throws IndexOutOfBoundsException.
		 */
		public Builder setTsConfigPaths(
				int index, String value) {
			if (value == null) {
				throw new NullPointerException();
			}
			ensureTsConfigPathsIsMutable();
			tsConfigPaths_.set(index, value);
			bitField0_ |= 0x00010000;
			onChanged();
			return this;
		}

		public Builder addTsConfigPaths(String value) {
			if (value == null) {
				throw new NullPointerException();
			}
			ensureTsConfigPathsIsMutable();
			tsConfigPaths_.add(value);
			bitField0_ |= 0x00010000;
			onChanged();
			return this;
		}

		/**
		 * Appends every element in order, and sets the bit even if there are none.
		 */
		public Builder addAllTsConfigPaths(
				Iterable<String> values) {
			ensureTsConfigPathsIsMutable();
			com.google.protobuf.AbstractMessageLite.Builder.addAll(
					values, tsConfigPaths_);
			bitField0_ |= 0x00010000;
			onChanged();
			return this;
		}

		/**
		 * Swaps in the shared empty list, leaving any list already shared with a built message
		 * untouched.
		 */
		public Builder clearTsConfigPaths() {
			tsConfigPaths_ = com.google.protobuf.LazyStringArrayList.emptyList();
			bitField0_ = (bitField0_ & ~0x00010000);
			onChanged();
			return this;
		}

		public Builder addTsConfigPathsBytes(
				com.google.protobuf.ByteString value) {
			if (value == null) {
				throw new NullPointerException();
			}
			checkByteStringIsUtf8(value);
			ensureTsConfigPathsIsMutable();
			tsConfigPaths_.add(value);
			bitField0_ |= 0x00010000;
			onChanged();
			return this;
		}

		/**
		 * Same single-holder scheme under bit 0x20000, which maps to message bit 0x2000.
		 */
		private org.sonar.plugins.javascript.analyzeproject.grpc.StringList jsTsExclusions_;
		private com.google.protobuf.SingleFieldBuilder<org.sonar.plugins.javascript.analyzeproject.grpc.StringList, org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder, org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder> jsTsExclusionsBuilder_;

		@Override
		public boolean hasJsTsExclusions() {
			return ((bitField0_ & 0x00020000) != 0);
		}

		@Override
		public org.sonar.plugins.javascript.analyzeproject.grpc.StringList getJsTsExclusions() {
			if (jsTsExclusionsBuilder_ == null) {
				return jsTsExclusions_ == null ? org.sonar.plugins.javascript.analyzeproject.grpc.StringList
						.getDefaultInstance()
						: jsTsExclusions_;
			} else {
				return jsTsExclusionsBuilder_.getMessage();
			}
		}

		public Builder setJsTsExclusions(
				org.sonar.plugins.javascript.analyzeproject.grpc.StringList value) {
			if (jsTsExclusionsBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				jsTsExclusions_ = value;
			} else {
				jsTsExclusionsBuilder_.setMessage(value);
			}
			bitField0_ |= 0x00020000;
			onChanged();
			return this;
		}

		public Builder setJsTsExclusions(
				org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder builderForValue) {
			if (jsTsExclusionsBuilder_ == null) {
				jsTsExclusions_ = builderForValue.build();
			} else {
				jsTsExclusionsBuilder_.setMessage(builderForValue.build());
			}
			bitField0_ |= 0x00020000;
			onChanged();
			return this;
		}

		/**
		 * Same merge rule as the other StringList fields.
		 */
		public Builder mergeJsTsExclusions(
				org.sonar.plugins.javascript.analyzeproject.grpc.StringList value) {
			if (jsTsExclusionsBuilder_ == null) {
				if (((bitField0_ & 0x00020000) != 0)
						&& jsTsExclusions_ != null
						&& jsTsExclusions_ != org.sonar.plugins.javascript.analyzeproject.grpc.StringList
								.getDefaultInstance()) {
					getJsTsExclusionsBuilder().mergeFrom(value);
				} else {
					jsTsExclusions_ = value;
				}
			} else {
				jsTsExclusionsBuilder_.mergeFrom(value);
			}
			if (jsTsExclusions_ != null) {
				bitField0_ |= 0x00020000;
				onChanged();
			}
			return this;
		}

		public Builder clearJsTsExclusions() {
			bitField0_ = (bitField0_ & ~0x00020000);
			jsTsExclusions_ = null;
			if (jsTsExclusionsBuilder_ != null) {
				jsTsExclusionsBuilder_.dispose();
				jsTsExclusionsBuilder_ = null;
			}
			onChanged();
			return this;
		}

		public org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder getJsTsExclusionsBuilder() {
			bitField0_ |= 0x00020000;
			onChanged();
			return internalGetJsTsExclusionsFieldBuilder().getBuilder();
		}

		@Override
		public org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder getJsTsExclusionsOrBuilder() {
			if (jsTsExclusionsBuilder_ != null) {
				return jsTsExclusionsBuilder_.getMessageOrBuilder();
			} else {
				return jsTsExclusions_ == null ? org.sonar.plugins.javascript.analyzeproject.grpc.StringList
						.getDefaultInstance()
						: jsTsExclusions_;
			}
		}

		/**
		 * Creates jsTsExclusionsBuilder_ on first use and moves the current value into it.
		 */
		private com.google.protobuf.SingleFieldBuilder<org.sonar.plugins.javascript.analyzeproject.grpc.StringList, org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder, org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder> internalGetJsTsExclusionsFieldBuilder() {
			if (jsTsExclusionsBuilder_ == null) {
				jsTsExclusionsBuilder_ = new com.google.protobuf.SingleFieldBuilder<org.sonar.plugins.javascript.analyzeproject.grpc.StringList, org.sonar.plugins.javascript.analyzeproject.grpc.StringList.Builder, org.sonar.plugins.javascript.analyzeproject.grpc.StringListOrBuilder>(
						getJsTsExclusions(),
						getParentForChildren(), isClean());
				jsTsExclusions_ = null;
			}
			return jsTsExclusionsBuilder_;
		}

		/**
		 * Bit 0x40000. Copy on write, as for fsEvents_.
		 */
		private com.google.protobuf.LazyStringArrayList sources_ = com.google.protobuf.LazyStringArrayList
				.emptyList();

		/**
		 * Copies a frozen list before the first change and sets bit 0x40000.
		 */
		private void ensureSourcesIsMutable() {
			if (!sources_.isModifiable()) {
				sources_ = new com.google.protobuf.LazyStringArrayList(
						sources_);
			}
			bitField0_ |= 0x00040000;
		}

		/**
		 * Freezes and returns the list, so the caller's snapshot is not changed by later adds.
		 */
		public com.google.protobuf.ProtocolStringList
		getSourcesList() {
			sources_.makeImmutable();
			return sources_;
		}

		public int getSourcesCount() {
			return sources_.size();
		}

		public String getSources(int index) {
			return sources_.get(index);
		}

		public com.google.protobuf.ByteString getSourcesBytes(int index) {
			return sources_.getByteString(index);
		}

		public Builder setSources(
				int index, String value) {
			if (value == null) {
				throw new NullPointerException();
			}
			ensureSourcesIsMutable();
			sources_.set(index, value);
			bitField0_ |= 0x00040000;
			onChanged();
			return this;
		}

		public Builder addSources(String value) {
			if (value == null) {
				throw new NullPointerException();
			}
			ensureSourcesIsMutable();
			sources_.add(value);
			bitField0_ |= 0x00040000;
			onChanged();
			return this;
		}

		/**
		 * Appends every element in order. An empty iterable still sets the bit.
		 */
		public Builder addAllSources(
				Iterable<String> values) {
			ensureSourcesIsMutable();
			com.google.protobuf.AbstractMessageLite.Builder.addAll(
					values, sources_);
			bitField0_ |= 0x00040000;
			onChanged();
			return this;
		}

		public Builder clearSources() {
			sources_ = com.google.protobuf.LazyStringArrayList.emptyList();
			bitField0_ = (bitField0_ & ~0x00040000);
			onChanged();
			return this;
		}

		public Builder addSourcesBytes(
				com.google.protobuf.ByteString value) {
			if (value == null) {
				throw new NullPointerException();
			}
			checkByteStringIsUtf8(value);
			ensureSourcesIsMutable();
			sources_.add(value);
			bitField0_ |= 0x00040000;
			onChanged();
			return this;
		}

		/**
		 * Bit 0x80000. Copy on write, as for fsEvents_.
		 */
		private com.google.protobuf.LazyStringArrayList inclusions_ = com.google.protobuf.LazyStringArrayList
				.emptyList();

		/**
		 * Copies a frozen list before the first change and sets bit 0x80000.
		 */
		private void ensureInclusionsIsMutable() {
			if (!inclusions_.isModifiable()) {
				inclusions_ = new com.google.protobuf.LazyStringArrayList(
						inclusions_);
			}
			bitField0_ |= 0x00080000;
		}

		/**
		 * Freezes and returns the list as a stable snapshot.
		 */
		public com.google.protobuf.ProtocolStringList
		getInclusionsList() {
			inclusions_.makeImmutable();
			return inclusions_;
		}

		public int getInclusionsCount() {
			return inclusions_.size();
		}

		public String getInclusions(int index) {
			return inclusions_.get(index);
		}

		public com.google.protobuf.ByteString getInclusionsBytes(int index) {
			return inclusions_.getByteString(index);
		}

		public Builder setInclusions(
				int index, String value) {
			if (value == null) {
				throw new NullPointerException();
			}
			ensureInclusionsIsMutable();
			inclusions_.set(index, value);
			bitField0_ |= 0x00080000;
			onChanged();
			return this;
		}

		public Builder addInclusions(String value) {
			if (value == null) {
				throw new NullPointerException();
			}
			ensureInclusionsIsMutable();
			inclusions_.add(value);
			bitField0_ |= 0x00080000;
			onChanged();
			return this;
		}

		public Builder addAllInclusions(
				Iterable<String> values) {
			ensureInclusionsIsMutable();
			com.google.protobuf.AbstractMessageLite.Builder.addAll(
					values, inclusions_);
			bitField0_ |= 0x00080000;
			onChanged();
			return this;
		}

		public Builder clearInclusions() {
			inclusions_ = com.google.protobuf.LazyStringArrayList.emptyList();
			bitField0_ = (bitField0_ & ~0x00080000);
			onChanged();
			return this;
		}

		public Builder addInclusionsBytes(
				com.google.protobuf.ByteString value) {
			if (value == null) {
				throw new NullPointerException();
			}
			checkByteStringIsUtf8(value);
			ensureInclusionsIsMutable();
			inclusions_.add(value);
			bitField0_ |= 0x00080000;
			onChanged();
			return this;
		}

		/**
		 * Bit 0x100000. Copy on write, as for fsEvents_.
		 */
		private com.google.protobuf.LazyStringArrayList exclusions_ = com.google.protobuf.LazyStringArrayList
				.emptyList();

		/**
		 * Copies a frozen list before the first change and sets bit 0x100000.
		 */
		private void ensureExclusionsIsMutable() {
			if (!exclusions_.isModifiable()) {
				exclusions_ = new com.google.protobuf.LazyStringArrayList(
						exclusions_);
			}
			bitField0_ |= 0x00100000;
		}

		/**
		 * Freezes and returns the list as a stable snapshot.
		 */
		public com.google.protobuf.ProtocolStringList
		getExclusionsList() {
			exclusions_.makeImmutable();
			return exclusions_;
		}

		public int getExclusionsCount() {
			return exclusions_.size();
		}

		public String getExclusions(int index) {
			return exclusions_.get(index);
		}

		public com.google.protobuf.ByteString getExclusionsBytes(int index) {
			return exclusions_.getByteString(index);
		}

		public Builder setExclusions(
				int index, String value) {
			if (value == null) {
				throw new NullPointerException();
			}
			ensureExclusionsIsMutable();
			exclusions_.set(index, value);
			bitField0_ |= 0x00100000;
			onChanged();
			return this;
		}

		public Builder addExclusions(String value) {
			if (value == null) {
				throw new NullPointerException();
			}
			ensureExclusionsIsMutable();
			exclusions_.add(value);
			bitField0_ |= 0x00100000;
			onChanged();
			return this;
		}

		public Builder addAllExclusions(
				Iterable<String> values) {
			ensureExclusionsIsMutable();
			com.google.protobuf.AbstractMessageLite.Builder.addAll(
					values, exclusions_);
			bitField0_ |= 0x00100000;
			onChanged();
			return this;
		}

		public Builder clearExclusions() {
			exclusions_ = com.google.protobuf.LazyStringArrayList.emptyList();
			bitField0_ = (bitField0_ & ~0x00100000);
			onChanged();
			return this;
		}

		public Builder addExclusionsBytes(
				com.google.protobuf.ByteString value) {
			if (value == null) {
				throw new NullPointerException();
			}
			checkByteStringIsUtf8(value);
			ensureExclusionsIsMutable();
			exclusions_.add(value);
			bitField0_ |= 0x00100000;
			onChanged();
			return this;
		}

		/**
		 * Bit 0x200000. Copy on write, as for fsEvents_.
		 */
		private com.google.protobuf.LazyStringArrayList tests_ = com.google.protobuf.LazyStringArrayList
				.emptyList();

		/**
		 * Copies a frozen list before the first change and sets bit 0x200000.
		 */
		private void ensureTestsIsMutable() {
			if (!tests_.isModifiable()) {
				tests_ = new com.google.protobuf.LazyStringArrayList(tests_);
			}
			bitField0_ |= 0x00200000;
		}

		/**
		 * Freezes and returns the list as a stable snapshot.
		 */
		public com.google.protobuf.ProtocolStringList
		getTestsList() {
			tests_.makeImmutable();
			return tests_;
		}

		public int getTestsCount() {
			return tests_.size();
		}

		public String getTests(int index) {
			return tests_.get(index);
		}

		public com.google.protobuf.ByteString getTestsBytes(int index) {
			return tests_.getByteString(index);
		}

		public Builder setTests(
				int index, String value) {
			if (value == null) {
				throw new NullPointerException();
			}
			ensureTestsIsMutable();
			tests_.set(index, value);
			bitField0_ |= 0x00200000;
			onChanged();
			return this;
		}

		public Builder addTests(String value) {
			if (value == null) {
				throw new NullPointerException();
			}
			ensureTestsIsMutable();
			tests_.add(value);
			bitField0_ |= 0x00200000;
			onChanged();
			return this;
		}

		public Builder addAllTests(
				Iterable<String> values) {
			ensureTestsIsMutable();
			com.google.protobuf.AbstractMessageLite.Builder.addAll(
					values, tests_);
			bitField0_ |= 0x00200000;
			onChanged();
			return this;
		}

		public Builder clearTests() {
			tests_ = com.google.protobuf.LazyStringArrayList.emptyList();
			bitField0_ = (bitField0_ & ~0x00200000);
			onChanged();
			return this;
		}

		public Builder addTestsBytes(
				com.google.protobuf.ByteString value) {
			if (value == null) {
				throw new NullPointerException();
			}
			checkByteStringIsUtf8(value);
			ensureTestsIsMutable();
			tests_.add(value);
			bitField0_ |= 0x00200000;
			onChanged();
			return this;
		}

		/**
		 * Bit 0x400000. Copy on write, as for fsEvents_.
		 */
		private com.google.protobuf.LazyStringArrayList testInclusions_ = com.google.protobuf.LazyStringArrayList
				.emptyList();

		/**
		 * Copies a frozen list before the first change and sets bit 0x400000.
		 */
		private void ensureTestInclusionsIsMutable() {
			if (!testInclusions_.isModifiable()) {
				testInclusions_ = new com.google.protobuf.LazyStringArrayList(
						testInclusions_);
			}
			bitField0_ |= 0x00400000;
		}

		/**
		 * Freezes and returns the list as a stable snapshot.
		 */
		public com.google.protobuf.ProtocolStringList
		getTestInclusionsList() {
			testInclusions_.makeImmutable();
			return testInclusions_;
		}

		public int getTestInclusionsCount() {
			return testInclusions_.size();
		}

		public String getTestInclusions(int index) {
			return testInclusions_.get(index);
		}

		public com.google.protobuf.ByteString getTestInclusionsBytes(int index) {
			return testInclusions_.getByteString(index);
		}

		public Builder setTestInclusions(
				int index, String value) {
			if (value == null) {
				throw new NullPointerException();
			}
			ensureTestInclusionsIsMutable();
			testInclusions_.set(index, value);
			bitField0_ |= 0x00400000;
			onChanged();
			return this;
		}

		public Builder addTestInclusions(String value) {
			if (value == null) {
				throw new NullPointerException();
			}
			ensureTestInclusionsIsMutable();
			testInclusions_.add(value);
			bitField0_ |= 0x00400000;
			onChanged();
			return this;
		}

		public Builder addAllTestInclusions(
				Iterable<String> values) {
			ensureTestInclusionsIsMutable();
			com.google.protobuf.AbstractMessageLite.Builder.addAll(
					values, testInclusions_);
			bitField0_ |= 0x00400000;
			onChanged();
			return this;
		}

		public Builder clearTestInclusions() {
			testInclusions_ = com.google.protobuf.LazyStringArrayList.emptyList();
			bitField0_ = (bitField0_ & ~0x00400000);
			onChanged();
			return this;
		}

		public Builder addTestInclusionsBytes(
				com.google.protobuf.ByteString value) {
			if (value == null) {
				throw new NullPointerException();
			}
			checkByteStringIsUtf8(value);
			ensureTestInclusionsIsMutable();
			testInclusions_.add(value);
			bitField0_ |= 0x00400000;
			onChanged();
			return this;
		}

		/**
		 * Bit 0x800000, the last repeated field. Copy on write, as for fsEvents_.
		 */
		private com.google.protobuf.LazyStringArrayList testExclusions_ = com.google.protobuf.LazyStringArrayList
				.emptyList();

		/**
		 * Copies a frozen list before the first change and sets bit 0x800000.
		 */
		private void ensureTestExclusionsIsMutable() {
			if (!testExclusions_.isModifiable()) {
				testExclusions_ = new com.google.protobuf.LazyStringArrayList(
						testExclusions_);
			}
			bitField0_ |= 0x00800000;
		}

		/**
		 * Freezes and returns the list as a stable snapshot.
		 */
		public com.google.protobuf.ProtocolStringList
		getTestExclusionsList() {
			testExclusions_.makeImmutable();
			return testExclusions_;
		}

		public int getTestExclusionsCount() {
			return testExclusions_.size();
		}

		public String getTestExclusions(int index) {
			return testExclusions_.get(index);
		}

		public com.google.protobuf.ByteString getTestExclusionsBytes(int index) {
			return testExclusions_.getByteString(index);
		}

		public Builder setTestExclusions(
				int index, String value) {
			if (value == null) {
				throw new NullPointerException();
			}
			ensureTestExclusionsIsMutable();
			testExclusions_.set(index, value);
			bitField0_ |= 0x00800000;
			onChanged();
			return this;
		}

		public Builder addTestExclusions(String value) {
			if (value == null) {
				throw new NullPointerException();
			}
			ensureTestExclusionsIsMutable();
			testExclusions_.add(value);
			bitField0_ |= 0x00800000;
			onChanged();
			return this;
		}

		public Builder addAllTestExclusions(
				Iterable<String> values) {
			ensureTestExclusionsIsMutable();
			com.google.protobuf.AbstractMessageLite.Builder.addAll(
					values, testExclusions_);
			bitField0_ |= 0x00800000;
			onChanged();
			return this;
		}

		public Builder clearTestExclusions() {
			testExclusions_ = com.google.protobuf.LazyStringArrayList.emptyList();
			bitField0_ = (bitField0_ & ~0x00800000);
			onChanged();
			return this;
		}

		public Builder addTestExclusionsBytes(
				com.google.protobuf.ByteString value) {
			if (value == null) {
				throw new NullPointerException();
			}
			checkByteStringIsUtf8(value);
			ensureTestExclusionsIsMutable();
			testExclusions_.add(value);
			bitField0_ |= 0x00800000;
			onChanged();
			return this;
		}

		/**
		 * Bit 0x01000000, which maps to message bit 0x4000.
		 */
		private boolean detectBundles_;

		@Override
		public boolean hasDetectBundles() {
			return ((bitField0_ & 0x01000000) != 0);
		}

		@Override
		public boolean getDetectBundles() {
			return detectBundles_;
		}

		/**
		 * Marks the field present even when value is false.
		 */
		public Builder setDetectBundles(boolean value) {

			detectBundles_ = value;
			bitField0_ |= 0x01000000;
			onChanged();
			return this;
		}

		public Builder clearDetectBundles() {
			bitField0_ = (bitField0_ & ~0x01000000);
			detectBundles_ = false;
			onChanged();
			return this;
		}

		/**
		 * Bit 0x02000000, which maps to message bit 0x8000.
		 */
		private boolean canAccessFileSystem_;

		@Override
		public boolean hasCanAccessFileSystem() {
			return ((bitField0_ & 0x02000000) != 0);
		}

		@Override
		public boolean getCanAccessFileSystem() {
			return canAccessFileSystem_;
		}

		public Builder setCanAccessFileSystem(boolean value) {

			canAccessFileSystem_ = value;
			bitField0_ |= 0x02000000;
			onChanged();
			return this;
		}

		public Builder clearCanAccessFileSystem() {
			bitField0_ = (bitField0_ & ~0x02000000);
			canAccessFileSystem_ = false;
			onChanged();
			return this;
		}

		/**
		 * Bit 0x04000000, which maps to message bit 0x10000.
		 */
		private boolean createTsProgramForOrphanFiles_;

		@Override
		public boolean hasCreateTsProgramForOrphanFiles() {
			return ((bitField0_ & 0x04000000) != 0);
		}

		@Override
		public boolean getCreateTsProgramForOrphanFiles() {
			return createTsProgramForOrphanFiles_;
		}

		public Builder setCreateTsProgramForOrphanFiles(boolean value) {

			createTsProgramForOrphanFiles_ = value;
			bitField0_ |= 0x04000000;
			onChanged();
			return this;
		}

		public Builder clearCreateTsProgramForOrphanFiles() {
			bitField0_ = (bitField0_ & ~0x04000000);
			createTsProgramForOrphanFiles_ = false;
			onChanged();
			return this;
		}

		/**
		 * Bit 0x08000000, which maps to message bit 0x20000.
		 */
		private boolean disableTypeChecking_;

		@Override
		public boolean hasDisableTypeChecking() {
			return ((bitField0_ & 0x08000000) != 0);
		}

		@Override
		public boolean getDisableTypeChecking() {
			return disableTypeChecking_;
		}

		public Builder setDisableTypeChecking(boolean value) {

			disableTypeChecking_ = value;
			bitField0_ |= 0x08000000;
			onChanged();
			return this;
		}

		public Builder clearDisableTypeChecking() {
			bitField0_ = (bitField0_ & ~0x08000000);
			disableTypeChecking_ = false;
			onChanged();
			return this;
		}

		/**
		 * Bit 0x10000000, which maps to message bit 0x40000.
		 */
		private boolean skipNodeModuleLookupOutsideBaseDir_;

		@Override
		public boolean hasSkipNodeModuleLookupOutsideBaseDir() {
			return ((bitField0_ & 0x10000000) != 0);
		}

		@Override
		public boolean getSkipNodeModuleLookupOutsideBaseDir() {
			return skipNodeModuleLookupOutsideBaseDir_;
		}

		public Builder setSkipNodeModuleLookupOutsideBaseDir(boolean value) {

			skipNodeModuleLookupOutsideBaseDir_ = value;
			bitField0_ |= 0x10000000;
			onChanged();
			return this;
		}

		public Builder clearSkipNodeModuleLookupOutsideBaseDir() {
			bitField0_ = (bitField0_ & ~0x10000000);
			skipNodeModuleLookupOutsideBaseDir_ = false;
			onChanged();
			return this;
		}

		/**
		 * Holds a String or a ByteString, like baseDir_, but has presence bit 0x20000000. An
		 * explicitly set empty string is therefore kept and written.
		 */
		private Object ecmaScriptVersion_ = "";

		@Override
		public boolean hasEcmaScriptVersion() {
			return ((bitField0_ & 0x20000000) != 0);
		}

		/**
		 * Decodes a stored ByteString once and caches the String.
		 */
		@Override
		public String getEcmaScriptVersion() {
			Object ref = ecmaScriptVersion_;
			if (!(ref instanceof String)) {
				com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString) ref;
				String s = bs.toStringUtf8();
				ecmaScriptVersion_ = s;
				return s;
			} else {
				return (String) ref;
			}
		}

		@Override
		public com.google.protobuf.ByteString getEcmaScriptVersionBytes() {
			Object ref = ecmaScriptVersion_;
			if (ref instanceof String) {
				com.google.protobuf.ByteString b = com.google.protobuf.ByteString
						.copyFromUtf8((String) ref);
				ecmaScriptVersion_ = b;
				return b;
			} else {
				return (com.google.protobuf.ByteString) ref;
			}
		}

		/**
		 * Rejects null, then marks the field present, even for an empty string.
		 */
		public Builder setEcmaScriptVersion(
				String value) {
			if (value == null) {
				throw new NullPointerException();
			}
			ecmaScriptVersion_ = value;
			bitField0_ |= 0x20000000;
			onChanged();
			return this;
		}

		/**
		 * Restores the default instance's value and clears the bit, so the field is omitted from
		 * the next build.
		 */
		public Builder clearEcmaScriptVersion() {
			ecmaScriptVersion_ = getDefaultInstance().getEcmaScriptVersion();
			bitField0_ = (bitField0_ & ~0x20000000);
			onChanged();
			return this;
		}

		/**
		 * Checks the bytes are valid UTF-8 before storing them. Invalid bytes throw
		 * IllegalArgumentException.
		 */
		public Builder setEcmaScriptVersionBytes(
				com.google.protobuf.ByteString value) {
			if (value == null) {
				throw new NullPointerException();
			}
			checkByteStringIsUtf8(value);
			ecmaScriptVersion_ = value;
			bitField0_ |= 0x20000000;
			onChanged();
			return this;
		}

		/**
		 * Bit 0x40000000, the highest bit the builder uses, which maps to message bit 0x100000.
		 */
		private boolean detectGeneratedCode_;

		@Override
		public boolean hasDetectGeneratedCode() {
			return ((bitField0_ & 0x40000000) != 0);
		}

		@Override
		public boolean getDetectGeneratedCode() {
			return detectGeneratedCode_;
		}

		public Builder setDetectGeneratedCode(boolean value) {

			detectGeneratedCode_ = value;
			bitField0_ |= 0x40000000;
			onChanged();
			return this;
		}

		public Builder clearDetectGeneratedCode() {
			bitField0_ = (bitField0_ & ~0x40000000);
			detectGeneratedCode_ = false;
			onChanged();
			return this;
		}
	}

	static {
		// Checks at class load that the protobuf runtime on the classpath is compatible with the
		// version numbers passed here, failing class initialisation otherwise. Static initialisers
		// run in textual order, so this runs before DEFAULT_INSTANCE and PARSER are created.
		com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
				com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
				4,
				36,
				2,
				"",
				"ProjectConfiguration");
	}

	/**
	 * The shared empty message, with every field at its default and no presence bit set. mergeFrom
	 * uses it as a no-op shortcut, toBuilder uses it for its fast path, and the clear methods read
	 * defaults from it.
	 */
	private static final ProjectConfiguration
		DEFAULT_INSTANCE = new ProjectConfiguration();

	public static ProjectConfiguration getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	/**
	 * Parses by filling a fresh Builder and calling buildPartial, which skips the initialisation
	 * check. On any failure, the partly filled message is attached to the thrown exception so
	 * callers can see what was read.
	 */
	private static final com.google.protobuf.Parser<ProjectConfiguration>
		PARSER = new com.google.protobuf.AbstractParser<ProjectConfiguration>() {
			@Override
			public ProjectConfiguration parsePartialFrom(
					com.google.protobuf.CodedInputStream input,
					com.google.protobuf.ExtensionRegistryLite extensionRegistry)
					throws com.google.protobuf.InvalidProtocolBufferException {
				Builder builder = newBuilder();
				try {
					// The Builder's mergeFrom does the tag-by-tag work. It throws as soon as a
					// field is malformed.
					builder.mergeFrom(input, extensionRegistry);
				} catch (com.google.protobuf.InvalidProtocolBufferException e) {
					throw e.setUnfinishedMessage(builder.buildPartial());
				} catch (com.google.protobuf.UninitializedMessageException e) {
					// Converted to InvalidProtocolBufferException so every parse path throws one
					// exception type.
					throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
				} catch (java.io.IOException e) {
					// Any other I/O failure is wrapped the same way, with the partial message
					// attached.
					throw new com.google.protobuf.InvalidProtocolBufferException(e)
							.setUnfinishedMessage(builder.buildPartial());
				}
				return builder.buildPartial();
			}
		};

	/**
	 * Exposes the shared parser for callers that parse without the static parseFrom overloads.
	 */
	public static com.google.protobuf.Parser<ProjectConfiguration> parser() {
		return PARSER;
	}

	@Override
	public com.google.protobuf.Parser<ProjectConfiguration> getParserForType() {
		return PARSER;
	}

	@Override
	public ProjectConfiguration getDefaultInstanceForType() {
		return DEFAULT_INSTANCE;
	}

}
