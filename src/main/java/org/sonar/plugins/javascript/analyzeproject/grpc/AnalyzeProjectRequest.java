/*
 * Defines an immutable protobuf message with seven fields: a nested configuration message, a
 * string-keyed map of file messages, two repeated rule-message lists, a repeated string list, an
 * optional string and an optional nested cache message. Values are assembled in the nested Builder
 * and frozen into a message by buildPartial, which converts the builder's presence bits into the
 * message's own bit layout. Bytes come in through PARSER, which feeds Builder.mergeFrom one tag at
 * a time. They go out through writeTo, which is sized in advance by getSerializedSize. Serialized
 * size, hash code and initialization status are memoized, which is sound only because a built
 * message never changes.
 */
package org.sonar.plugins.javascript.analyzeproject.grpc;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.MapEntry;
import com.google.protobuf.MapField;
import com.google.protobuf.MapFieldReflectionAccessor;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.WireFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Protobuf type {@code sonarjs.analyzeproject.v1.AnalyzeProjectRequest}
 */
public final class AnalyzeProjectRequest extends
    GeneratedMessage implements
    // @@protoc_insertion_point(message_implements:sonarjs.analyzeproject.v1.AnalyzeProjectRequest)
    AnalyzeProjectRequestOrBuilder {
private static final long serialVersionUID = 0L;
  static {
    // Runs once during class initialization and fails it if the protobuf runtime on the classpath
    // cannot support the gencode version stated here, so an incompatible runtime shows up on first
    // use of the class rather than during parsing.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 36,
      /* patch= */ 2,
      /* suffix= */ "",
      "AnalyzeProjectRequest");
  }
/**
 * Only the superclass state, such as unknown fields, comes from the builder here; buildPartial
 * assigns the field values right afterwards, so until then they hold Java defaults, and files_ may
 * stay null for good.
 */
