/*
 * Holds one parsed `estree.TSImportEqualsDeclaration` protobuf message: two nested `Node` fields,
 * `id` and `moduleReference`, and a string `importKind`, as an immutable message plus a mutable
 * `Builder`. Parsing goes from the static parser into `Builder.mergeFrom(CodedInputStream, ...)`,
 * which reads tags and fills the builder. `buildPartial` then copies every field whose presence
 * bit is set into a new message. Presence is tracked in `bitField0_` (0x1 `id`, 0x2
 * `moduleReference`, 0x4 `importKind`). Each nested field lives either as a plain `Node` or inside
 * a lazily created `SingleFieldBuilder`, never both at once, and serialization writes only set
 * message fields and a non-empty string.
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

/**
 * Protobuf type {@code estree.TSImportEqualsDeclaration}
 */
public final class TSImportEqualsDeclaration extends GeneratedMessage implements
        // @@protoc_insertion_point(message_implements:estree.TSImportEqualsDeclaration)
        TSImportEqualsDeclarationOrBuilder {
    private static final long serialVersionUID = 0L;

    static {
        // Runs once when the class is loaded, so an incompatible protobuf runtime fails before any
        // message of this type can be built or parsed.
        RuntimeVersion.validateProtobufGencodeVersion(
                RuntimeVersion.RuntimeDomain.PUBLIC,
                /* major= */ 4,
                /* minor= */ 36,
                /* patch= */ 2,
                /* suffix= */ "",
                "TSImportEqualsDeclaration");
    }

    // Use TSImportEqualsDeclaration.newBuilder() to construct.
    private TSImportEqualsDeclaration(GeneratedMessage.Builder<?> builder) {
        // Only base state such as unknown fields comes from the builder here; field values are
        // copied in afterwards by `buildPartial0`.
        super(builder);
    }

    /**
     * Used only for `DEFAULT_INSTANCE`: `importKind_` starts as an empty string, and the message
     * fields stay null, which the getters turn into `Node.getDefaultInstance()`.
     */
    private TSImportEqualsDeclaration() {
        importKind_ = "";
    }

    public static final Descriptors.Descriptor
            getDescriptor() {
        return Estree.internal_static_estree_TSImportEqualsDeclaration_descriptor;
    }

    @SuppressWarnings({"rawtypes"})
    @Override
    protected GeneratedMessage.FieldAccessorTable
            internalGetFieldAccessorTable() {
        // The accessor table backs reflective field access; it is initialized on first use against
        // this class and its `Builder`.
        return Estree.internal_static_estree_TSImportEqualsDeclaration_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        TSImportEqualsDeclaration.class, TSImportEqualsDeclaration.Builder.class);
    }

    /**
     * Protobuf type {@code estree.TSImportEqualsDeclaration}
     */
    public static final class Builder extends
            GeneratedMessage.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:estree.TSImportEqualsDeclaration)
            TSImportEqualsDeclarationOrBuilder {
        /**
         * Presence bits for the builder: 0x1 means `id` was assigned, 0x2 `moduleReference`, 0x4
         * `importKind`; `buildPartial0` reads them to decide what to copy.
         */
        private int bitField0_;

        public static final Descriptors.Descriptor
                getDescriptor() {
            return Estree.internal_static_estree_TSImportEqualsDeclaration_descriptor;
        }

        @SuppressWarnings({"rawtypes"})
        @Override
        protected GeneratedMessage.FieldAccessorTable
                internalGetFieldAccessorTable() {
            return Estree.internal_static_estree_TSImportEqualsDeclaration_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            TSImportEqualsDeclaration.class, TSImportEqualsDeclaration.Builder.class);
        }

        // Construct using org.sonar.plugins.javascript.bridge.protobuf.TSImportEqualsDeclaration.newBuilder()
        private Builder() {
            maybeForceBuilderInitialization();
        }

        private Builder(
                AbstractMessage.BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }

        private void maybeForceBuilderInitialization() {
            // When the library flag is on, both nested field builders are created eagerly instead
            // of on first access.
            if (GeneratedMessage
                    .alwaysUseFieldBuilders) {
                internalGetIdFieldBuilder();
                internalGetModuleReferenceFieldBuilder();
            }
        }

        @Override
        public Builder clear() {
            super.clear();
            // Resetting the bits first means `buildPartial` skips `buildPartial0` entirely until a
            // field is set again.
            bitField0_ = 0;
            id_ = null;
            if (idBuilder_ != null) {
                // Disposing detaches the nested builder from this parent so later edits to it no
                // longer notify or affect this builder.
                idBuilder_.dispose();
                idBuilder_ = null;
            }
            moduleReference_ = null;
            if (moduleReferenceBuilder_ != null) {
                moduleReferenceBuilder_.dispose();
                moduleReferenceBuilder_ = null;
            }
            importKind_ = "";
            return this;
        }

        @Override
        public Descriptors.Descriptor
                getDescriptorForType() {
            return Estree.internal_static_estree_TSImportEqualsDeclaration_descriptor;
        }

        @Override
        public TSImportEqualsDeclaration
                getDefaultInstanceForType() {
            return TSImportEqualsDeclaration.getDefaultInstance();
        }

        @Override
        public TSImportEqualsDeclaration
                build() {
            // Delegates to `buildPartial`, then checks initialization; this message type has no
            // required fields, so the check passes.
            TSImportEqualsDeclaration result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public TSImportEqualsDeclaration
                buildPartial() {
            TSImportEqualsDeclaration result = new TSImportEqualsDeclaration(this);
            // With no bits set, every field of the result keeps its default, so the copy step is
            // skipped.
            if (bitField0_ != 0) {
                buildPartial0(result);
            }
            onBuilt();
            return result;
        }

        /**
         * Copies only fields whose builder bit is set, building nested builders into immutable
         * `Node`s. Only bits 0x1 and 0x2 move to the message, because the message judges
         * `importKind` by emptiness. Example: `bitField0_` = 0x5 copies `id` and `importKind` and
         * leaves `result.bitField0_` = 0x1.
         */
        private void buildPartial0(TSImportEqualsDeclaration result) {
            int from_bitField0_ = bitField0_;
            int to_bitField0_ = 0;
            if (((from_bitField0_ & 0x00000001) != 0)) {
                result.id_ = idBuilder_ == null
                        ? id_
                        : idBuilder_.build();
                to_bitField0_ |= 0x00000001;
            }
            if (((from_bitField0_ & 0x00000002) != 0)) {
                result.moduleReference_ = moduleReferenceBuilder_ == null
                        ? moduleReference_
                        : moduleReferenceBuilder_.build();
                to_bitField0_ |= 0x00000002;
            }
            if (((from_bitField0_ & 0x00000004) != 0)) {
                result.importKind_ = importKind_;
            }
            // ORed rather than assigned so any bits already present on the result are kept.
            result.bitField0_ |= to_bitField0_;
        }

        @Override
        public Builder mergeFrom(Message other) {
            // A message of the same type takes the typed, field-by-field path; any other message
            // falls back to the library's descriptor-based merge.
            if (other instanceof TSImportEqualsDeclaration) {
                return mergeFrom((TSImportEqualsDeclaration) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(TSImportEqualsDeclaration other) {
            // Merging the shared default instance changes nothing, so it returns early by
            // identity.
            if (other == TSImportEqualsDeclaration.getDefaultInstance()) {
                return this;
            }
            if (other.hasId()) {
                // Nested messages are merged into the existing value rather than replacing it.
                mergeId(other.getId());
            }
            if (other.hasModuleReference()) {
                mergeModuleReference(other.getModuleReference());
            }
            // An empty `importKind` in `other` counts as unset and never overwrites this builder's
            // value; for example, "type" merged with "" stays "type".
            if (!other.getImportKind().isEmpty()) {
                importKind_ = other.importKind_;
                bitField0_ |= 0x00000004;
                onChanged();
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
        @SuppressWarnings("checkstyle:EmptyBlock")
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            // Dereferences the registry, so a null argument fails at once with
            // `NullPointerException`.
            extensionRegistry.getClass();
            boolean done = false;
            try {
                while (!done) {
                    // `readTag` returns 0 at end of input. Other tags are `(field number << 3) |
                    // wire type`: 10 = 1<<3|2 is field 1, 18 is field 2, and 26 is field 3, all
                    // length-delimited.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 10: {
                            // Reads into the nested builder, so a field repeated in the stream is
                            // merged into what was already read instead of replacing it.
                            input.readMessage(
                                    internalGetIdFieldBuilder().getBuilder(),
                                    extensionRegistry);
                            bitField0_ |= 0x00000001;
                            break;
                        } // case 10
                        case 18: {
                            input.readMessage(
                                    internalGetModuleReferenceFieldBuilder().getBuilder(),
                                    extensionRegistry);
                            bitField0_ |= 0x00000002;
                            break;
                        } // case 18
                        case 26: {
                            // Invalid UTF-8 here raises `InvalidProtocolBufferException`, so a
                            // stored `importKind_` always decodes cleanly.
                            importKind_ = input.readStringRequireUtf8();
                            bitField0_ |= 0x00000004;
                            break;
                        } // case 26
                        default: {
                            // Unrecognised fields are kept as unknown fields and written back out
                            // by `writeTo`; a false result means an end-group tag ended this
                            // message.
                            if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                done = true; // was an endgroup tag
                            }
                            break;
                        } // default:
                    } // switch (tag)
                } // while (!done)
            } catch (InvalidProtocolBufferException e) {
                // If the parse exception wraps an I/O failure, the underlying `IOException` is
                // thrown instead.
                throw e.unwrapIOException();
            } finally {
                // Runs even when parsing fails partway, so a parent sees the change and the fields
                // read so far remain in the builder.
                onChanged();
            } // finally
            return this;
        }

        /**
         * At most one of `id_` and `idBuilder_` holds the value; once the field builder exists,
         * `id_` is set to null.
         */
        private Node id_;
        private SingleFieldBuilder<
                Node, Node.Builder, NodeOrBuilder> idBuilder_;

        /**
         * <code>.estree.Node id = 1;</code>
         *
         * @return Whether the id field is set.
         */
        @Override
        public boolean hasId() {
            // The bit can be set without a real value, because `getIdBuilder` sets it on access
            // alone.
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <code>.estree.Node id = 1;</code>
         *
         * @return The id.
         */
        @Override
        public Node getId() {
            // Never returns null: an unset field yields the shared default `Node`.
            if (idBuilder_ == null) {
                return id_ == null ? Node.getDefaultInstance() : id_;
            } else {
                return idBuilder_.getMessage();
            }
        }

        /**
         * <code>.estree.Node id = 1;</code>
         */
        public Builder setId(Node value) {
            if (idBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                id_ = value;
            } else {
                idBuilder_.setMessage(value);
            }
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }

        /**
         * <code>.estree.Node id = 1;</code>
         */
        public Builder setId(
                Node.Builder builderForValue) {
            if (idBuilder_ == null) {
                // The passed builder is built now, so later changes to it do not reach this
                // message.
                id_ = builderForValue.build();
            } else {
                idBuilder_.setMessage(builderForValue.build());
            }
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }

        /**
         * <code>.estree.Node id = 1;</code>
         */
        public Builder mergeId(Node value) {
            if (idBuilder_ == null) {
                // A real existing value is merged field by field through a nested builder; if the
                // field is unset or holds the default `Node`, the incoming value is simply
                // adopted.
                if (((bitField0_ & 0x00000001) != 0)
                        && id_ != null
                        && id_ != Node.getDefaultInstance()) {
                    // `getIdBuilder` sets the presence bit and moves the value into the field
                    // builder, leaving `id_` null.
                    getIdBuilder().mergeFrom(value);
                } else {
                    id_ = value;
                }
            } else {
                idBuilder_.mergeFrom(value);
            }
            // This check sets the bit on the adopt path, where `id_` now holds the merged value.
            if (id_ != null) {
                bitField0_ |= 0x00000001;
                onChanged();
            }
            return this;
        }

        /**
         * <code>.estree.Node id = 1;</code>
         */
        public Builder clearId() {
            // Clears the bit and both storage slots, so `getId` returns the default `Node`
            // afterwards.
            bitField0_ = (bitField0_ & ~0x00000001);
            id_ = null;
            if (idBuilder_ != null) {
                idBuilder_.dispose();
                idBuilder_ = null;
            }
            onChanged();
            return this;
        }

        /**
         * <code>.estree.Node id = 1;</code>
         */
        public Node.Builder getIdBuilder() {
            // Marks the field as set on access alone, so a builder taken and never changed still
            // makes `hasId` true and serializes an empty `Node`.
            bitField0_ |= 0x00000001;
            onChanged();
            return internalGetIdFieldBuilder().getBuilder();
        }

        /**
         * <code>.estree.Node id = 1;</code>
         */
        @Override
        public NodeOrBuilder getIdOrBuilder() {
            // Returns the live builder view when one exists, which avoids building a message just
            // to read it.
            if (idBuilder_ != null) {
                return idBuilder_.getMessageOrBuilder();
            } else {
                return id_ == null ? Node.getDefaultInstance() : id_;
            }
        }

        /**
         * <code>.estree.Node id = 1;</code>
         */
        private SingleFieldBuilder<Node, Node.Builder, NodeOrBuilder>
                internalGetIdFieldBuilder() {
            // Created lazily and seeded with the current value. It reports changes to this builder
            // through `getParentForChildren`, and `id_` is then cleared so the field builder is
            // the single owner.
            if (idBuilder_ == null) {
                idBuilder_ = new SingleFieldBuilder<>(
                        getId(),
                        getParentForChildren(),
                        isClean());
                id_ = null;
            }
            return idBuilder_;
        }

        /**
         * Same two-slot scheme as `id`, using presence bit 0x2.
         */
        private Node moduleReference_;
        private SingleFieldBuilder<
                Node, Node.Builder, NodeOrBuilder> moduleReferenceBuilder_;

        /**
         * <code>.estree.Node moduleReference = 2;</code>
         *
         * @return Whether the moduleReference field is set.
         */
        @Override
        public boolean hasModuleReference() {
            // Like `hasId`, this can be true after `getModuleReferenceBuilder` alone.
            return ((bitField0_ & 0x00000002) != 0);
        }

        /**
         * <code>.estree.Node moduleReference = 2;</code>
         *
         * @return The moduleReference.
         */
        @Override
        public Node getModuleReference() {
            if (moduleReferenceBuilder_ == null) {
                return moduleReference_ == null ? Node.getDefaultInstance() : moduleReference_;
            } else {
                return moduleReferenceBuilder_.getMessage();
            }
        }

        /**
         * <code>.estree.Node moduleReference = 2;</code>
         */
        public Builder setModuleReference(Node value) {
            if (moduleReferenceBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                moduleReference_ = value;
            } else {
                moduleReferenceBuilder_.setMessage(value);
            }
            bitField0_ |= 0x00000002;
            onChanged();
            return this;
        }

        /**
         * <code>.estree.Node moduleReference = 2;</code>
         */
        public Builder setModuleReference(
                Node.Builder builderForValue) {
            if (moduleReferenceBuilder_ == null) {
                moduleReference_ = builderForValue.build();
            } else {
                moduleReferenceBuilder_.setMessage(builderForValue.build());
            }
            bitField0_ |= 0x00000002;
            onChanged();
            return this;
        }

        /**
         * <code>.estree.Node moduleReference = 2;</code>
         */
        public Builder mergeModuleReference(Node value) {
            if (moduleReferenceBuilder_ == null) {
                // The merge path is taken only for a set, non-default value; otherwise the
                // incoming `Node` replaces the field.
                if (((bitField0_ & 0x00000002) != 0)
                        && moduleReference_ != null
                        && moduleReference_ != Node.getDefaultInstance()) {
                    getModuleReferenceBuilder().mergeFrom(value);
                } else {
                    moduleReference_ = value;
                }
            } else {
                moduleReferenceBuilder_.mergeFrom(value);
            }
            if (moduleReference_ != null) {
                bitField0_ |= 0x00000002;
                onChanged();
            }
            return this;
        }

        /**
         * <code>.estree.Node moduleReference = 2;</code>
         */
        public Builder clearModuleReference() {
            bitField0_ = (bitField0_ & ~0x00000002);
            moduleReference_ = null;
            if (moduleReferenceBuilder_ != null) {
                moduleReferenceBuilder_.dispose();
                moduleReferenceBuilder_ = null;
            }
            onChanged();
            return this;
        }

        /**
         * <code>.estree.Node moduleReference = 2;</code>
         */
        public Node.Builder getModuleReferenceBuilder() {
            // Access alone marks the field present, and it will then be serialized even if left
            // empty.
            bitField0_ |= 0x00000002;
            onChanged();
            return internalGetModuleReferenceFieldBuilder().getBuilder();
        }

        /**
         * <code>.estree.Node moduleReference = 2;</code>
         */
        @Override
        public NodeOrBuilder getModuleReferenceOrBuilder() {
            if (moduleReferenceBuilder_ != null) {
                return moduleReferenceBuilder_.getMessageOrBuilder();
            } else {
                return moduleReference_ == null ?
                        Node.getDefaultInstance() : moduleReference_;
            }
        }

        /**
         * <code>.estree.Node moduleReference = 2;</code>
         */
        private SingleFieldBuilder<Node, Node.Builder, NodeOrBuilder>
                internalGetModuleReferenceFieldBuilder() {
            // Seeds the field builder from the current value and then nulls `moduleReference_`,
            // keeping a single owner of the value.
            if (moduleReferenceBuilder_ == null) {
                moduleReferenceBuilder_ = new SingleFieldBuilder<>(
                        getModuleReference(),
                        getParentForChildren(),
                        isClean());
                moduleReference_ = null;
            }
            return moduleReferenceBuilder_;
        }

        /**
         * Holds either a `String` or a UTF-8 `ByteString`; each getter converts to the form it
         * needs and caches it here.
         */
        private Object importKind_ = "";

        /**
         * <code>string importKind = 3;</code>
         *
         * @return The importKind.
         */
        @Override
        public String getImportKind() {
            // A `ByteString` is decoded once and replaced by the `String`, so later calls return
            // the cached text.
            Object ref = importKind_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                importKind_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <code>string importKind = 3;</code>
         *
         * @return The bytes for importKind.
         */
        @Override
        public ByteString getImportKindBytes() {
            // Encodes and caches the bytes; a following `getImportKind` decodes them back and
            // swaps the cache again.
            Object ref = importKind_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                importKind_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>string importKind = 3;</code>
         *
         * @param value The importKind to set.
         * @return This builder for chaining.
         */
        public Builder setImportKind(String value) {
            // Null is rejected; an empty string is accepted but sets the bit only in the builder,
            // because `buildPartial0` never carries bit 0x4 to the message.
            if (value == null) {
                throw new NullPointerException();
            }
            importKind_ = value;
            bitField0_ |= 0x00000004;
            onChanged();
            return this;
        }

        /**
         * <code>string importKind = 3;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearImportKind() {
            // Restores the default value, an empty string, and clears the presence bit.
            importKind_ = getDefaultInstance().getImportKind();
            bitField0_ = (bitField0_ & ~0x00000004);
            onChanged();
            return this;
        }

        /**
         * <code>string importKind = 3;</code>
         *
         * @param value The bytes for importKind to set.
         * @return This builder for chaining.
         */
        public Builder setImportKindBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Rejects bytes that are not valid UTF-8, which keeps `getImportKind` decoding exact.
            checkByteStringIsUtf8(value);
            importKind_ = value;
            bitField0_ |= 0x00000004;
            onChanged();
            return this;
        }

        // @@protoc_insertion_point(builder_scope:estree.TSImportEqualsDeclaration)
    }

    // @@protoc_insertion_point(class_scope:estree.TSImportEqualsDeclaration)
    private static final TSImportEqualsDeclaration DEFAULT_INSTANCE;

    static {
        // Shared immutable instance with every field unset; `newBuilder` and the
        // `getDefaultInstance` checks in this class compare against it by identity.
        DEFAULT_INSTANCE = new TSImportEqualsDeclaration();
    }

    public static TSImportEqualsDeclaration getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Every public `parseFrom` variant goes through this parser, which fills a fresh builder and
     * returns an unchecked build.
     */
    private static final Parser<TSImportEqualsDeclaration>
            PARSER = new AbstractParser<TSImportEqualsDeclaration>() {
        @Override
        public TSImportEqualsDeclaration parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            Builder builder = newBuilder();
            try {
                builder.mergeFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // Each failure path attaches whatever was read before the error, so callers can
                // inspect the partial message from the exception.
                throw e.setUnfinishedMessage(builder.buildPartial());
            } catch (UninitializedMessageException e) {
                throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
            } catch (IOException e) {
                // Any other I/O failure is wrapped so the method throws only
                // `InvalidProtocolBufferException`.
                throw new InvalidProtocolBufferException(e)
                        .setUnfinishedMessage(builder.buildPartial());
            }
            return builder.buildPartial();
        }
    };

    public static Parser<TSImportEqualsDeclaration> parser() {
        return PARSER;
    }

    @Override
    public Parser<TSImportEqualsDeclaration> getParserForType() {
        return PARSER;
    }

    @Override
    public TSImportEqualsDeclaration getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    /**
     * The message uses only bits 0x1 and 0x2; `importKind` has no bit and counts as present when
     * non-empty.
     */
    private int bitField0_;
    public static final int ID_FIELD_NUMBER = 1;
    private Node id_;

    /**
     * <code>.estree.Node id = 1;</code>
     *
     * @return Whether the id field is set.
     */
    @Override
    public boolean hasId() {
        return ((bitField0_ & 0x00000001) != 0);
    }

    /**
     * <code>.estree.Node id = 1;</code>
     *
     * @return The id.
     */
    @Override
    public Node getId() {
        // Returns the shared default `Node` when the field is unset, never null.
        return id_ == null ? Node.getDefaultInstance() : id_;
    }

    /**
     * <code>.estree.Node id = 1;</code>
     */
    @Override
    public NodeOrBuilder getIdOrBuilder() {
        return id_ == null ? Node.getDefaultInstance() : id_;
    }

    public static final int MODULEREFERENCE_FIELD_NUMBER = 2;
    private Node moduleReference_;

    /**
     * <code>.estree.Node moduleReference = 2;</code>
     *
     * @return Whether the moduleReference field is set.
     */
    @Override
    public boolean hasModuleReference() {
        return ((bitField0_ & 0x00000002) != 0);
    }

    /**
     * <code>.estree.Node moduleReference = 2;</code>
     *
     * @return The moduleReference.
     */
    @Override
    public Node getModuleReference() {
        return moduleReference_ == null ? Node.getDefaultInstance() : moduleReference_;
    }

    /**
     * <code>.estree.Node moduleReference = 2;</code>
     */
    @Override
    public NodeOrBuilder getModuleReferenceOrBuilder() {
        return moduleReference_ == null ? Node.getDefaultInstance() : moduleReference_;
    }

    public static final int IMPORTKIND_FIELD_NUMBER = 3;
    /**
     * Volatile because getters on this immutable, possibly shared message rewrite the cached form;
     * both forms stand for the same text, so a race only repeats a conversion.
     */
    @SuppressWarnings("serial")
    private volatile Object importKind_ = "";

    /**
     * <code>string importKind = 3;</code>
     *
     * @return The importKind.
     */
    @Override
    public String getImportKind() {
        Object ref = importKind_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            importKind_ = s;
            return s;
        }
    }

    /**
     * <code>string importKind = 3;</code>
     *
     * @return The bytes for importKind.
     */
    @Override
    public ByteString getImportKindBytes() {
        Object ref = importKind_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            importKind_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * -1 means not yet computed, 1 true, 0 false; with no required fields the first call stores 1.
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

        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Fields are written in number order 1, 2, 3, then the kept unknown fields.
        if (((bitField0_ & 0x00000001) != 0)) {
            output.writeMessage(1, getId());
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            output.writeMessage(2, getModuleReference());
        }
        // An empty `importKind` is not written, matching how `mergeFrom` treats it as unset.
        if (!GeneratedMessage.isStringEmpty(importKind_)) {
            GeneratedMessage.writeString(output, 3, importKind_);
        }
        getUnknownFields().writeTo(output);
    }

    /**
     * Must use the same conditions as `writeTo`, or the size reported before writing would not
     * match the bytes written.
     */
    private int computeSerializedSize_0() {
        int size = 0;
        if (((bitField0_ & 0x00000001) != 0)) {
            size += CodedOutputStream.computeMessageSize(1, getId());
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            size += CodedOutputStream.computeMessageSize(2, getModuleReference());
        }
        if (!GeneratedMessage.isStringEmpty(importKind_)) {
            size += GeneratedMessage.computeStringSize(3, importKind_);
        }
        return size;
    }

    @Override
    public int getSerializedSize() {
        // -1 marks a size not yet computed; caching is valid because the message cannot change
        // after it is built.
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
        // Presence is compared before values, so an unset `id` differs from one explicitly set to
        // an empty `Node`.
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TSImportEqualsDeclaration)) {
            // Objects of another type are left to the library's general comparison.
            return super.equals(obj);
        }
        TSImportEqualsDeclaration other = (TSImportEqualsDeclaration) obj;

        if (hasId() != other.hasId()) {
            return false;
        }
        if (hasId()) {
            if (!getId()
                    .equals(other.getId())) {
                return false;
            }
        }
        if (hasModuleReference() != other.hasModuleReference()) {
            return false;
        }
        if (hasModuleReference()) {
            if (!getModuleReference()
                    .equals(other.getModuleReference())) {
                return false;
            }
        }
        // Compared without a presence check, because unset and empty are the same state for this
        // string.
        if (!getImportKind()
                .equals(other.getImportKind())) {
            return false;
        }
        if (!getUnknownFields().equals(other.getUnknownFields())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Zero means not yet cached; a hash that happens to compute to 0 is recomputed on every
        // call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        // Field numbers are mixed in with the values, so the same `Node` stored in `id` or in
        // `moduleReference` gives different hashes.
        hash = (19 * hash) + getDescriptor().hashCode();
        if (hasId()) {
            hash = (37 * hash) + ID_FIELD_NUMBER;
            hash = (53 * hash) + getId().hashCode();
        }
        if (hasModuleReference()) {
            hash = (37 * hash) + MODULEREFERENCE_FIELD_NUMBER;
            hash = (53 * hash) + getModuleReference().hashCode();
        }
        hash = (37 * hash) + IMPORTKIND_FIELD_NUMBER;
        hash = (53 * hash) + getImportKind().hashCode();
        hash = (29 * hash) + getUnknownFields().hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Each `parseFrom` overload delegates to `PARSER`, and the variant without a registry uses an
     * empty one.
     */
    public static TSImportEqualsDeclaration parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static TSImportEqualsDeclaration parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static TSImportEqualsDeclaration parseFrom(ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static TSImportEqualsDeclaration parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static TSImportEqualsDeclaration parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static TSImportEqualsDeclaration parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static TSImportEqualsDeclaration parseFrom(InputStream input)
            throws IOException {
        // Stream variants go through helpers that rethrow an underlying `IOException` directly,
        // not wrapped.
        return GeneratedMessage
                .parseWithIOException(PARSER, input);
    }

    public static TSImportEqualsDeclaration parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessage
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static TSImportEqualsDeclaration parseDelimitedFrom(InputStream input)
            throws IOException {
        // Reads a varint length prefix first and parses only that many bytes, so several messages
        // can share one stream.
        return GeneratedMessage
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static TSImportEqualsDeclaration parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessage
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static TSImportEqualsDeclaration parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessage
                .parseWithIOException(PARSER, input);
    }

    public static TSImportEqualsDeclaration parseFrom(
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
        // A builder from the default instance is simply a fresh, empty builder.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(TSImportEqualsDeclaration prototype) {
        // Uses merge semantics, so an empty `importKind` in the prototype leaves the field unset.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public Builder toBuilder() {
        // The default instance skips the merge since it has nothing to copy.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        // The parent builder is notified through `onChanged` whenever this nested builder is
        // modified.
        Builder builder = new Builder(parent);
        return builder;
    }
}
