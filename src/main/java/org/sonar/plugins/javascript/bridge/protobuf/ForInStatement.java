/*
 * Holds one message of the protobuf type estree.ForInStatement, which has three optional Node
 * children (left, right and body) under field numbers 1, 2 and 3, together with a mutable Builder
 * that assembles it. Whether each child is present is tracked by one bit in bitField0_, and
 * getters fall back to Node's default instance, so reads never return null. The Builder keeps each
 * value either as a plain Node reference or in a nested field builder created on first need, and
 * buildPartial copies only the flagged fields into a new message. Parsing goes through the shared
 * PARSER, which runs Builder.mergeFrom over the wire tags. writeTo and getSerializedSize walk the
 * same set fields in field-number order and then the unknown fields, and the message caches its
 * size and hash code after the first call.
 */
package org.sonar.plugins.javascript.bridge.protobuf;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.SingleFieldBuilder;
import com.google.protobuf.UninitializedMessageException;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code estree.ForInStatement}
 */
public final class ForInStatement extends GeneratedMessage
        implements
            ForInStatementOrBuilder {
    /**
     * Returns the shared instance with no field set. Getters fall back to it, newBuilder starts
     * from it, and toBuilder recognises it so that no merge is done.
     */
    public static ForInStatement getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * This single parser backs every static parseFrom and parseDelimitedFrom overload below.
     */
    public static Parser<ForInStatement> parser() {
        return PARSER;
    }

    @Override
    public Parser<ForInStatement> getParserForType() {
        return PARSER;
    }

    @Override
    public ForInStatement getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Fixed id for Java serialization of the message class.
     */
    private static final long serialVersionUID = 0L;

    // Use ForInStatement.newBuilder() to construct.
    private ForInStatement(GeneratedMessage.Builder<?> builder) {
        // Only buildPartial calls this. The superclass takes the builder's unknown fields, and the
        // known fields are copied in afterwards by buildPartial0.
        super(builder);
    }

    /**
     * Used only to create DEFAULT_INSTANCE. Every reference stays null and bitField0_ stays 0, so
     * every has method returns false.
     */
    private ForInStatement() {
    }

    /**
     * The descriptor lives in the Estree holder class, and reflection-based protobuf APIs read
     * this message's field definitions from it.
     */
    public static final Descriptors.Descriptor getDescriptor() {
        return org.sonar.plugins.javascript.bridge.protobuf.Estree.internal_static_estree_ForInStatement_descriptor;
    }

    @Override
    public Descriptors.Descriptor getDescriptorForType() {
        return org.sonar.plugins.javascript.bridge.protobuf.Estree.internal_static_estree_ForInStatement_descriptor;
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
        // Binds the descriptor's fields to this class and its Builder on first use. Reflective
        // getField and setField calls go through this table.
        return org.sonar.plugins.javascript.bridge.protobuf.Estree.internal_static_estree_ForInStatement_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        org.sonar.plugins.javascript.bridge.protobuf.ForInStatement.class, org.sonar.plugins.javascript.bridge.protobuf.ForInStatement.Builder.class);
    }

    /**
     * Presence bits: 0x1 is left, 0x2 is right and 0x4 is body. A field counts as set only when
     * its bit is on, whatever its reference holds.
     */
    private int bitField0_;
    /**
     * hashCode also mixes in this number. On the wire it combines with wire type 2 into tag 10,
     * since (1 << 3) | 2 = 10.
     */
    public static final int LEFT_FIELD_NUMBER = 1;
    /**
     * Null while left is unset. Outside this class it is read only through getters, which replace
     * null with Node's default instance.
     */
    private org.sonar.plugins.javascript.bridge.protobuf.Node left_;

    /**
     * <code>.estree.Node left = 1 [json_name = "left"];</code>
     * @return Whether the left field is set.
     */
    @Override
    public boolean hasLeft() {
        // Use this to test presence, because getLeft never returns null and cannot tell an unset
        // field from a set empty one.
        return ((bitField0_ & 0x00000001) != 0);
    }

    /**
     * <code>.estree.Node left = 1 [json_name = "left"];</code>
     * @return The left.
     */
    @Override
    public org.sonar.plugins.javascript.bridge.protobuf.Node getLeft() {
        // An unset field reads as Node.getDefaultInstance(), so chained reads such as
        // getLeft().hashCode() never throw NullPointerException.
        return left_ == null ? org.sonar.plugins.javascript.bridge.protobuf.Node.getDefaultInstance() : left_;
    }

    /**
     * <code>.estree.Node left = 1 [json_name = "left"];</code>
     */
    @Override
    public org.sonar.plugins.javascript.bridge.protobuf.NodeOrBuilder getLeftOrBuilder() {
        // On the immutable message the stored Node is its own read view, so this returns the same
        // object as getLeft.
        return left_ == null ? org.sonar.plugins.javascript.bridge.protobuf.Node.getDefaultInstance() : left_;
    }

    /**
     * Field 2 gives wire tag 18, since (2 << 3) | 2 = 18.
     */
    public static final int RIGHT_FIELD_NUMBER = 2;
    private org.sonar.plugins.javascript.bridge.protobuf.Node right_;

    /**
     * <code>.estree.Node right = 2 [json_name = "right"];</code>
     * @return Whether the right field is set.
     */
    @Override
    public boolean hasRight() {
        // Bit 0x2 of bitField0_ records whether right is present.
        return ((bitField0_ & 0x00000002) != 0);
    }

    /**
     * <code>.estree.Node right = 2 [json_name = "right"];</code>
     * @return The right.
     */
    @Override
    public org.sonar.plugins.javascript.bridge.protobuf.Node getRight() {
        // Like getLeft, this returns the default Node instead of null when right is unset.
        return right_ == null ? org.sonar.plugins.javascript.bridge.protobuf.Node.getDefaultInstance() : right_;
    }

    /**
     * <code>.estree.Node right = 2 [json_name = "right"];</code>
     */
    @Override
    public org.sonar.plugins.javascript.bridge.protobuf.NodeOrBuilder getRightOrBuilder() {
        return right_ == null ? org.sonar.plugins.javascript.bridge.protobuf.Node.getDefaultInstance() : right_;
    }

    /**
     * Field 3 gives wire tag 26, since (3 << 3) | 2 = 26.
     */
    public static final int BODY_FIELD_NUMBER = 3;
    private org.sonar.plugins.javascript.bridge.protobuf.Node body_;

    /**
     * <code>.estree.Node body = 3 [json_name = "body"];</code>
     * @return Whether the body field is set.
     */
    @Override
    public boolean hasBody() {
        // Bit 0x4 of bitField0_ records whether body is present.
        return ((bitField0_ & 0x00000004) != 0);
    }

    /**
     * <code>.estree.Node body = 3 [json_name = "body"];</code>
     * @return The body.
     */
    @Override
    public org.sonar.plugins.javascript.bridge.protobuf.Node getBody() {
        // Like getLeft, this returns the default Node instead of null when body is unset.
        return body_ == null ? org.sonar.plugins.javascript.bridge.protobuf.Node.getDefaultInstance() : body_;
    }

    /**
     * <code>.estree.Node body = 3 [json_name = "body"];</code>
     */
    @Override
    public org.sonar.plugins.javascript.bridge.protobuf.NodeOrBuilder getBodyOrBuilder() {
        return body_ == null ? org.sonar.plugins.javascript.bridge.protobuf.Node.getDefaultInstance() : body_;
    }

    /**
     * Cached result of isInitialized: -1 means not yet computed, 1 means true and 0 means false.
     */
    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1)
            return true;
        if (isInitialized == 0)
            return false;

        // The message has no checks, so the first call stores 1 and every later call returns at
        // once. Nothing shown here stores 0.
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws java.io.IOException {
        // Writes only fields whose bit is set, in field-number order, so an unset field costs no
        // bytes. A set but empty Node still writes its tag and a zero length, two bytes in all.
        if (((bitField0_ & 0x00000001) != 0)) {
            output.writeMessage(1, getLeft());
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            output.writeMessage(2, getRight());
        }
        if (((bitField0_ & 0x00000004) != 0)) {
            output.writeMessage(3, getBody());
        }
        // Unknown fields kept from parsing are written after the known ones, so a parse-and-write
        // round trip keeps data this class does not model.
        getUnknownFields().writeTo(output);
    }

    /**
     * Sums the set fields. computeMessageSize counts the tag, the length prefix and the nested
     * bytes, so a set left holding an empty Node adds 1 + 1 + 0 = 2.
     */
    private int computeSerializedSize_0() {
        int memoizedSize_0 = 0;
        if (((bitField0_ & 0x00000001) != 0)) {
            memoizedSize_0 += CodedOutputStream.computeMessageSize(1, getLeft());
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            memoizedSize_0 += CodedOutputStream.computeMessageSize(2, getRight());
        }
        if (((bitField0_ & 0x00000004) != 0)) {
            memoizedSize_0 += CodedOutputStream.computeMessageSize(3, getBody());
        }
        return memoizedSize_0;
    }

    @Override
    public int getSerializedSize() {
        // -1 marks a size not yet computed. The message is immutable, so the cached value stays
        // valid for its lifetime.
        int size = memoizedSize;
        if (size != -1)
            return size;

        size = 0;
        size += computeSerializedSize_0();
        // Unknown fields must be counted because writeTo emits them. Without them the size would
        // not match the bytes written.
        size += getUnknownFields().getSerializedSize();
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        // Identity shortcut; it also covers comparing the default instance with itself.
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof org.sonar.plugins.javascript.bridge.protobuf.ForInStatement)) {
            // Objects of any other class go to the superclass comparison instead of returning
            // false here.
            return super.equals(obj);
        }
        org.sonar.plugins.javascript.bridge.protobuf.ForInStatement other = (org.sonar.plugins.javascript.bridge.protobuf.ForInStatement) obj;

        // Presence is compared before values. A message whose left is set to the default Node
        // therefore differs from one with left unset, even though both getLeft calls return the
        // same object.
        if (hasLeft() != other.hasLeft())
            return false;
        if (hasLeft()) {
            if (!getLeft()
                    .equals(other.getLeft()))
                return false;
        }
        if (hasRight() != other.hasRight())
            return false;
        if (hasRight()) {
            if (!getRight()
                    .equals(other.getRight()))
                return false;
        }
        if (hasBody() != other.hasBody())
            return false;
        if (hasBody()) {
            if (!getBody()
                    .equals(other.getBody()))
                return false;
        }
        // Unknown fields take part, so two messages with equal known fields but different unparsed
        // data are not equal.
        if (!getUnknownFields().equals(other.getUnknownFields()))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // 0 means not yet computed. A message whose real hash is 0 recomputes it on each call and
        // still gets the same value.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Starts at 41 and folds in the descriptor with factor 19. Each set field then adds
        // 37*hash + field number and 53*hash + value hash, and unknown fields fold in with 29.
        // With only left set the steps are h = 779 + d, then 37h + 1, then 53·that + hash(left),
        // then 29·that + unknown hash. Unset fields are skipped, matching equals.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        if (hasLeft()) {
            hash = (37 * hash) + LEFT_FIELD_NUMBER;
            hash = (53 * hash) + getLeft()
                    .hashCode();
        }
        if (hasRight()) {
            hash = (37 * hash) + RIGHT_FIELD_NUMBER;
            hash = (53 * hash) + getRight()
                    .hashCode();
        }
        if (hasBody()) {
            hash = (37 * hash) + BODY_FIELD_NUMBER;
            hash = (53 * hash) + getBody()
                    .hashCode();
        }
        hash = (29 * hash) + getUnknownFields().hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    public static org.sonar.plugins.javascript.bridge.protobuf.ForInStatement parseFrom(
            ByteBuffer data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        // The in-memory overloads (ByteBuffer, ByteString, byte[]) report malformed or truncated
        // data as InvalidProtocolBufferException.
        return PARSER.parseFrom(data);
    }

    public static org.sonar.plugins.javascript.bridge.protobuf.ForInStatement parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static org.sonar.plugins.javascript.bridge.protobuf.ForInStatement parseFrom(
            ByteString data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static org.sonar.plugins.javascript.bridge.protobuf.ForInStatement parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static org.sonar.plugins.javascript.bridge.protobuf.ForInStatement parseFrom(
            byte[] data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static org.sonar.plugins.javascript.bridge.protobuf.ForInStatement parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static org.sonar.plugins.javascript.bridge.protobuf.ForInStatement parseFrom(
            InputStream input)
            throws java.io.IOException {
        // The stream overloads use parseWithIOException, so a failing read surfaces as a plain
        // IOException rather than a parse error.
        return GeneratedMessage
                .parseWithIOException(PARSER, input);
    }

    public static org.sonar.plugins.javascript.bridge.protobuf.ForInStatement parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessage
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static org.sonar.plugins.javascript.bridge.protobuf.ForInStatement parseDelimitedFrom(
            InputStream input)
            throws java.io.IOException {
        // Reads a varint length prefix and then exactly that many bytes, so several messages can
        // be read back to back from one stream. Protobuf returns null when the stream is already
        // at its end.
        return GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
    }

    public static org.sonar.plugins.javascript.bridge.protobuf.ForInStatement parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static org.sonar.plugins.javascript.bridge.protobuf.ForInStatement parseFrom(
            CodedInputStream input)
            throws java.io.IOException {
        // Reads from a CodedInputStream the caller has already created and positioned.
        return GeneratedMessage
                .parseWithIOException(PARSER, input);
    }

    public static org.sonar.plugins.javascript.bridge.protobuf.ForInStatement parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return GeneratedMessage
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
        // Returns a fresh empty Builder, not a copy of this message.
        return newBuilder();
    }

    public static Builder newBuilder() {
        // Goes through toBuilder on the default instance, which yields an empty Builder without
        // merging.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(final org.sonar.plugins.javascript.bridge.protobuf.ForInStatement prototype) {
        // Starts empty and merges every set field and the unknown fields of prototype.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public Builder toBuilder() {
        // The default instance has nothing to copy, so the merge is skipped. Otherwise this
        // message's set fields are merged into the new Builder.
        return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(AbstractMessage.BuilderParent parent) {
        // Used when this message is edited inside another message's builder, which receives change
        // notifications through parent.
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * Protobuf type {@code estree.ForInStatement}
     */
    public static final class Builder
            extends GeneratedMessage.Builder<Builder>
            implements
                org.sonar.plugins.javascript.bridge.protobuf.ForInStatementOrBuilder {
        /**
         * Same descriptor as the message class, so reflection on a Builder sees the same fields.
         */
        public static final Descriptors.Descriptor getDescriptor() {
            return org.sonar.plugins.javascript.bridge.protobuf.Estree.internal_static_estree_ForInStatement_descriptor;
        }

        @Override
        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return org.sonar.plugins.javascript.bridge.protobuf.Estree.internal_static_estree_ForInStatement_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            org.sonar.plugins.javascript.bridge.protobuf.ForInStatement.class, org.sonar.plugins.javascript.bridge.protobuf.ForInStatement.Builder.class);
        }

        // Construct using
        // org.sonar.plugins.javascript.bridge.protobuf.ForInStatement.newBuilder()
        private Builder() {
            // Private so that callers obtain builders only through newBuilder or toBuilder.
            maybeForceBuilderInitialization();
        }

        private Builder(AbstractMessage.BuilderParent parent) {
            // A builder made with a parent notifies it through onChanged whenever a field changes.
            super(parent);
            maybeForceBuilderInitialization();
        }

        private void maybeForceBuilderInitialization() {
            // alwaysUseFieldBuilders is a static switch inherited from GeneratedMessage. When it
            // is on, all three nested field builders are created up front, so values live only in
            // them and the plain references stay null.
            if (org.sonar.plugins.javascript.bridge.protobuf.ForInStatement.alwaysUseFieldBuilders) {
                internalGetLeftFieldBuilder();
                internalGetRightFieldBuilder();
                internalGetBodyFieldBuilder();
            }
        }

        @Override
        public Builder clear() {
            // Disposing each nested builder detaches it, so later edits through a builder obtained
            // earlier from getLeftBuilder no longer reach this Builder.
            super.clear();
            bitField0_ = 0;
            left_ = null;
            if (leftBuilder_ != null) {
                leftBuilder_.dispose();
                leftBuilder_ = null;
            }
            right_ = null;
            if (rightBuilder_ != null) {
                rightBuilder_.dispose();
                rightBuilder_ = null;
            }
            body_ = null;
            if (bodyBuilder_ != null) {
                bodyBuilder_.dispose();
                bodyBuilder_ = null;
            }
            return this;
        }

        @Override
        public Descriptors.Descriptor getDescriptorForType() {
            return org.sonar.plugins.javascript.bridge.protobuf.Estree.internal_static_estree_ForInStatement_descriptor;
        }

        @Override
        public org.sonar.plugins.javascript.bridge.protobuf.ForInStatement getDefaultInstanceForType() {
            return org.sonar.plugins.javascript.bridge.protobuf.ForInStatement.getDefaultInstance();
        }

        @Override
        public org.sonar.plugins.javascript.bridge.protobuf.ForInStatement build() {
            // Unlike buildPartial, build runs the message's initialization check before returning
            // the result.
            org.sonar.plugins.javascript.bridge.protobuf.ForInStatement result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public org.sonar.plugins.javascript.bridge.protobuf.ForInStatement buildPartial() {
            // With no bits set the copy step is skipped, and the new message keeps every field
            // unset.
            org.sonar.plugins.javascript.bridge.protobuf.ForInStatement result = new org.sonar.plugins.javascript.bridge.protobuf.ForInStatement(this);
            if (bitField0_ != 0) {
                buildPartial0(result);
            }
            // onBuilt marks this builder clean, so the next change once again notifies a parent
            // builder.
            onBuilt();
            return result;
        }

        private void buildPartial0(org.sonar.plugins.javascript.bridge.protobuf.ForInStatement result) {
            // Copies each flagged field. A field held in a nested builder is built now, and the
            // message stores that finished Node.
            int from_bitField0_ = bitField0_;
            int to_bitField0_ = 0;
            if (((from_bitField0_ & 0x00000001) != 0)) {
                result.left_ = leftBuilder_ == null
                        ? left_
                        : leftBuilder_.build();
                to_bitField0_ |= 0x00000001;
            }
            if (((from_bitField0_ & 0x00000002) != 0)) {
                result.right_ = rightBuilder_ == null
                        ? right_
                        : rightBuilder_.build();
                to_bitField0_ |= 0x00000002;
            }
            if (((from_bitField0_ & 0x00000004) != 0)) {
                result.body_ = bodyBuilder_ == null
                        ? body_
                        : bodyBuilder_.build();
                to_bitField0_ |= 0x00000004;
            }
            // OR keeps any bits already on the result. A freshly constructed message starts at 0,
            // so this equals plain assignment there.
            result.bitField0_ |= to_bitField0_;
        }

        @Override
        public Builder mergeFrom(Message other) {
            // Another ForInStatement takes the typed merge below. Any other Message goes through
            // the superclass's reflective merge.
            if (other instanceof org.sonar.plugins.javascript.bridge.protobuf.ForInStatement) {
                return mergeFrom((org.sonar.plugins.javascript.bridge.protobuf.ForInStatement) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(org.sonar.plugins.javascript.bridge.protobuf.ForInStatement other) {
            // Merging the default instance changes nothing, so the method returns at once without
            // calling onChanged.
            if (other == org.sonar.plugins.javascript.bridge.protobuf.ForInStatement.getDefaultInstance())
                return this;
            // Only fields set on other are merged, and fields set here but unset there are kept.
            // If this has left=A and other has only body=B, the result has left=A and body=B.
            if (other.hasLeft()) {
                mergeLeft(other.getLeft());
            }
            if (other.hasRight()) {
                mergeRight(other.getRight());
            }
            if (other.hasBody()) {
                mergeBody(other.getBody());
            }
            // Unknown fields from other are added to this builder's own, not substituted for them.
            this.mergeUnknownFields(other.getUnknownFields());
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // The Builder has no initialization checks either, so it reports true in every state.
            return true;
        }

        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            // A null registry is rejected before any bytes are consumed.
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            try {
                boolean done = false;
                while (!done) {
                    // Each tag is (field number << 3) | wire type, and nested messages use wire
                    // type 2, so fields 1, 2 and 3 read as 10, 18 and 26. readTag returns 0 at the
                    // end of input, which stops the loop.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 10: {
                            // readMessage merges into the nested builder, so a repeated field 1
                            // merges its occurrences instead of the last replacing the earlier
                            // ones. The bit is set only after the read returns normally.
                            input.readMessage(
                                    internalGetLeftFieldBuilder().getBuilder(), extensionRegistry);
                            bitField0_ |= 0x00000001;
                            break;
                        } // case 10
                        case 18: {
                            input.readMessage(
                                    internalGetRightFieldBuilder().getBuilder(), extensionRegistry);
                            bitField0_ |= 0x00000002;
                            break;
                        } // case 18
                        case 26: {
                            input.readMessage(
                                    internalGetBodyFieldBuilder().getBuilder(), extensionRegistry);
                            bitField0_ |= 0x00000004;
                            break;
                        } // case 26
                        default: {
                            // Any other tag is kept as an unknown field. parseUnknownField returns
                            // false only for an end-group tag, which ends this message.
                            if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                done = true; // was an endgroup tag
                            }
                            break;
                        } // default:
                    } // switch (tag)
                } // while (!done)
            } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                // If the parse error wraps an IOException from the stream, that IOException is
                // thrown instead.
                throw e.unwrapIOException();
            } finally {
                // Runs even when parsing fails, so a parent builder still learns that this builder
                // was partly changed.
                onChanged();
            } // finally
            return this;
        }

        /**
         * Uses the same bit layout as the message's bitField0_, and buildPartial0 copies it over.
         */
        private int bitField0_;

        /**
         * At most one of left_ and leftBuilder_ holds the value. Once leftBuilder_ exists, left_
         * is null and every read and write goes through the nested builder.
         */
        private org.sonar.plugins.javascript.bridge.protobuf.Node left_;
        private SingleFieldBuilder<org.sonar.plugins.javascript.bridge.protobuf.Node, org.sonar.plugins.javascript.bridge.protobuf.Node.Builder, org.sonar.plugins.javascript.bridge.protobuf.NodeOrBuilder> leftBuilder_;

        /**
         * <code>.estree.Node left = 1 [json_name = "left"];</code>
         * @return Whether the left field is set.
         */
        public boolean hasLeft() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <code>.estree.Node left = 1 [json_name = "left"];</code>
         * @return The left.
         */
        public org.sonar.plugins.javascript.bridge.protobuf.Node getLeft() {
            // With no nested builder, left_ is read with the default fallback. Otherwise the
            // nested builder returns its current message.
            if (leftBuilder_ == null) {
                return left_ == null
                        ? org.sonar.plugins.javascript.bridge.protobuf.Node.getDefaultInstance()
                        : left_;
            } else {
                return leftBuilder_.getMessage();
            }
        }

        /**
         * <code>.estree.Node left = 1 [json_name = "left"];</code>
         */
        public Builder setLeft(org.sonar.plugins.javascript.bridge.protobuf.Node value) {
            // A null value is rejected when it would be stored directly.
            if (leftBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                left_ = value;
            } else {
                leftBuilder_.setMessage(value);
            }
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }

        /**
         * <code>.estree.Node left = 1 [json_name = "left"];</code>
         */
        public Builder setLeft(org.sonar.plugins.javascript.bridge.protobuf.Node.Builder builderForValue) {
            if (leftBuilder_ == null) {
                // builderForValue is built right away, so later changes to it do not reach this
                // field.
                left_ = builderForValue.build();
            } else {
                leftBuilder_.setMessage(builderForValue.build());
            }
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }

        /**
         * <code>.estree.Node left = 1 [json_name = "left"];</code>
         */
        public Builder mergeLeft(org.sonar.plugins.javascript.bridge.protobuf.Node value) {
            if (leftBuilder_ == null) {
                // Merges field by field only into a real existing value. When left is set and is
                // not the default instance, getLeftBuilder moves it into a nested builder and
                // merges value there; otherwise value simply replaces left_.
                if (((bitField0_ & 0x00000001) != 0)
                        && left_ != null
                        && left_ != org.sonar.plugins.javascript.bridge.protobuf.Node
                                .getDefaultInstance()) {
                    getLeftBuilder().mergeFrom(value);
                } else {
                    left_ = value;
                }
            } else {
                leftBuilder_.mergeFrom(value);
            }
            // Sets the bit when the result ended up in left_. The getLeftBuilder branch has
            // already set it.
            if (left_ != null) {
                bitField0_ |= 0x00000001;
                onChanged();
            }
            return this;
        }

        /**
         * <code>.estree.Node left = 1 [json_name = "left"];</code>
         */
        public Builder clearLeft() {
            // Drops the bit, the reference and the nested builder. A Node.Builder obtained earlier
            // from getLeftBuilder is detached.
            bitField0_ = (bitField0_ & ~0x00000001);
            left_ = null;
            if (leftBuilder_ != null) {
                leftBuilder_.dispose();
                leftBuilder_ = null;
            }
            onChanged();
            return this;
        }

        /**
         * <code>.estree.Node left = 1 [json_name = "left"];</code>
         */
        public org.sonar.plugins.javascript.bridge.protobuf.Node.Builder getLeftBuilder() {
            // Handing out a mutable builder marks left as set even if the caller never edits it,
            // so an unset field becomes a set empty Node.
            bitField0_ |= 0x00000001;
            onChanged();
            return internalGetLeftFieldBuilder().getBuilder();
        }

        /**
         * <code>.estree.Node left = 1 [json_name = "left"];</code>
         */
        public org.sonar.plugins.javascript.bridge.protobuf.NodeOrBuilder getLeftOrBuilder() {
            if (leftBuilder_ != null) {
                // While a nested builder exists, this returns its live view, which reflects edits
                // made after the call.
                return leftBuilder_.getMessageOrBuilder();
            } else {
                return left_ == null
                        ? org.sonar.plugins.javascript.bridge.protobuf.Node.getDefaultInstance()
                        : left_;
            }
        }

        /**
         * <code>.estree.Node left = 1 [json_name = "left"];</code>
         */
        private SingleFieldBuilder<org.sonar.plugins.javascript.bridge.protobuf.Node, org.sonar.plugins.javascript.bridge.protobuf.Node.Builder, org.sonar.plugins.javascript.bridge.protobuf.NodeOrBuilder> internalGetLeftFieldBuilder() {
            if (leftBuilder_ == null) {
                // Seeds the nested builder with the current value, or the default if unset.
                // getParentForChildren links its edits back to this Builder, and left_ is then
                // nulled so the nested builder is the only holder.
                leftBuilder_ = new SingleFieldBuilder<org.sonar.plugins.javascript.bridge.protobuf.Node, org.sonar.plugins.javascript.bridge.protobuf.Node.Builder, org.sonar.plugins.javascript.bridge.protobuf.NodeOrBuilder>(
                        getLeft(),
                        getParentForChildren(),
                        isClean());
                left_ = null;
            }
            return leftBuilder_;
        }

        /**
         * right_ and rightBuilder_ follow the same one-holder rule as left, with presence bit 0x2
         * and wire tag 18.
         */
        private org.sonar.plugins.javascript.bridge.protobuf.Node right_;
        private SingleFieldBuilder<org.sonar.plugins.javascript.bridge.protobuf.Node, org.sonar.plugins.javascript.bridge.protobuf.Node.Builder, org.sonar.plugins.javascript.bridge.protobuf.NodeOrBuilder> rightBuilder_;

        /**
         * <code>.estree.Node right = 2 [json_name = "right"];</code>
         * @return Whether the right field is set.
         */
        public boolean hasRight() {
            return ((bitField0_ & 0x00000002) != 0);
        }

        /**
         * <code>.estree.Node right = 2 [json_name = "right"];</code>
         * @return The right.
         */
        public org.sonar.plugins.javascript.bridge.protobuf.Node getRight() {
            if (rightBuilder_ == null) {
                return right_ == null
                        ? org.sonar.plugins.javascript.bridge.protobuf.Node.getDefaultInstance()
                        : right_;
            } else {
                return rightBuilder_.getMessage();
            }
        }

        /**
         * <code>.estree.Node right = 2 [json_name = "right"];</code>
         */
        public Builder setRight(org.sonar.plugins.javascript.bridge.protobuf.Node value) {
            if (rightBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                right_ = value;
            } else {
                rightBuilder_.setMessage(value);
            }
            bitField0_ |= 0x00000002;
            onChanged();
            return this;
        }

        /**
         * <code>.estree.Node right = 2 [json_name = "right"];</code>
         */
        public Builder setRight(org.sonar.plugins.javascript.bridge.protobuf.Node.Builder builderForValue) {
            if (rightBuilder_ == null) {
                right_ = builderForValue.build();
            } else {
                rightBuilder_.setMessage(builderForValue.build());
            }
            bitField0_ |= 0x00000002;
            onChanged();
            return this;
        }

        /**
         * <code>.estree.Node right = 2 [json_name = "right"];</code>
         */
        public Builder mergeRight(org.sonar.plugins.javascript.bridge.protobuf.Node value) {
            if (rightBuilder_ == null) {
                // Merges into an existing non-default right through a nested builder; otherwise
                // value replaces right_.
                if (((bitField0_ & 0x00000002) != 0)
                        && right_ != null
                        && right_ != org.sonar.plugins.javascript.bridge.protobuf.Node
                                .getDefaultInstance()) {
                    getRightBuilder().mergeFrom(value);
                } else {
                    right_ = value;
                }
            } else {
                rightBuilder_.mergeFrom(value);
            }
            if (right_ != null) {
                bitField0_ |= 0x00000002;
                onChanged();
            }
            return this;
        }

        /**
         * <code>.estree.Node right = 2 [json_name = "right"];</code>
         */
        public Builder clearRight() {
            bitField0_ = (bitField0_ & ~0x00000002);
            right_ = null;
            if (rightBuilder_ != null) {
                rightBuilder_.dispose();
                rightBuilder_ = null;
            }
            onChanged();
            return this;
        }

        /**
         * <code>.estree.Node right = 2 [json_name = "right"];</code>
         */
        public org.sonar.plugins.javascript.bridge.protobuf.Node.Builder getRightBuilder() {
            // Like getLeftBuilder, this marks right as set before handing out its mutable builder.
            bitField0_ |= 0x00000002;
            onChanged();
            return internalGetRightFieldBuilder().getBuilder();
        }

        /**
         * <code>.estree.Node right = 2 [json_name = "right"];</code>
         */
        public org.sonar.plugins.javascript.bridge.protobuf.NodeOrBuilder getRightOrBuilder() {
            if (rightBuilder_ != null) {
                return rightBuilder_.getMessageOrBuilder();
            } else {
                return right_ == null
                        ? org.sonar.plugins.javascript.bridge.protobuf.Node.getDefaultInstance()
                        : right_;
            }
        }

        /**
         * <code>.estree.Node right = 2 [json_name = "right"];</code>
         */
        private SingleFieldBuilder<org.sonar.plugins.javascript.bridge.protobuf.Node, org.sonar.plugins.javascript.bridge.protobuf.Node.Builder, org.sonar.plugins.javascript.bridge.protobuf.NodeOrBuilder> internalGetRightFieldBuilder() {
            if (rightBuilder_ == null) {
                // After this, right_ is null and the value lives only in rightBuilder_.
                rightBuilder_ = new SingleFieldBuilder<org.sonar.plugins.javascript.bridge.protobuf.Node, org.sonar.plugins.javascript.bridge.protobuf.Node.Builder, org.sonar.plugins.javascript.bridge.protobuf.NodeOrBuilder>(
                        getRight(),
                        getParentForChildren(),
                        isClean());
                right_ = null;
            }
            return rightBuilder_;
        }

        /**
         * body_ and bodyBuilder_ follow the same one-holder rule, with presence bit 0x4 and wire
         * tag 26.
         */
        private org.sonar.plugins.javascript.bridge.protobuf.Node body_;
        private SingleFieldBuilder<org.sonar.plugins.javascript.bridge.protobuf.Node, org.sonar.plugins.javascript.bridge.protobuf.Node.Builder, org.sonar.plugins.javascript.bridge.protobuf.NodeOrBuilder> bodyBuilder_;

        /**
         * <code>.estree.Node body = 3 [json_name = "body"];</code>
         * @return Whether the body field is set.
         */
        public boolean hasBody() {
            return ((bitField0_ & 0x00000004) != 0);
        }

        /**
         * <code>.estree.Node body = 3 [json_name = "body"];</code>
         * @return The body.
         */
        public org.sonar.plugins.javascript.bridge.protobuf.Node getBody() {
            if (bodyBuilder_ == null) {
                return body_ == null
                        ? org.sonar.plugins.javascript.bridge.protobuf.Node.getDefaultInstance()
                        : body_;
            } else {
                return bodyBuilder_.getMessage();
            }
        }

        /**
         * <code>.estree.Node body = 3 [json_name = "body"];</code>
         */
        public Builder setBody(org.sonar.plugins.javascript.bridge.protobuf.Node value) {
            if (bodyBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                body_ = value;
            } else {
                bodyBuilder_.setMessage(value);
            }
            bitField0_ |= 0x00000004;
            onChanged();
            return this;
        }

        /**
         * <code>.estree.Node body = 3 [json_name = "body"];</code>
         */
        public Builder setBody(org.sonar.plugins.javascript.bridge.protobuf.Node.Builder builderForValue) {
            if (bodyBuilder_ == null) {
                body_ = builderForValue.build();
            } else {
                bodyBuilder_.setMessage(builderForValue.build());
            }
            bitField0_ |= 0x00000004;
            onChanged();
            return this;
        }

        /**
         * <code>.estree.Node body = 3 [json_name = "body"];</code>
         */
        public Builder mergeBody(org.sonar.plugins.javascript.bridge.protobuf.Node value) {
            if (bodyBuilder_ == null) {
                // Merges into an existing non-default body through a nested builder; otherwise
                // value replaces body_.
                if (((bitField0_ & 0x00000004) != 0)
                        && body_ != null
                        && body_ != org.sonar.plugins.javascript.bridge.protobuf.Node
                                .getDefaultInstance()) {
                    getBodyBuilder().mergeFrom(value);
                } else {
                    body_ = value;
                }
            } else {
                bodyBuilder_.mergeFrom(value);
            }
            if (body_ != null) {
                bitField0_ |= 0x00000004;
                onChanged();
            }
            return this;
        }

        /**
         * <code>.estree.Node body = 3 [json_name = "body"];</code>
         */
        public Builder clearBody() {
            // Clears bit 0x4 and detaches any nested body builder handed out earlier.
            bitField0_ = (bitField0_ & ~0x00000004);
            body_ = null;
            if (bodyBuilder_ != null) {
                bodyBuilder_.dispose();
                bodyBuilder_ = null;
            }
            onChanged();
            return this;
        }

        /**
         * <code>.estree.Node body = 3 [json_name = "body"];</code>
         */
        public org.sonar.plugins.javascript.bridge.protobuf.Node.Builder getBodyBuilder() {
            // Marks body as set even if the returned builder is never edited.
            bitField0_ |= 0x00000004;
            onChanged();
            return internalGetBodyFieldBuilder().getBuilder();
        }

        /**
         * <code>.estree.Node body = 3 [json_name = "body"];</code>
         */
        public org.sonar.plugins.javascript.bridge.protobuf.NodeOrBuilder getBodyOrBuilder() {
            if (bodyBuilder_ != null) {
                return bodyBuilder_.getMessageOrBuilder();
            } else {
                return body_ == null
                        ? org.sonar.plugins.javascript.bridge.protobuf.Node.getDefaultInstance()
                        : body_;
            }
        }

        /**
         * <code>.estree.Node body = 3 [json_name = "body"];</code>
         */
        private SingleFieldBuilder<org.sonar.plugins.javascript.bridge.protobuf.Node, org.sonar.plugins.javascript.bridge.protobuf.Node.Builder, org.sonar.plugins.javascript.bridge.protobuf.NodeOrBuilder> internalGetBodyFieldBuilder() {
            if (bodyBuilder_ == null) {
                // After this, body_ is null and the value lives only in bodyBuilder_.
                bodyBuilder_ = new SingleFieldBuilder<org.sonar.plugins.javascript.bridge.protobuf.Node, org.sonar.plugins.javascript.bridge.protobuf.Node.Builder, org.sonar.plugins.javascript.bridge.protobuf.NodeOrBuilder>(
                        getBody(),
                        getParentForChildren(),
                        isClean());
                body_ = null;
            }
            return bodyBuilder_;
        }
    }

    /**
     * Shared empty message returned by getDefaultInstance and used as the unset fallback.
     */
    private static final org.sonar.plugins.javascript.bridge.protobuf.ForInStatement DEFAULT_INSTANCE;
    static {
        // Checks the protobuf runtime against the version this class declares and throws if they
        // are incompatible. It runs before the default instance is created.
        RuntimeVersion.validateProtobufGencodeVersion(RuntimeVersion.RuntimeDomain.PUBLIC, 4, 36, 2, "",
                "ForInStatement");
        DEFAULT_INSTANCE = new org.sonar.plugins.javascript.bridge.protobuf.ForInStatement();
    }

    /**
     * Every parseFrom overload ends in parsePartialFrom here.
     */
    private static final Parser<ForInStatement> PARSER = new AbstractParser<ForInStatement>() {
        @Override
        public ForInStatement parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Each parse starts from a fresh empty builder, so no state leaks between calls.
            Builder builder = newBuilder();
            try {
                builder.mergeFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // On malformed input the exception carries whatever was parsed so far, which
                // callers can read with getUnfinishedMessage.
                throw e.setUnfinishedMessage(builder.buildPartial());
            } catch (UninitializedMessageException e) {
                throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
            } catch (java.io.IOException e) {
                // A plain IOException is wrapped, so this method surfaces failures only as
                // InvalidProtocolBufferException.
                throw new InvalidProtocolBufferException(e).setUnfinishedMessage(builder.buildPartial());
            }
            // buildPartial skips the initialization check. The AbstractParser entry points apply
            // that check themselves after this returns.
            return builder.buildPartial();
        }
    };

}
