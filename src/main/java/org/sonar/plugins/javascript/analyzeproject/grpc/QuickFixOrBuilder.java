/*
 * Read-only view of a quick fix: a message string plus an ordered list of QuickFixEdit entries,
 * readable from either the message or its builder.
 */
package org.sonar.plugins.javascript.analyzeproject.grpc;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;

public interface QuickFixOrBuilder extends MessageOrBuilder {

  String getMessage();

  ByteString getMessageBytes();

  List<QuickFixEdit> getEditsList();

  QuickFixEdit getEdits(int index);

  int getEditsCount();

  /**
   * Entries are typed as the read-only view, so a builder may hand back live nested builders
   * instead of built edits.
   */
  List<? extends QuickFixEditOrBuilder> getEditsOrBuilderList();

  QuickFixEditOrBuilder getEditsOrBuilder(
    int index);

}
