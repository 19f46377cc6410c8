package org.sonar.plugins.javascript.analyzeproject.grpc;

import com.google.protobuf.AbstractMessage;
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
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Objects;

/**
 * Protobuf type {@code sonarjs.analyzeproject.v1.Metrics}
 */
public final class Metrics extends
        GeneratedMessage implements
        // @@protoc_insertion_point(message_implements:sonarjs.analyzeproject.v1.Metrics)
        MetricsOrBuilder {
    private static final long serialVersionUID = 0L;

    static {
        RuntimeVersion.validateProtobufGencodeVersion(
                RuntimeVersion.RuntimeDomain.PUBLIC,
                /* major= */ 4,
                /* minor= */ 36,
                /* patch= */ 2,
                /* suffix= */ "",
                "Metrics");
    }

    // Use Metrics.newBuilder() to construct.
    private Metrics(GeneratedMessage.Builder<?> builder) {
        super(builder);
    }

    private Metrics() {
        ncloc_ = emptyIntList();
        commentLines_ = emptyIntList();
        nosonarLines_ = emptyIntList();
        executableLines_ = emptyIntList();
    }

    public static final Descriptors.Descriptor
    getDescriptor() {
        return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_Metrics_descriptor;
    }

    @Override
    public Descriptors.Descriptor
    getDescriptorForType() {
        return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_Metrics_descriptor;
    }

    @Override
    protected GeneratedMessage.FieldAccessorTable
    internalGetFieldAccessorTable() {
        return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_Metrics_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        Metrics.class, Builder.class);
    }

    public static final int NCLOC_FIELD_NUMBER = 1;
    @SuppressWarnings("serial")
    private Internal.IntList ncloc_ =
            emptyIntList();

    /**
     * <pre>
     * Line of code locations
     * </pre>
     * <p>
     * <code>repeated int32 ncloc = 1;</code>
     *
     * @return A list containing the ncloc.
     */
    @Override
    public List<Integer>
    getNclocList() {
        return ncloc_;
    }

    /**
     * <pre>
     * Line of code locations
     * </pre>
     * <p>
     * <code>repeated int32 ncloc = 1;</code>
     *
     * @return The count of ncloc.
     */
    @Override
    public int getNclocCount() {
        return ncloc_.size();
    }

    /**
     * <pre>
     * Line of code locations
     * </pre>
     * <p>
     * <code>repeated int32 ncloc = 1;</code>
     *
     * @param index The index of the element to return.
     * @return The ncloc at the given index.
     */
    @Override
    public int getNcloc(int index) {
        return ncloc_.getInt(index);
    }

    private int nclocMemoizedSerializedSize = -1;

    public static final int COMMENT_LINES_FIELD_NUMBER = 2;
    @SuppressWarnings("serial")
    private Internal.IntList commentLines_ =
            emptyIntList();

    /**
     * <pre>
     * Comment line locations
     * </pre>
     * <p>
     * <code>repeated int32 comment_lines = 2;</code>
     *
     * @return A list containing the commentLines.
     */
    @Override
    public List<Integer>
    getCommentLinesList() {
        return commentLines_;
    }

    /**
     * <pre>
     * Comment line locations
     * </pre>
     * <p>
     * <code>repeated int32 comment_lines = 2;</code>
     *
     * @return The count of commentLines.
     */
    @Override
    public int getCommentLinesCount() {
        return commentLines_.size();
    }

    /**
     * <pre>
     * Comment line locations
     * </pre>
     * <p>
     * <code>repeated int32 comment_lines = 2;</code>
     *
     * @param index The index of the element to return.
     * @return The commentLines at the given index.
     */
    @Override
    public int getCommentLines(int index) {
        return commentLines_.getInt(index);
    }

    private int commentLinesMemoizedSerializedSize = -1;

    public static final int NOSONAR_LINES_FIELD_NUMBER = 3;
    @SuppressWarnings("serial")
    private Internal.IntList nosonarLines_ =
            emptyIntList();

    /**
     * <pre>
     * Nosonar line locations
     * </pre>
     * <p>
     * <code>repeated int32 nosonar_lines = 3;</code>
     *
     * @return A list containing the nosonarLines.
     */
    @Override
    public List<Integer>
    getNosonarLinesList() {
        return nosonarLines_;
    }

    /**
     * <pre>
     * Nosonar line locations
     * </pre>
     * <p>
     * <code>repeated int32 nosonar_lines = 3;</code>
     *
     * @return The count of nosonarLines.
     */
    @Override
    public int getNosonarLinesCount() {
        return nosonarLines_.size();
    }

    /**
     * <pre>
     * Nosonar line locations
     * </pre>
     * <p>
     * <code>repeated int32 nosonar_lines = 3;</code>
     *
     * @param index The index of the element to return.
     * @return The nosonarLines at the given index.
     */
    @Override
    public int getNosonarLines(int index) {
        return nosonarLines_.getInt(index);
    }

    private int nosonarLinesMemoizedSerializedSize = -1;

    public static final int EXECUTABLE_LINES_FIELD_NUMBER = 4;
    @SuppressWarnings("serial")
    private Internal.IntList executableLines_ =
            emptyIntList();

    /**
     * <pre>
     * Executable line locations
     * </pre>
     * <p>
     * <code>repeated int32 executable_lines = 4;</code>
     *
     * @return A list containing the executableLines.
     */
    @Override
    public List<Integer>
    getExecutableLinesList() {
        return executableLines_;
    }

    /**
     * <pre>
     * Executable line locations
     * </pre>
     * <p>
     * <code>repeated int32 executable_lines = 4;</code>
     *
     * @return The count of executableLines.
     */
    @Override
    public int getExecutableLinesCount() {
        return executableLines_.size();
    }

    /**
     * <pre>
     * Executable line locations
     * </pre>
     * <p>
     * <code>repeated int32 executable_lines = 4;</code>
     *
     * @param index The index of the element to return.
     * @return The executableLines at the given index.
     */
    @Override
    public int getExecutableLines(int index) {
        return executableLines_.getInt(index);
    }

    private int executableLinesMemoizedSerializedSize = -1;

    public static final int FUNCTIONS_FIELD_NUMBER = 5;
    private int functions_ = 0;

    /**
     * <pre>
     * Number of functions
     * </pre>
     * <p>
     * <code>int32 functions = 5;</code>
     *
     * @return The functions.
     */
    @Override
    public int getFunctions() {
        return functions_;
    }

    public static final int STATEMENTS_FIELD_NUMBER = 6;
    private int statements_ = 0;

    /**
     * <pre>
     * Number of statements
     * </pre>
     * <p>
     * <code>int32 statements = 6;</code>
     *
     * @return The statements.
     */
    @Override
    public int getStatements() {
        return statements_;
    }

    public static final int CLASSES_FIELD_NUMBER = 7;
    private int classes_ = 0;

    /**
     * <pre>
     * Number of classes
     * </pre>
     * <p>
     * <code>int32 classes = 7;</code>
     *
     * @return The classes.
     */
    @Override
    public int getClasses() {
        return classes_;
    }

    public static final int COMPLEXITY_FIELD_NUMBER = 8;
    private int complexity_ = 0;

    /**
     * <pre>
     * Cyclomatic complexity
     * </pre>
     * <p>
     * <code>int32 complexity = 8;</code>
     *
     * @return The complexity.
     */
    @Override
    public int getComplexity() {
        return complexity_;
    }

    public static final int COGNITIVE_COMPLEXITY_FIELD_NUMBER = 9;
    private int cognitiveComplexity_ = 0;

    /**
     * <pre>
     * Cognitive complexity
     * </pre>
     * <p>
     * <code>int32 cognitive_complexity = 9;</code>
     *
     * @return The cognitiveComplexity.
     */
    @Override
    public int getCognitiveComplexity() {
        return cognitiveComplexity_;
    }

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
        // Computing the size first fills the four per-list memoized data sizes that the packed
        // length prefixes below write, so removing this call would emit stale or -1 lengths and
        // corrupt the output.
        getSerializedSize();
        if (getNclocList().size() > 0) {
            // Tag 10 is field 1 with wire type 2, since (1 << 3) | 2 = 10; a non-empty repeated
            // field is written packed as one tag, one byte length, then the bare varints.
            output.writeUInt32NoTag(10);
            output.writeUInt32NoTag(nclocMemoizedSerializedSize);
        }
        // With an empty list this loop writes nothing, which matches the missing tag and length
        // above, so an empty list takes no bytes at all.
        for (int i = 0; i < ncloc_.size(); i++) {
            output.writeInt32NoTag(ncloc_.getInt(i));
        }
        if (getCommentLinesList().size() > 0) {
            // Tag 18 is field 2 with wire type 2, since (2 << 3) | 2 = 18.
            output.writeUInt32NoTag(18);
            output.writeUInt32NoTag(commentLinesMemoizedSerializedSize);
        }
        for (int i = 0; i < commentLines_.size(); i++) {
            output.writeInt32NoTag(commentLines_.getInt(i));
        }
        if (getNosonarLinesList().size() > 0) {
            // Tag 26 is field 3 with wire type 2, since (3 << 3) | 2 = 26.
            output.writeUInt32NoTag(26);
            output.writeUInt32NoTag(nosonarLinesMemoizedSerializedSize);
        }
        for (int i = 0; i < nosonarLines_.size(); i++) {
            output.writeInt32NoTag(nosonarLines_.getInt(i));
        }
        if (getExecutableLinesList().size() > 0) {
            // Tag 34 is field 4 with wire type 2, since (4 << 3) | 2 = 34.
            output.writeUInt32NoTag(34);
            output.writeUInt32NoTag(executableLinesMemoizedSerializedSize);
        }
        for (int i = 0; i < executableLines_.size(); i++) {
            output.writeInt32NoTag(executableLines_.getInt(i));
        }
        // A scalar field equal to zero is left out, so a reader cannot tell an explicit zero from
        // an absent field; both come back as 0.
        if (functions_ != 0) {
            output.writeInt32(5, functions_);
        }
        if (statements_ != 0) {
            output.writeInt32(6, statements_);
        }
        if (classes_ != 0) {
            output.writeInt32(7, classes_);
        }
        if (complexity_ != 0) {
            output.writeInt32(8, complexity_);
        }
        if (cognitiveComplexity_ != 0) {
            output.writeInt32(9, cognitiveComplexity_);
        }
        // Unknown fields kept from parsing are written last, so data from fields this class does
        // not know passes through a parse and rewrite without loss.
        getUnknownFields().writeTo(output);
    }

    @SuppressWarnings("NarrowCalculation")
    private int computeSerializedSize_0() {
        int size = 0;

        {
            int dataSize = 0;
            for (int i = 0; i < ncloc_.size(); i++) {
                // A negative int32 is encoded as a ten byte varint, so a value like -1 takes 10
                // bytes while 1 takes 1 byte.
                dataSize += CodedOutputStream
                        .computeInt32SizeNoTag(ncloc_.getInt(i));
            }
            size += dataSize;
            // A non-empty packed list costs 1 tag byte plus a varint length plus the data. For
            // example, ncloc [1, 2, 300] gives data 1 + 1 + 2 = 4 bytes and 1 + 1 + 4 = 6 bytes in
            // total.
            if (!getNclocList().isEmpty()) {
                size += 1;
                size += CodedOutputStream
                        .computeInt32SizeNoTag(dataSize);
            }
            // This stores only the payload size, without tag or length bytes, because writeTo
            // writes it as the length prefix.
            nclocMemoizedSerializedSize = dataSize;
        }
        {
            int dataSize = 0;
            for (int i = 0; i < commentLines_.size(); i++) {
                dataSize += CodedOutputStream
                        .computeInt32SizeNoTag(commentLines_.getInt(i));
            }
            size += dataSize;
            if (!getCommentLinesList().isEmpty()) {
                size += 1;
                size += CodedOutputStream
                        .computeInt32SizeNoTag(dataSize);
            }
            commentLinesMemoizedSerializedSize = dataSize;
        }
        {
            int dataSize = 0;
            for (int i = 0; i < nosonarLines_.size(); i++) {
                dataSize += CodedOutputStream
                        .computeInt32SizeNoTag(nosonarLines_.getInt(i));
            }
            size += dataSize;
            if (!getNosonarLinesList().isEmpty()) {
                size += 1;
                size += CodedOutputStream
                        .computeInt32SizeNoTag(dataSize);
            }
            nosonarLinesMemoizedSerializedSize = dataSize;
        }
        {
            int dataSize = 0;
            for (int i = 0; i < executableLines_.size(); i++) {
                dataSize += CodedOutputStream
                        .computeInt32SizeNoTag(executableLines_.getInt(i));
            }
            size += dataSize;
            if (!getExecutableLinesList().isEmpty()) {
                size += 1;
                size += CodedOutputStream
                        .computeInt32SizeNoTag(dataSize);
            }
            executableLinesMemoizedSerializedSize = dataSize;
        }
        // This follows the same zero-means-absent rule as writeTo; computeInt32Size includes the
        // tag byte. For example, functions = 3 costs 2 bytes.
        if (functions_ != 0) {
            size += CodedOutputStream
                    .computeInt32Size(5, functions_);
        }
        if (statements_ != 0) {
            size += CodedOutputStream
                    .computeInt32Size(6, statements_);
        }
        if (classes_ != 0) {
            size += CodedOutputStream
                    .computeInt32Size(7, classes_);
        }
        if (complexity_ != 0) {
            size += CodedOutputStream
                    .computeInt32Size(8, complexity_);
        }
        if (cognitiveComplexity_ != 0) {
            size += CodedOutputStream
                    .computeInt32Size(9, cognitiveComplexity_);
        }
        return size;
    }

    @Override
    public int getSerializedSize() {
        int size = memoizedSize;
        // -1 means not yet computed; any other value, including 0 for an empty message, is
        // returned as is.
        if (size != -1) return size;
        size = 0;
        size += computeSerializedSize_0();
        // Unknown fields count toward the size because writeTo writes them as well.
        size += getUnknownFields().getSerializedSize();
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // A non-Metrics argument falls back to the generic message comparison instead of returning
        // false directly.
        if (!(obj instanceof Metrics other)) {
            return super.equals(obj);
        }

        // Lists are compared element by element in order, so the same line numbers in a different
        // order make the messages unequal.
        if (!getNclocList()
                .equals(other.getNclocList())) return false;
        if (!getCommentLinesList()
                .equals(other.getCommentLinesList())) return false;
        if (!getNosonarLinesList()
                .equals(other.getNosonarLinesList())) return false;
        if (!getExecutableLinesList()
                .equals(other.getExecutableLinesList())) return false;
        if (getFunctions()
                != other.getFunctions()) return false;
        if (getStatements()
                != other.getStatements()) return false;
        if (getClasses()
                != other.getClasses()) return false;
        if (getComplexity()
                != other.getComplexity()) return false;
        if (getCognitiveComplexity()
                != other.getCognitiveComplexity()) return false;
        // Unknown fields take part in equality, so two messages with the same known fields but
        // different preserved unknown data are not equal.
        return getUnknownFields().equals(other.getUnknownFields());
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    public int hashCode() {
        // 0 marks an uncomputed hash; a message whose hash really comes out as 0 is simply
        // recomputed on each call, which gives the same result.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        // Mixing in the descriptor keeps messages of different types with the same field values
        // from hashing alike.
        hash = (19 * hash) + getDescriptor().hashCode();
        // An empty list adds nothing to the hash, which matches equals treating two empty lists as
        // equal.
        if (getNclocCount() > 0) {
            hash = (37 * hash) + NCLOC_FIELD_NUMBER;
            hash = (53 * hash) + getNclocList().hashCode();
        }
        if (getCommentLinesCount() > 0) {
            hash = (37 * hash) + COMMENT_LINES_FIELD_NUMBER;
            hash = (53 * hash) + getCommentLinesList().hashCode();
        }
        if (getNosonarLinesCount() > 0) {
            hash = (37 * hash) + NOSONAR_LINES_FIELD_NUMBER;
            hash = (53 * hash) + getNosonarLinesList().hashCode();
        }
        if (getExecutableLinesCount() > 0) {
            hash = (37 * hash) + EXECUTABLE_LINES_FIELD_NUMBER;
            hash = (53 * hash) + getExecutableLinesList().hashCode();
        }
        // The scalar fields are always mixed in, even when zero, so the field-number steps still
        // shift the hash for an all-zero message.
        hash = (37 * hash) + FUNCTIONS_FIELD_NUMBER;
        hash = (53 * hash) + getFunctions();
        hash = (37 * hash) + STATEMENTS_FIELD_NUMBER;
        hash = (53 * hash) + getStatements();
        hash = (37 * hash) + CLASSES_FIELD_NUMBER;
        hash = (53 * hash) + getClasses();
        hash = (37 * hash) + COMPLEXITY_FIELD_NUMBER;
        hash = (53 * hash) + getComplexity();
        hash = (37 * hash) + COGNITIVE_COMPLEXITY_FIELD_NUMBER;
        hash = (53 * hash) + getCognitiveComplexity();
        // Unknown fields are hashed so that hashCode agrees with equals, which compares them too.
        hash = (29 * hash) + getUnknownFields().hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    public static Metrics parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static Metrics parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static Metrics parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static Metrics parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static Metrics parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static Metrics parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static Metrics parseFrom(InputStream input)
            throws IOException {
        // The InputStream variants turn stream failures into IOException instead of wrapping them
        // as InvalidProtocolBufferException.
        return GeneratedMessage.parseWithIOException(PARSER, input);
    }

    @SuppressWarnings("unused")
    public static Metrics parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @SuppressWarnings("unused")
    public static Metrics parseDelimitedFrom(InputStream input)
            throws IOException {
        // The delimited form reads a varint length prefix first, so several messages can be read
        // one after another from the same stream.
        return GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
    }

    @SuppressWarnings("unused")
    public static Metrics parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    @SuppressWarnings("unused")
    public static Metrics parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessage.parseWithIOException(PARSER, input);
    }

    @SuppressWarnings("unused")
    public static Metrics parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
        return newBuilder();
    }

    public static Builder newBuilder() {
        // This starts from the shared empty default, so a new builder holds no values.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(Metrics prototype) {
        // The prototype's set fields are merged onto an empty builder: lists are appended and
        // nonzero scalars overwrite.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public Builder toBuilder() {
        // The default instance has nothing to copy, so it gets a bare builder and the merge is
        // skipped.
        return this == DEFAULT_INSTANCE
                ? new Builder()
                : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            AbstractMessage.BuilderParent parent) {
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * Protobuf type {@code sonarjs.analyzeproject.v1.Metrics}
     */
    public static final class Builder extends
            GeneratedMessage.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:sonarjs.analyzeproject.v1.Metrics)
            MetricsOrBuilder {
        /**
         * Each bit marks a builder field that buildPartial0 must copy into the result: 0x1 to 0x8
         * are the four lists in field order and 0x10 to 0x100 are functions through cognitive
         * complexity.
         */
        private int bitField0_;

        public static final Descriptors.Descriptor
        getDescriptor() {
            return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_Metrics_descriptor;
        }

        @Override
        protected GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
            return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_Metrics_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            Metrics.class, Metrics.Builder.class);
        }

        // Construct using Metrics.newBuilder()
        private Builder() {

        }

        private Builder(
                AbstractMessage.BuilderParent parent) {
            super(parent);
        }

        @Override
        public Builder clear() {
            super.clear();
            // Resetting the bits together with the values keeps buildPartial from copying fields
            // that were cleared.
            bitField0_ = 0;
            ncloc_ = emptyIntList();
            commentLines_ = emptyIntList();
            nosonarLines_ = emptyIntList();
            executableLines_ = emptyIntList();
            functions_ = 0;
            statements_ = 0;
            classes_ = 0;
            complexity_ = 0;
            cognitiveComplexity_ = 0;
            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_Metrics_descriptor;
        }

        @Override
        public Metrics getDefaultInstanceForType() {
            return Metrics.getDefaultInstance();
        }

        @Override
        public Metrics build() {
            Metrics result = buildPartial();
            // This message has no required fields, so isInitialized is always true and this check
            // never throws; it stays to keep the build contract.
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public Metrics buildPartial() {
            Metrics result = new Metrics(this);
            // With no bit set, the result keeps the empty lists and zero scalars from the private
            // constructor.
            if (bitField0_ != 0) {
                buildPartial0(result);
            }
            onBuilt();
            return result;
        }

        private void buildPartial0(Metrics result) {
            int from_bitField0_ = bitField0_;
            if (((from_bitField0_ & 0x00000001) != 0)) {
                // The list is frozen before it is handed over, so the built message and this
                // builder share one array that neither can change; the builder copies it again on
                // its next edit through ensure...IsMutable.
                ncloc_.makeImmutable();
                result.ncloc_ = ncloc_;
            }
            if (((from_bitField0_ & 0x00000002) != 0)) {
                commentLines_.makeImmutable();
                result.commentLines_ = commentLines_;
            }
            if (((from_bitField0_ & 0x00000004) != 0)) {
                nosonarLines_.makeImmutable();
                result.nosonarLines_ = nosonarLines_;
            }
            if (((from_bitField0_ & 0x00000008) != 0)) {
                executableLines_.makeImmutable();
                result.executableLines_ = executableLines_;
            }
            if (((from_bitField0_ & 0x00000010) != 0)) {
                result.functions_ = functions_;
            }
            if (((from_bitField0_ & 0x00000020) != 0)) {
                result.statements_ = statements_;
            }
            if (((from_bitField0_ & 0x00000040) != 0)) {
                result.classes_ = classes_;
            }
            if (((from_bitField0_ & 0x00000080) != 0)) {
                result.complexity_ = complexity_;
            }
            if (((from_bitField0_ & 0x00000100) != 0)) {
                result.cognitiveComplexity_ = cognitiveComplexity_;
            }
        }

        @Override
        public Builder mergeFrom(Message other) {
            if (other instanceof Metrics) {
                return mergeFrom((Metrics) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(Metrics other) {
            // Merging the shared default adds nothing, so this returns early without calling
            // onChanged.
            if (other == Metrics.getDefaultInstance()) return this;
            // An empty list in the source adds nothing and leaves this list and its bit untouched.
            if (!other.ncloc_.isEmpty()) {
                if (ncloc_.isEmpty()) {
                    // When this side is empty the source list is shared instead of copied, after
                    // being frozen, so the source message cannot change through this builder.
                    ncloc_ = other.ncloc_;
                    ncloc_.makeImmutable();
                    bitField0_ |= 0x00000001;
                } else {
                    // When both sides have elements, this side is made mutable first and the
                    // source values are appended after its own, so duplicates are kept.
                    ensureNclocIsMutable();
                    ncloc_.addAll(other.ncloc_);
                }
                onChanged();
            }
            if (!other.commentLines_.isEmpty()) {
                if (commentLines_.isEmpty()) {
                    commentLines_ = other.commentLines_;
                    commentLines_.makeImmutable();
                    bitField0_ |= 0x00000002;
                } else {
                    ensureCommentLinesIsMutable();
                    commentLines_.addAll(other.commentLines_);
                }
                onChanged();
            }
            if (!other.nosonarLines_.isEmpty()) {
                if (nosonarLines_.isEmpty()) {
                    nosonarLines_ = other.nosonarLines_;
                    nosonarLines_.makeImmutable();
                    bitField0_ |= 0x00000004;
                } else {
                    ensureNosonarLinesIsMutable();
                    nosonarLines_.addAll(other.nosonarLines_);
                }
                onChanged();
            }
            if (!other.executableLines_.isEmpty()) {
                if (executableLines_.isEmpty()) {
                    executableLines_ = other.executableLines_;
                    executableLines_.makeImmutable();
                    bitField0_ |= 0x00000008;
                } else {
                    ensureExecutableLinesIsMutable();
                    executableLines_.addAll(other.executableLines_);
                }
                onChanged();
            }
            // A scalar is overwritten only when the source value is nonzero, so merging cannot
            // reset a field to 0; use the clear method for that.
            if (other.getFunctions() != 0) {
                setFunctions(other.getFunctions());
            }
            if (other.getStatements() != 0) {
                setStatements(other.getStatements());
            }
            if (other.getClasses() != 0) {
                setClasses(other.getClasses());
            }
            if (other.getComplexity() != 0) {
                setComplexity(other.getComplexity());
            }
            if (other.getCognitiveComplexity() != 0) {
                setCognitiveComplexity(other.getCognitiveComplexity());
            }
            mergeUnknownFields(other.getUnknownFields());
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            return true;
        }

        @SuppressWarnings("TypeParameterUnusedInFormals")
        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            // A null registry fails here at the start instead of part way through the parse.
            Objects.requireNonNull(extensionRegistry);

            boolean done = false;
            try {
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // Tag 8 is field 1 unpacked, since (1 << 3) | 0 = 8. Parsing accepts both
                        // this form and the packed form on tag 10, because either may appear on
                        // the wire.
                        case 8: {
                            int v = input.readInt32();
                            ensureNclocIsMutable();
                            ncloc_.addInt(v);
                            break;
                        } // case 8
                        case 10: {
                            // The packed length is taken as a byte limit so that the inner loop
                            // reads exactly the varints of this field and no more.
                            int length = input.readRawVarint32();
                            int limit = input.pushLimit(length);
                            ensureNclocIsMutable();
                            // The loop ends when the limit is reached, so a zero-length packed
                            // field adds no elements.
                            while (input.getBytesUntilLimit() > 0) {
                                // Values are appended, so several packed or unpacked chunks of the
                                // same field combine in the order they arrive.
                                ncloc_.addInt(input.readInt32());
                            }
                            // Popping the limit puts back the enclosing bound, so reading
                            // continues at the next field.
                            input.popLimit(limit);
                            break;
                        } // case 10
                        // Tag 16 is field 2 unpacked, since (2 << 3) | 0 = 16.
                        case 16: {
                            int v = input.readInt32();
                            ensureCommentLinesIsMutable();
                            commentLines_.addInt(v);
                            break;
                        } // case 16
                        case 18: {
                            int length = input.readRawVarint32();
                            int limit = input.pushLimit(length);
                            ensureCommentLinesIsMutable();
                            while (input.getBytesUntilLimit() > 0) {
                                commentLines_.addInt(input.readInt32());
                            }
                            input.popLimit(limit);
                            break;
                        } // case 18
                        // Tag 24 is field 3 unpacked, since (3 << 3) | 0 = 24.
                        case 24: {
                            int v = input.readInt32();
                            ensureNosonarLinesIsMutable();
                            nosonarLines_.addInt(v);
                            break;
                        } // case 24
                        case 26: {
                            int length = input.readRawVarint32();
                            int limit = input.pushLimit(length);
                            ensureNosonarLinesIsMutable();
                            while (input.getBytesUntilLimit() > 0) {
                                nosonarLines_.addInt(input.readInt32());
                            }
                            input.popLimit(limit);
                            break;
                        } // case 26
                        // Tag 32 is field 4 unpacked, since (4 << 3) | 0 = 32.
                        case 32: {
                            int v = input.readInt32();
                            ensureExecutableLinesIsMutable();
                            executableLines_.addInt(v);
                            break;
                        } // case 32
                        case 34: {
                            int length = input.readRawVarint32();
                            int limit = input.pushLimit(length);
                            ensureExecutableLinesIsMutable();
                            while (input.getBytesUntilLimit() > 0) {
                                executableLines_.addInt(input.readInt32());
                            }
                            input.popLimit(limit);
                            break;
                        } // case 34
                        // Tag 40 is field 5 as a varint, since (5 << 3) | 0 = 40. A repeated
                        // scalar tag overwrites the earlier value, so the last one wins.
                        case 40: {
                            // The bit is set even when the value read is 0, so buildPartial copies
                            // an explicit zero.
                            functions_ = input.readInt32();
                            bitField0_ |= 0x00000010;
                            break;
                        } // case 40
                        case 48: {
                            statements_ = input.readInt32();
                            bitField0_ |= 0x00000020;
                            break;
                        } // case 48
                        case 56: {
                            classes_ = input.readInt32();
                            bitField0_ |= 0x00000040;
                            break;
                        } // case 56
                        case 64: {
                            complexity_ = input.readInt32();
                            bitField0_ |= 0x00000080;
                            break;
                        } // case 64
                        case 72: {
                            cognitiveComplexity_ = input.readInt32();
                            bitField0_ |= 0x00000100;
                            break;
                        } // case 72
                        default: {
                            // Unrecognised tags are kept as unknown fields; a false return means
                            // an end-group tag, which ends this message.
                            if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                done = true; // was an endgroup tag
                            }
                            break;
                        } // default:
                    } // switch (tag)
                } // while (!done)
            } catch (InvalidProtocolBufferException e) {
                // IOExceptions wrapped during parsing are rethrown as they were, so callers see
                // the original I/O failure.
                throw e.unwrapIOException();
            } finally {
                // onChanged runs even after a failure, so a parent builder still learns about the
                // fields read before the error.
                onChanged();
            } // finally
            return this;
        }

        private Internal.IntList ncloc_ = emptyIntList();

        private void ensureNclocIsMutable() {
            // The list may be frozen because it is shared with a built message or a merge source;
            // it is copied only then, so an edit never reaches a shared list.
            if (!ncloc_.isModifiable()) {
                ncloc_ = makeMutableCopy(ncloc_);
            }
            // Setting the bit here makes any caller that mutates through this method get the list
            // copied into the next built message.
            bitField0_ |= 0x00000001;
        }

        /**
         * <pre>
         * Line of code locations
         * </pre>
         * <p>
         * <code>repeated int32 ncloc = 1;</code>
         *
         * @return A list containing the ncloc.
         */
        @Override
        public List<Integer>
        getNclocList() {
            // The list handed out is frozen, so a caller cannot change builder state behind it;
            // the next edit makes a fresh copy.
            ncloc_.makeImmutable();
            return ncloc_;
        }

        /**
         * <pre>
         * Line of code locations
         * </pre>
         * <p>
         * <code>repeated int32 ncloc = 1;</code>
         *
         * @return The count of ncloc.
         */
        @Override
        public int getNclocCount() {
            return ncloc_.size();
        }

        /**
         * <pre>
         * Line of code locations
         * </pre>
         * <p>
         * <code>repeated int32 ncloc = 1;</code>
         *
         * @param index The index of the element to return.
         * @return The ncloc at the given index.
         */
        @Override
        public int getNcloc(int index) {
            return ncloc_.getInt(index);
        }

        /**
         * <pre>
         * Line of code locations
         * </pre>
         * <p>
         * <code>repeated int32 ncloc = 1;</code>
         *
         * @param index The index to set the value at.
         * @param value The ncloc to set.
         * @return This builder for chaining.
         */
        public Builder setNcloc(
                int index, int value) {

            ensureNclocIsMutable();
            // setInt throws for an index outside the current size, so set cannot grow the list;
            // use add for that.
            ncloc_.setInt(index, value);
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Line of code locations
         * </pre>
         * <p>
         * <code>repeated int32 ncloc = 1;</code>
         *
         * @param value The ncloc to add.
         * @return This builder for chaining.
         */
        public Builder addNcloc(int value) {

            ensureNclocIsMutable();
            ncloc_.addInt(value);
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Line of code locations
         * </pre>
         * <p>
         * <code>repeated int32 ncloc = 1;</code>
         *
         * @param values The ncloc to add.
         * @return This builder for chaining.
         */
        public Builder addAllNcloc(
                Iterable<? extends Integer> values) {
            ensureNclocIsMutable();
            // The values are appended after the existing elements; a null element in values makes
            // the call fail.
            addAll(
                    values, ncloc_);
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Line of code locations
         * </pre>
         * <p>
         * <code>repeated int32 ncloc = 1;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearNcloc() {
            ncloc_ = emptyIntList();
            // Clearing the bit means buildPartial leaves the result's empty list in place instead
            // of copying this one.
            bitField0_ = (bitField0_ & ~0x00000001);
            onChanged();
            return this;
        }

        private Internal.IntList commentLines_ = emptyIntList();

        private void ensureCommentLinesIsMutable() {
            if (!commentLines_.isModifiable()) {
                commentLines_ = makeMutableCopy(commentLines_);
            }
            bitField0_ |= 0x00000002;
        }

        /**
         * <pre>
         * Comment line locations
         * </pre>
         * <p>
         * <code>repeated int32 comment_lines = 2;</code>
         *
         * @return A list containing the commentLines.
         */
        @Override
        public List<Integer>
        getCommentLinesList() {
            commentLines_.makeImmutable();
            return commentLines_;
        }

        /**
         * <pre>
         * Comment line locations
         * </pre>
         * <p>
         * <code>repeated int32 comment_lines = 2;</code>
         *
         * @return The count of commentLines.
         */
        @Override
        public int getCommentLinesCount() {
            return commentLines_.size();
        }

        /**
         * <pre>
         * Comment line locations
         * </pre>
         * <p>
         * <code>repeated int32 comment_lines = 2;</code>
         *
         * @param index The index of the element to return.
         * @return The commentLines at the given index.
         */
        @Override
        public int getCommentLines(int index) {
            return commentLines_.getInt(index);
        }

        /**
         * <pre>
         * Comment line locations
         * </pre>
         * <p>
         * <code>repeated int32 comment_lines = 2;</code>
         *
         * @param index The index to set the value at.
         * @param value The commentLines to set.
         * @return This builder for chaining.
         */
        public Builder setCommentLines(
                int index, int value) {

            ensureCommentLinesIsMutable();
            commentLines_.setInt(index, value);
            bitField0_ |= 0x00000002;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Comment line locations
         * </pre>
         * <p>
         * <code>repeated int32 comment_lines = 2;</code>
         *
         * @param value The commentLines to add.
         * @return This builder for chaining.
         */
        public Builder addCommentLines(int value) {

            ensureCommentLinesIsMutable();
            commentLines_.addInt(value);
            bitField0_ |= 0x00000002;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Comment line locations
         * </pre>
         * <p>
         * <code>repeated int32 comment_lines = 2;</code>
         *
         * @param values The commentLines to add.
         * @return This builder for chaining.
         */
        public Builder addAllCommentLines(
                Iterable<? extends Integer> values) {
            ensureCommentLinesIsMutable();
            addAll(
                    values, commentLines_);
            bitField0_ |= 0x00000002;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Comment line locations
         * </pre>
         * <p>
         * <code>repeated int32 comment_lines = 2;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearCommentLines() {
            commentLines_ = emptyIntList();
            bitField0_ = (bitField0_ & ~0x00000002);
            onChanged();
            return this;
        }

        private Internal.IntList nosonarLines_ = emptyIntList();

        private void ensureNosonarLinesIsMutable() {
            if (!nosonarLines_.isModifiable()) {
                nosonarLines_ = makeMutableCopy(nosonarLines_);
            }
            bitField0_ |= 0x00000004;
        }

        /**
         * <pre>
         * Nosonar line locations
         * </pre>
         * <p>
         * <code>repeated int32 nosonar_lines = 3;</code>
         *
         * @return A list containing the nosonarLines.
         */
        @Override
        public List<Integer>
        getNosonarLinesList() {
            nosonarLines_.makeImmutable();
            return nosonarLines_;
        }

        /**
         * <pre>
         * Nosonar line locations
         * </pre>
         * <p>
         * <code>repeated int32 nosonar_lines = 3;</code>
         *
         * @return The count of nosonarLines.
         */
        @Override
        public int getNosonarLinesCount() {
            return nosonarLines_.size();
        }

        /**
         * <pre>
         * Nosonar line locations
         * </pre>
         * <p>
         * <code>repeated int32 nosonar_lines = 3;</code>
         *
         * @param index The index of the element to return.
         * @return The nosonarLines at the given index.
         */
        @Override
        public int getNosonarLines(int index) {
            return nosonarLines_.getInt(index);
        }

        /**
         * <pre>
         * Nosonar line locations
         * </pre>
         * <p>
         * <code>repeated int32 nosonar_lines = 3;</code>
         *
         * @param index The index to set the value at.
         * @param value The nosonarLines to set.
         * @return This builder for chaining.
         */
        public Builder setNosonarLines(
                int index, int value) {

            ensureNosonarLinesIsMutable();
            nosonarLines_.setInt(index, value);
            bitField0_ |= 0x00000004;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Nosonar line locations
         * </pre>
         * <p>
         * <code>repeated int32 nosonar_lines = 3;</code>
         *
         * @param value The nosonarLines to add.
         * @return This builder for chaining.
         */
        public Builder addNosonarLines(int value) {

            ensureNosonarLinesIsMutable();
            nosonarLines_.addInt(value);
            bitField0_ |= 0x00000004;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Nosonar line locations
         * </pre>
         * <p>
         * <code>repeated int32 nosonar_lines = 3;</code>
         *
         * @param values The nosonarLines to add.
         * @return This builder for chaining.
         */
        public Builder addAllNosonarLines(
                Iterable<? extends Integer> values) {
            ensureNosonarLinesIsMutable();
            addAll(
                    values, nosonarLines_);
            bitField0_ |= 0x00000004;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Nosonar line locations
         * </pre>
         * <p>
         * <code>repeated int32 nosonar_lines = 3;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearNosonarLines() {
            nosonarLines_ = emptyIntList();
            bitField0_ = (bitField0_ & ~0x00000004);
            onChanged();
            return this;
        }

        private Internal.IntList executableLines_ = emptyIntList();

        private void ensureExecutableLinesIsMutable() {
            if (!executableLines_.isModifiable()) {
                executableLines_ = makeMutableCopy(executableLines_);
            }
            bitField0_ |= 0x00000008;
        }

        /**
         * <pre>
         * Executable line locations
         * </pre>
         * <p>
         * <code>repeated int32 executable_lines = 4;</code>
         *
         * @return A list containing the executableLines.
         */
        @Override
        public List<Integer>
        getExecutableLinesList() {
            executableLines_.makeImmutable();
            return executableLines_;
        }

        /**
         * <pre>
         * Executable line locations
         * </pre>
         * <p>
         * <code>repeated int32 executable_lines = 4;</code>
         *
         * @return The count of executableLines.
         */
        @Override
        public int getExecutableLinesCount() {
            return executableLines_.size();
        }

        /**
         * <pre>
         * Executable line locations
         * </pre>
         * <p>
         * <code>repeated int32 executable_lines = 4;</code>
         *
         * @param index The index of the element to return.
         * @return The executableLines at the given index.
         */
        @Override
        public int getExecutableLines(int index) {
            return executableLines_.getInt(index);
        }

        /**
         * <pre>
         * Executable line locations
         * </pre>
         * <p>
         * <code>repeated int32 executable_lines = 4;</code>
         *
         * @param index The index to set the value at.
         * @param value The executableLines to set.
         * @return This builder for chaining.
         */
        public Builder setExecutableLines(
                int index, int value) {

            ensureExecutableLinesIsMutable();
            executableLines_.setInt(index, value);
            bitField0_ |= 0x00000008;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Executable line locations
         * </pre>
         * <p>
         * <code>repeated int32 executable_lines = 4;</code>
         *
         * @param value The executableLines to add.
         * @return This builder for chaining.
         */
        public Builder addExecutableLines(int value) {

            ensureExecutableLinesIsMutable();
            executableLines_.addInt(value);
            bitField0_ |= 0x00000008;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Executable line locations
         * </pre>
         * <p>
         * <code>repeated int32 executable_lines = 4;</code>
         *
         * @param values The executableLines to add.
         * @return This builder for chaining.
         */
        public Builder addAllExecutableLines(
                Iterable<? extends Integer> values) {
            ensureExecutableLinesIsMutable();
            addAll(
                    values, executableLines_);
            bitField0_ |= 0x00000008;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Executable line locations
         * </pre>
         * <p>
         * <code>repeated int32 executable_lines = 4;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearExecutableLines() {
            executableLines_ = emptyIntList();
            bitField0_ = (bitField0_ & ~0x00000008);
            onChanged();
            return this;
        }

        private int functions_;

        /**
         * <pre>
         * Number of functions
         * </pre>
         * <p>
         * <code>int32 functions = 5;</code>
         *
         * @return The functions.
         */
        @Override
        public int getFunctions() {
            return functions_;
        }

        /**
         * <pre>
         * Number of functions
         * </pre>
         * <p>
         * <code>int32 functions = 5;</code>
         *
         * @param value The functions to set.
         * @return This builder for chaining.
         */
        public Builder setFunctions(int value) {

            functions_ = value;
            bitField0_ |= 0x00000010;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Number of functions
         * </pre>
         * <p>
         * <code>int32 functions = 5;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearFunctions() {
            // With the bit cleared, the built message keeps its default 0, the same value stored
            // here.
            bitField0_ = (bitField0_ & ~0x00000010);
            functions_ = 0;
            onChanged();
            return this;
        }

        private int statements_;

        /**
         * <pre>
         * Number of statements
         * </pre>
         * <p>
         * <code>int32 statements = 6;</code>
         *
         * @return The statements.
         */
        @Override
        public int getStatements() {
            return statements_;
        }

        /**
         * <pre>
         * Number of statements
         * </pre>
         * <p>
         * <code>int32 statements = 6;</code>
         *
         * @param value The statements to set.
         * @return This builder for chaining.
         */
        public Builder setStatements(int value) {

            statements_ = value;
            bitField0_ |= 0x00000020;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Number of statements
         * </pre>
         * <p>
         * <code>int32 statements = 6;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearStatements() {
            bitField0_ = (bitField0_ & ~0x00000020);
            statements_ = 0;
            onChanged();
            return this;
        }

        private int classes_;

        /**
         * <pre>
         * Number of classes
         * </pre>
         * <p>
         * <code>int32 classes = 7;</code>
         *
         * @return The classes.
         */
        @Override
        public int getClasses() {
            return classes_;
        }

        /**
         * <pre>
         * Number of classes
         * </pre>
         * <p>
         * <code>int32 classes = 7;</code>
         *
         * @param value The classes to set.
         * @return This builder for chaining.
         */
        public Builder setClasses(int value) {

            classes_ = value;
            bitField0_ |= 0x00000040;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Number of classes
         * </pre>
         * <p>
         * <code>int32 classes = 7;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearClasses() {
            bitField0_ = (bitField0_ & ~0x00000040);
            classes_ = 0;
            onChanged();
            return this;
        }

        private int complexity_;

        /**
         * <pre>
         * Cyclomatic complexity
         * </pre>
         * <p>
         * <code>int32 complexity = 8;</code>
         *
         * @return The complexity.
         */
        @Override
        public int getComplexity() {
            return complexity_;
        }

        /**
         * <pre>
         * Cyclomatic complexity
         * </pre>
         * <p>
         * <code>int32 complexity = 8;</code>
         *
         * @param value The complexity to set.
         * @return This builder for chaining.
         */
        public Builder setComplexity(int value) {

            complexity_ = value;
            bitField0_ |= 0x00000080;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Cyclomatic complexity
         * </pre>
         * <p>
         * <code>int32 complexity = 8;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearComplexity() {
            bitField0_ = (bitField0_ & ~0x00000080);
            complexity_ = 0;
            onChanged();
            return this;
        }

        private int cognitiveComplexity_;

        /**
         * <pre>
         * Cognitive complexity
         * </pre>
         * <p>
         * <code>int32 cognitive_complexity = 9;</code>
         *
         * @return The cognitiveComplexity.
         */
        @Override
        public int getCognitiveComplexity() {
            return cognitiveComplexity_;
        }

        /**
         * <pre>
         * Cognitive complexity
         * </pre>
         * <p>
         * <code>int32 cognitive_complexity = 9;</code>
         *
         * @param value The cognitiveComplexity to set.
         * @return This builder for chaining.
         */
        public Builder setCognitiveComplexity(int value) {

            cognitiveComplexity_ = value;
            bitField0_ |= 0x00000100;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * Cognitive complexity
         * </pre>
         * <p>
         * <code>int32 cognitive_complexity = 9;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearCognitiveComplexity() {
            bitField0_ = (bitField0_ & ~0x00000100);
            cognitiveComplexity_ = 0;
            onChanged();
            return this;
        }
    }

    // @@protoc_insertion_point(class_scope:sonarjs.analyzeproject.v1.Metrics)
    private static final Metrics DEFAULT_INSTANCE;

    static {
        // This is created eagerly in a static block, so getDefaultInstance and newBuilder never
        // see null.
        DEFAULT_INSTANCE = new Metrics();
    }

    public static Metrics getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static final Parser<Metrics>
            PARSER = new AbstractParser<>() {
        @Override
        public Metrics parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Parsing goes through a builder so that whatever was read before an error can be
            // attached to the exception as a partial message.
            Builder builder = newBuilder();
            try {
                builder.mergeFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // Every failure path attaches the fields read so far, so callers can look at
                // partial data through the exception.
                throw e.setUnfinishedMessage(builder.buildPartial());
            } catch (UninitializedMessageException e) {
                throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
            } catch (IOException e) {
                // Plain IOExceptions are wrapped so the Parser contract only throws
                // InvalidProtocolBufferException.
                throw new InvalidProtocolBufferException(e)
                        .setUnfinishedMessage(builder.buildPartial());
            }
            // buildPartial is used rather than build because this type has no required fields, so
            // the check could never fail.
            return builder.buildPartial();
        }
    };

    public static Parser<Metrics> parser() {
        return PARSER;
    }

    @Override
    public Parser<Metrics> getParserForType() {
        return PARSER;
    }

    @Override
    public Metrics getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }
}
