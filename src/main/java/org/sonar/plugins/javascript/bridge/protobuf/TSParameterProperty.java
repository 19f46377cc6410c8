/*
 * Defines the protobuf message estree.TSParameterProperty, which carries an optional accessibility
 * string, a readonly bool and an optional nested Node, plus a Builder that assembles it. Bytes
 * enter through the parseFrom and parseDelimitedFrom overloads, which all reach PARSER; PARSER
 * runs Builder.mergeFrom over a CodedInputStream, and buildPartial copies the builder's state into
 * an immutable message. writeTo and getSerializedSize turn the message back into bytes. Presence
 * is tracked in bitField0_, but the message and the Builder lay out their bits differently, and
 * buildPartial0 maps one layout onto the other. The message caches its size, its hash and the
 * String or ByteString form of accessibility.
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
import com.google.protobuf.Internal;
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
 * Protobuf type {@code estree.TSParameterProperty}
 */
public final class TSParameterProperty extends
    GeneratedMessage implements
    // @@protoc_insertion_point(message_implements:estree.TSParameterProperty)
    TSParameterPropertyOrBuilder {
private static final long serialVersionUID = 0L;
  static {
    // Runs once at class load and makes class initialization fail if the protobuf runtime on the
    // classpath cannot support code made for the gencode release given by these numbers.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 36,
      /* patch= */ 2,
      /* suffix= */ "",
      "TSParameterProperty");
  }
  // Use TSParameterProperty.newBuilder() to construct.
  private TSParameterProperty(GeneratedMessage.Builder<?> builder) {
    super(builder);
  }
  /**
   * Only DEFAULT_INSTANCE is built through this constructor, so every field keeps its default
   * value.
   */
  private TSParameterProperty() {
    accessibility_ = "";
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    return Estree.internal_static_estree_TSParameterProperty_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Binds the reflective field accessors to the message and Builder classes on first use, and
    // returns the same table on later calls.
    return Estree.internal_static_estree_TSParameterProperty_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            TSParameterProperty.class, TSParameterProperty.Builder.class);
  }

  /**
   * In the message, bit 0x1 means accessibility is present and bit 0x2 means parameter is present;
   * readonly has no bit here.
   */
  private int bitField0_;
  public static final int ACCESSIBILITY_FIELD_NUMBER = 1;
  @SuppressWarnings("serial")
  private volatile Object accessibility_ = "";

  /**
   * optional string accessibility = 1;
   * @return Whether the accessibility field is set.
   */
  @Override
  public boolean hasAccessibility() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * optional string accessibility = 1;
   * @return The accessibility.
   */
  @Override
  public String getAccessibility() {
    // Decodes the UTF-8 bytes once and stores the String back, so a message parsed from bytes pays
    // the decode only on the first call.
    Object ref = accessibility_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      accessibility_ = s;
      return s;
    }
  }
  /**
   * optional string accessibility = 1;
   * @return The bytes for accessibility.
   */
  @Override
  public ByteString getAccessibilityBytes() {
    // This is the reverse of getAccessibility: it encodes the String once and caches the
    // ByteString for later serialization.
    Object ref = accessibility_;
    if (ref instanceof String) {
      ByteString b = ByteString.copyFromUtf8((String) ref);
      accessibility_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int READONLY_FIELD_NUMBER = 2;
  /**
   * Without a presence bit, an explicit false cannot be told apart from an unset field.
   */
  private boolean readonly_ = false;
  /**
   * bool readonly = 2;
   * @return The readonly.
   */
  @Override
  public boolean getReadonly() {
    return readonly_;
  }

  public static final int PARAMETER_FIELD_NUMBER = 3;
  private Node parameter_;
  /**
   * optional .estree.Node parameter = 3;
   * @return Whether the parameter field is set.
   */
  @Override
  public boolean hasParameter() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * optional .estree.Node parameter = 3;
   * @return The parameter.
   */
  @Override
  public Node getParameter() {
    // Falls back to the shared empty Node instead of null, so hasParameter is the only way to tell
    // that the field is absent.
    return parameter_ == null ? Node.getDefaultInstance() : parameter_;
  }
  /**
   * optional .estree.Node parameter = 3;
   */
  @Override
  public NodeOrBuilder getParameterOrBuilder() {
    return parameter_ == null ? Node.getDefaultInstance() : parameter_;
  }

  /**
   * -1 means not yet computed, 0 means false and 1 means true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // The message has no required fields, so the check always succeeds and the result is cached as
    // 1.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Fields are written in ascending field number; accessibility is written whenever its bit is
    // set, even if its value equals the default.
    if (((bitField0_ & 0x00000001) != 0)) {
      GeneratedMessage.writeString(output, 1, accessibility_);
    }
    // Only true is written, so a false readonly adds no bytes and a reader falls back to its
    // default of false.
    if (readonly_ != false) {
      output.writeBool(2, readonly_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeMessage(3, getParameter());
    }
    getUnknownFields().writeTo(output);
  }

  /**
   * Must mirror writeTo field for field, or a length prefix computed from it would not match the
   * bytes actually written.
   */
  private int computeSerializedSize_0() {
    int size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += GeneratedMessage.computeStringSize(1, accessibility_);
    }
    if (readonly_ != false) {
      size += CodedOutputStream.computeBoolSize(2, readonly_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream.computeMessageSize(3, getParameter());
    }
    return size;
  }

  @Override
  public int getSerializedSize() {
    // -1 marks the size as not yet computed; the message does not change after build, so the first
    // result is reused.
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
    if (!(obj instanceof TSParameterProperty)) {
      // Other types are handed to the superclass comparison instead of being rejected here.
      return super.equals(obj);
    }
    TSParameterProperty other = (TSParameterProperty) obj;

    // Presence is compared before value, so an unset accessibility and one set to the default
    // value are not equal.
    if (hasAccessibility() != other.hasAccessibility()) return false;
    if (hasAccessibility()) {
      if (!getAccessibility()
          .equals(other.getAccessibility())) return false;
    }
    // readonly is compared by value alone because it has no presence bit.
    if (getReadonly()
        != other.getReadonly()) return false;
    if (hasParameter() != other.hasParameter()) return false;
    if (hasParameter()) {
      if (!getParameter()
          .equals(other.getParameter())) return false;
    }
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 doubles as "not computed", so a message whose real hash is 0 recomputes it on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Mixing in the descriptor keeps messages of different types with equal field values apart;
    // each field adds its number and then its value, using separate multipliers.
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasAccessibility()) {
      hash = (37 * hash) + ACCESSIBILITY_FIELD_NUMBER;
      hash = (53 * hash) + getAccessibility().hashCode();
    }
    // Unlike the optional fields, readonly is always hashed, because equals always compares it.
    hash = (37 * hash) + READONLY_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashBoolean(
        getReadonly());
    if (hasParameter()) {
      hash = (37 * hash) + PARAMETER_FIELD_NUMBER;
      hash = (53 * hash) + getParameter().hashCode();
    }
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every parseFrom overload delegates to PARSER, which attaches the partly read message to any
   * InvalidProtocolBufferException it throws.
   */
  public static TSParameterProperty parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static TSParameterProperty parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static TSParameterProperty parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static TSParameterProperty parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static TSParameterProperty parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static TSParameterProperty parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static TSParameterProperty parseFrom(InputStream input)
      throws IOException {
    // The stream overloads let I/O failures from the stream itself surface as IOException rather
    // than as a protocol error.
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static TSParameterProperty parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * Reads a varint length first and then exactly that many bytes, so several messages can be read
   * one after another from the same stream.
   */
  public static TSParameterProperty parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static TSParameterProperty parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static TSParameterProperty parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static TSParameterProperty parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Starting from the default instance gives an empty builder, because toBuilder skips merging
    // for it.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(TSParameterProperty prototype) {
    // Fields of the prototype are merged into an empty builder by the rules of
    // mergeFrom(TSParameterProperty).
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance holds nothing to copy, so it gets a plain new Builder without a merge.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      AbstractMessage.BuilderParent parent) {
    // A builder with a parent reports its changes to that parent, so nested builders keep the
    // enclosing builder informed.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code estree.TSParameterProperty}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:estree.TSParameterProperty)
      TSParameterPropertyOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return Estree.internal_static_estree_TSParameterProperty_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return Estree.internal_static_estree_TSParameterProperty_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              TSParameterProperty.class, TSParameterProperty.Builder.class);
    }

    // Construct using org.sonar.plugins.javascript.bridge.protobuf.TSParameterProperty.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        AbstractMessage.BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // When the runtime flag asks for it, the nested parameter builder is created up front
      // instead of on first use.
      if (TSParameterProperty.alwaysUseFieldBuilders) {
        internalGetParameterFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      super.clear();
      // Resets all presence bits as well as the values; disposing the nested builder stops it from
      // reporting further changes to this builder.
      bitField0_ = 0;
      accessibility_ = "";
      readonly_ = false;
      parameter_ = null;
      if (parameterBuilder_ != null) {
        parameterBuilder_.dispose();
        parameterBuilder_ = null;
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return Estree.internal_static_estree_TSParameterProperty_descriptor;
    }

    @Override
    public TSParameterProperty getDefaultInstanceForType() {
      return TSParameterProperty.getDefaultInstance();
    }

    @Override
    public TSParameterProperty build() {
      TSParameterProperty result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public TSParameterProperty buildPartial() {
      TSParameterProperty result = new TSParameterProperty(this);
      // With no bits set there is nothing to copy, and the result keeps the defaults from its
      // constructor.
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartial0(TSParameterProperty result) {
      // Maps the builder's bits to the message's bits: 0x1 stays 0x1, 0x2 (readonly) copies the
      // value but sets no bit, and 0x4 becomes 0x2; for example, builder bits 0x7 give message
      // bits 0x3.
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.accessibility_ = accessibility_;
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.readonly_ = readonly_;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        // Takes the nested value from whichever side currently owns it, the plain field or the
        // nested builder.
        result.parameter_ = parameterBuilder_ == null
            ? parameter_
            : parameterBuilder_.build();
        to_bitField0_ |= 0x00000002;
      }
      result.bitField0_ |= to_bitField0_;
    }

    @Override
    public Builder mergeFrom(Message other) {
      // A message of the same type is merged field by field; any other Message goes through the
      // superclass's descriptor-based merge.
      if (other instanceof TSParameterProperty) {
        return mergeFrom((TSParameterProperty)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(TSParameterProperty other) {
      // The default instance holds nothing to merge, so it returns at once.
      if (other == TSParameterProperty.getDefaultInstance()) return this;
      // A present accessibility replaces the current one; the raw object is shared as is, whether
      // it is a String or a ByteString.
      if (other.hasAccessibility()) {
        accessibility_ = other.accessibility_;
        bitField0_ |= 0x00000001;
        onChanged();
      }
      // Only a true value is copied, so merging a message whose readonly is false never clears a
      // true already set here.
      if (other.getReadonly() != false) {
        setReadonly(other.getReadonly());
      }
      if (other.hasParameter()) {
        // A present parameter is merged recursively into the existing one rather than replacing
        // it; see mergeParameter.
        mergeParameter(other.getParameter());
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
      // A null extension registry is rejected before any input is read.
      Objects.requireNonNull(extensionRegistry);
      try {
        boolean done = false;
        while (!done) {
          // readTag returns 0 at the end of the input, which ends the loop.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // Tag 10 is field 1 shifted left by 3, combined with wire type 2 (length-delimited):
            // 1<<3|2 = 10.
            case 10: {
              // Input that is not valid UTF-8 fails the parse here instead of being stored.
              accessibility_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            // Tag 16 is field 2 with wire type 0 (varint): 2<<3|0 = 16.
            case 16: {
              readonly_ = input.readBool();
              bitField0_ |= 0x00000002;
              break;
            } // case 16
            // Tag 26 is field 3 with wire type 2: 3<<3|2 = 26. Reading into the nested builder
            // means a repeated occurrence merges into the earlier value rather than replacing it.
            case 26: {
              input.readMessage(
                  internalGetParameterFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000004;
              break;
            } // case 26
            default: {
              // Unrecognized fields are kept so that they are written again on output; a false
              // return means an end-group tag was hit, which stops the loop.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // An IOException that was wrapped as a protocol error is rethrown in its original form.
        throw e.unwrapIOException();
      } finally {
        // Runs in finally, so a parent builder is told about fields already merged even when
        // parsing fails partway.
        onChanged();
      } // finally
      return this;
    }
    /**
     * In the builder, bit 0x1 means accessibility is set, 0x2 means readonly is set and 0x4 means
     * parameter is set; buildPartial0 maps these to the message's bits.
     */
    private int bitField0_;

    private Object accessibility_ = "";
    /**
     * optional string accessibility = 1;
     * @return Whether the accessibility field is set.
     */
    @Override
    public boolean hasAccessibility() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * optional string accessibility = 1;
     * @return The accessibility.
     */
    @Override
    public String getAccessibility() {
      Object ref = accessibility_;
      // The builder tests the ByteString case first but caches the decoded String in the same way
      // the message does.
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        accessibility_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * optional string accessibility = 1;
     * @return The bytes for accessibility.
     */
    @Override
    public ByteString getAccessibilityBytes() {
      Object ref = accessibility_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8((String) ref);
        accessibility_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * optional string accessibility = 1;
     * @param value The accessibility to set.
     * @return This builder for chaining.
     */
    public Builder setAccessibility(
        String value) {
      Objects.requireNonNull(value);
      accessibility_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * optional string accessibility = 1;
     * @return This builder for chaining.
     */
    public Builder clearAccessibility() {
      // Restores the default instance's value and clears the presence bit, so the field is no
      // longer written.
      accessibility_ = getDefaultInstance().getAccessibility();
      bitField0_ = (bitField0_ & ~0x00000001);
      onChanged();
      return this;
    }
    /**
     * optional string accessibility = 1;
     * @param value The bytes for accessibility to set.
     * @return This builder for chaining.
     */
    public Builder setAccessibilityBytes(
        ByteString value) {
      Objects.requireNonNull(value);
      // Bytes that are not valid UTF-8 are rejected, so a later decode through getAccessibility
      // matches what was stored.
      checkByteStringIsUtf8(value);
      accessibility_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }

    private boolean readonly_ ;
    /**
     * bool readonly = 2;
     * @return The readonly.
     */
    @Override
    public boolean getReadonly() {
      return readonly_;
    }
    /**
     * bool readonly = 2;
     * @param value The readonly to set.
     * @return This builder for chaining.
     */
    public Builder setReadonly(boolean value) {

      // Setting false still sets the builder's bit, but the built message writes readonly only
      // when it is true.
      readonly_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * bool readonly = 2;
     * @return This builder for chaining.
     */
    public Builder clearReadonly() {
      bitField0_ = (bitField0_ & ~0x00000002);
      readonly_ = false;
      onChanged();
      return this;
    }

    private Node parameter_;
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder> parameterBuilder_;
    /**
     * optional .estree.Node parameter = 3;
     * @return Whether the parameter field is set.
     */
    @Override
    public boolean hasParameter() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * optional .estree.Node parameter = 3;
     * @return The parameter.
     */
    @Override
    public Node getParameter() {
      // Once a nested builder exists it owns the value and parameter_ is null, so the nested
      // builder is checked first.
      if (parameterBuilder_ == null) {
        return parameter_ == null ? Node.getDefaultInstance() : parameter_;
      } else {
        return parameterBuilder_.getMessage();
      }
    }
    /**
     * optional .estree.Node parameter = 3;
     */
    public Builder setParameter(Node value) {
      if (parameterBuilder_ == null) {
        // The explicit null check covers only the plain-field path; on the other path setMessage
        // receives the value directly.
        Objects.requireNonNull(value);
        parameter_ = value;
      } else {
        parameterBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * optional .estree.Node parameter = 3;
     */
    public Builder setParameter(
        Node.Builder builderForValue) {
      if (parameterBuilder_ == null) {
        // The builder passed in is built immediately, so later changes to it are not reflected in
        // this field.
        parameter_ = builderForValue.build();
      } else {
        parameterBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * optional .estree.Node parameter = 3;
     */
    public Builder mergeParameter(Node value) {
      // Merges into an existing non-default parameter; otherwise the incoming Node replaces it, as
      // when the field is still unset.
      if (parameterBuilder_ == null) {
        if (((bitField0_ & 0x00000004) != 0) &&
          parameter_ != null &&
          parameter_ != Node.getDefaultInstance()) {
          // Switches to the nested builder so that the merge can combine the two Node values field
          // by field.
          getParameterBuilder().mergeFrom(value);
        } else {
          parameter_ = value;
        }
      } else {
        parameterBuilder_.mergeFrom(value);
      }
      if (parameter_ != null) {
        bitField0_ |= 0x00000004;
        onChanged();
      }
      return this;
    }
    /**
     * optional .estree.Node parameter = 3;
     */
    public Builder clearParameter() {
      // Disposes the nested builder so that it stops reporting changes, and the next access starts
      // from an empty field.
      bitField0_ = (bitField0_ & ~0x00000004);
      parameter_ = null;
      if (parameterBuilder_ != null) {
        parameterBuilder_.dispose();
        parameterBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * optional .estree.Node parameter = 3;
     */
    public Node.Builder getParameterBuilder() {
      // Marks the field present as soon as the builder is requested, so an untouched Node is still
      // written as an empty message.
      bitField0_ |= 0x00000004;
      onChanged();
      return internalGetParameterFieldBuilder().getBuilder();
    }
    /**
     * optional .estree.Node parameter = 3;
     */
    @Override
    public NodeOrBuilder getParameterOrBuilder() {
      if (parameterBuilder_ != null) {
        return parameterBuilder_.getMessageOrBuilder();
      } else {
        return parameter_ == null ?
            Node.getDefaultInstance() : parameter_;
      }
    }
    /**
     * optional .estree.Node parameter = 3;
     */
    private SingleFieldBuilder<
        Node, Node.Builder, NodeOrBuilder>
        internalGetParameterFieldBuilder() {
      // Created lazily from the current value; isClean tells it whether this builder has pending
      // changes, and parameter_ is nulled so that only one side holds the value.
      if (parameterBuilder_ == null) {
        parameterBuilder_ = new SingleFieldBuilder<>(
            getParameter(),
            getParentForChildren(),
            isClean());
        parameter_ = null;
      }
      return parameterBuilder_;
    }
  }

  // @@protoc_insertion_point(class_scope:estree.TSParameterProperty)
  private static final TSParameterProperty DEFAULT_INSTANCE;
  static {
    // Every field keeps its default; newBuilder, toBuilder and the getDefaultInstance calls share
    // this single object.
    DEFAULT_INSTANCE = new TSParameterProperty();
  }

  public static TSParameterProperty getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<TSParameterProperty>
      PARSER = new AbstractParser<TSParameterProperty>() {
    @Override
    public TSParameterProperty parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Parses without an initialization check, and attaches whatever was read so far to each
      // exception it raises so that callers can inspect the partial result.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        // A missing-field error is turned into a protocol error, so callers see only
        // InvalidProtocolBufferException.
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        // A plain I/O failure is wrapped so that the parser's declared exception type still holds.
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      return builder.buildPartial();
    }
  };

  /**
   * Returns the same parser that the static parseFrom overloads use.
   */
  public static Parser<TSParameterProperty> parser() {
    return PARSER;
  }

  @Override
  public Parser<TSParameterProperty> getParserForType() {
    return PARSER;
  }

  @Override
  public TSParameterProperty getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
