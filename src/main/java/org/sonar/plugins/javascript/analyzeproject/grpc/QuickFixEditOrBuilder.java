/*
 * Read-only view shared by QuickFixEdit and its Builder, so callers can read text and loc from
 * either one.
 */
package org.sonar.plugins.javascript.analyzeproject.grpc;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

public interface QuickFixEditOrBuilder extends MessageOrBuilder {

  String getText();

  ByteString getTextBytes();

  boolean hasLoc();

  IssueLocation getLoc();

  IssueLocationOrBuilder getLocOrBuilder();

}
