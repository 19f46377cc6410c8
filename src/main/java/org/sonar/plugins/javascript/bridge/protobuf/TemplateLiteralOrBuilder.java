package org.sonar.plugins.javascript.bridge.protobuf;

/**
 * Read view of a template literal. quasis and expressions are parallel Node lists in source order;
 * the message itself does not enforce how their counts relate.
 */
public interface TemplateLiteralOrBuilder extends
    // @@protoc_insertion_point(interface_extends:TemplateLiteral)
    com.google.protobuf.MessageOrBuilder {

  /**
   * <code>repeated .Node quasis = 1;</code>
   */
  java.util.List<Node> 
      getQuasisList();
  /**
   * <code>repeated .Node quasis = 1;</code>
   */
  Node getQuasis(int index);
  /**
   * <code>repeated .Node quasis = 1;</code>
   */
  int getQuasisCount();
  /**
   * <code>repeated .Node quasis = 1;</code>
   */
  java.util.List<? extends NodeOrBuilder> 
      getQuasisOrBuilderList();
  /**
   * <code>repeated .Node quasis = 1;</code>
   */
  NodeOrBuilder getQuasisOrBuilder(
      int index);

  /**
   * <code>repeated .Node expressions = 2;</code>
   */
  java.util.List<Node> 
      getExpressionsList();
  /**
   * <code>repeated .Node expressions = 2;</code>
   */
  Node getExpressions(int index);
  /**
   * <code>repeated .Node expressions = 2;</code>
   */
  int getExpressionsCount();
  /**
   * <code>repeated .Node expressions = 2;</code>
   */
  java.util.List<? extends NodeOrBuilder> 
      getExpressionsOrBuilderList();
  /**
   * <code>repeated .Node expressions = 2;</code>
   */
  NodeOrBuilder getExpressionsOrBuilder(
      int index);
}
