/*
 * Read access for a message type that declares no fields.
 */
package org.sonar.plugins.javascript.bridge.protobuf;

public interface ThisExpressionOrBuilder extends
    // @@protoc_insertion_point(interface_extends:ThisExpression)
    com.google.protobuf.MessageOrBuilder {
}
