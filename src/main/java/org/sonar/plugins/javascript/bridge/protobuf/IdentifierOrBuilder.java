/*
 * Read-only name access shared by an identifier message and its builder.
 */
package org.sonar.plugins.javascript.bridge.protobuf;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

public interface IdentifierOrBuilder extends MessageOrBuilder {
  String getName();

  /**
   * Same name as UTF-8 bytes.
   */
  ByteString getNameBytes();
}
