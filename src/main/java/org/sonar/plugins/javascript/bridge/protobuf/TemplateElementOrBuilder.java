package org.sonar.plugins.javascript.bridge.protobuf;

import com.google.protobuf.ByteString;

/**
 * Read-only view shared by TemplateElement and its Builder, so code can read either without
 * building.
 */
public interface TemplateElementOrBuilder extends
    // @@protoc_insertion_point(interface_extends:TemplateElement)
    com.google.protobuf.MessageOrBuilder {

  /**
   * <code>bool tail = 1;</code>
   * @return The tail.
   */
  boolean getTail();

  /**
   * <code>optional string cooked = 2;</code>
   * @return Whether the cooked field is set.
   */
  boolean hasCooked();
  /**
   * <code>optional string cooked = 2;</code>
   * @return The cooked.
   */
  String getCooked();
  /**
   * <code>optional string cooked = 2;</code>
   * @return The bytes for cooked.
   */
  ByteString
      getCookedBytes();

  /**
   * <code>string raw = 3;</code>
   * @return The raw.
   */
  String getRaw();
  /**
   * <code>string raw = 3;</code>
   * @return The bytes for raw.
   */
  ByteString
      getRawBytes();
}
