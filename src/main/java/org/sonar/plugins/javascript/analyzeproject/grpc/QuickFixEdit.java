/*
 * Holds one edit of a quick fix as an immutable protobuf message with two fields: a replacement
 * text (field 1) and an IssueLocation (field 2). Instances come from the nested Builder. The
 * Builder is filled either by its setters or by the wire-format loop in
 * Builder.mergeFrom(CodedInputStream, ...), which the static PARSER runs for every parseFrom
 * overload. buildPartial then copies only the fields whose builder bits are set. The text is kept
 * as either a String or a UTF-8 ByteString and is swapped lazily to whichever form was last asked
 * for. The serialized size and hash code are memoized, which relies on the message not changing
 * after it is built.
 */
package org.sonar.plugins.javascript.analyzeproject.grpc;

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

public final class QuickFixEdit extends GeneratedMessage implements QuickFixEditOrBuilder {
  private static final long serialVersionUID = 0L;
  /**
   * Bit 0x1 records whether loc was set; text has no presence bit and counts as present only when
   * it is non-empty.
   */
  private int bitField0_;

  /**
   * Called from Builder.buildPartial; the fields are copied in afterwards by buildPartial0, so
   * text_ keeps its declared empty default when the builder never set it.
   */
  private QuickFixEdit(GeneratedMessage.Builder<?> builder) {
    super(builder);
  }

  /**
   * Used for DEFAULT_INSTANCE: empty text, null loc and no presence bits.
   */
  private QuickFixEdit() {
    text_ = "";
  }

  public static final Descriptors.Descriptor getDescriptor() {
    return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_QuickFixEdit_descriptor;
  }

  @Override
  public Descriptors.Descriptor getDescriptorForType() {
    return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_QuickFixEdit_descriptor;
  }

  @Override
  protected FieldAccessorTable internalGetFieldAccessorTable() {
    return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_QuickFixEdit_fieldAccessorTable
      .ensureFieldAccessorsInitialized(
        QuickFixEdit.class,
        QuickFixEdit.Builder.class);
  }

  public static final int TEXT_FIELD_NUMBER = 1;
  @SuppressWarnings("serial")
  private volatile Object text_ = "";

