/*
 * Read-only view, shared by a function declaration message and its builder, of its name, body,
 * ordered parameters and two flags.
 */
package org.sonar.plugins.javascript.bridge.protobuf;

import com.google.protobuf.MessageOrBuilder;

import java.util.List;

public interface FunctionDeclarationOrBuilder extends MessageOrBuilder {
  boolean hasId();

  Node getId();

  NodeOrBuilder getIdOrBuilder();

  boolean hasBody();

  Node getBody();

  NodeOrBuilder getBodyOrBuilder();

  /**
   * Parameters keep source order, so index 0 is the first parameter.
   */
  List<Node> getParamsList();

  Node getParams(int index);

  int getParamsCount();

  List<? extends NodeOrBuilder> getParamsOrBuilderList();

  NodeOrBuilder getParamsOrBuilder(
      int index);

  /**
   * Tells an unset flag from one set to false.
   */
  boolean hasGenerator();

  boolean getGenerator();

  boolean hasAsync();

  boolean getAsync();
}
