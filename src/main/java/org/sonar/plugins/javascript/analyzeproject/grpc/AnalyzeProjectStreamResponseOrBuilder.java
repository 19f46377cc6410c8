package org.sonar.plugins.javascript.analyzeproject.grpc;

/**
 * Read access shared by the stream response message and its builder; the message carries exactly
 * one of fileResult, meta or cancelled.
 */
public interface AnalyzeProjectStreamResponseOrBuilder extends
    com.google.protobuf.MessageOrBuilder {

  /**
   * @return Whether the fileResult field is set.
   */
  boolean hasFileResult();
  /**
   * @return The fileResult.
   */
  org.sonar.plugins.javascript.analyzeproject.grpc.FileResultMessage getFileResult();

  org.sonar.plugins.javascript.analyzeproject.grpc.FileResultMessageOrBuilder getFileResultOrBuilder();

  /**
   * @return Whether the meta field is set.
   */
  boolean hasMeta();
  /**
   * @return The meta.
   */
  org.sonar.plugins.javascript.analyzeproject.grpc.ProjectAnalysisMeta getMeta();

  org.sonar.plugins.javascript.analyzeproject.grpc.ProjectAnalysisMetaOrBuilder getMetaOrBuilder();

  /**
   * @return Whether the cancelled field is set.
   */
  boolean hasCancelled();
  /**
   * @return The cancelled.
   */
  com.google.protobuf.Empty getCancelled();

  com.google.protobuf.EmptyOrBuilder getCancelledOrBuilder();

  /**
   * Tells which of the oneof fields is set; checking this is cheaper than testing each has method
   * in turn.
   */
  org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectStreamResponse.MessageCase getMessageCase();
}