  @Override
  public String getText() {
    Object ref = text_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
        (ByteString) ref;
      // Decodes the bytes as UTF-8 once and caches the String, so later calls skip the decode.
      String s = bs.toStringUtf8();
      text_ = s;
      return s;
    }
  }

  @Override
  public ByteString getTextBytes() {
    Object ref = text_;
    if (ref instanceof String) {
      // Encodes once and caches the bytes; a following getText decodes them again, so alternating
      // calls alternate the cached form.
      ByteString b =
        ByteString.copyFromUtf8(
          (String) ref);
      text_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int LOC_FIELD_NUMBER = 2;
  private IssueLocation loc_;

  @Override
  public boolean hasLoc() {
    return ((bitField0_ & 0x00000001) != 0);
  }

  @Override
  public IssueLocation getLoc() {
    // Never returns null: an unset loc reads as the IssueLocation default instance, so callers
    // must use hasLoc to tell unset from an empty location.
    return loc_ == null ? IssueLocation.getDefaultInstance() : loc_;
  }

  @Override
  public IssueLocationOrBuilder getLocOrBuilder() {
    return loc_ == null ? IssueLocation.getDefaultInstance() : loc_;
  }

  /**
   * -1 means not yet computed, 1 true, 0 false; this message has no required checks, so the first
   * call always stores 1.
   */
  private byte memoizedIsInitialized = -1;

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

  @Override
  public void writeTo(CodedOutputStream output)
    throws IOException {
    // An empty text is not written at all, so it reads back as the default empty string.
    if (!GeneratedMessage.isStringEmpty(text_)) {
      GeneratedMessage.writeString(output, 1, text_);
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      // loc is written whenever its bit is set, even if it equals the default IssueLocation;
      // unknown fields kept from parsing are written last.
      output.writeMessage(2, getLoc());
    }
    getUnknownFields().writeTo(output);
  }

  /**
   * Must match writeTo field for field, or the memoized size would disagree with the bytes written
   * and length-prefixed output would be misread.
   */
  private int computeSerializedSize_0() {
    int size = 0;
    if (!GeneratedMessage.isStringEmpty(text_)) {
      size += GeneratedMessage.computeStringSize(1, text_);
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream.computeMessageSize(2, getLoc());
    }
    return size;
  }

  @Override
  public int getSerializedSize() {
    // The message cannot change, so the first computed size is reused on every later call.
    int size = memoizedSize;
    if (size != -1)
      return size;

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
    // Any other type is handed to the base equals rather than rejected outright.
    if (!(obj instanceof QuickFixEdit)) {
      return super.equals(obj);
    }
    QuickFixEdit other = (QuickFixEdit) obj;

    if (!getText()
      .equals(other.getText()))
      return false;
    // Presence is compared before value, so a loc set to the default instance differs from an
    // unset one.
    if (hasLoc() != other.hasLoc())
      return false;
    if (hasLoc()) {
      if (!getLoc()
        .equals(other.getLoc()))
        return false;
    }
    if (!getUnknownFields().equals(other.getUnknownFields()))
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 marks "not yet computed"; a real hash of 0 is simply recomputed on each call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Mixes in the descriptor, then each present field's number and value with fixed multipliers,
    // so messages equal under equals get equal hashes.
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + TEXT_FIELD_NUMBER;
    hash = (53 * hash) + getText().hashCode();
    if (hasLoc()) {
      hash = (37 * hash) + LOC_FIELD_NUMBER;
      hash = (53 * hash) + getLoc().hashCode();
    }
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static QuickFixEdit parseFrom(
    ByteBuffer data)
    throws InvalidProtocolBufferException {
    // Each byte-based overload delegates to PARSER, which on bad input throws
    // InvalidProtocolBufferException carrying the partly built message.
    return PARSER.parseFrom(data);
  }

  public static QuickFixEdit parseFrom(
    ByteBuffer data,
    ExtensionRegistryLite extensionRegistry)
    throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static QuickFixEdit parseFrom(
    ByteString data)
    throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static QuickFixEdit parseFrom(
    ByteString data,
    ExtensionRegistryLite extensionRegistry)
    throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static QuickFixEdit parseFrom(byte[] data)
    throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static QuickFixEdit parseFrom(
    byte[] data,
    ExtensionRegistryLite extensionRegistry)
    throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static QuickFixEdit parseFrom(InputStream input)
    throws IOException {
    // Stream overloads go through parseWithIOException so that an underlying IOException surfaces
    // as itself rather than wrapped.
    return GeneratedMessage
      .parseWithIOException(PARSER, input);
  }

  public static QuickFixEdit parseFrom(
    InputStream input,
    ExtensionRegistryLite extensionRegistry)
    throws IOException {
    return GeneratedMessage
      .parseWithIOException(PARSER, input, extensionRegistry);
  }

  public static QuickFixEdit parseDelimitedFrom(InputStream input)
    throws IOException {
    // Reads a varint length prefix, then exactly that many bytes, so several messages can be read
    // back to back from one stream.
    return GeneratedMessage
      .parseDelimitedWithIOException(PARSER, input);
  }

  public static QuickFixEdit parseDelimitedFrom(
    InputStream input,
    ExtensionRegistryLite extensionRegistry)
    throws IOException {
    return GeneratedMessage
      .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }

  public static QuickFixEdit parseFrom(
    CodedInputStream input)
    throws IOException {
    return GeneratedMessage
      .parseWithIOException(PARSER, input);
  }

  public static QuickFixEdit parseFrom(
    CodedInputStream input,
    ExtensionRegistryLite extensionRegistry)
    throws IOException {
    return GeneratedMessage
      .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public QuickFixEdit.Builder newBuilderForType() {
    return newBuilder();
  }

  public static QuickFixEdit.Builder newBuilder() {
    // The default instance's toBuilder returns a fresh empty Builder.
    return DEFAULT_INSTANCE.toBuilder();
  }

  public static QuickFixEdit.Builder newBuilder(QuickFixEdit prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }

  @Override
  public QuickFixEdit.Builder toBuilder() {
    // The default instance holds nothing to copy; any other message goes through mergeFrom, which
    // leaves empty text and an unset loc untouched.
    return this == DEFAULT_INSTANCE ? new QuickFixEdit.Builder() : new QuickFixEdit.Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(AbstractMessage.BuilderParent parent) {
    // A builder tied to a parent builder, so its changes are reported to that parent.
    QuickFixEdit.Builder builder = new QuickFixEdit.Builder(parent);
    return builder;
  }

  /**
   * Mutable counterpart whose own bitField0_ uses 0x1 for text and 0x2 for loc, unlike the message
   * where 0x1 means loc. Once internalGetLocFieldBuilder has run, loc lives in locBuilder_ and
   * loc_ is null.
   */
  public static final class Builder extends GeneratedMessage.Builder<Builder> implements QuickFixEditOrBuilder {

    public static final Descriptors.Descriptor getDescriptor() {
      return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_QuickFixEdit_descriptor;
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
      return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_QuickFixEdit_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
          QuickFixEdit.class,
          QuickFixEdit.Builder.class);
    }

    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
      AbstractMessage.BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }

    private void maybeForceBuilderInitialization() {
      // When the base-class switch is on, the nested loc builder is created eagerly instead of on
      // first use.
      if (QuickFixEdit.alwaysUseFieldBuilders) {
        internalGetLocFieldBuilder();
      }
    }

    @Override
    public QuickFixEdit.Builder clear() {
      super.clear();
      bitField0_ = 0;
      text_ = "";
      loc_ = null;
      if (locBuilder_ != null) {
        // Disposing detaches the nested builder from this parent, so later changes made through an
        // old getLocBuilder() reference no longer reach this builder.
        locBuilder_.dispose();
        locBuilder_ = null;
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor getDescriptorForType() {
      return AnalyzeProjectProto.internal_static_sonarjs_analyzeproject_v1_QuickFixEdit_descriptor;
    }

    @Override
    public QuickFixEdit getDefaultInstanceForType() {
      return QuickFixEdit.getDefaultInstance();
    }

    @Override
    public QuickFixEdit build() {
      QuickFixEdit result = buildPartial();
      // Never throws for this type, because isInitialized always returns true.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public QuickFixEdit buildPartial() {
      QuickFixEdit result = new QuickFixEdit(this);
      // When nothing was set, the copy is skipped and the result keeps all defaults.
      if (bitField0_ != 0) {
        buildPartial0(result);
      }
      onBuilt();
      return result;
    }

    private void buildPartial0(QuickFixEdit result) {
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.text_ = text_;
      }
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000002) != 0)) {
        // Remaps builder bit 0x2 to message bit 0x1; the nested builder's build() result is used
        // when it exists, otherwise the stored loc_.
        result.loc_ = locBuilder_ == null ? loc_ : locBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      result.bitField0_ |= to_bitField0_;
    }

    @Override
    public Builder mergeFrom(Message other) {
      if (other instanceof QuickFixEdit) {
        return mergeFrom((QuickFixEdit) other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(QuickFixEdit other) {
      // Merging the default instance would change nothing, so it returns at once.
      if (other == QuickFixEdit.getDefaultInstance())
        return this;
      // Only non-empty text overwrites, so a merge can never clear text; loc is merged field by
      // field rather than replaced.
      if (!other.getText().isEmpty()) {
        text_ = other.text_;
        bitField0_ |= 0x00000001;
        onChanged();
      }
      if (other.hasLoc()) {
        mergeLoc(other.getLoc());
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
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // A tag is (field number << 3) | wire type: 10 = 1<<3|2 is text, 18 = 2<<3|2 is loc,
          // both length-delimited; 0 means end of input.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 10: {
              // Rejects invalid UTF-8; a repeated field 1 overwrites, so the last value wins.
              text_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            case 18: {
              // Parses into the nested builder, so a repeated field 2 merges into the earlier
              // location instead of replacing it.
              input.readMessage(
                internalGetLocFieldBuilder().getBuilder(),
                extensionRegistry);
              bitField0_ |= 0x00000002;
              break;
            } // case 18
            default: {
              // Unrecognised fields are kept so writeTo can emit them again; false means an
              // end-group tag, which ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // Rethrows the underlying IOException; the finally block reports a change even on failure,
        // so a parent builder sees the fields read so far.
        throw e.unwrapIOException();
      } finally {
        onChanged();
      }
      return this;
    }

    private int bitField0_;

    private Object text_ = "";

    @Override
    public String getText() {
      Object ref = text_;
      // Same lazy String/ByteString swap as in the message, though this field is not volatile.
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        text_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }

    @Override
    public ByteString getTextBytes() {
      Object ref = text_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8(
          (String) ref);
        text_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public Builder setText(
      String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      text_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }

    public Builder clearText() {
      // Resets to the default's empty text and drops bit 0x1, so buildPartial0 leaves the result's
      // text at its default.
      text_ = getDefaultInstance().getText();
      bitField0_ = (bitField0_ & ~0x00000001);
      onChanged();
      return this;
    }

    public Builder setTextBytes(
      ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      // Rejects bytes that are not valid UTF-8 here, so a later getText can decode them.
      checkByteStringIsUtf8(value);
      text_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }

    private IssueLocation loc_;
    private SingleFieldBuilder<IssueLocation, IssueLocation.Builder, IssueLocationOrBuilder> locBuilder_;

    @Override
    public boolean hasLoc() {
      return ((bitField0_ & 0x00000002) != 0);
    }

    @Override
    public IssueLocation getLoc() {
      if (locBuilder_ == null) {
        return loc_ == null ? IssueLocation.getDefaultInstance() : loc_;
      } else {
        return locBuilder_.getMessage();
      }
    }

    public Builder setLoc(IssueLocation value) {
      // With no nested builder the value goes straight into loc_; otherwise it replaces the nested
      // builder's content.
      if (locBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        loc_ = value;
      } else {
        locBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }

    public Builder setLoc(IssueLocation.Builder builderForValue) {
      if (locBuilder_ == null) {
        // The passed builder is built now; later changes to it are not seen here.
        loc_ = builderForValue.build();
      } else {
        locBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }

    public Builder mergeLoc(IssueLocation value) {
      if (locBuilder_ == null) {
        // Merges into the existing location only when one is set and is not the default; otherwise
        // the incoming value is stored as is, e.g. mergeLoc(x) on an unset loc just stores x.
        if (((bitField0_ & 0x00000002) != 0) &&
          loc_ != null &&
          loc_ != IssueLocation.getDefaultInstance()) {
          getLocBuilder().mergeFrom(value);
        } else {
          loc_ = value;
        }
      } else {
        locBuilder_.mergeFrom(value);
      }
      // Sets the bit only when loc_ holds a value; on the getLocBuilder path loc_ becomes null,
      // but getLocBuilder has already set the bit.
      if (loc_ != null) {
        bitField0_ |= 0x00000002;
        onChanged();
      }
      return this;
    }

    public Builder clearLoc() {
      bitField0_ = (bitField0_ & ~0x00000002);
      loc_ = null;
      if (locBuilder_ != null) {
        locBuilder_.dispose();
        locBuilder_ = null;
      }
      onChanged();
      return this;
    }

    public IssueLocation.Builder getLocBuilder() {
      // Marks loc present before handing out the nested builder, since the caller may change it
      // through that reference.
      bitField0_ |= 0x00000002;
      onChanged();
      return internalGetLocFieldBuilder().getBuilder();
    }

    @Override
    public IssueLocationOrBuilder getLocOrBuilder() {
      if (locBuilder_ != null) {
        return locBuilder_.getMessageOrBuilder();
      } else {
        return loc_ == null ? IssueLocation.getDefaultInstance() : loc_;
      }
    }

    /**
     * Creates the nested builder on first use, seeded with the current loc, then clears loc_ so
     * the value lives in one place only.
     */
    private SingleFieldBuilder<IssueLocation, IssueLocation.Builder, IssueLocationOrBuilder> internalGetLocFieldBuilder() {
      if (locBuilder_ == null) {
        locBuilder_ = new SingleFieldBuilder<>(
          getLoc(),
          getParentForChildren(),
          isClean());
        loc_ = null;
      }
      return locBuilder_;
    }
  }

  // @@protoc_insertion_point(class_scope:sonarjs.analyzeproject.v1.QuickFixEdit)
  private static final QuickFixEdit DEFAULT_INSTANCE;

  static {
    // Checks at class load that the protobuf runtime on the classpath fits the version numbers
    // given here, and throws otherwise.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 36,
      /* patch= */ 2,
      /* suffix= */ "",
      "QuickFixEdit");
    // newBuilder and toBuilder compare against this instance, so it must exist before any builder
    // is made.
    DEFAULT_INSTANCE = new QuickFixEdit();
  }

  public static QuickFixEdit getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<QuickFixEdit> PARSER = new AbstractParser<QuickFixEdit>() {
    @Override
    public QuickFixEdit parsePartialFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
      // On any failure, whatever was read so far is attached as the unfinished message.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e)
          .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial runs no initialization check; the parseFrom path of AbstractParser checks
      // afterwards.
      return builder.buildPartial();
    }
  };

  public static Parser<QuickFixEdit> parser() {
    return PARSER;
  }

  @Override
  public Parser<QuickFixEdit> getParserForType() {
    return PARSER;
  }

  @Override
  public QuickFixEdit getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
