/*
 * Holds a protobuf message for a throw statement whose only field is an optional Node argument,
 * together with its mutable Builder and a shared PARSER. Incoming bytes reach the parseFrom and
 * parseDelimitedFrom overloads, which hand them to PARSER; PARSER fills a fresh Builder through
 * its stream-reading mergeFrom and returns buildPartial. Outgoing data goes through writeTo, with
 * its size cached by getSerializedSize. In both the message and the Builder, bit 0x1 of bitField0_
 * records whether argument is present, separately from whether argument_ is null.
 * Builder.buildPartial copies that bit and the value into a new message.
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

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Protobuf type {@code estree.ThrowStatement}
 */
public final class ThrowStatement extends GeneratedMessage implements
        // @@protoc_insertion_point(message_implements:estree.ThrowStatement)
        ThrowStatementOrBuilder {
    private static final long serialVersionUID = 0L;

    // Use ThrowStatement.newBuilder() to construct.
    private ThrowStatement(GeneratedMessage.Builder<?> builder) {
        // Only unknown fields come from the builder here; argument_ and bitField0_ are assigned
        // afterwards by Builder.buildPartial0.
        super(builder);
    }

    /**
     * Used for DEFAULT_INSTANCE, where argument_ stays null and bitField0_ stays 0, so hasArgument
     * is false.
     */
    private ThrowStatement() {
    }

    public static final Descriptors.Descriptor getDescriptor() {
        return Estree.internal_static_estree_ThrowStatement_descriptor;
    }

    @Override
    public Descriptors.Descriptor getDescriptorForType() {
        return Estree.internal_static_estree_ThrowStatement_descriptor;
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
        // Binds the reflective field accessors to this class and its Builder the first time the
        // table is used; later calls return the same table.
        return Estree.internal_static_estree_ThrowStatement_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        ThrowStatement.class, Builder.class);
    }

    /**
     * Bit 0x1 marks argument as present; in a built message it is set only by
     * Builder.buildPartial0.
     */
    private int bitField0_;
    public static final int ARGUMENT_FIELD_NUMBER = 1;
    /**
     * Stays null on the default instance and whenever the bit is clear; the getters replace null
     * with Node.getDefaultInstance().
     */
    private Node argument_;

    /**
     * <code>optional .estree.Node argument = 1;</code>
     * @return Whether the argument field is set.
     */
    @Override
    public boolean hasArgument() {
        // Presence is read from the bit rather than from a null check, so an argument explicitly
        // set to the default Node still counts as present.
        return (bitField0_ & 0x00000001) != 0;
    }

    /**
     * <code>optional .estree.Node argument = 1;</code>
     * @return The argument.
     */
    @Override
    public Node getArgument() {
        // Never returns null; an unset argument reads as the default Node, so callers must use
        // hasArgument to tell unset from default.
        return argument_ == null ? Node.getDefaultInstance() : argument_;
    }

    /**
     * <code>optional .estree.Node argument = 1;</code>
     */
    @Override
    public NodeOrBuilder getArgumentOrBuilder() {
        return argument_ == null ? Node.getDefaultInstance() : argument_;
    }

    /**
     * Caches the initialization check: -1 means not yet computed, 1 means true and 0 means false.
     */
    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        }
        if (isInitialized == 0) {
            return false;
        }

        // With no required fields to check, the first call stores 1 and every call returns true.
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // An absent argument writes no bytes, so a cleared field never appears on the wire.
        if (((bitField0_ & 0x00000001) != 0)) {
            output.writeMessage(1, getArgument());
        }
        // Unknown fields read during parsing are written back, so fields this class does not know
        // survive a read-then-write round trip.
        getUnknownFields().writeTo(output);
    }

    /**
     * Covers the known field only; getSerializedSize adds the unknown fields on top.
     */
    private int computeSerializedSize_0() {
        int size = 0;
        if (((bitField0_ & 0x00000001) != 0)) {
            size += CodedOutputStream.computeMessageSize(1, getArgument());
        }
        return size;
    }

    @Override
    public int getSerializedSize() {
        // -1 means not computed yet; a built message does not change, so the cached size stays
        // valid for its lifetime.
        int size = memoizedSize;
        if (size != -1) {
            return size;
        }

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
        if (!(obj instanceof ThrowStatement)) {
            // Objects of other types fall back to the superclass comparison instead of returning
            // false directly.
            return super.equals(obj);
        }
        ThrowStatement other = (ThrowStatement) obj;

        // Presence is compared before the values, so an unset argument and one set to the default
        // Node make the messages unequal.
        if (hasArgument() != other.hasArgument()) return false;
        if (hasArgument()) {
            if (!getArgument()
                    .equals(other.getArgument())) return false;
        }
        if (!getUnknownFields().equals(other.getUnknownFields())) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // 0 means not yet cached; a hash that happens to compute to 0 is recomputed on every call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // For example, with no argument and no unknown fields the result is 29 * (19 * 41 +
        // descriptorHash) + unknownHash; the field number 1 is mixed in only when argument is
        // present.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        if (hasArgument()) {
            hash = (37 * hash) + ARGUMENT_FIELD_NUMBER;
            hash = (53 * hash) + getArgument().hashCode();
        }
        hash = (29 * hash) + getUnknownFields().hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * The ByteBuffer, ByteString and byte[] overloads delegate straight to PARSER and report
     * malformed input as InvalidProtocolBufferException.
     */
    public static ThrowStatement parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static ThrowStatement parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static ThrowStatement parseFrom(ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static ThrowStatement parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static ThrowStatement parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static ThrowStatement parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * The stream overloads go through parseWithIOException, so an I/O failure on the stream is
     * thrown as IOException rather than wrapped.
     */
    public static ThrowStatement parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessage
                .parseWithIOException(PARSER, input);
    }

    public static ThrowStatement parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessage
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix first and then only that many bytes, so several messages can be
     * read one after another from one stream.
     */
    public static ThrowStatement parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessage
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static ThrowStatement parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessage
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static ThrowStatement parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessage
                .parseWithIOException(PARSER, input);
    }

    public static ThrowStatement parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessage
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
        return newBuilder();
    }

    public static Builder newBuilder() {
        // DEFAULT_INSTANCE.toBuilder() takes the shortcut in toBuilder and returns an empty
        // Builder without merging anything.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(ThrowStatement prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public Builder toBuilder() {
        // Merging the default instance would change nothing, so it gets a plain new Builder; any
        // other message is copied in through mergeFrom.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(AbstractMessage.BuilderParent parent) {
        // The parent is notified through onChanged when this nested builder is modified.
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * Protobuf type {@code estree.ThrowStatement}
     */
    public static final class Builder extends
            GeneratedMessage.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:estree.ThrowStatement)
            ThrowStatementOrBuilder {
        public static final Descriptors.Descriptor getDescriptor() {
            return Estree.internal_static_estree_ThrowStatement_descriptor;
        }

        @Override
        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return Estree.internal_static_estree_ThrowStatement_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            ThrowStatement.class, Builder.class);
        }

        // Construct using ThrowStatement.newBuilder()
        private Builder() {
            maybeForceBuilderInitialization();
        }

        private Builder(AbstractMessage.BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }

        /**
         * When the library's alwaysUseFieldBuilders flag is set, the nested argument builder is
         * created eagerly instead of on first use.
         */
        private void maybeForceBuilderInitialization() {
            if (ThrowStatement.alwaysUseFieldBuilders) {
                internalGetArgumentFieldBuilder();
            }
        }

        @Override
        public Builder clear() {
            // Resets the presence bit and the stored value; dispose detaches any nested argument
            // builder from this parent before it is dropped.
            super.clear();
            bitField0_ = 0;
            argument_ = null;
            if (argumentBuilder_ != null) {
                argumentBuilder_.dispose();
                argumentBuilder_ = null;
            }
            return this;
        }

        @Override
        public Descriptors.Descriptor getDescriptorForType() {
            return Estree.internal_static_estree_ThrowStatement_descriptor;
        }

        @Override
        public ThrowStatement getDefaultInstanceForType() {
            return ThrowStatement.getDefaultInstance();
        }

        @Override
        public ThrowStatement build() {
            // Since isInitialized has no required fields to check, build gives the same result as
            // buildPartial.
            ThrowStatement result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public ThrowStatement buildPartial() {
            ThrowStatement result = new ThrowStatement(this);
            // With no bits set there is nothing to copy, and the result keeps a null argument and
            // a clear presence bit.
            if (bitField0_ != 0) {
                buildPartial0(result);
            }
            onBuilt();
            return result;
        }

        private void buildPartial0(ThrowStatement result) {
            int from_bitField0_ = bitField0_;
            int to_bitField0_ = 0;
            if (((from_bitField0_ & 0x00000001) != 0)) {
                // Takes the current value from whichever of argument_ or argumentBuilder_ holds
                // it; building the nested builder captures its state at this moment.
                result.argument_ = argumentBuilder_ == null
                        ? argument_ : argumentBuilder_.build();
                to_bitField0_ |= 0x00000001;
            }
            // ORs the bits in so that only fields copied here are marked present on the result.
            result.bitField0_ |= to_bitField0_;
        }

        @Override
        public Builder mergeFrom(final Message other) {
            // A ThrowStatement takes the typed merge below; any other Message is merged
            // reflectively by the superclass.
            if (other instanceof ThrowStatement) {
                return mergeFrom((ThrowStatement) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(ThrowStatement other) {
            // Identity check against the default instance skips a merge that could not change
            // anything.
            if (other == ThrowStatement.getDefaultInstance()) {
                return this;
            }
            // mergeArgument merges the incoming Node into an existing one field by field instead
            // of replacing it.
            if (other.hasArgument()) {
                mergeArgument(other.getArgument());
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
            // A null registry is rejected before any input is read.
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                    // Tag 0 means end of input, which ends the loop normally.
                    case 0:
                        done = true;
                        break;
                    // Tag 10 is field number 1 with wire type 2 (length-delimited): (1 << 3) | 2 =
                    // 10. Reading into the nested builder merges repeated occurrences of the field
                    // into one Node rather than keeping only the last.
                    case 10: {
                        input.readMessage(
                                internalGetArgumentFieldBuilder().getBuilder(),
                                extensionRegistry);
                        bitField0_ |= 0x00000001;
                        break;
                    } // case 10
                    default: {
                        // parseUnknownField keeps unrecognised fields and returns false only on an
                        // end-group tag, which stops reading at the group boundary.
                        if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                            done = true; // was an endgroup tag
                        }
                        break;
                    } // default:
                    } // switch (tag)
                } // while (!done)
            } catch (InvalidProtocolBufferException e) {
                // If the parse error wraps an underlying IOException, that exception is thrown
                // instead.
                throw e.unwrapIOException();
            } finally {
                // Runs even when parsing fails, so a parent builder learns about the fields that
                // were merged before the error.
                onChanged();
            } // finally
            return this;
        }

        private int bitField0_;

        /**
         * Holds the value only while argumentBuilder_ is null; internalGetArgumentFieldBuilder
         * moves the value into the field builder and nulls this.
         */
        private Node argument_;
        private SingleFieldBuilder<
                Node, Node.Builder, NodeOrBuilder> argumentBuilder_;

        /**
         * <code>optional .estree.Node argument = 1;</code>
         * @return Whether the argument field is set.
         */
        public boolean hasArgument() {
            return (bitField0_ & 0x00000001) != 0;
        }

        /**
         * <code>optional .estree.Node argument = 1;</code>
         * @return The argument.
         */
        public Node getArgument() {
            // Reads from whichever holder is active; an unset value yields the default Node, never
            // null.
            if (argumentBuilder_ == null) {
                return argument_ == null ? Node.getDefaultInstance() : argument_;
            } else {
                return argumentBuilder_.getMessage();
            }
        }

        /**
         * <code>optional .estree.Node argument = 1;</code>
         */
        public Builder setArgument(Node value) {
            if (argumentBuilder_ == null) {
                // A null value throws NullPointerException here before the presence bit is set.
                Objects.requireNonNull(value);
                argument_ = value;
            } else {
                argumentBuilder_.setMessage(value);
            }
            // Marks the field present even when the value equals the default Node.
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }

        /**
         * <code>optional .estree.Node argument = 1;</code>
         */
        public Builder setArgument(
                Node.Builder builderForValue) {
            if (argumentBuilder_ == null) {
                // The given builder is built immediately, so later changes to builderForValue are
                // not reflected here.
                argument_ = builderForValue.build();
            } else {
                argumentBuilder_.setMessage(builderForValue.build());
            }
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }

        /**
         * <code>optional .estree.Node argument = 1;</code>
         */
        public Builder mergeArgument(Node value) {
            if (argumentBuilder_ == null) {
                // Merges only into an argument that is present and not the default; otherwise the
                // incoming value simply replaces it. For example, calling it on an empty Builder
                // stores value directly, while a second call merges into it through the nested
                // builder.
                if (((bitField0_ & 0x00000001) != 0)
                        && argument_ != null
                        && argument_ != Node.getDefaultInstance()) {
                    getArgumentBuilder().mergeFrom(value);
                } else {
                    argument_ = value;
                }
            } else {
                argumentBuilder_.mergeFrom(value);
            }
            if (argument_ != null) {
                bitField0_ |= 0x00000001;
                onChanged();
            }
            return this;
        }

        /**
         * <code>optional .estree.Node argument = 1;</code>
         */
        public Builder clearArgument() {
            // Clears the presence bit and drops both holders, so getArgument returns the default
            // Node afterwards.
            bitField0_ = (bitField0_ & ~0x00000001);
            argument_ = null;
            if (argumentBuilder_ != null) {
                argumentBuilder_.dispose();
                argumentBuilder_ = null;
            }
            onChanged();
            return this;
        }

        /**
         * <code>optional .estree.Node argument = 1;</code>
         */
        public Node.Builder getArgumentBuilder() {
            // Marks argument present as soon as the builder is requested, even if the caller never
            // changes it.
            bitField0_ |= 0x00000001;
            onChanged();
            return internalGetArgumentFieldBuilder().getBuilder();
        }

        /**
         * <code>optional .estree.Node argument = 1;</code>
         */
        public NodeOrBuilder getArgumentOrBuilder() {
            if (argumentBuilder_ != null) {
                // Returns a view of the nested builder without building a message from it.
                return argumentBuilder_.getMessageOrBuilder();
            } else {
                return argument_ == null ? Node.getDefaultInstance() : argument_;
            }
        }

        /**
         * <code>optional .estree.Node argument = 1;</code>
         */
        private SingleFieldBuilder<
                Node, Node.Builder, NodeOrBuilder>
                internalGetArgumentFieldBuilder() {
            // Created lazily and seeded with the current value; argument_ is then set to null so
            // the value lives in only one place.
            if (argumentBuilder_ == null) {
                argumentBuilder_ = new SingleFieldBuilder<>(
                        getArgument(),
                        getParentForChildren(),
                        isClean());
                argument_ = null;
            }
            return argumentBuilder_;
        }
    }

    // @@protoc_insertion_point(class_scope:estree.ThrowStatement)
    private static final ThrowStatement DEFAULT_INSTANCE;

    static {
        // Checks at class load that the protobuf runtime in use is compatible with this class,
        // before DEFAULT_INSTANCE is created.
        RuntimeVersion.validateProtobufGencodeVersion(
                RuntimeVersion.RuntimeDomain.PUBLIC,
                /* major= */ 4,
                /* minor= */ 36,
                /* patch= */ 2,
                /* suffix= */ "",
                "ThrowStatement");
        // A single shared empty message that getDefaultInstance, newBuilder and identity checks in
        // mergeFrom all rely on.
        DEFAULT_INSTANCE = new ThrowStatement();
    }

    public static ThrowStatement getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static final Parser<ThrowStatement>
            PARSER = new AbstractParser<>() {
        @Override
        public ThrowStatement parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Each parse gets its own Builder, so PARSER keeps no state between calls and can be
            // shared.
            Builder builder = newBuilder();
            try {
                builder.mergeFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // Attaches whatever was read before the error, so callers can inspect the partial
                // message.
                throw e.setUnfinishedMessage(builder.buildPartial());
            } catch (UninitializedMessageException e) {
                // A missing-required-fields error is turned into a parse error with the partial
                // message attached.
                throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
            } catch (IOException e) {
                // Other I/O failures are wrapped so that parsePartialFrom only throws
                // InvalidProtocolBufferException.
                throw new InvalidProtocolBufferException(e)
                        .setUnfinishedMessage(builder.buildPartial());
            }
            // buildPartial skips the initialization check; build would add nothing here because
            // isInitialized always returns true.
            return builder.buildPartial();
        }
    };

    /**
     * Returns the same shared PARSER as getParserForType, for reading messages without going
     * through a parseFrom overload.
     */
    public static Parser<ThrowStatement> parser() {
        return PARSER;
    }

    @Override
    public Parser<ThrowStatement> getParserForType() {
        return PARSER;
    }

    @Override
    public ThrowStatement getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
