/*
 * Read-only view of a function expression's name, body, ordered parameters and flags, served alike
 * by message and builder.
 */
package org.sonar.plugins.javascript.bridge.protobuf;

import com.google.protobuf.MessageOrBuilder;

import java.util.List;

public interface FunctionExpressionOrBuilder extends MessageOrBuilder {
  /**
   * An anonymous expression may leave the name unset.
   */
  boolean hasId();

  Node getId();

  NodeOrBuilder getIdOrBuilder();

  boolean hasBody();

  Node getBody();

  NodeOrBuilder getBodyOrBuilder();

  List<Node> getParamsList();

  Node getParams(int index);

  int getParamsCount();

  List<? extends NodeOrBuilder> getParamsOrBuilderList();

  NodeOrBuilder getParamsOrBuilder(
      int index);

  /**
   * Separates an absent flag from an explicit false.
   */
  boolean hasGenerator();

  boolean getGenerator();

  boolean hasAsync();

  boolean getAsync();
}