private AnalyzeProjectRequest(GeneratedMessage.Builder<?> builder) {
    super(builder);
  }
  /**
   * Used only to create DEFAULT_INSTANCE; it seeds every collection with an empty list so
   * accessors never see null, while configuration_ and filesystemCache_ stay null and their
   * getters substitute default instances.
   */
  private AnalyzeProjectRequest() {
    rules_ = java.util.Collections.emptyList();
    cssRules_ = java.util.Collections.emptyList();
    bundles_ =
        com.google.protobuf.LazyStringArrayList.emptyList();
    rulesWorkdir_ = "";
  }

  /**
   * Resolves through the file-level descriptor holder, which must be initialized before reflection
   * or map-entry creation can work.
   */
  public static final Descriptors.Descriptor
      getDescriptor() {
    return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectRequest_descriptor;
  }

  @Override
  protected MapFieldReflectionAccessor internalGetMapFieldReflection(
      int number) {
    // Field 2 is the only map field in this message, so reflective map access for any other field
    // number is a programming error and throws rather than returning an empty map.
    switch (number) {
      case 2:
        return internalGetFiles();
      default:
        throw new RuntimeException(
            "Invalid map field number: " + number);
    }
  }
  @Override
  protected GeneratedMessage.FieldAccessorTable
      internalGetFieldAccessorTable() {
    // The accessor table is filled on first reflective use and is then reused; it binds descriptor
    // fields to the accessor methods of both this class and its Builder.
    return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            AnalyzeProjectRequest.class, AnalyzeProjectRequest.Builder.class);
  }

  /**
   * Presence bits for the built message: 0x1 configuration, 0x2 rulesWorkdir, 0x4 filesystemCache.
   * The Builder uses a different layout, and buildPartial0 translates one into the other.
   */
  private int bitField0_;
  public static final int CONFIGURATION_FIELD_NUMBER = 1;
  private ProjectConfiguration configuration_;
  /**
   * <code>.sonarjs.analyzeproject.v1.ProjectConfiguration configuration = 1;</code>
   * @return Whether the configuration field is set.
   */
  @Override
  public boolean hasConfiguration() {
    // Presence is read from the bit, not from a null check, so a configuration that was explicitly
    // set to the default instance still reports true and is still serialized.
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>.sonarjs.analyzeproject.v1.ProjectConfiguration configuration = 1;</code>
   * @return The configuration.
   */
  @Override
  public ProjectConfiguration getConfiguration() {
    // Never returns null: an unset field yields the shared default instance, so callers that need
    // to tell unset from default must call hasConfiguration.
    return configuration_ == null ? ProjectConfiguration.getDefaultInstance() : configuration_;
  }
  /**
   * <code>.sonarjs.analyzeproject.v1.ProjectConfiguration configuration = 1;</code>
   */
  @Override
  public ProjectConfigurationOrBuilder getConfigurationOrBuilder() {
    return configuration_ == null ? ProjectConfiguration.getDefaultInstance() : configuration_;
  }

  /**
   * The holder class below delays building the map's default entry until the map is first touched,
   * which keeps the descriptor lookup out of this class's static initializer.
   */
  public static final int FILES_FIELD_NUMBER = 2;
  private static final class FilesDefaultEntryHolder {
    /**
     * The prototype entry carries the entry descriptor, the key and value wire types and their
     * defaults; parsing uses it to decode entries that omit a key or value, and sizing and
     * serialization use it to wrap each pair.
     */
    static final MapEntry<String, ProjectFileInput> defaultEntry =
        MapEntry.<String, ProjectFileInput>newDefaultInstance(
            AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectRequest_FilesEntry_descriptor,
            WireFormat.FieldType.STRING,
            "",
            WireFormat.FieldType.MESSAGE,
            ProjectFileInput.getDefaultInstance());
  }
  /**
   * Stays null when the builder never marked the files field present; internalGetFiles hides that
   * case behind an empty map.
   */
  @SuppressWarnings("serial")
  private MapField<String, ProjectFileInput> files_;
  private MapField<String, ProjectFileInput>
  internalGetFiles() {
    // Returns a fresh empty MapField without storing it, so reads on a message without files never
    // allocate state and never throw.
    if (files_ == null) {
      return MapField.emptyMapField(
          FilesDefaultEntryHolder.defaultEntry);
    }
    return files_;
  }
  public int getFilesCount() {
    return internalGetFiles().getMap().size();
  }
  /**
   * <code>map&lt;string, .sonarjs.analyzeproject.v1.ProjectFileInput&gt; files = 2;</code>
   */
  @Override
  public boolean containsFiles(
      String key) {
    // Protobuf maps cannot hold null keys, so a null lookup is rejected up front instead of simply
    // returning false.
    if (key == null) { throw new NullPointerException("map key"); }
    return internalGetFiles().getMap().containsKey(key);
  }
  /**
   * Use {@link #getFilesMap()} instead.
   */
  @Override
  @Deprecated
  public Map<String, ProjectFileInput> getFiles() {
    return getFilesMap();
  }
  /**
   * <code>map&lt;string, .sonarjs.analyzeproject.v1.ProjectFileInput&gt; files = 2;</code>
   */
  @Override
  public Map<String, ProjectFileInput> getFilesMap() {
    return internalGetFiles().getMap();
  }
  /**
   * <code>map&lt;string, .sonarjs.analyzeproject.v1.ProjectFileInput&gt; files = 2;</code>
   */
  @Override
  public /* nullable */
ProjectFileInput getFilesOrDefault(
      String key,
      /* nullable */
ProjectFileInput defaultValue) {
    if (key == null) { throw new NullPointerException("map key"); }
    Map<String, ProjectFileInput> map = internalGetFiles().getMap();
    // The containsKey check means the default is returned only for an absent key; a present key
    // always yields its stored value.
    return map.containsKey(key) ? map.get(key) : defaultValue;
  }
  /**
   * <code>map&lt;string, .sonarjs.analyzeproject.v1.ProjectFileInput&gt; files = 2;</code>
   */
  @Override
  public ProjectFileInput getFilesOrThrow(
      String key) {
    if (key == null) { throw new NullPointerException("map key"); }
    Map<String, ProjectFileInput> map = internalGetFiles().getMap();
    // An absent key raises IllegalArgumentException with no message, so callers should test
    // containsFiles first when a missing file is expected.
    if (!map.containsKey(key)) {
      throw new IllegalArgumentException();
    }
    return map.get(key);
  }

  public static final int RULES_FIELD_NUMBER = 3;
  @SuppressWarnings("serial")
  private List<JsTsRule> rules_;
  /**
   * <code>repeated .sonarjs.analyzeproject.v1.JsTsRule rules = 3;</code>
   */
  @Override
  public List<JsTsRule> getRulesList() {
    // Returned without wrapping: buildPartialRepeatedFields has already stored either an
    // unmodifiable view or the list built by the field builder.
    return rules_;
  }
  /**
   * <code>repeated .sonarjs.analyzeproject.v1.JsTsRule rules = 3;</code>
   */
  @Override
  public List<? extends JsTsRuleOrBuilder>
      getRulesOrBuilderList() {
    // The same list serves the OrBuilder view, because a built message's elements are already
    // immutable messages.
    return rules_;
  }
  /**
   * <code>repeated .sonarjs.analyzeproject.v1.JsTsRule rules = 3;</code>
   */
  @Override
  public int getRulesCount() {
    return rules_.size();
  }
  /**
   * <code>repeated .sonarjs.analyzeproject.v1.JsTsRule rules = 3;</code>
   */
  @Override
  public JsTsRule getRules(int index) {
    return rules_.get(index);
  }
  /**
   * <code>repeated .sonarjs.analyzeproject.v1.JsTsRule rules = 3;</code>
   */
  @Override
  public JsTsRuleOrBuilder getRulesOrBuilder(
      int index) {
    return rules_.get(index);
  }

  public static final int CSS_RULES_FIELD_NUMBER = 4;
  @SuppressWarnings("serial")
  private List<CssRule> cssRules_;
  /**
   * <code>repeated .sonarjs.analyzeproject.v1.CssRule css_rules = 4;</code>
   */
  @Override
  public List<CssRule> getCssRulesList() {
    // Shares the same storage and immutability rules as rules_, because buildPartialRepeatedFields
    // prepares both lists in the same way.
    return cssRules_;
  }
  /**
   * <code>repeated .sonarjs.analyzeproject.v1.CssRule css_rules = 4;</code>
   */
  @Override
  public List<? extends CssRuleOrBuilder>
      getCssRulesOrBuilderList() {
    return cssRules_;
  }
  /**
   * <code>repeated .sonarjs.analyzeproject.v1.CssRule css_rules = 4;</code>
   */
  @Override
  public int getCssRulesCount() {
    return cssRules_.size();
  }
  /**
   * <code>repeated .sonarjs.analyzeproject.v1.CssRule css_rules = 4;</code>
   */
  @Override
  public CssRule getCssRules(int index) {
    return cssRules_.get(index);
  }
  /**
   * <code>repeated .sonarjs.analyzeproject.v1.CssRule css_rules = 4;</code>
   */
  @Override
  public CssRuleOrBuilder getCssRulesOrBuilder(
      int index) {
    return cssRules_.get(index);
  }

  public static final int BUNDLES_FIELD_NUMBER = 5;
  /**
   * The lazy list stores each element as either a String or UTF-8 bytes, converting between them
   * on demand; an unset field keeps this shared empty list.
   */
  @SuppressWarnings("serial")
  private com.google.protobuf.LazyStringArrayList bundles_ =
      com.google.protobuf.LazyStringArrayList.emptyList();
  /**
   * <code>repeated string bundles = 5;</code>
   * @return A list containing the bundles.
   */
  public com.google.protobuf.ProtocolStringList
      getBundlesList() {
    // Receives the list that buildPartial0 made immutable, so changes through the builder
    // afterwards cannot reach this message.
    return bundles_;
  }
  /**
   * <code>repeated string bundles = 5;</code>
   * @return The count of bundles.
   */
  public int getBundlesCount() {
    return bundles_.size();
  }
  /**
   * <code>repeated string bundles = 5;</code>
   * @param index The index of the element to return.
   * @return The bundles at the given index.
   */
  public String getBundles(int index) {
    // Converts a byte-backed element to a String on access, decoding it as UTF-8.
    return bundles_.get(index);
  }
  /**
   * <code>repeated string bundles = 5;</code>
   * @param index The index of the value to return.
   * @return The bytes of the bundles at the given index.
   */
  public com.google.protobuf.ByteString
      getBundlesBytes(int index) {
    // Gives the element as UTF-8 bytes, which lets serialization skip a String round trip when the
    // element arrived as bytes.
    return bundles_.getByteString(index);
  }

  public static final int RULES_WORKDIR_FIELD_NUMBER = 6;
  /**
   * Holds either a String or a ByteString and caches whichever form was last asked for; volatile
   * makes that cached swap visible to other threads, and a race between threads only repeats the
   * same conversion.
   */
  @SuppressWarnings("serial")
  private volatile Object rulesWorkdir_ = "";
  /**
   * <code>optional string rules_workdir = 6;</code>
   * @return Whether the rulesWorkdir field is set.
   */
  public boolean hasRulesWorkdir() {
    // The field is declared optional, so presence is tracked by a bit and a value equal to the
    // default still counts as set.
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>optional string rules_workdir = 6;</code>
   * @return The rulesWorkdir.
   */
  @Override
  public String getRulesWorkdir() {
    // The first String read of a byte-backed value decodes it once and replaces the stored object,
    // so later reads return the cached String without decoding again.
    Object ref = rulesWorkdir_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      com.google.protobuf.ByteString bs =
          (com.google.protobuf.ByteString) ref;
      String s = bs.toStringUtf8();
      rulesWorkdir_ = s;
      return s;
    }
  }
  /**
   * <code>optional string rules_workdir = 6;</code>
   * @return The bytes for rulesWorkdir.
   */
  @Override
  public com.google.protobuf.ByteString
      getRulesWorkdirBytes() {
    // Mirrors getRulesWorkdir: the String is encoded once and the bytes replace it, so repeated
    // byte reads do not re-encode.
    Object ref = rulesWorkdir_;
    if (ref instanceof String) {
      com.google.protobuf.ByteString b =
          com.google.protobuf.ByteString.copyFromUtf8(
              (String) ref);
      rulesWorkdir_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  public static final int FILESYSTEM_CACHE_FIELD_NUMBER = 7;
  private FilesystemCache filesystemCache_;
  /**
   * <code>optional .sonarjs.analyzeproject.v1.FilesystemCache filesystem_cache = 7;</code>
   * @return Whether the filesystemCache field is set.
   */
  @Override
  public boolean hasFilesystemCache() {
    // Presence bit 0x4 in the message layout, which corresponds to builder bit 0x40.
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <code>optional .sonarjs.analyzeproject.v1.FilesystemCache filesystem_cache = 7;</code>
   * @return The filesystemCache.
   */
  @Override
  public FilesystemCache getFilesystemCache() {
    // Like getConfiguration, this never returns null; hasFilesystemCache is the only way to tell
    // an unset cache from a default one.
    return filesystemCache_ == null ? FilesystemCache.getDefaultInstance() : filesystemCache_;
  }
  /**
   * <code>optional .sonarjs.analyzeproject.v1.FilesystemCache filesystem_cache = 7;</code>
   */
  @Override
  public FilesystemCacheOrBuilder getFilesystemCacheOrBuilder() {
    return filesystemCache_ == null ? FilesystemCache.getDefaultInstance() : filesystemCache_;
  }

  /**
   * Tri-state cache for isInitialized: -1 not yet computed, 0 known false, 1 known true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // The message has no required fields, so the first call stores 1 and every later call returns
    // true from the cache.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(com.google.protobuf.CodedOutputStream output)
                      throws java.io.IOException {
    // Fields are written in ascending field-number order and only when present; unset singular
    // fields and empty lists add no bytes.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(1, getConfiguration());
    }
    // Each map pair goes out as its own length-delimited field-2 record holding a key and a value,
    // wrapped through the default entry.
    GeneratedMessage
      .serializeStringMapTo(output,
        internalGetFiles(),
        FilesDefaultEntryHolder.defaultEntry,
        2);
    // Message elements cannot be packed, so each rule gets its own tag and length prefix.
    for (int i = 0; i < rules_.size(); i++) {
      output.writeMessage(3, rules_.get(i));
    }
    for (int i = 0; i < cssRules_.size(); i++) {
      output.writeMessage(4, cssRules_.get(i));
    }
    for (int i = 0; i < bundles_.size(); i++) {
      // getRaw passes whichever form is stored, String or bytes, so writing does not force a
      // conversion.
      GeneratedMessage.writeString(output, 5, bundles_.getRaw(i));
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      // writeString accepts either representation of rulesWorkdir_ and emits it as UTF-8.
      GeneratedMessage.writeString(output, 6, rulesWorkdir_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeMessage(7, getFilesystemCache());
    }
    // Unknown fields kept from parsing are written last, so a parse-then-write round trip does not
    // drop data this class does not recognise.
    getUnknownFields().writeTo(output);
  }

  /**
   * Must account for exactly the bytes writeTo emits, field by field, because callers size output
   * buffers from getSerializedSize; a field added to one method but not the other would corrupt
   * the output.
   */
  private int computeSerializedSize_0() {
    int size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(1, getConfiguration());
    }
    for (java.util.Map.Entry<String, ProjectFileInput> entry
         : internalGetFiles().getMap().entrySet()) {
      // A temporary MapEntry is built for each pair just to measure it, so an uncached size
      // computation allocates once per file entry.
      com.google.protobuf.MapEntry<String, ProjectFileInput>
      files__ = FilesDefaultEntryHolder.defaultEntry.newBuilderForType()
          .setKey(entry.getKey())
          .setValue(entry.getValue())
          .buildPartial();
      size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(2, files__);
    }
    {
      // Worked size for field 3: its tag is (3 << 3) | 2 = 26, which fits in one byte, hence 1 *
      // count. Two rules with 10-byte bodies give computeMessageSizeNoTag 11 each including the
      // length prefix, so dataSize is 22 and the field adds 24.
      int dataSize = 0;
      int count = rules_.size();
      for (int i = 0; i < count; ++i) {
        dataSize += com.google.protobuf.CodedOutputStream
          .computeMessageSizeNoTag(rules_.get(i));
      }
      size += dataSize;
      size += 1 * count;
    }
    {
      // The same arithmetic applies to field 4, whose tag (4 << 3) | 2 = 34 is also one byte per
      // element.
      int dataSize = 0;
      int count = cssRules_.size();
      for (int i = 0; i < count; ++i) {
        dataSize += com.google.protobuf.CodedOutputStream
          .computeMessageSizeNoTag(cssRules_.get(i));
      }
      size += dataSize;
      size += 1 * count;
    }
    {
      // Field 5's tag is (5 << 3) | 2 = 42, one byte per string; getBundlesList().size() equals
      // the element count used in the loop.
      int dataSize = 0;
      for (int i = 0; i < bundles_.size(); i++) {
        dataSize += computeStringSizeNoTag(bundles_.getRaw(i));
      }
      size += dataSize;
      size += 1 * getBundlesList().size();
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      // computeStringSize includes the tag and the length prefix, unlike the NoTag variants used
      // for the lists above.
      size += GeneratedMessage.computeStringSize(6, rulesWorkdir_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(7, getFilesystemCache());
    }
    return size;
  }

  @Override
  public int getSerializedSize() {
    // -1 marks an uncomputed size; since a built message never changes, the first result is cached
    // and reused.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    size += computeSerializedSize_0();
    // Unknown fields are counted so that the total matches the bytes writeTo emits after the known
    // fields.
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    // A message always equals itself, so the field-by-field comparison is skipped in that case.
    if (obj == this) {
     return true;
    }
    // Other Message types fall back to the superclass comparison rather than returning false
    // outright.
    if (!(obj instanceof AnalyzeProjectRequest)) {
      return super.equals(obj);
    }
    AnalyzeProjectRequest other = (AnalyzeProjectRequest) obj;

    // Presence is compared before values, so an unset configuration and one set to the default
    // instance compare unequal.
    if (hasConfiguration() != other.hasConfiguration()) return false;
    if (hasConfiguration()) {
      if (!getConfiguration()
          .equals(other.getConfiguration())) return false;
    }
    // Comparing through internalGetFiles makes a null files_ and an empty map compare equal.
    if (!internalGetFiles().equals(
        other.internalGetFiles())) return false;
    if (!getRulesList()
        .equals(other.getRulesList())) return false;
    if (!getCssRulesList()
        .equals(other.getCssRulesList())) return false;
    if (!getBundlesList()
        .equals(other.getBundlesList())) return false;
    if (hasRulesWorkdir() != other.hasRulesWorkdir()) return false;
    if (hasRulesWorkdir()) {
      if (!getRulesWorkdir()
          .equals(other.getRulesWorkdir())) return false;
    }
    if (hasFilesystemCache() != other.hasFilesystemCache()) return false;
    if (hasFilesystemCache()) {
      if (!getFilesystemCache()
          .equals(other.getFilesystemCache())) return false;
    }
    // Unknown fields take part in equality, so two messages parsed from inputs that differ only in
    // unrecognised fields are not equal.
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 doubles as "not yet computed", so a message whose hash happens to be 0 is rehashed on
    // every call, but still gets the same result.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Starts from a seed mixed with the descriptor, then for each present or non-empty field mixes
    // in its field number and its value's hash; empty lists and maps are skipped so they hash the
    // same as unset, which keeps hashCode consistent with equals.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasConfiguration()) {
      hash = (37 * hash) + CONFIGURATION_FIELD_NUMBER;
      hash = (53 * hash) + getConfiguration().hashCode();
    }
    if (!internalGetFiles().getMap().isEmpty()) {
      hash = (37 * hash) + FILES_FIELD_NUMBER;
      hash = (53 * hash) + internalGetFiles().hashCode();
    }
    if (getRulesCount() > 0) {
      hash = (37 * hash) + RULES_FIELD_NUMBER;
      hash = (53 * hash) + getRulesList().hashCode();
    }
    if (getCssRulesCount() > 0) {
      hash = (37 * hash) + CSS_RULES_FIELD_NUMBER;
      hash = (53 * hash) + getCssRulesList().hashCode();
    }
    if (getBundlesCount() > 0) {
      hash = (37 * hash) + BUNDLES_FIELD_NUMBER;
      hash = (53 * hash) + getBundlesList().hashCode();
    }
    if (hasRulesWorkdir()) {
      hash = (37 * hash) + RULES_WORKDIR_FIELD_NUMBER;
      hash = (53 * hash) + getRulesWorkdir().hashCode();
    }
    if (hasFilesystemCache()) {
      hash = (37 * hash) + FILESYSTEM_CACHE_FIELD_NUMBER;
      hash = (53 * hash) + getFilesystemCache().hashCode();
    }
    // Unknown fields are mixed in last, matching their part in equals.
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static AnalyzeProjectRequest parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    // Each parseFrom overload hands its input to PARSER, which builds without an initialization
    // check and throws InvalidProtocolBufferException on malformed bytes.
    return PARSER.parseFrom(data);
  }
  public static AnalyzeProjectRequest parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static AnalyzeProjectRequest parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static AnalyzeProjectRequest parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static AnalyzeProjectRequest parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static AnalyzeProjectRequest parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static AnalyzeProjectRequest parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    // The stream overloads go through parseWithIOException so that a real I/O failure reaches the
    // caller as an IOException rather than being wrapped as a parse error.
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static AnalyzeProjectRequest parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  public static AnalyzeProjectRequest parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    // Reads a varint length prefix and then only that many bytes, which lets several messages
    // share one stream; parseDelimitedWithIOException returns null when the stream is already at
    // its end.
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static AnalyzeProjectRequest parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static AnalyzeProjectRequest parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    // Parses from a caller-owned CodedInputStream and reads until tag 0 or an end-group tag, so
    // the caller must bound the input itself.
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static AnalyzeProjectRequest parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // The default instance's toBuilder takes the plain-constructor branch, so this yields an empty
    // builder without a merge.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(AnalyzeProjectRequest prototype) {
    // The prototype's present fields are merged into an empty builder, which amounts to a copy of
    // the prototype.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // Merging the default instance would change nothing, so it is skipped.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // A builder with a parent reports its edits upward through onChanged, which keeps an enclosing
    // builder's cached state current.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code sonarjs.analyzeproject.v1.AnalyzeProjectRequest}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:sonarjs.analyzeproject.v1.AnalyzeProjectRequest)
      AnalyzeProjectRequestOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectRequest_descriptor;
    }

    @Override
    protected MapFieldReflectionAccessor internalGetMapFieldReflection(
        int number) {
      // Same dispatch as the message-side version, but it returns the builder's own map view,
      // which may hold builders as values.
      switch (number) {
        case 2:
          return internalGetFiles();
        default:
          throw new RuntimeException(
              "Invalid map field number: " + number);
      }
    }
    @Override
    protected MapFieldReflectionAccessor internalGetMutableMapFieldReflection(
        int number) {
      // Used by reflective writes; it creates files_ on first use and marks the field present.
      switch (number) {
        case 2:
          return internalGetMutableFiles();
        default:
          throw new RuntimeException(
              "Invalid map field number: " + number);
      }
    }
    @Override
    protected GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectRequest_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              AnalyzeProjectRequest.class, AnalyzeProjectRequest.Builder.class);
    }

    // Construct using org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectRequest.newBuilder()
    private Builder() {
      // Field builders are normally created lazily, on first nested-builder access.
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // When the library-wide flag is set, every nested field builder is created eagerly, so the
      // plain-field code paths below are skipped from the start.
      if (AnalyzeProjectRequest
              .alwaysUseFieldBuilders) {
        internalGetConfigurationFieldBuilder();
        internalGetRulesFieldBuilder();
        internalGetCssRulesFieldBuilder();
        internalGetFilesystemCacheFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      // Resets all fields, presence bits and list ownership; disposing a nested builder detaches
      // it, so later edits through a previously handed-out sub-builder no longer reach this one.
      super.clear();
      bitField0_ = 0;
      configuration_ = null;
      if (configurationBuilder_ != null) {
        configurationBuilder_.dispose();
        configurationBuilder_ = null;
      }
      // internalGetMutableFiles sets the files bit again after the reset above, so a message built
      // right after clear carries an empty files map rather than a null one.
      internalGetMutableFiles().clear();
      // With a field builder attached, the list lives inside it and rules_ stays null; the field
      // builder is emptied but kept.
      if (rulesBuilder_ == null) {
        rules_ = java.util.Collections.emptyList();
      } else {
        rules_ = null;
        rulesBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000004);
      if (cssRulesBuilder_ == null) {
        cssRules_ = java.util.Collections.emptyList();
      } else {
        cssRules_ = null;
        cssRulesBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000008);
      bundles_ =
          com.google.protobuf.LazyStringArrayList.emptyList();
      rulesWorkdir_ = "";
      filesystemCache_ = null;
      if (filesystemCacheBuilder_ != null) {
        filesystemCacheBuilder_.dispose();
        filesystemCacheBuilder_ = null;
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectRequest_descriptor;
    }

    @Override
    public AnalyzeProjectRequest getDefaultInstanceForType() {
      return AnalyzeProjectRequest.getDefaultInstance();
    }

    @Override
    public AnalyzeProjectRequest build() {
      // isInitialized is always true for this type, so in practice build behaves like buildPartial
      // plus the onBuilt bookkeeping.
      AnalyzeProjectRequest result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public AnalyzeProjectRequest buildPartial() {
      // Order matters: the message is constructed first, the repeated lists are always
      // transferred, and the remaining fields are copied only when some presence bit is set.
      AnalyzeProjectRequest result = new AnalyzeProjectRequest(this);
      buildPartialRepeatedFields(result);
      if (bitField0_ != 0) { buildPartial0(result); }
      // onBuilt marks this builder clean for change tracking, so a later edit notifies the parent
      // again.
      onBuilt();
      return result;
    }

    private void buildPartialRepeatedFields(AnalyzeProjectRequest result) {
      // A list this builder owns is frozen and shared with the result, and ownership bit 0x4 is
      // dropped, so the next builder edit copies the list instead of changing the built message.
      if (rulesBuilder_ == null) {
        if (((bitField0_ & 0x00000004) != 0)) {
          rules_ = java.util.Collections.unmodifiableList(rules_);
          bitField0_ = (bitField0_ & ~0x00000004);
        }
        result.rules_ = rules_;
      } else {
        result.rules_ = rulesBuilder_.build();
      }
      if (cssRulesBuilder_ == null) {
        if (((bitField0_ & 0x00000008) != 0)) {
          cssRules_ = java.util.Collections.unmodifiableList(cssRules_);
          bitField0_ = (bitField0_ & ~0x00000008);
        }
        result.cssRules_ = cssRules_;
      } else {
        result.cssRules_ = cssRulesBuilder_.build();
      }
    }

    private void buildPartial0(AnalyzeProjectRequest result) {
      // Translates the builder's presence bits into the message's layout. For example, builder
      // bits 0x61 (configuration, rulesWorkdir, filesystemCache) become message bits 0x1 | 0x2 |
      // 0x4 = 0x7; bits 0x2 and 0x10 decide whether files and bundles are copied but have no
      // message bit.
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        // When a field builder exists it holds the current value, and configuration_ has been
        // nulled, so the value must come from the field builder.
        result.configuration_ = configurationBuilder_ == null
            ? configuration_
            : configurationBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        // Without bit 0x2 the result's files_ stays null, which internalGetFiles on the message
        // treats as an empty map.
        result.files_ = internalGetFiles().build(FilesDefaultEntryHolder.defaultEntry);
      }
      if (((from_bitField0_ & 0x00000010) != 0)) {
        // The list is frozen and shared rather than copied; ensureBundlesIsMutable copies it
        // before any later builder edit.
        bundles_.makeImmutable();
        result.bundles_ = bundles_;
      }
      if (((from_bitField0_ & 0x00000020) != 0)) {
        result.rulesWorkdir_ = rulesWorkdir_;
        to_bitField0_ |= 0x00000002;
      }
      if (((from_bitField0_ & 0x00000040) != 0)) {
        result.filesystemCache_ = filesystemCacheBuilder_ == null
            ? filesystemCache_
            : filesystemCacheBuilder_.build();
        to_bitField0_ |= 0x00000004;
      }
      // OR-ing keeps any bits the result already has; for a new message there are none.
      result.bitField0_ |= to_bitField0_;
    }

    @Override
    public Builder mergeFrom(com.google.protobuf.Message other) {
      // Same-type messages take the typed fast path; any other Message goes through the
      // superclass's descriptor-driven merge.
      if (other instanceof AnalyzeProjectRequest) {
        return mergeFrom((AnalyzeProjectRequest)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(AnalyzeProjectRequest other) {
      // Merging the default instance adds nothing, so the method returns early and skips the
      // change notification.
      if (other == AnalyzeProjectRequest.getDefaultInstance()) return this;
      if (other.hasConfiguration()) {
        mergeConfiguration(other.getConfiguration());
      }
      // Entries from other overwrite entries with the same key here; keys found only here are
      // kept.
      internalGetMutableFiles().mergeFrom(
          other.internalGetFiles());
      // The files bit is set whenever a non-default message is merged, even when its map is empty.
      bitField0_ |= 0x00000002;
      if (rulesBuilder_ == null) {
        if (!other.rules_.isEmpty()) {
          // When this list is empty, other's immutable list is adopted as is and the ownership bit
          // is cleared, so a later edit copies it first instead of writing into other's list.
          if (rules_.isEmpty()) {
            rules_ = other.rules_;
            bitField0_ = (bitField0_ & ~0x00000004);
          } else {
            ensureRulesIsMutable();
            rules_.addAll(other.rules_);
          }
          onChanged();
        }
      } else {
        if (!other.rules_.isEmpty()) {
          // An empty field builder is dropped in favour of adopting other's list directly, and is
          // recreated only when the library-wide flag demands it.
          if (rulesBuilder_.isEmpty()) {
            rulesBuilder_.dispose();
            rulesBuilder_ = null;
            rules_ = other.rules_;
            bitField0_ = (bitField0_ & ~0x00000004);
            rulesBuilder_ =
              AnalyzeProjectRequest.alwaysUseFieldBuilders ?
                 internalGetRulesFieldBuilder() : null;
          } else {
            rulesBuilder_.addAllMessages(other.rules_);
          }
        }
      }
      // Same merge strategy as for rules: adopt other's list when this one is empty, otherwise
      // copy and append.
      if (cssRulesBuilder_ == null) {
        if (!other.cssRules_.isEmpty()) {
          if (cssRules_.isEmpty()) {
            cssRules_ = other.cssRules_;
            bitField0_ = (bitField0_ & ~0x00000008);
          } else {
            ensureCssRulesIsMutable();
            cssRules_.addAll(other.cssRules_);
          }
          onChanged();
        }
      } else {
        if (!other.cssRules_.isEmpty()) {
          if (cssRulesBuilder_.isEmpty()) {
            cssRulesBuilder_.dispose();
            cssRulesBuilder_ = null;
            cssRules_ = other.cssRules_;
            bitField0_ = (bitField0_ & ~0x00000008);
            cssRulesBuilder_ =
              AnalyzeProjectRequest.alwaysUseFieldBuilders ?
                 internalGetCssRulesFieldBuilder() : null;
          } else {
            cssRulesBuilder_.addAllMessages(other.cssRules_);
          }
        }
      }
      // bundles follows the adopt-or-append pattern too; bit 0x10 means that bundles content was
      // set, and mutability is decided by isModifiable instead.
      if (!other.bundles_.isEmpty()) {
        if (bundles_.isEmpty()) {
          bundles_ = other.bundles_;
          bitField0_ |= 0x00000010;
        } else {
          ensureBundlesIsMutable();
          bundles_.addAll(other.bundles_);
        }
        onChanged();
      }
      // A present rulesWorkdir in other replaces this one, keeping whichever representation,
      // String or bytes, other holds.
      if (other.hasRulesWorkdir()) {
        rulesWorkdir_ = other.rulesWorkdir_;
        bitField0_ |= 0x00000020;
        onChanged();
      }
      // Nested caches are merged field by field rather than replaced, through
      // mergeFilesystemCache.
      if (other.hasFilesystemCache()) {
        mergeFilesystemCache(other.getFilesystemCache());
      }
      // Unknown fields from other are combined with this builder's, so fields neither side
      // recognises survive the merge.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // There are no required fields, so a builder in any state can be built.
      return true;
    }

    @Override
    public Builder mergeFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      // A null registry is rejected at once, before any input is consumed.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // Each tag is (field number << 3) | wire type; all seven fields are length-delimited
          // (wire type 2), giving tags 10, 18, 26, 34, 42, 50 and 58 for fields 1 to 7.
          int tag = input.readTag();
          switch (tag) {
            // Tag 0 means the input is exhausted, which ends the loop normally.
            case 0:
              done = true;
              break;
            case 10: {
              // Parsing into the existing nested builder merges repeated occurrences of field 1
              // into one configuration instead of keeping only the last.
              input.readMessage(
                  internalGetConfigurationFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            case 18: {
              com.google.protobuf.MapEntry<String, ProjectFileInput>
              files__ = input.readMessage(
                  FilesDefaultEntryHolder.defaultEntry.getParserForType(), extensionRegistry);
              // Each entry is decoded with the default entry's parser, so a missing key or value
              // takes its default; a repeated key overwrites the earlier value.
              internalGetMutableFiles().ensureBuilderMap().put(
                  files__.getKey(), files__.getValue());
              bitField0_ |= 0x00000002;
              break;
            } // case 18
            case 26: {
              JsTsRule m =
                  input.readMessage(
                      JsTsRule.parser(),
                      extensionRegistry);
              // Each element is parsed as a whole message and then appended to whichever storage
              // is active, the plain list or the field builder.
              if (rulesBuilder_ == null) {
                ensureRulesIsMutable();
                rules_.add(m);
              } else {
                rulesBuilder_.addMessage(m);
              }
              break;
            } // case 26
            case 34: {
              CssRule m =
                  input.readMessage(
                      CssRule.parser(),
                      extensionRegistry);
              if (cssRulesBuilder_ == null) {
                ensureCssRulesIsMutable();
                cssRules_.add(m);
              } else {
                cssRulesBuilder_.addMessage(m);
              }
              break;
            } // case 34
            case 42: {
              ensureBundlesIsMutable();
              // readStringRequireUtf8 throws on invalid UTF-8, so a malformed bundle string fails
              // the whole parse.
              bundles_.add(input.readStringRequireUtf8());
              break;
            } // case 42
            case 50: {
              // A later occurrence of field 6 replaces an earlier one.
              rulesWorkdir_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000020;
              break;
            } // case 50
            case 58: {
              // Like configuration, repeated occurrences of field 7 merge into the same nested
              // builder.
              input.readMessage(
                  internalGetFilesystemCacheFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000040;
              break;
            } // case 58
            default: {
              // Unrecognised tags are kept as unknown fields; a false result signals an end-group
              // tag, which ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // unwrapIOException turns a wrapped I/O failure back into its original IOException so
        // callers can tell it apart from bad data.
        throw e.unwrapIOException();
      } finally {
        // Runs even when parsing fails, so a parent builder learns about the fields merged before
        // the failure.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Builder bits: 0x1 configuration, 0x2 files, 0x4 rules list owned, 0x8 cssRules list owned,
     * 0x10 bundles set, 0x20 rulesWorkdir, 0x40 filesystemCache.
     */
    private int bitField0_;

    private ProjectConfiguration configuration_;
    /**
     * Once created, the field builder is the only holder of the configuration value and
     * configuration_ is null, which is why every accessor checks it first.
     */
    private com.google.protobuf.SingleFieldBuilder<
        ProjectConfiguration, ProjectConfiguration.Builder, ProjectConfigurationOrBuilder> configurationBuilder_;
    /**
     * <code>.sonarjs.analyzeproject.v1.ProjectConfiguration configuration = 1;</code>
     * @return Whether the configuration field is set.
     */
    public boolean hasConfiguration() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>.sonarjs.analyzeproject.v1.ProjectConfiguration configuration = 1;</code>
     * @return The configuration.
     */
    public ProjectConfiguration getConfiguration() {
      // With no field builder, an unset value reads as the shared default instance and never as
      // null.
      if (configurationBuilder_ == null) {
        return configuration_ == null ? ProjectConfiguration.getDefaultInstance() : configuration_;
      } else {
        return configurationBuilder_.getMessage();
      }
    }
    /**
     * <code>.sonarjs.analyzeproject.v1.ProjectConfiguration configuration = 1;</code>
     */
    public Builder setConfiguration(ProjectConfiguration value) {
      // A null value is rejected on the plain-field path before any state changes.
      if (configurationBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        configuration_ = value;
      } else {
        configurationBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>.sonarjs.analyzeproject.v1.ProjectConfiguration configuration = 1;</code>
     */
    public Builder setConfiguration(
        ProjectConfiguration.Builder builderForValue) {
      if (configurationBuilder_ == null) {
        // The given builder is built immediately, so later edits to it do not affect this field.
        configuration_ = builderForValue.build();
      } else {
        configurationBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>.sonarjs.analyzeproject.v1.ProjectConfiguration configuration = 1;</code>
     */
    public Builder mergeConfiguration(ProjectConfiguration value) {
      if (configurationBuilder_ == null) {
        // Only an existing, non-default value is merged into field by field; when the field is
        // unset or default, value simply replaces it. For example, merging into an unset field
        // stores value as is without copying.
        if (((bitField0_ & 0x00000001) != 0) &&
          configuration_ != null &&
          configuration_ != ProjectConfiguration.getDefaultInstance()) {
          getConfigurationBuilder().mergeFrom(value);
        } else {
          configuration_ = value;
        }
      } else {
        configurationBuilder_.mergeFrom(value);
      }
      // When the merged value is held directly in configuration_, this marks the field present and
      // notifies the parent.
      if (configuration_ != null) {
        bitField0_ |= 0x00000001;
        onChanged();
      }
      return this;
    }
    /**
     * <code>.sonarjs.analyzeproject.v1.ProjectConfiguration configuration = 1;</code>
     */
    public Builder clearConfiguration() {
      // Clears presence, drops the value and detaches any nested builder, so the field reads as
      // default again.
      bitField0_ = (bitField0_ & ~0x00000001);
      configuration_ = null;
      if (configurationBuilder_ != null) {
        configurationBuilder_.dispose();
        configurationBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>.sonarjs.analyzeproject.v1.ProjectConfiguration configuration = 1;</code>
     */
    public ProjectConfiguration.Builder getConfigurationBuilder() {
      // Asking for the builder marks the field present even if the caller never edits it, so the
      // built message will then serialize a configuration.
      bitField0_ |= 0x00000001;
      onChanged();
      return internalGetConfigurationFieldBuilder().getBuilder();
    }
    /**
     * <code>.sonarjs.analyzeproject.v1.ProjectConfiguration configuration = 1;</code>
     */
    public ProjectConfigurationOrBuilder getConfigurationOrBuilder() {
      if (configurationBuilder_ != null) {
        return configurationBuilder_.getMessageOrBuilder();
      } else {
        return configuration_ == null ?
            ProjectConfiguration.getDefaultInstance() : configuration_;
      }
    }
    /**
     * <code>.sonarjs.analyzeproject.v1.ProjectConfiguration configuration = 1;</code>
     */
    private com.google.protobuf.SingleFieldBuilder<
        ProjectConfiguration, ProjectConfiguration.Builder, ProjectConfigurationOrBuilder>
        internalGetConfigurationFieldBuilder() {
      // The current value, or the default, seeds the new field builder, and configuration_ is
      // nulled so the value is held in exactly one place.
      if (configurationBuilder_ == null) {
        configurationBuilder_ = new com.google.protobuf.SingleFieldBuilder<
            ProjectConfiguration, ProjectConfiguration.Builder, ProjectConfigurationOrBuilder>(
                getConfiguration(),
                getParentForChildren(),
                isClean());
        configuration_ = null;
      }
      return configurationBuilder_;
    }

    /**
     * Converts a map value to a message whether it is stored as a finished message or as a
     * builder, letting the builder map hold both.
     */
    private static final class FilesConverter implements com.google.protobuf.MapFieldBuilder.Converter<String, ProjectFileInputOrBuilder, ProjectFileInput> {
      @Override
      public ProjectFileInput build(ProjectFileInputOrBuilder val) {
        // Finished messages are returned as is; only builder values are built.
        if (val instanceof ProjectFileInput) { return (ProjectFileInput) val; }
        return ((ProjectFileInput.Builder) val).build();
      }

      @Override
      public com.google.protobuf.MapEntry<String, ProjectFileInput> defaultEntry() {
        return FilesDefaultEntryHolder.defaultEntry;
      }
    };
    private static final FilesConverter filesConverter = new FilesConverter();

    /**
     * A builder-side map whose values may be messages or builders; it stays null until a write or
     * a mutable lookup creates it.
     */
    private com.google.protobuf.MapFieldBuilder<
        String, ProjectFileInputOrBuilder, ProjectFileInput, ProjectFileInput.Builder> files_;
    private com.google.protobuf.MapFieldBuilder<String, ProjectFileInputOrBuilder, ProjectFileInput, ProjectFileInput.Builder>
    internalGetFiles() {
      // A read on an untouched builder gets a throwaway empty map builder, so no state is created
      // or marked present.
      if (files_ == null) {
        return new com.google.protobuf.MapFieldBuilder<>(filesConverter);
      }
      return files_;
    }
    private com.google.protobuf.MapFieldBuilder<String, ProjectFileInputOrBuilder, ProjectFileInput, ProjectFileInput.Builder>
    internalGetMutableFiles() {
      // Creates the map on first write and marks the field present, so every caller of this method
      // also sets bit 0x2 and fires onChanged.
      if (files_ == null) {
        files_ = new com.google.protobuf.MapFieldBuilder<>(filesConverter);
      }
      bitField0_ |= 0x00000002;
      onChanged();
      return files_;
    }
    public int getFilesCount() {
      // Counts through the builder-side map, which holds messages and builders alike.
      return internalGetFiles().ensureBuilderMap().size();
    }
    /**
     * <code>map&lt;string, .sonarjs.analyzeproject.v1.ProjectFileInput&gt; files = 2;</code>
     */
    @Override
    public boolean containsFiles(
        String key) {
      if (key == null) { throw new NullPointerException("map key"); }
      return internalGetFiles().ensureBuilderMap().containsKey(key);
    }
    /**
     * Use {@link #getFilesMap()} instead.
     */
    @Override
    @Deprecated
    public Map<String, ProjectFileInput> getFiles() {
      return getFilesMap();
    }
    /**
     * <code>map&lt;string, .sonarjs.analyzeproject.v1.ProjectFileInput&gt; files = 2;</code>
     */
    @Override
    public Map<String, ProjectFileInput> getFilesMap() {
      // Returns an immutable map of built messages, converting any builder values on the way.
      return internalGetFiles().getImmutableMap();
    }
    /**
     * <code>map&lt;string, .sonarjs.analyzeproject.v1.ProjectFileInput&gt; files = 2;</code>
     */
    @Override
    public /* nullable */
ProjectFileInput getFilesOrDefault(
        String key,
        /* nullable */
ProjectFileInput defaultValue) {
      if (key == null) { throw new NullPointerException("map key"); }
      // Because the lookup uses the mutable accessor, even a plain read creates the map, sets the
      // files bit and fires onChanged.
      Map<String, ProjectFileInputOrBuilder> map = internalGetMutableFiles().ensureBuilderMap();
      return map.containsKey(key) ? filesConverter.build(map.get(key)) : defaultValue;
    }
    /**
     * <code>map&lt;string, .sonarjs.analyzeproject.v1.ProjectFileInput&gt; files = 2;</code>
     */
    @Override
    public ProjectFileInput getFilesOrThrow(
        String key) {
      if (key == null) { throw new NullPointerException("map key"); }
      Map<String, ProjectFileInputOrBuilder> map = internalGetMutableFiles().ensureBuilderMap();
      if (!map.containsKey(key)) {
        throw new IllegalArgumentException();
      }
      // A builder value is built afresh on every call, so each lookup returns a snapshot of that
      // entry at call time.
      return filesConverter.build(map.get(key));
    }
    public Builder clearFiles() {
      // Empties the map; since internalGetMutableFiles sets bit 0x2 again, a later build still
      // carries an empty files map.
      bitField0_ = (bitField0_ & ~0x00000002);
      internalGetMutableFiles().clear();
      return this;
    }
    /**
     * <code>map&lt;string, .sonarjs.analyzeproject.v1.ProjectFileInput&gt; files = 2;</code>
     */
    public Builder removeFiles(
        String key) {
      if (key == null) { throw new NullPointerException("map key"); }
      // Removing a key that is not present leaves the map unchanged.
      internalGetMutableFiles().ensureBuilderMap()
          .remove(key);
      return this;
    }
    /**
     * Use alternate mutation accessors instead.
     */
    @Deprecated
    public Map<String, ProjectFileInput>
    getMutableFiles() {
      bitField0_ |= 0x00000002;
      // A mutable map of messages is handed out and the field is marked present, so edits made
      // through it end up in the built message.
      return internalGetMutableFiles().ensureMessageMap();
    }
    /**
     * <code>map&lt;string, .sonarjs.analyzeproject.v1.ProjectFileInput&gt; files = 2;</code>
     */
    public Builder putFiles(
        String key,
        ProjectFileInput value) {
      if (key == null) { throw new NullPointerException("map key"); }
      if (value == null) { throw new NullPointerException("map value"); }
      // An existing entry with the same key is replaced.
      internalGetMutableFiles().ensureBuilderMap()
          .put(key, value);
      bitField0_ |= 0x00000002;
      return this;
    }
    /**
     * <code>map&lt;string, .sonarjs.analyzeproject.v1.ProjectFileInput&gt; files = 2;</code>
     */
    public Builder putAllFiles(
        Map<String, ProjectFileInput> values) {
      // Every entry is checked before any is inserted, so a single null key or value leaves the
      // map untouched; a null map fails on entrySet.
      for (Map.Entry<String, ProjectFileInput> e : values.entrySet()) {
        if (e.getKey() == null || e.getValue() == null) {
          throw new NullPointerException();
        }
      }
      internalGetMutableFiles().ensureBuilderMap()
          .putAll(values);
      bitField0_ |= 0x00000002;
      return this;
    }
    /**
     * <code>map&lt;string, .sonarjs.analyzeproject.v1.ProjectFileInput&gt; files = 2;</code>
     */
    public ProjectFileInput.Builder putFilesBuilderIfAbsent(
        String key) {
      // Unlike the other map mutators, this one does not check the key for null first.
      Map<String, ProjectFileInputOrBuilder> builderMap = internalGetMutableFiles().ensureBuilderMap();
      ProjectFileInputOrBuilder entry = builderMap.get(key);
      // A missing key gets a new empty builder, stored so that edits to it show up in the built
      // message.
      if (entry == null) {
        entry = ProjectFileInput.newBuilder();
        builderMap.put(key, entry);
      }
      // A stored finished message is swapped for its builder, so the caller always edits the live
      // entry.
      if (entry instanceof ProjectFileInput) {
        entry = ((ProjectFileInput) entry).toBuilder();
        builderMap.put(key, entry);
      }
      return (ProjectFileInput.Builder) entry;
    }

    /**
     * May point at a shared empty list or at a list adopted from another message until
     * ensureRulesIsMutable gives this builder its own copy.
     */
    private List<JsTsRule> rules_ =
      java.util.Collections.emptyList();
    private void ensureRulesIsMutable() {
      // Bit 0x4 means this builder owns a private mutable ArrayList; without it the list is copied
      // before its first change.
      if (!((bitField0_ & 0x00000004) != 0)) {
        rules_ = new ArrayList<JsTsRule>(rules_);
        bitField0_ |= 0x00000004;
      }
    }

    private com.google.protobuf.RepeatedFieldBuilder<
        JsTsRule, JsTsRule.Builder, JsTsRuleOrBuilder> rulesBuilder_;

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.JsTsRule rules = 3;</code>
     */
    public List<JsTsRule> getRulesList() {
      if (rulesBuilder_ == null) {
        // Wrapped so that callers cannot change the builder's list behind its back.
        return java.util.Collections.unmodifiableList(rules_);
      } else {
        return rulesBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .sonarjs.analyzeproject.v1.JsTsRule rules = 3;</code>
     */
    public int getRulesCount() {
      if (rulesBuilder_ == null) {
        return rules_.size();
      } else {
        // In builder-backed mode the count comes from the field builder, since rules_ is null.
        return rulesBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .sonarjs.analyzeproject.v1.JsTsRule rules = 3;</code>
     */
    public JsTsRule getRules(int index) {
      if (rulesBuilder_ == null) {
        return rules_.get(index);
      } else {
        return rulesBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .sonarjs.analyzeproject.v1.JsTsRule rules = 3;</code>
     */
    public Builder setRules(
        int index, JsTsRule value) {
      // A null value is rejected before the list is copied; a bad index fails inside List.set.
      if (rulesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureRulesIsMutable();
        rules_.set(index, value);
        onChanged();
      } else {
        rulesBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .sonarjs.analyzeproject.v1.JsTsRule rules = 3;</code>
     */
    public Builder setRules(
        int index, JsTsRule.Builder builderForValue) {
      if (rulesBuilder_ == null) {
        ensureRulesIsMutable();
        // The given builder is built now, so the stored element is a snapshot of it.
        rules_.set(index, builderForValue.build());
        onChanged();
      } else {
        rulesBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .sonarjs.analyzeproject.v1.JsTsRule rules = 3;</code>
     */
    public Builder addRules(JsTsRule value) {
      if (rulesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureRulesIsMutable();
        rules_.add(value);
        onChanged();
      } else {
        rulesBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated .sonarjs.analyzeproject.v1.JsTsRule rules = 3;</code>
     */
    public Builder addRules(
        int index, JsTsRule value) {
      if (rulesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureRulesIsMutable();
        // Inserting at an index shifts the later elements one place to the right.
        rules_.add(index, value);
        onChanged();
      } else {
        rulesBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .sonarjs.analyzeproject.v1.JsTsRule rules = 3;</code>
     */
    public Builder addRules(
        JsTsRule.Builder builderForValue) {
      if (rulesBuilder_ == null) {
        ensureRulesIsMutable();
        rules_.add(builderForValue.build());
        onChanged();
      } else {
        rulesBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .sonarjs.analyzeproject.v1.JsTsRule rules = 3;</code>
     */
    public Builder addRules(
        int index, JsTsRule.Builder builderForValue) {
      if (rulesBuilder_ == null) {
        ensureRulesIsMutable();
        rules_.add(index, builderForValue.build());
        onChanged();
      } else {
        rulesBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .sonarjs.analyzeproject.v1.JsTsRule rules = 3;</code>
     */
    public Builder addAllRules(
        Iterable<? extends JsTsRule> values) {
      if (rulesBuilder_ == null) {
        ensureRulesIsMutable();
        // Elements are appended in iteration order to the list this builder owns.
        AbstractMessageLite.Builder.addAll(
            values, rules_);
        onChanged();
      } else {
        rulesBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .sonarjs.analyzeproject.v1.JsTsRule rules = 3;</code>
     */
    public Builder clearRules() {
      if (rulesBuilder_ == null) {
        // Dropping the list also drops ownership, so a later add starts a fresh copy.
        rules_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000004);
        onChanged();
      } else {
        rulesBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .sonarjs.analyzeproject.v1.JsTsRule rules = 3;</code>
     */
    public Builder removeRules(int index) {
      if (rulesBuilder_ == null) {
        ensureRulesIsMutable();
        // Removing shifts the later elements one place to the left; a bad index fails inside
        // List.remove.
        rules_.remove(index);
        onChanged();
      } else {
        rulesBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .sonarjs.analyzeproject.v1.JsTsRule rules = 3;</code>
     */
    public JsTsRule.Builder getRulesBuilder(
        int index) {
      // Switches the field to builder-backed storage, which then handles every later access until
      // a merge replaces it.
      return internalGetRulesFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .sonarjs.analyzeproject.v1.JsTsRule rules = 3;</code>
     */
    public JsTsRuleOrBuilder getRulesOrBuilder(
        int index) {
      if (rulesBuilder_ == null) {
        return rules_.get(index);
      } else {
        // In builder-backed mode the element may be a live builder rather than a finished message.
        return rulesBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .sonarjs.analyzeproject.v1.JsTsRule rules = 3;</code>
     */
    public List<? extends JsTsRuleOrBuilder>
        getRulesOrBuilderList() {
      if (rulesBuilder_ != null) {
        return rulesBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(rules_);
      }
    }
    /**
     * <code>repeated .sonarjs.analyzeproject.v1.JsTsRule rules = 3;</code>
     */
    public JsTsRule.Builder addRulesBuilder() {
      // Appends a default-valued element and returns its builder, so the caller fills it in place.
      return internalGetRulesFieldBuilder().addBuilder(
          JsTsRule.getDefaultInstance());
    }
    /**
     * <code>repeated .sonarjs.analyzeproject.v1.JsTsRule rules = 3;</code>
     */
    public JsTsRule.Builder addRulesBuilder(
        int index) {
      return internalGetRulesFieldBuilder().addBuilder(
          index, JsTsRule.getDefaultInstance());
    }
    /**
     * <code>repeated .sonarjs.analyzeproject.v1.JsTsRule rules = 3;</code>
     */
    public List<JsTsRule.Builder>
        getRulesBuilderList() {
      // Returns the live builders, so edits to any of them show up in the next build.
      return internalGetRulesFieldBuilder().getBuilderList();
    }
    private com.google.protobuf.RepeatedFieldBuilder<
        JsTsRule, JsTsRule.Builder, JsTsRuleOrBuilder>
        internalGetRulesFieldBuilder() {
      if (rulesBuilder_ == null) {
        // The field builder takes the current list together with the ownership flag, so it copies
        // a list it does not own before changing it; rules_ is then nulled so the list is held in
        // one place.
        rulesBuilder_ = new com.google.protobuf.RepeatedFieldBuilder<
            JsTsRule, JsTsRule.Builder, JsTsRuleOrBuilder>(
                rules_,
                ((bitField0_ & 0x00000004) != 0),
                getParentForChildren(),
                isClean());
        rules_ = null;
      }
      return rulesBuilder_;
    }

    private List<CssRule> cssRules_ =
      java.util.Collections.emptyList();
    /**
     * Bit 0x8 plays the same ownership role for cssRules as bit 0x4 does for rules.
     */
    private void ensureCssRulesIsMutable() {
      if (!((bitField0_ & 0x00000008) != 0)) {
        cssRules_ = new ArrayList<CssRule>(cssRules_);
        bitField0_ |= 0x00000008;
      }
    }

    private com.google.protobuf.RepeatedFieldBuilder<
        CssRule, CssRule.Builder, CssRuleOrBuilder> cssRulesBuilder_;

    /**
     * <code>repeated .sonarjs.analyzeproject.v1.CssRule css_rules = 4;</code>
     */
    public List<CssRule> getCssRulesList() {
      if (cssRulesBuilder_ == null) {
        // Wrapped read-only, as for rules.
        return java.util.Collections.unmodifiableList(cssRules_);
      } else {
        return cssRulesBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .sonarjs.analyzeproject.v1.CssRule css_rules = 4;</code>
     */
    public int getCssRulesCount() {
      if (cssRulesBuilder_ == null) {
        return cssRules_.size();
      } else {
        return cssRulesBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .sonarjs.analyzeproject.v1.CssRule css_rules = 4;</code>
     */
    public CssRule getCssRules(int index) {
      if (cssRulesBuilder_ == null) {
        return cssRules_.get(index);
      } else {
        return cssRulesBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .sonarjs.analyzeproject.v1.CssRule css_rules = 4;</code>
     */
    public Builder setCssRules(
        int index, CssRule value) {
      if (cssRulesBuilder_ == null) {
        // A null element is rejected before the list is copied.
        if (value == null) {
          throw new NullPointerException();
        }
        ensureCssRulesIsMutable();
        cssRules_.set(index, value);
        onChanged();
      } else {
        cssRulesBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .sonarjs.analyzeproject.v1.CssRule css_rules = 4;</code>
     */
    public Builder setCssRules(
        int index, CssRule.Builder builderForValue) {
      if (cssRulesBuilder_ == null) {
        ensureCssRulesIsMutable();
        // The given builder is built now, so the stored element is a snapshot of it.
        cssRules_.set(index, builderForValue.build());
        onChanged();
      } else {
        cssRulesBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .sonarjs.analyzeproject.v1.CssRule css_rules = 4;</code>
     */
    public Builder addCssRules(CssRule value) {
      if (cssRulesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureCssRulesIsMutable();
        cssRules_.add(value);
        onChanged();
      } else {
        cssRulesBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated .sonarjs.analyzeproject.v1.CssRule css_rules = 4;</code>
     */
    public Builder addCssRules(
        int index, CssRule value) {
      if (cssRulesBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureCssRulesIsMutable();
        // Inserting shifts the later elements one place to the right.
        cssRules_.add(index, value);
        onChanged();
      } else {
        cssRulesBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .sonarjs.analyzeproject.v1.CssRule css_rules = 4;</code>
     */
    public Builder addCssRules(
        CssRule.Builder builderForValue) {
      if (cssRulesBuilder_ == null) {
        ensureCssRulesIsMutable();
        cssRules_.add(builderForValue.build());
        onChanged();
      } else {
        cssRulesBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .sonarjs.analyzeproject.v1.CssRule css_rules = 4;</code>
     */
    public Builder addCssRules(
        int index, CssRule.Builder builderForValue) {
      if (cssRulesBuilder_ == null) {
        ensureCssRulesIsMutable();
        cssRules_.add(index, builderForValue.build());
        onChanged();
      } else {
        cssRulesBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .sonarjs.analyzeproject.v1.CssRule css_rules = 4;</code>
     */
    public Builder addAllCssRules(
        Iterable<? extends CssRule> values) {
      if (cssRulesBuilder_ == null) {
        ensureCssRulesIsMutable();
        // Elements are appended in iteration order to the list this builder owns.
        AbstractMessageLite.Builder.addAll(
            values, cssRules_);
        onChanged();
      } else {
        cssRulesBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .sonarjs.analyzeproject.v1.CssRule css_rules = 4;</code>
     */
    public Builder clearCssRules() {
      if (cssRulesBuilder_ == null) {
        // Clearing drops both the list and its ownership bit.
        cssRules_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000008);
        onChanged();
      } else {
        cssRulesBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .sonarjs.analyzeproject.v1.CssRule css_rules = 4;</code>
     */
    public Builder removeCssRules(int index) {
      if (cssRulesBuilder_ == null) {
        ensureCssRulesIsMutable();
        // Removing shifts the later elements one place to the left.
        cssRules_.remove(index);
        onChanged();
      } else {
        cssRulesBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .sonarjs.analyzeproject.v1.CssRule css_rules = 4;</code>
     */
    public CssRule.Builder getCssRulesBuilder(
        int index) {
      // Switches css_rules to builder-backed storage.
      return internalGetCssRulesFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .sonarjs.analyzeproject.v1.CssRule css_rules = 4;</code>
     */
    public CssRuleOrBuilder getCssRulesOrBuilder(
        int index) {
      if (cssRulesBuilder_ == null) {
        return cssRules_.get(index);
      } else {
        return cssRulesBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .sonarjs.analyzeproject.v1.CssRule css_rules = 4;</code>
     */
    public List<? extends CssRuleOrBuilder>
        getCssRulesOrBuilderList() {
      if (cssRulesBuilder_ != null) {
        return cssRulesBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(cssRules_);
      }
    }
    /**
     * <code>repeated .sonarjs.analyzeproject.v1.CssRule css_rules = 4;</code>
     */
    public CssRule.Builder addCssRulesBuilder() {
      // Appends a default CssRule and returns its builder for in-place editing.
      return internalGetCssRulesFieldBuilder().addBuilder(
          CssRule.getDefaultInstance());
    }
    /**
     * <code>repeated .sonarjs.analyzeproject.v1.CssRule css_rules = 4;</code>
     */
    public CssRule.Builder addCssRulesBuilder(
        int index) {
      return internalGetCssRulesFieldBuilder().addBuilder(
          index, CssRule.getDefaultInstance());
    }
    /**
     * <code>repeated .sonarjs.analyzeproject.v1.CssRule css_rules = 4;</code>
     */
    public List<CssRule.Builder>
        getCssRulesBuilderList() {
      return internalGetCssRulesFieldBuilder().getBuilderList();
    }
    private com.google.protobuf.RepeatedFieldBuilder<
        CssRule, CssRule.Builder, CssRuleOrBuilder>
        internalGetCssRulesFieldBuilder() {
      if (cssRulesBuilder_ == null) {
        // Same migration as for rules: the ownership flag travels with the list, and cssRules_ is
        // nulled afterwards.
        cssRulesBuilder_ = new com.google.protobuf.RepeatedFieldBuilder<
            CssRule, CssRule.Builder, CssRuleOrBuilder>(
                cssRules_,
                ((bitField0_ & 0x00000008) != 0),
                getParentForChildren(),
                isClean());
        cssRules_ = null;
      }
      return cssRulesBuilder_;
    }

    /**
     * Starts as the shared immutable empty list; any edit first replaces it with a private copy.
     */
    private com.google.protobuf.LazyStringArrayList bundles_ =
        com.google.protobuf.LazyStringArrayList.emptyList();
    private void ensureBundlesIsMutable() {
      // Mutability is read from the list itself, so a list frozen by getBundlesList or adopted
      // from a merge is copied before it is changed; bit 0x10 is set either way.
      if (!bundles_.isModifiable()) {
        bundles_ = new com.google.protobuf.LazyStringArrayList(bundles_);
      }
      bitField0_ |= 0x00000010;
    }
    /**
     * <code>repeated string bundles = 5;</code>
     * @return A list containing the bundles.
     */
    public com.google.protobuf.ProtocolStringList
        getBundlesList() {
      // The list is frozen in place before it is returned, so the caller's view stays stable and
      // the next edit through the builder copies it.
      bundles_.makeImmutable();
      return bundles_;
    }
    /**
     * <code>repeated string bundles = 5;</code>
     * @return The count of bundles.
     */
    public int getBundlesCount() {
      return bundles_.size();
    }
    /**
     * <code>repeated string bundles = 5;</code>
     * @param index The index of the element to return.
     * @return The bundles at the given index.
     */
    public String getBundles(int index) {
      // A byte-backed element is decoded as UTF-8 when read as a String.
      return bundles_.get(index);
    }
    /**
     * <code>repeated string bundles = 5;</code>
     * @param index The index of the value to return.
     * @return The bytes of the bundles at the given index.
     */
    public com.google.protobuf.ByteString
        getBundlesBytes(int index) {
      return bundles_.getByteString(index);
    }
    /**
     * <code>repeated string bundles = 5;</code>
     * @param index The index to set the value at.
     * @param value The bundles to set.
     * @return This builder for chaining.
     */
    public Builder setBundles(
        int index, String value) {
      // Null strings are rejected before the list is copied.
      if (value == null) { throw new NullPointerException(); }
      ensureBundlesIsMutable();
      bundles_.set(index, value);
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string bundles = 5;</code>
     * @param value The bundles to add.
     * @return This builder for chaining.
     */
    public Builder addBundles(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      ensureBundlesIsMutable();
      // Appends after making sure this builder owns a modifiable list.
      bundles_.add(value);
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string bundles = 5;</code>
     * @param values The bundles to add.
     * @return This builder for chaining.
     */
    public Builder addAllBundles(
        Iterable<String> values) {
      ensureBundlesIsMutable();
      // Elements are appended to the modifiable copy in iteration order.
      AbstractMessageLite.Builder.addAll(
          values, bundles_);
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string bundles = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearBundles() {
      // Reverts to the shared empty list and clears bit 0x10.
      bundles_ =
        com.google.protobuf.LazyStringArrayList.emptyList();
      bitField0_ = (bitField0_ & ~0x00000010);;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string bundles = 5;</code>
     * @param value The bytes of the bundles to add.
     * @return This builder for chaining.
     */
    public Builder addBundlesBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Bytes that are not valid UTF-8 are rejected here, so the list only ever holds strings that
      // can be decoded.
      checkByteStringIsUtf8(value);
      ensureBundlesIsMutable();
      bundles_.add(value);
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }

    /**
     * Holds a String or a ByteString, like the message-side field, but without volatile, since a
     * builder is not meant to be shared between threads.
     */
    private Object rulesWorkdir_ = "";
    /**
     * <code>optional string rules_workdir = 6;</code>
     * @return Whether the rulesWorkdir field is set.
     */
    public boolean hasRulesWorkdir() {
      // Builder bit 0x20 becomes message bit 0x2 in buildPartial0.
      return ((bitField0_ & 0x00000020) != 0);
    }
    /**
     * <code>optional string rules_workdir = 6;</code>
     * @return The rulesWorkdir.
     */
    public String getRulesWorkdir() {
      // A byte-backed value is decoded once and cached as a String.
      Object ref = rulesWorkdir_;
      if (!(ref instanceof String)) {
        com.google.protobuf.ByteString bs =
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        rulesWorkdir_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string rules_workdir = 6;</code>
     * @return The bytes for rulesWorkdir.
     */
    public com.google.protobuf.ByteString
        getRulesWorkdirBytes() {
      // A String value is encoded once and cached as bytes.
      Object ref = rulesWorkdir_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b =
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        rulesWorkdir_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    /**
     * <code>optional string rules_workdir = 6;</code>
     * @param value The rulesWorkdir to set.
     * @return This builder for chaining.
     */
    public Builder setRulesWorkdir(
        String value) {
      // A null value is rejected; any non-null string, the default included, marks the field
      // present.
      if (value == null) { throw new NullPointerException(); }
      rulesWorkdir_ = value;
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }
    /**
     * <code>optional string rules_workdir = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearRulesWorkdir() {
      // Restores the default instance's value and clears presence, so the built message omits
      // field 6.
      rulesWorkdir_ = getDefaultInstance().getRulesWorkdir();
      bitField0_ = (bitField0_ & ~0x00000020);
      onChanged();
      return this;
    }
    /**
     * <code>optional string rules_workdir = 6;</code>
     * @param value The bytes for rulesWorkdir to set.
     * @return This builder for chaining.
     */
    public Builder setRulesWorkdirBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Bytes must be valid UTF-8 before they are stored, matching the check readStringRequireUtf8
      // makes on parse.
      checkByteStringIsUtf8(value);
      rulesWorkdir_ = value;
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }

    private FilesystemCache filesystemCache_;
    private com.google.protobuf.SingleFieldBuilder<
        FilesystemCache, FilesystemCache.Builder, FilesystemCacheOrBuilder> filesystemCacheBuilder_;
    /**
     * <code>optional .sonarjs.analyzeproject.v1.FilesystemCache filesystem_cache = 7;</code>
     * @return Whether the filesystemCache field is set.
     */
    public boolean hasFilesystemCache() {
      // Builder bit 0x40 becomes message bit 0x4 in buildPartial0.
      return ((bitField0_ & 0x00000040) != 0);
    }
    /**
     * <code>optional .sonarjs.analyzeproject.v1.FilesystemCache filesystem_cache = 7;</code>
     * @return The filesystemCache.
     */
    public FilesystemCache getFilesystemCache() {
      // Reads come from the field builder once it exists, since filesystemCache_ is then null.
      if (filesystemCacheBuilder_ == null) {
        return filesystemCache_ == null ? FilesystemCache.getDefaultInstance() : filesystemCache_;
      } else {
        return filesystemCacheBuilder_.getMessage();
      }
    }
    /**
     * <code>optional .sonarjs.analyzeproject.v1.FilesystemCache filesystem_cache = 7;</code>
     */
    public Builder setFilesystemCache(FilesystemCache value) {
      // A null value is rejected on the plain-field path before any state changes.
      if (filesystemCacheBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        filesystemCache_ = value;
      } else {
        filesystemCacheBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000040;
      onChanged();
      return this;
    }
    /**
     * <code>optional .sonarjs.analyzeproject.v1.FilesystemCache filesystem_cache = 7;</code>
     */
    public Builder setFilesystemCache(
        FilesystemCache.Builder builderForValue) {
      if (filesystemCacheBuilder_ == null) {
        // The given builder is built now, so later edits to it do not reach this field.
        filesystemCache_ = builderForValue.build();
      } else {
        filesystemCacheBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000040;
      onChanged();
      return this;
    }
    /**
     * <code>optional .sonarjs.analyzeproject.v1.FilesystemCache filesystem_cache = 7;</code>
     */
    public Builder mergeFilesystemCache(FilesystemCache value) {
      if (filesystemCacheBuilder_ == null) {
        // As with configuration, only an existing non-default cache is merged into; otherwise
        // value replaces it.
        if (((bitField0_ & 0x00000040) != 0) &&
          filesystemCache_ != null &&
          filesystemCache_ != FilesystemCache.getDefaultInstance()) {
          getFilesystemCacheBuilder().mergeFrom(value);
        } else {
          filesystemCache_ = value;
        }
      } else {
        filesystemCacheBuilder_.mergeFrom(value);
      }
      // When the merged value is held directly in filesystemCache_, this marks the field present
      // and notifies the parent.
      if (filesystemCache_ != null) {
        bitField0_ |= 0x00000040;
        onChanged();
      }
      return this;
    }
    /**
     * <code>optional .sonarjs.analyzeproject.v1.FilesystemCache filesystem_cache = 7;</code>
     */
    public Builder clearFilesystemCache() {
      // Clears presence and detaches any nested builder so the field reads as default.
      bitField0_ = (bitField0_ & ~0x00000040);
      filesystemCache_ = null;
      if (filesystemCacheBuilder_ != null) {
        filesystemCacheBuilder_.dispose();
        filesystemCacheBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>optional .sonarjs.analyzeproject.v1.FilesystemCache filesystem_cache = 7;</code>
     */
    public FilesystemCache.Builder getFilesystemCacheBuilder() {
      // Handing out the builder marks the cache present even if it is never edited.
      bitField0_ |= 0x00000040;
      onChanged();
      return internalGetFilesystemCacheFieldBuilder().getBuilder();
    }
    /**
     * <code>optional .sonarjs.analyzeproject.v1.FilesystemCache filesystem_cache = 7;</code>
     */
    public FilesystemCacheOrBuilder getFilesystemCacheOrBuilder() {
      if (filesystemCacheBuilder_ != null) {
        return filesystemCacheBuilder_.getMessageOrBuilder();
      } else {
        return filesystemCache_ == null ?
            FilesystemCache.getDefaultInstance() : filesystemCache_;
      }
    }
    /**
     * <code>optional .sonarjs.analyzeproject.v1.FilesystemCache filesystem_cache = 7;</code>
     */
    private com.google.protobuf.SingleFieldBuilder<
        FilesystemCache, FilesystemCache.Builder, FilesystemCacheOrBuilder>
        internalGetFilesystemCacheFieldBuilder() {
      // The current value, or the default, seeds the field builder, and the plain field is nulled
      // so only one holder remains.
      if (filesystemCacheBuilder_ == null) {
        filesystemCacheBuilder_ = new com.google.protobuf.SingleFieldBuilder<
            FilesystemCache, FilesystemCache.Builder, FilesystemCacheOrBuilder>(
                getFilesystemCache(),
                getParentForChildren(),
                isClean());
        filesystemCache_ = null;
      }
      return filesystemCacheBuilder_;
    }

    // @@protoc_insertion_point(builder_scope:sonarjs.analyzeproject.v1.AnalyzeProjectRequest)
  }

  // @@protoc_insertion_point(class_scope:sonarjs.analyzeproject.v1.AnalyzeProjectRequest)
  private static final AnalyzeProjectRequest DEFAULT_INSTANCE;
  static {
    // Built with the private no-argument constructor, so every field is empty or unset; newBuilder
    // and the getters of unset fields depend on this shared instance.
    DEFAULT_INSTANCE = new AnalyzeProjectRequest();
  }

  public static AnalyzeProjectRequest getDefaultInstance() {
    // The same instance is always returned, which lets mergeFrom and toBuilder detect it by
    // identity.
    return DEFAULT_INSTANCE;
  }

  /**
   * Parses by merging into a fresh builder and building without an initialization check.
   */
  private static final com.google.protobuf.Parser<AnalyzeProjectRequest>
      PARSER = new com.google.protobuf.AbstractParser<AnalyzeProjectRequest>() {
    @Override
    public AnalyzeProjectRequest parsePartialFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // Each parse gets its own builder, so the parser can be shared between threads.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // On malformed input the fields decoded so far are attached to the exception as an
        // unfinished message, which helps diagnose where the parse stopped.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (com.google.protobuf.UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (java.io.IOException e) {
        // Plain I/O failures are wrapped as parse errors here, and the stream-based parseFrom
        // overloads unwrap them again.
        throw new com.google.protobuf.InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial is used because this message has no required fields to check.
      return builder.buildPartial();
    }
  };

  public static com.google.protobuf.Parser<AnalyzeProjectRequest> parser() {
    // Exposes the shared parser so callers can parse without going through the static helpers.
    return PARSER;
  }

  @Override
  public com.google.protobuf.Parser<AnalyzeProjectRequest> getParserForType() {
    // Returns the same PARSER as the static accessor.
    return PARSER;
  }

  @Override
  public AnalyzeProjectRequest getDefaultInstanceForType() {
    // Lets code holding any instance reach the shared empty instance of this type.
    return DEFAULT_INSTANCE;
  }

}
