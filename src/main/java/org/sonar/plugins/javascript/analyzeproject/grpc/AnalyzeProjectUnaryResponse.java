/*
 * Holds the reply to a unary project analysis call as a protocol buffer message: a map from string
 * keys to ProjectAnalysisFileResult values (field 1) and an optional ProjectAnalysisMeta (field
 * 2). Messages do not change after construction; callers fill the nested Builder, and buildPartial
 * copies the builder's map and meta into a new message and translates the presence bits. Bytes
 * become messages through the static PARSER, which runs Builder.mergeFrom over the wire tags for
 * fields 1 and 2 and keeps any other tag as an unknown field. writeTo and getSerializedSize walk
 * the same fields in field-number order, and every descriptor and accessor table is read from
 * AnalyzeProjectProto.
 */
package org.sonar.plugins.javascript.analyzeproject.grpc;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MapEntry;
import com.google.protobuf.MapField;
import com.google.protobuf.MapFieldReflectionAccessor;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.WireFormat;

import java.io.IOException;

/**
 * Protobuf type {@code sonarjs.analyzeproject.v1.AnalyzeProjectUnaryResponse}
 */
public final class AnalyzeProjectUnaryResponse extends
    GeneratedMessage implements
    // @@protoc_insertion_point(message_implements:sonarjs.analyzeproject.v1.AnalyzeProjectUnaryResponse)
    AnalyzeProjectUnaryResponseOrBuilder {
  private static final long serialVersionUID = 0L;
  static {
    // Runs once when the class loads and throws if the protobuf runtime on the classpath does not
    // accept code built against the version numbers listed here, so a mismatched runtime fails at
    // first use instead of later during parsing.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 36,
      /* patch= */ 2,
      /* suffix= */ "",
      "AnalyzeProjectUnaryResponse");
  }
  // Use AnalyzeProjectUnaryResponse.newBuilder() to construct.
  private AnalyzeProjectUnaryResponse(GeneratedMessage.Builder<?> builder) {
    // Called only from Builder.buildPartial; the base constructor takes the builder's unknown
    // fields, and buildPartial0 then copies files_, meta_ and the presence bit into the new
    // instance.
    super(builder);
  }
  /**
   * Used only to create DEFAULT_INSTANCE; files_ and meta_ stay null, so the accessors report an
   * empty map and the default meta.
   */
  private AnalyzeProjectUnaryResponse() {
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectUnaryResponse_descriptor;
  }

  @Override
  public Descriptors.Descriptor getDescriptorForType() {
    return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectUnaryResponse_descriptor;
  }

  @Override
  @SuppressWarnings({"rawtypes"})
  protected MapFieldReflectionAccessor internalGetMapFieldReflection(
      int number) {
    // Reflection hook for map fields: field number 1 is this message's only map field, and any
    // other number is a caller error that throws.
    switch (number) {
      case 1:
        return internalGetFiles();
      default:
        throw new RuntimeException(
            "Invalid map field number: " + number);
    }
  }
  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // The accessor table is shared with AnalyzeProjectProto and is filled lazily the first time
    // reflection needs it, binding this class and its Builder.
    return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectUnaryResponse_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            AnalyzeProjectUnaryResponse.class, AnalyzeProjectUnaryResponse.Builder.class);
  }

  /**
   * Only bit 0x1 is used here, recording whether meta was set; files has no presence bit because
   * an absent map and an empty map read the same.
   */
  private int bitField0_;
  public static final int FILES_FIELD_NUMBER = 1;
  /**
   * Nested holder so the default map entry, with key "" and the default ProjectAnalysisFileResult
   * as value, is created on first use; it describes each entry when the map is written, measured,
   * parsed or left empty.
   */
  private static final class FilesDefaultEntryHolder {
    static final MapEntry<
        java.lang.String, ProjectAnalysisFileResult> defaultEntry =
            MapEntry.<java.lang.String, ProjectAnalysisFileResult>newDefaultInstance(
                AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectUnaryResponse_FilesEntry_descriptor,
                WireFormat.FieldType.STRING,
                "",
                WireFormat.FieldType.MESSAGE,
                ProjectAnalysisFileResult.getDefaultInstance());
  }
  @SuppressWarnings("serial")
  private MapField<java.lang.String, ProjectAnalysisFileResult> files_;
  private MapField<java.lang.String, ProjectAnalysisFileResult>
  internalGetFiles() {
    // A null map is presented as an empty map field built from the default entry, so callers never
    // see null.
    if (files_ == null) {
      return MapField.emptyMapField(
          FilesDefaultEntryHolder.defaultEntry);
    }
    return files_;
  }
  @Override
  public int getFilesCount() {
    return internalGetFiles().getMap().size();
  }
  /**
   * <code>map&lt;string, .sonarjs.analyzeproject.v1.ProjectAnalysisFileResult&gt; files = 1;</code>
   */
  @Override
  public boolean containsFiles(
      java.lang.String key) {
    // Null keys are rejected before any lookup, as in every other key-based accessor of this
    // class.
    if (key == null) { throw new NullPointerException("map key"); }
    return internalGetFiles().getMap().containsKey(key);
  }
  /**
   * Use {@link #getFilesMap()} instead.
   */
  @Override
  @Deprecated
  public java.util.Map<java.lang.String, ProjectAnalysisFileResult> getFiles() {
    return getFilesMap();
  }
  /**
   * <code>map&lt;string, .sonarjs.analyzeproject.v1.ProjectAnalysisFileResult&gt; files = 1;</code>
   */
  @Override
  public java.util.Map<java.lang.String, ProjectAnalysisFileResult> getFilesMap() {
    return internalGetFiles().getMap();
  }
  /**
   * <code>map&lt;string, .sonarjs.analyzeproject.v1.ProjectAnalysisFileResult&gt; files = 1;</code>
   */
  @Override
  public ProjectAnalysisFileResult getFilesOrDefault(
      java.lang.String key,
      ProjectAnalysisFileResult defaultValue) {
    if (key == null) { throw new NullPointerException("map key"); }
    java.util.Map<java.lang.String, ProjectAnalysisFileResult> map =
        internalGetFiles().getMap();
    // A present key returns its stored value; an absent key returns defaultValue unchanged, which
    // may itself be null.
    return map.containsKey(key) ? map.get(key) : defaultValue;
  }
  /**
   * <code>map&lt;string, .sonarjs.analyzeproject.v1.ProjectAnalysisFileResult&gt; files = 1;</code>
   */
  @Override
  public ProjectAnalysisFileResult getFilesOrThrow(
      java.lang.String key) {
    if (key == null) { throw new NullPointerException("map key"); }
    java.util.Map<java.lang.String, ProjectAnalysisFileResult> map =
        internalGetFiles().getMap();
    // An absent key throws IllegalArgumentException with no message, unlike getFilesOrDefault.
    if (!map.containsKey(key)) {
      throw new IllegalArgumentException();
    }
    return map.get(key);
  }

  public static final int META_FIELD_NUMBER = 2;
  /**
   * Null when meta was never set; getMeta and getMetaOrBuilder substitute the default instance.
   */
  private ProjectAnalysisMeta meta_;
  /**
   * <code>.sonarjs.analyzeproject.v1.ProjectAnalysisMeta meta = 2;</code>
   * @return Whether the meta field is set.
   */
  @Override
  public boolean hasMeta() {
    // Bit 0x1 here is set by Builder.buildPartial0 from the builder's bit 0x2, so message and
    // builder use different masks for the same field.
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>.sonarjs.analyzeproject.v1.ProjectAnalysisMeta meta = 2;</code>
   * @return The meta.
   */
  @Override
  public ProjectAnalysisMeta getMeta() {
    // Never returns null; an unset meta reads as ProjectAnalysisMeta.getDefaultInstance(), so use
    // hasMeta to tell unset from default.
    return meta_ == null ? ProjectAnalysisMeta.getDefaultInstance() : meta_;
  }
  /**
   * <code>.sonarjs.analyzeproject.v1.ProjectAnalysisMeta meta = 2;</code>
   */
  @Override
  public ProjectAnalysisMetaOrBuilder getMetaOrBuilder() {
    return meta_ == null ? ProjectAnalysisMeta.getDefaultInstance() : meta_;
  }

  /**
   * Cached result of isInitialized: -1 means not yet computed, 1 true, 0 false; this message has
   * no required fields, so the first call stores 1.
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
    // Writes each map entry as a nested key/value message under field 1, then meta under field 2
    // only when its bit is set, then any unknown fields, giving output in field-number order.
    GeneratedMessage
      .serializeStringMapTo(
        output,
        internalGetFiles(),
        FilesDefaultEntryHolder.defaultEntry,
        1);
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(2, getMeta());
    }
    getUnknownFields().writeTo(output);
  }

  /**
   * Mirrors writeTo field by field and must stay in step with it, or the size cached by
   * getSerializedSize will not match the bytes written.
   */
  private int computeSerializedSize_0() {
    int size = 0;
    for (java.util.Map.Entry<java.lang.String, ProjectAnalysisFileResult> entry
         : internalGetFiles().getMap().entrySet()) {
      // A temporary MapEntry is built for each entry only so its encoded size, including tag and
      // length prefix, can be measured.
      com.google.protobuf.MapEntry<java.lang.String, ProjectAnalysisFileResult>
      files__ = FilesDefaultEntryHolder.defaultEntry.newBuilderForType()
          .setKey(entry.getKey())
          .setValue(entry.getValue())
          .buildPartial();
      size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(1, files__);
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream.computeMessageSize(2, getMeta());
    }
    return size;
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize of -1 means not yet computed; caching holds because a built message's fields do
    // not change.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    size += computeSerializedSize_0();
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    // Objects of another type are handed to the base class comparison instead of returning false
    // directly.
    if (!(obj instanceof AnalyzeProjectUnaryResponse)) {
      return super.equals(obj);
    }
    AnalyzeProjectUnaryResponse other = (AnalyzeProjectUnaryResponse) obj;

    if (!internalGetFiles().equals(
        other.internalGetFiles())) return false;
    // Presence is compared before the value, so a meta set to the default instance is not equal to
    // an unset meta.
    if (hasMeta() != other.hasMeta()) return false;
    if (hasMeta()) {
      if (!getMeta()
          .equals(other.getMeta())) return false;
    }
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero marks an uncomputed hash, so a hash that really works out to 0 is recomputed on every
    // call but gives the same result.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Each field's number is folded in before its value so equal contents in different fields hash
    // differently; an empty map adds nothing, matching how equals treats an absent map.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (!internalGetFiles().getMap().isEmpty()) {
      hash = (37 * hash) + FILES_FIELD_NUMBER;
      hash = (53 * hash) + internalGetFiles().hashCode();
    }
    if (hasMeta()) {
      hash = (37 * hash) + META_FIELD_NUMBER;
      hash = (53 * hash) + getMeta().hashCode();
    }
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static AnalyzeProjectUnaryResponse parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    // All byte-based overloads delegate to PARSER, which throws InvalidProtocolBufferException
    // carrying any partly read message.
    return PARSER.parseFrom(data);
  }
  public static AnalyzeProjectUnaryResponse parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static AnalyzeProjectUnaryResponse parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static AnalyzeProjectUnaryResponse parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static AnalyzeProjectUnaryResponse parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static AnalyzeProjectUnaryResponse parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static AnalyzeProjectUnaryResponse parseFrom(java.io.InputStream input)
      throws IOException {
    // Stream overloads go through parseWithIOException so a read failure reaches the caller as a
    // plain IOException.
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static AnalyzeProjectUnaryResponse parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  public static AnalyzeProjectUnaryResponse parseDelimitedFrom(java.io.InputStream input)
      throws IOException {
    // Reads a varint length prefix before the message, so several messages written with
    // writeDelimitedTo can be read one after another from the same stream.
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static AnalyzeProjectUnaryResponse parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static AnalyzeProjectUnaryResponse parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static AnalyzeProjectUnaryResponse parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // toBuilder on the default instance always yields a fresh empty Builder, so no fields are
    // copied.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(AnalyzeProjectUnaryResponse prototype) {
    // Starts empty and merges prototype, so the builder holds copies of its map entries and meta.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so it skips the merge.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // Builder attached to a parent builder so changes here mark the enclosing message builder as
    // changed.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code sonarjs.analyzeproject.v1.AnalyzeProjectUnaryResponse}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:sonarjs.analyzeproject.v1.AnalyzeProjectUnaryResponse)
      AnalyzeProjectUnaryResponseOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      // Static descriptor lookup for the builder, the same descriptor the message class returns.
      return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectUnaryResponse_descriptor;
    }

    @SuppressWarnings({"rawtypes"})
    @Override
    protected MapFieldReflectionAccessor internalGetMapFieldReflection(
        int number) {
      // Read-only reflection view of field 1; other numbers throw as in the message class.
      switch (number) {
        case 1:
          return internalGetFiles();
        default:
          throw new RuntimeException(
              "Invalid map field number: " + number);
      }
    }
    @SuppressWarnings({"rawtypes"})
    @Override
    protected MapFieldReflectionAccessor internalGetMutableMapFieldReflection(
        int number) {
      // Mutable reflection view; going through internalGetMutableFiles marks files as touched and
      // notifies any parent.
      switch (number) {
        case 1:
          return internalGetMutableFiles();
        default:
          throw new RuntimeException(
              "Invalid map field number: " + number);
      }
    }
    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectUnaryResponse_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              AnalyzeProjectUnaryResponse.class, AnalyzeProjectUnaryResponse.Builder.class);
    }

    // Construct using org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectUnaryResponse.newBuilder()
    private Builder() {
      // Created through newBuilder or toBuilder; only the parent-aware constructor below links to
      // an enclosing builder.
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // When the base class flag alwaysUseFieldBuilders is on, the nested meta builder is created
      // at once instead of on first use.
      if (AnalyzeProjectUnaryResponse.alwaysUseFieldBuilders) {
        internalGetMetaFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      // Resets every presence bit, empties the map and drops meta; the nested meta builder is
      // disposed so it no longer reports changes to this builder.
      super.clear();
      bitField0_ = 0;
      internalGetMutableFiles().clear();
      meta_ = null;
      if (metaBuilder_ != null) {
        metaBuilder_.dispose();
        metaBuilder_ = null;
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_AnalyzeProjectUnaryResponse_descriptor;
    }

    @Override
    public AnalyzeProjectUnaryResponse getDefaultInstanceForType() {
      return AnalyzeProjectUnaryResponse.getDefaultInstance();
    }

    @Override
    public AnalyzeProjectUnaryResponse build() {
      // isInitialized is always true for this message, so this check never throws for it, but
      // build keeps the same contract as other messages.
      AnalyzeProjectUnaryResponse result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public AnalyzeProjectUnaryResponse buildPartial() {
      // Field copying is skipped entirely when no bit is set, so an untouched builder yields a
      // message whose files_ and meta_ are both null.
      AnalyzeProjectUnaryResponse result = new AnalyzeProjectUnaryResponse(this);
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartial0(AnalyzeProjectUnaryResponse result) {
      // Translates builder bits to message bits: builder 0x1 (files) copies the map, builder 0x2
      // (meta) becomes message 0x1; for example builder bits 0x3 give a message with both fields
      // and bitField0_ 0x1.
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.files_ = internalGetFiles().build(FilesDefaultEntryHolder.defaultEntry);
      }
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000002) != 0)) {
        // Takes meta from the nested field builder when one exists, because meta_ is nulled once
        // that builder takes ownership.
        result.meta_ = metaBuilder_ == null
            ? meta_ : metaBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      result.bitField0_ |= to_bitField0_;
    }

    @Override
    public Builder mergeFrom(Message other) {
      // Same-type messages take the typed path below; any other message is merged field by field
      // through reflection in the base class.
      if (other instanceof AnalyzeProjectUnaryResponse) {
        return mergeFrom((AnalyzeProjectUnaryResponse)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(AnalyzeProjectUnaryResponse other) {
      // Merging the shared default instance would add nothing, so it returns early.
      if (other == AnalyzeProjectUnaryResponse.getDefaultInstance()) return this;
      // Entries from other are added to this map; under protobuf map rules an equal key takes
      // other's value.
      internalGetMutableFiles().mergeFrom(
          other.internalGetFiles());
      // The files bit is set even when other's map is empty, so later buildPartial copies the map.
      bitField0_ |= 0x00000001;
      // Meta is merged only when other set it, using mergeMeta so fields already present here are
      // combined, not replaced wholesale.
      if (other.hasMeta()) {
        mergeMeta(other.getMeta());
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
      // A null registry is rejected before reading any input.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        // Reads tags until 0 (end of input) or an end-group tag; a tag is field number shifted
        // left by three plus wire type, so 10 is field 1 and 18 is field 2, both length-delimited.
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // Each entry arrives as its own key/value message; putting it into the map means a
            // repeated key keeps the value read last.
            case 10: {
              com.google.protobuf.MapEntry<java.lang.String, ProjectAnalysisFileResult>
              files__ = input.readMessage(
                  FilesDefaultEntryHolder.defaultEntry.getParserForType(), extensionRegistry);
              internalGetMutableFiles().ensureBuilderMap().put(
                  files__.getKey(), files__.getValue());
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            case 18: {
              // Meta is read into the nested builder, so repeated occurrences of field 2 merge
              // into one value instead of replacing it.
              input.readMessage(
                  internalGetMetaFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000002;
              break;
            } // case 18
            default: {
              // Unknown tags are kept as unknown fields; a false return means an end-group tag was
              // read, which ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // If the protobuf exception only wraps a lower-level IOException, that IOException is
        // rethrown instead.
        throw e.unwrapIOException();
      } finally {
        // Parent builders are notified even when parsing fails partway, since fields may already
        // have changed.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Builder presence bits: 0x1 means the files map was touched, 0x2 means meta was set.
     */
    private int bitField0_;

    /**
     * Map values in the builder may be stored as messages or as nested builders; the converter
     * turns either form into a message when one is read or built.
     */
    private static final class FilesConverter implements com.google.protobuf.MapFieldBuilder.Converter<java.lang.String, ProjectAnalysisFileResultOrBuilder, ProjectAnalysisFileResult> {
      @Override
      public ProjectAnalysisFileResult build(ProjectAnalysisFileResultOrBuilder val) {
        // Values already stored as messages are returned as they are; only builders are built.
        if (val instanceof ProjectAnalysisFileResult) { return (ProjectAnalysisFileResult) val; }
        return ((ProjectAnalysisFileResult.Builder) val).build();
      }

      @Override
      public MapEntry<java.lang.String, ProjectAnalysisFileResult> defaultEntry() {
        return FilesDefaultEntryHolder.defaultEntry;
      }
    };
    private static final FilesConverter filesConverter = new FilesConverter();

    /**
     * Null until the first mutation; reads before that work on a throwaway empty map field.
     */
    private com.google.protobuf.MapFieldBuilder<
        java.lang.String, ProjectAnalysisFileResultOrBuilder, ProjectAnalysisFileResult, ProjectAnalysisFileResult.Builder> files_;
    private com.google.protobuf.MapFieldBuilder<java.lang.String, ProjectAnalysisFileResultOrBuilder, ProjectAnalysisFileResult, ProjectAnalysisFileResult.Builder>
    internalGetFiles() {
      if (files_ == null) {
        // The new empty map field is not stored, so read-only calls leave the builder and its
        // presence bit untouched.
        return new com.google.protobuf.MapFieldBuilder<>(filesConverter);
      }
      return files_;
    }
    private com.google.protobuf.MapFieldBuilder<java.lang.String, ProjectAnalysisFileResultOrBuilder, ProjectAnalysisFileResult, ProjectAnalysisFileResult.Builder>
        internalGetMutableFiles() {
      // Every mutating path goes through here: the map field is created once and kept, the files
      // bit is set and any parent builder is notified.
      if (files_ == null) {
        files_ = new com.google.protobuf.MapFieldBuilder<>(filesConverter);
      }
      bitField0_ |= 0x00000001;
      onChanged();
      return files_;
    }
    @Override
    public int getFilesCount() {
      // Counts entries in the builder map, which may hold messages and builders alike.
      return internalGetFiles().ensureBuilderMap().size();
    }
    /**
     * <code>map&lt;string, .sonarjs.analyzeproject.v1.ProjectAnalysisFileResult&gt; files = 1;</code>
     */
    @Override
    public boolean containsFiles(
        java.lang.String key) {
      if (key == null) { throw new NullPointerException("map key"); }
      return internalGetFiles().ensureBuilderMap().containsKey(key);
    }
    /**
     * Use {@link #getFilesMap()} instead.
     */
    @Override
    @Deprecated
    public java.util.Map<java.lang.String, ProjectAnalysisFileResult> getFiles() {
      return getFilesMap();
    }
    /**
     * <code>map&lt;string, .sonarjs.analyzeproject.v1.ProjectAnalysisFileResult&gt; files = 1;</code>
     */
    @Override
    public java.util.Map<java.lang.String, ProjectAnalysisFileResult> getFilesMap() {
      // Returns an unmodifiable view in which any nested builders have been built into messages.
      return internalGetFiles().getImmutableMap();
    }
    /**
     * <code>map&lt;string, .sonarjs.analyzeproject.v1.ProjectAnalysisFileResult&gt; files = 1;</code>
     */
    @Override
    public ProjectAnalysisFileResult getFilesOrDefault(
        java.lang.String key,
        ProjectAnalysisFileResult defaultValue) {
      if (key == null) { throw new NullPointerException("map key"); }
      // Lookup goes through the mutable accessor, so even this read marks files as touched; a
      // value stored as a builder is built before returning.
      java.util.Map<java.lang.String, ProjectAnalysisFileResultOrBuilder> map = internalGetMutableFiles().ensureBuilderMap();
      return map.containsKey(key) ? filesConverter.build(map.get(key)) : defaultValue;
    }
    /**
     * <code>map&lt;string, .sonarjs.analyzeproject.v1.ProjectAnalysisFileResult&gt; files = 1;</code>
     */
    @Override
    public ProjectAnalysisFileResult getFilesOrThrow(
        java.lang.String key) {
      if (key == null) { throw new NullPointerException("map key"); }
      // Absent keys throw IllegalArgumentException with no message, as in the message class.
      java.util.Map<java.lang.String, ProjectAnalysisFileResultOrBuilder> map = internalGetMutableFiles().ensureBuilderMap();
      if (!map.containsKey(key)) {
        throw new IllegalArgumentException();
      }
      return filesConverter.build(map.get(key));
    }
    public Builder clearFiles() {
      bitField0_ = (bitField0_ & ~0x00000001);
      // Removes every entry; the builder keeps its map field for later puts.
      internalGetMutableFiles().clear();
      return this;
    }
    /**
     * <code>map&lt;string, .sonarjs.analyzeproject.v1.ProjectAnalysisFileResult&gt; files = 1;</code>
     */
    public Builder removeFiles(
        java.lang.String key) {
      if (key == null) { throw new NullPointerException("map key"); }
      // Removing a key that is not present leaves the map as it was.
      internalGetMutableFiles().ensureBuilderMap()
          .remove(key);
      return this;
    }
    /**
     * Use alternate mutation accessors instead.
     */
    @Deprecated
    public java.util.Map<java.lang.String, ProjectAnalysisFileResult>
        getMutableFiles() {
      // Returns the message-valued map itself, so callers can edit entries directly; any nested
      // builders are first converted to messages.
      bitField0_ |= 0x00000001;
      return internalGetMutableFiles().ensureMessageMap();
    }
    /**
     * <code>map&lt;string, .sonarjs.analyzeproject.v1.ProjectAnalysisFileResult&gt; files = 1;</code>
     */
    public Builder putFiles(
        java.lang.String key,
        ProjectAnalysisFileResult value) {
      if (key == null) { throw new NullPointerException("map key"); }
      // Null values are rejected as well as null keys, so the map never holds null.
      if (value == null) { throw new NullPointerException("map value"); }
      internalGetMutableFiles().ensureBuilderMap()
          .put(key, value);
      bitField0_ |= 0x00000001;
      return this;
    }
    /**
     * <code>map&lt;string, .sonarjs.analyzeproject.v1.ProjectAnalysisFileResult&gt; files = 1;</code>
     */
    public Builder putAllFiles(
        java.util.Map<java.lang.String, ProjectAnalysisFileResult> values) {
      // Every entry is checked before any is inserted, so a single null key or value leaves the
      // builder unchanged.
      for (java.util.Map.Entry<java.lang.String, ProjectAnalysisFileResult> e : values.entrySet()) {
        if (e.getKey() == null || e.getValue() == null) {
          throw new NullPointerException();
        }
      }
      internalGetMutableFiles().ensureBuilderMap()
          .putAll(values);
      bitField0_ |= 0x00000001;
      return this;
    }
    /**
     * <code>map&lt;string, .sonarjs.analyzeproject.v1.ProjectAnalysisFileResult&gt; files = 1;</code>
     */
    public ProjectAnalysisFileResult.Builder putFilesBuilderIfAbsent(
        java.lang.String key) {
      // Returns the builder stored under key, creating an empty one if absent; edits made to it
      // show up in the next build.
      java.util.Map<java.lang.String, ProjectAnalysisFileResultOrBuilder> builderMap = internalGetMutableFiles().ensureBuilderMap();
      ProjectAnalysisFileResultOrBuilder entry = builderMap.get(key);
      if (entry == null) {
        entry = ProjectAnalysisFileResult.newBuilder();
        builderMap.put(key, entry);
      }
      // A value stored as a message is swapped for its builder so the returned object is the one
      // kept in the map.
      if (entry instanceof ProjectAnalysisFileResult) {
        entry = ((ProjectAnalysisFileResult) entry).toBuilder();
        builderMap.put(key, entry);
      }
      return (ProjectAnalysisFileResult.Builder) entry;
    }

    /**
     * Holds meta only while metaBuilder_ is null; once the nested field builder exists it owns the
     * value and this is set to null.
     */
    private ProjectAnalysisMeta meta_;
    private com.google.protobuf.SingleFieldBuilder<
        ProjectAnalysisMeta, ProjectAnalysisMeta.Builder, ProjectAnalysisMetaOrBuilder> metaBuilder_;
    /**
     * <code>.sonarjs.analyzeproject.v1.ProjectAnalysisMeta meta = 2;</code>
     * @return Whether the meta field is set.
     */
    @Override
    public boolean hasMeta() {
      // Builder mask 0x2 for meta, unlike mask 0x1 used by the built message.
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>.sonarjs.analyzeproject.v1.ProjectAnalysisMeta meta = 2;</code>
     * @return The meta.
     */
    @Override
    public ProjectAnalysisMeta getMeta() {
      // Reads from the nested builder when one exists, otherwise from meta_ or the default
      // instance, never returning null.
      if (metaBuilder_ == null) {
        return meta_ == null ? ProjectAnalysisMeta.getDefaultInstance() : meta_;
      } else {
        return metaBuilder_.getMessage();
      }
    }
    /**
     * <code>.sonarjs.analyzeproject.v1.ProjectAnalysisMeta meta = 2;</code>
     */
    public Builder setMeta(ProjectAnalysisMeta value) {
      if (metaBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        // Replaces any previous meta outright; use mergeMeta to combine fields.
        meta_ = value;
      } else {
        metaBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>.sonarjs.analyzeproject.v1.ProjectAnalysisMeta meta = 2;</code>
     */
    public Builder setMeta(
        ProjectAnalysisMeta.Builder builderForValue) {
      if (metaBuilder_ == null) {
        // The given builder is built now, so later changes to it do not affect this field.
        meta_ = builderForValue.build();
      } else {
        metaBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>.sonarjs.analyzeproject.v1.ProjectAnalysisMeta meta = 2;</code>
     */
    public Builder mergeMeta(ProjectAnalysisMeta value) {
      if (metaBuilder_ == null) {
        // If a non-default meta is already set, value is merged into it field by field through the
        // nested builder; otherwise value simply becomes meta. For example, with nothing set,
        // meta_ becomes value and the bit is set below.
        if (((bitField0_ & 0x00000002) != 0) &&
          meta_ != null &&
          meta_ != ProjectAnalysisMeta.getDefaultInstance()) {
          getMetaBuilder().mergeFrom(value);
        } else {
          meta_ = value;
        }
      } else {
        metaBuilder_.mergeFrom(value);
      }
      // In the merge-through-builder path meta_ is null afterwards, but getMetaBuilder has already
      // set the bit, so the field stays marked as set.
      if (meta_ != null) {
        bitField0_ |= 0x00000002;
        onChanged();
      }
      return this;
    }
    /**
     * <code>.sonarjs.analyzeproject.v1.ProjectAnalysisMeta meta = 2;</code>
     */
    public Builder clearMeta() {
      // Clears the bit and both storage forms; the nested builder is disposed so it stops
      // notifying this builder.
      bitField0_ = (bitField0_ & ~0x00000002);
      meta_ = null;
      if (metaBuilder_ != null) {
        metaBuilder_.dispose();
        metaBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>.sonarjs.analyzeproject.v1.ProjectAnalysisMeta meta = 2;</code>
     */
    public ProjectAnalysisMeta.Builder getMetaBuilder() {
      // Marks meta as set even if the caller never edits the returned builder, so the built
      // message will report hasMeta true.
      bitField0_ |= 0x00000002;
      onChanged();
      return internalGetMetaFieldBuilder().getBuilder();
    }
    /**
     * <code>.sonarjs.analyzeproject.v1.ProjectAnalysisMeta meta = 2;</code>
     */
    @Override
    public ProjectAnalysisMetaOrBuilder getMetaOrBuilder() {
      // Returns the live nested builder when one exists, so reads see edits not yet built.
      if (metaBuilder_ != null) {
        return metaBuilder_.getMessageOrBuilder();
      } else {
        return meta_ == null ?
            ProjectAnalysisMeta.getDefaultInstance() : meta_;
      }
    }
    /**
     * <code>.sonarjs.analyzeproject.v1.ProjectAnalysisMeta meta = 2;</code>
     */
    private com.google.protobuf.SingleFieldBuilder<
        ProjectAnalysisMeta, ProjectAnalysisMeta.Builder, ProjectAnalysisMetaOrBuilder>
        internalGetMetaFieldBuilder() {
      if (metaBuilder_ == null) {
        // The nested builder starts from the current meta, reports changes to this builder and
        // inherits its clean state; meta_ is then nulled so only one place holds the value.
        metaBuilder_ = new com.google.protobuf.SingleFieldBuilder<
            ProjectAnalysisMeta, ProjectAnalysisMeta.Builder, ProjectAnalysisMetaOrBuilder>(
                getMeta(),
                getParentForChildren(),
                isClean());
        meta_ = null;
      }
      return metaBuilder_;
    }

    // @@protoc_insertion_point(builder_scope:sonarjs.analyzeproject.v1.AnalyzeProjectUnaryResponse)
  }

  // @@protoc_insertion_point(class_scope:sonarjs.analyzeproject.v1.AnalyzeProjectUnaryResponse)
  private static final AnalyzeProjectUnaryResponse DEFAULT_INSTANCE;
  static {
    // Shared empty instance used by getDefaultInstance, newBuilder and the equality shortcut in
    // mergeFrom.
    DEFAULT_INSTANCE = new AnalyzeProjectUnaryResponse();
  }

  public static AnalyzeProjectUnaryResponse getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Parses by filling a fresh Builder, so parsing and builder merging share one code path.
   */
  private static final Parser<AnalyzeProjectUnaryResponse>
      PARSER = new AbstractParser<AnalyzeProjectUnaryResponse>() {
    @Override
    public AnalyzeProjectUnaryResponse parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each parse uses a new builder, so no state carries over between calls.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // Whatever was read before the failure is attached to the exception as a partly built
        // message.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        // Missing-field errors are converted into InvalidProtocolBufferException so callers deal
        // with one exception type.
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        // Plain I/O errors are wrapped as well, again carrying the partly read message.
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // Returns without an initialization check; this message has no required fields.
      return builder.buildPartial();
    }
  };

  /**
   * Same parser instance as getParserForType, for callers that only have the class.
   */
  public static Parser<AnalyzeProjectUnaryResponse> parser() {
    return PARSER;
  }

  @Override
  public Parser<AnalyzeProjectUnaryResponse> getParserForType() {
    return PARSER;
  }

  @Override
  public AnalyzeProjectUnaryResponse getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
