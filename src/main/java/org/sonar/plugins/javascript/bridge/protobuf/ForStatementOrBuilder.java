/*
 * Read-only accessors shared by a for-loop message and its builder, covering four optional child
 * nodes.
 */
package org.sonar.plugins.javascript.bridge.protobuf;

import com.google.protobuf.MessageOrBuilder;

public interface ForStatementOrBuilder extends MessageOrBuilder {
  /**
   * Test before reading init, because an unset child reads back as a default node.
   */
  boolean hasInit();

  Node getInit();

  NodeOrBuilder getInitOrBuilder();

  boolean hasTest();

  Node getTest();

  NodeOrBuilder getTestOrBuilder();

  boolean hasUpdate();

  Node getUpdate();

  NodeOrBuilder getUpdateOrBuilder();

  boolean hasBody();

  Node getBody();

  NodeOrBuilder getBodyOrBuilder();
}
