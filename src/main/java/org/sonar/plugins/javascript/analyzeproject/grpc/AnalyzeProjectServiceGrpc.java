/*
 * Defines the client and server bindings for the gRPC service
 * sonarjs.analyzeproject.v1.AnalyzeProjectService, which has four RPCs: a server-streaming and a
 * unary project analysis that share one request type, a unary cancellation, and a bidirectional
 * lease stream. The shared state is a set of lazily built method descriptors, each created once
 * under the class lock. Every stub call, the server binding and the service descriptor fetch them
 * through the same getters. Clients pick one of four stub flavours from the factory methods, and
 * each stub turns a method call into a library ClientCalls invocation on its channel. On the
 * server, an AsyncService implementation is bound so that each incoming call is routed through
 * MethodHandlers, by numeric id, to the matching service method.
 */
package org.sonar.plugins.javascript.analyzeproject.grpc;

@io.grpc.stub.annotations.GrpcGenerated
public final class AnalyzeProjectServiceGrpc {

  /**
   * Private so the class serves only as a namespace for its static descriptors, stub factories and
   * nested types.
   */
  private AnalyzeProjectServiceGrpc() {}

  /**
   * Fully qualified proto service name. Each full method name is this value, a slash, then the RPC
   * name, for example sonarjs.analyzeproject.v1.AnalyzeProjectService/Lease.
   */
  public static final java.lang.String SERVICE_NAME = "sonarjs.analyzeproject.v1.AnalyzeProjectService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectRequest,
      org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectStreamResponse> getAnalyzeProjectMethod;

  /**
   * The annotation records the same full name, message types and call kind as the descriptor this
   * method builds, so editing one requires editing the other to match.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "AnalyzeProject",
      requestType = org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectRequest.class,
      responseType = org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectStreamResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
  public static io.grpc.MethodDescriptor<org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectRequest,
      org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectStreamResponse> getAnalyzeProjectMethod() {
    // The volatile field is copied into a local so the fast path reads it only once, and the
    // method returns exactly the value it checked rather than doing a second read.
    io.grpc.MethodDescriptor<org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectRequest, org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectStreamResponse> getAnalyzeProjectMethod;
    // First check without the lock: once the descriptor has been published, callers never contend
    // for the class lock.
    if ((getAnalyzeProjectMethod = AnalyzeProjectServiceGrpc.getAnalyzeProjectMethod) == null) {
      synchronized (AnalyzeProjectServiceGrpc.class) {
        // Rechecked under the lock because another thread may have built and stored the descriptor
        // between the first check and acquiring the lock; without this, two distinct descriptor
        // objects could be created.
        if ((getAnalyzeProjectMethod = AnalyzeProjectServiceGrpc.getAnalyzeProjectMethod) == null) {
          // One expression assigns both the volatile field and the local, and the volatile write
          // publishes the fully built descriptor to other threads. generateFullMethodName joins
          // SERVICE_NAME and AnalyzeProject with a slash, matching the annotation. The marshallers
          // serialize and parse messages through the default instances of the request and response
          // types.
          AnalyzeProjectServiceGrpc.getAnalyzeProjectMethod = getAnalyzeProjectMethod =
              io.grpc.MethodDescriptor.<org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectRequest, org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectStreamResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "AnalyzeProject"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectStreamResponse.getDefaultInstance()))
              .setSchemaDescriptor(new AnalyzeProjectServiceMethodDescriptorSupplier("AnalyzeProject"))
              .build();
        }
      }
    }
    return getAnalyzeProjectMethod;
  }

  /**
   * Cached descriptor for the unary analysis RPC. It takes the same request type as the streaming
   * analysis but answers with a single AnalyzeProjectUnaryResponse.
   */
  private static volatile io.grpc.MethodDescriptor<org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectRequest,
      org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectUnaryResponse> getAnalyzeProjectUnaryMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "AnalyzeProjectUnary",
      requestType = org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectRequest.class,
      responseType = org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectUnaryResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectRequest,
      org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectUnaryResponse> getAnalyzeProjectUnaryMethod() {
    io.grpc.MethodDescriptor<org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectRequest, org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectUnaryResponse> getAnalyzeProjectUnaryMethod;
    // Same double-checked lazy build as the streaming descriptor; only the UNARY call kind, the
    // name and the response marshaller differ.
    if ((getAnalyzeProjectUnaryMethod = AnalyzeProjectServiceGrpc.getAnalyzeProjectUnaryMethod) == null) {
      synchronized (AnalyzeProjectServiceGrpc.class) {
        if ((getAnalyzeProjectUnaryMethod = AnalyzeProjectServiceGrpc.getAnalyzeProjectUnaryMethod) == null) {
          AnalyzeProjectServiceGrpc.getAnalyzeProjectUnaryMethod = getAnalyzeProjectUnaryMethod =
              io.grpc.MethodDescriptor.<org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectRequest, org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectUnaryResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "AnalyzeProjectUnary"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectUnaryResponse.getDefaultInstance()))
              .setSchemaDescriptor(new AnalyzeProjectServiceMethodDescriptorSupplier("AnalyzeProjectUnary"))
              .build();
        }
      }
    }
    return getAnalyzeProjectUnaryMethod;
  }

  /**
   * Cached descriptor for the unary cancellation RPC, built lazily under the same class lock as
   * the others.
   */
  private static volatile io.grpc.MethodDescriptor<org.sonar.plugins.javascript.analyzeproject.grpc.CancelAnalysisRequest,
      org.sonar.plugins.javascript.analyzeproject.grpc.CancelAnalysisResponse> getCancelAnalysisMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "CancelAnalysis",
      requestType = org.sonar.plugins.javascript.analyzeproject.grpc.CancelAnalysisRequest.class,
      responseType = org.sonar.plugins.javascript.analyzeproject.grpc.CancelAnalysisResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<org.sonar.plugins.javascript.analyzeproject.grpc.CancelAnalysisRequest,
      org.sonar.plugins.javascript.analyzeproject.grpc.CancelAnalysisResponse> getCancelAnalysisMethod() {
    io.grpc.MethodDescriptor<org.sonar.plugins.javascript.analyzeproject.grpc.CancelAnalysisRequest, org.sonar.plugins.javascript.analyzeproject.grpc.CancelAnalysisResponse> getCancelAnalysisMethod;
    if ((getCancelAnalysisMethod = AnalyzeProjectServiceGrpc.getCancelAnalysisMethod) == null) {
      synchronized (AnalyzeProjectServiceGrpc.class) {
        if ((getCancelAnalysisMethod = AnalyzeProjectServiceGrpc.getCancelAnalysisMethod) == null) {
          AnalyzeProjectServiceGrpc.getCancelAnalysisMethod = getCancelAnalysisMethod =
              io.grpc.MethodDescriptor.<org.sonar.plugins.javascript.analyzeproject.grpc.CancelAnalysisRequest, org.sonar.plugins.javascript.analyzeproject.grpc.CancelAnalysisResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "CancelAnalysis"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  org.sonar.plugins.javascript.analyzeproject.grpc.CancelAnalysisRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  org.sonar.plugins.javascript.analyzeproject.grpc.CancelAnalysisResponse.getDefaultInstance()))
              .setSchemaDescriptor(new AnalyzeProjectServiceMethodDescriptorSupplier("CancelAnalysis"))
              .build();
        }
      }
    }
    return getCancelAnalysisMethod;
  }

  /**
   * Cached descriptor for Lease, the only bidirectional-streaming RPC among the four built in this
   * class.
   */
  private static volatile io.grpc.MethodDescriptor<org.sonar.plugins.javascript.analyzeproject.grpc.LeaseRequest,
      org.sonar.plugins.javascript.analyzeproject.grpc.LeaseResponse> getLeaseMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Lease",
      requestType = org.sonar.plugins.javascript.analyzeproject.grpc.LeaseRequest.class,
      responseType = org.sonar.plugins.javascript.analyzeproject.grpc.LeaseResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
  public static io.grpc.MethodDescriptor<org.sonar.plugins.javascript.analyzeproject.grpc.LeaseRequest,
      org.sonar.plugins.javascript.analyzeproject.grpc.LeaseResponse> getLeaseMethod() {
    io.grpc.MethodDescriptor<org.sonar.plugins.javascript.analyzeproject.grpc.LeaseRequest, org.sonar.plugins.javascript.analyzeproject.grpc.LeaseResponse> getLeaseMethod;
    if ((getLeaseMethod = AnalyzeProjectServiceGrpc.getLeaseMethod) == null) {
      synchronized (AnalyzeProjectServiceGrpc.class) {
        if ((getLeaseMethod = AnalyzeProjectServiceGrpc.getLeaseMethod) == null) {
          // The BIDI_STREAMING kind set here has to agree with the asyncBidiStreamingCall adapter
          // in bindService and with the observer-returning invoke in MethodHandlers that serve
          // this RPC.
          AnalyzeProjectServiceGrpc.getLeaseMethod = getLeaseMethod =
              io.grpc.MethodDescriptor.<org.sonar.plugins.javascript.analyzeproject.grpc.LeaseRequest, org.sonar.plugins.javascript.analyzeproject.grpc.LeaseResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "Lease"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  org.sonar.plugins.javascript.analyzeproject.grpc.LeaseRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  org.sonar.plugins.javascript.analyzeproject.grpc.LeaseResponse.getDefaultInstance()))
              .setSchemaDescriptor(new AnalyzeProjectServiceMethodDescriptorSupplier("Lease"))
              .build();
        }
      }
    }
    return getLeaseMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static AnalyzeProjectServiceStub newStub(io.grpc.Channel channel) {
    // The anonymous factory lets the library base class create this stub type even though its
    // constructor is private.
    io.grpc.stub.AbstractStub.StubFactory<AnalyzeProjectServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<AnalyzeProjectServiceStub>() {
        @java.lang.Override
        public AnalyzeProjectServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new AnalyzeProjectServiceStub(channel, callOptions);
        }
      };
    // The stub starts with default call options. Deadlines and other options are applied
    // afterwards through the stub's with-methods, each of which returns a new stub built by
    // build().
    return AnalyzeProjectServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports all types of calls on the service
   */
  public static AnalyzeProjectServiceBlockingV2Stub newBlockingV2Stub(
      io.grpc.Channel channel) {
    // The newer blocking stub covers all four RPCs, including Lease, and reports unary failures as
    // a checked exception.
    io.grpc.stub.AbstractStub.StubFactory<AnalyzeProjectServiceBlockingV2Stub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<AnalyzeProjectServiceBlockingV2Stub>() {
        @java.lang.Override
        public AnalyzeProjectServiceBlockingV2Stub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new AnalyzeProjectServiceBlockingV2Stub(channel, callOptions);
        }
      };
    return AnalyzeProjectServiceBlockingV2Stub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static AnalyzeProjectServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // The older blocking stub offers the two unary RPCs and the server-streaming analysis; it has
    // no lease method.
    io.grpc.stub.AbstractStub.StubFactory<AnalyzeProjectServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<AnalyzeProjectServiceBlockingStub>() {
        @java.lang.Override
        public AnalyzeProjectServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new AnalyzeProjectServiceBlockingStub(channel, callOptions);
        }
      };
    return AnalyzeProjectServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static AnalyzeProjectServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // The future stub exposes only the two unary RPCs, and each returns a ListenableFuture.
    io.grpc.stub.AbstractStub.StubFactory<AnalyzeProjectServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<AnalyzeProjectServiceFutureStub>() {
        @java.lang.Override
        public AnalyzeProjectServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new AnalyzeProjectServiceFutureStub(channel, callOptions);
        }
      };
    return AnalyzeProjectServiceFutureStub.newStub(factory, channel);
  }

  /**
   * Server-side contract with one default per RPC. An implementation overrides only the RPCs it
   * serves, and any RPC left alone answers the caller with an UNIMPLEMENTED status.
   */
  public interface AsyncService {

    default void analyzeProject(org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectRequest request,
        io.grpc.stub.StreamObserver<org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectStreamResponse> responseObserver) {
      // The unary helper also serves this server-streaming RPC, because both kinds receive one
      // request plus a response observer.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getAnalyzeProjectMethod(), responseObserver);
    }

    default void analyzeProjectUnary(org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectRequest request,
        io.grpc.stub.StreamObserver<org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectUnaryResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getAnalyzeProjectUnaryMethod(), responseObserver);
    }

    default void cancelAnalysis(org.sonar.plugins.javascript.analyzeproject.grpc.CancelAnalysisRequest request,
        io.grpc.stub.StreamObserver<org.sonar.plugins.javascript.analyzeproject.grpc.CancelAnalysisResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getCancelAnalysisMethod(), responseObserver);
    }

    default io.grpc.stub.StreamObserver<org.sonar.plugins.javascript.analyzeproject.grpc.LeaseRequest> lease(
        io.grpc.stub.StreamObserver<org.sonar.plugins.javascript.analyzeproject.grpc.LeaseResponse> responseObserver) {
      // Lease must return a request observer, so the streaming variant is used here: it fails the
      // call with UNIMPLEMENTED and returns an observer that ignores incoming requests.
      return io.grpc.stub.ServerCalls.asyncUnimplementedStreamingCall(getLeaseMethod(), responseObserver);
    }
  }

  /**
   * Base class for the server implementation of the service AnalyzeProjectService.
   */
  public static abstract class AnalyzeProjectServiceImplBase
      implements io.grpc.BindableService, AsyncService {

    /**
     * Final so that every subclass binds through the static bindService, which wires all four RPCs
     * to this instance.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return AnalyzeProjectServiceGrpc.bindService(this);
    }
  }

  /**
   * A stub to allow clients to do asynchronous rpc calls to service AnalyzeProjectService.
   */
  public static final class AnalyzeProjectServiceStub
      extends io.grpc.stub.AbstractAsyncStub<AnalyzeProjectServiceStub> {
    /**
     * Private: instances come only from newStub, or from build when the call options change.
     */
    private AnalyzeProjectServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Called by the library's with-methods to produce a copy that carries the new channel or
     * options; the existing stub is left as it was.
     */
    @java.lang.Override
    protected AnalyzeProjectServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new AnalyzeProjectServiceStub(channel, callOptions);
    }

    public void analyzeProject(org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectRequest request,
        io.grpc.stub.StreamObserver<org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectStreamResponse> responseObserver) {
      // Each invocation opens a fresh call with the stub's current options. Server responses reach
      // responseObserver as onNext calls, ending in onCompleted or onError.
      io.grpc.stub.ClientCalls.asyncServerStreamingCall(
          getChannel().newCall(getAnalyzeProjectMethod(), getCallOptions()), request, responseObserver);
    }

    public void analyzeProjectUnary(org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectRequest request,
        io.grpc.stub.StreamObserver<org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectUnaryResponse> responseObserver) {
      // The single response is delivered to the observer through onNext, followed by onCompleted,
      // or the call ends with onError.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getAnalyzeProjectUnaryMethod(), getCallOptions()), request, responseObserver);
    }

    public void cancelAnalysis(org.sonar.plugins.javascript.analyzeproject.grpc.CancelAnalysisRequest request,
        io.grpc.stub.StreamObserver<org.sonar.plugins.javascript.analyzeproject.grpc.CancelAnalysisResponse> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getCancelAnalysisMethod(), getCallOptions()), request, responseObserver);
    }

    public io.grpc.stub.StreamObserver<org.sonar.plugins.javascript.analyzeproject.grpc.LeaseRequest> lease(
        io.grpc.stub.StreamObserver<org.sonar.plugins.javascript.analyzeproject.grpc.LeaseResponse> responseObserver) {
      // Returns the observer the caller uses to send LeaseRequest messages, and the caller ends
      // its side with onCompleted or onError. LeaseResponse messages arrive independently on
      // responseObserver.
      return io.grpc.stub.ClientCalls.asyncBidiStreamingCall(
          getChannel().newCall(getLeaseMethod(), getCallOptions()), responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service AnalyzeProjectService.
   */
  public static final class AnalyzeProjectServiceBlockingV2Stub
      extends io.grpc.stub.AbstractBlockingStub<AnalyzeProjectServiceBlockingV2Stub> {
    private AnalyzeProjectServiceBlockingV2Stub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected AnalyzeProjectServiceBlockingV2Stub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new AnalyzeProjectServiceBlockingV2Stub(channel, callOptions);
    }

    /**
     * Marked experimental by the library. Instead of an iterator, it returns a call handle from
     * which the caller reads streamed responses in a blocking way.
     */
    @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/10918")
    public io.grpc.stub.BlockingClientCall<?, org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectStreamResponse>
        analyzeProject(org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectRequest request) {
      return io.grpc.stub.ClientCalls.blockingV2ServerStreamingCall(
          getChannel(), getAnalyzeProjectMethod(), getCallOptions(), request);
    }

    /**
     * Unlike the older blocking stub, failures surface here as the checked StatusException.
     */
    public org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectUnaryResponse analyzeProjectUnary(org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectRequest request) throws io.grpc.StatusException {
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getAnalyzeProjectUnaryMethod(), getCallOptions(), request);
    }

    public org.sonar.plugins.javascript.analyzeproject.grpc.CancelAnalysisResponse cancelAnalysis(org.sonar.plugins.javascript.analyzeproject.grpc.CancelAnalysisRequest request) throws io.grpc.StatusException {
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getCancelAnalysisMethod(), getCallOptions(), request);
    }

    /**
     * Blocking bidirectional handle, also experimental: the caller writes LeaseRequest messages to
     * it and reads LeaseResponse messages from it.
     */
    @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/10918")
    public io.grpc.stub.BlockingClientCall<org.sonar.plugins.javascript.analyzeproject.grpc.LeaseRequest, org.sonar.plugins.javascript.analyzeproject.grpc.LeaseResponse>
        lease() {
      return io.grpc.stub.ClientCalls.blockingBidiStreamingCall(
          getChannel(), getLeaseMethod(), getCallOptions());
    }
  }

  /**
   * A stub to allow clients to do limited synchronous rpc calls to service AnalyzeProjectService.
   */
  public static final class AnalyzeProjectServiceBlockingStub
      extends io.grpc.stub.AbstractBlockingStub<AnalyzeProjectServiceBlockingStub> {
    private AnalyzeProjectServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected AnalyzeProjectServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new AnalyzeProjectServiceBlockingStub(channel, callOptions);
    }

    /**
     * Returns a lazy iterator. Each next() blocks until the server sends another response, and a
     * failed call surfaces as a StatusRuntimeException thrown from the iterator.
     */
    public java.util.Iterator<org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectStreamResponse> analyzeProject(
        org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectRequest request) {
      return io.grpc.stub.ClientCalls.blockingServerStreamingCall(
          getChannel(), getAnalyzeProjectMethod(), getCallOptions(), request);
    }

    /**
     * Blocks until the single response arrives; errors are thrown as the unchecked
     * StatusRuntimeException.
     */
    public org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectUnaryResponse analyzeProjectUnary(org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getAnalyzeProjectUnaryMethod(), getCallOptions(), request);
    }

    public org.sonar.plugins.javascript.analyzeproject.grpc.CancelAnalysisResponse cancelAnalysis(org.sonar.plugins.javascript.analyzeproject.grpc.CancelAnalysisRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getCancelAnalysisMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service AnalyzeProjectService.
   */
  public static final class AnalyzeProjectServiceFutureStub
      extends io.grpc.stub.AbstractFutureStub<AnalyzeProjectServiceFutureStub> {
    private AnalyzeProjectServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected AnalyzeProjectServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new AnalyzeProjectServiceFutureStub(channel, callOptions);
    }

    /**
     * The future completes with the response or fails with the call's status exception; cancelling
     * the future also cancels the call.
     */
    public com.google.common.util.concurrent.ListenableFuture<org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectUnaryResponse> analyzeProjectUnary(
        org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getAnalyzeProjectUnaryMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<org.sonar.plugins.javascript.analyzeproject.grpc.CancelAnalysisResponse> cancelAnalysis(
        org.sonar.plugins.javascript.analyzeproject.grpc.CancelAnalysisRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getCancelAnalysisMethod(), getCallOptions()), request);
    }
  }

  /**
   * Dispatch ids read by MethodHandlers. bindService pairs each id with its RPC, so the values
   * only need to be distinct and used consistently in both places.
   */
  private static final int METHODID_ANALYZE_PROJECT = 0;
  private static final int METHODID_ANALYZE_PROJECT_UNARY = 1;
  private static final int METHODID_CANCEL_ANALYSIS = 2;
  /**
   * The only id handled by the observer-returning invoke; the other three go through the
   * request-taking invoke.
   */
  private static final int METHODID_LEASE = 3;

  /**
   * A single class adapts all four RPCs. The library interfaces share two method shapes: a
   * request-plus-observer invoke covers unary and server-streaming calls, and an observer-only
   * invoke covers streaming-request calls.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * Service implementation that every call is forwarded to, shared by the four handlers that
     * bindService creates.
     */
    private final AsyncService serviceImpl;
    /**
     * Chooses the branch taken in invoke; for example, a value of 2 routes the call to
     * cancelAnalysis.
     */
    private final int methodId;

    MethodHandlers(AsyncService serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // The casts are unchecked but hold, because bindService gives each handler the id whose RPC
      // has exactly these message types.
      switch (methodId) {
        case METHODID_ANALYZE_PROJECT:
          serviceImpl.analyzeProject((org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectRequest) request,
              (io.grpc.stub.StreamObserver<org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectStreamResponse>) responseObserver);
          break;
        case METHODID_ANALYZE_PROJECT_UNARY:
          serviceImpl.analyzeProjectUnary((org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectRequest) request,
              (io.grpc.stub.StreamObserver<org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectUnaryResponse>) responseObserver);
          break;
        case METHODID_CANCEL_ANALYSIS:
          serviceImpl.cancelAnalysis((org.sonar.plugins.javascript.analyzeproject.grpc.CancelAnalysisRequest) request,
              (io.grpc.stub.StreamObserver<org.sonar.plugins.javascript.analyzeproject.grpc.CancelAnalysisResponse>) responseObserver);
          break;
        default:
          // Reached only if a handler carries an id this invoke does not serve, for example
          // METHODID_LEASE (3), which would mean an id was paired with the wrong call kind.
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // Only Lease comes through here, and the returned observer receives the client's stream of
      // LeaseRequest messages.
      switch (methodId) {
        case METHODID_LEASE:
          return (io.grpc.stub.StreamObserver<Req>) serviceImpl.lease(
              (io.grpc.stub.StreamObserver<org.sonar.plugins.javascript.analyzeproject.grpc.LeaseResponse>) responseObserver);
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Builds the server definition from the cached service descriptor, registering each RPC with the
   * library adapter for its call kind around a MethodHandlers that holds the service and that
   * RPC's id. A server adds the result to serve all four RPCs, which use the same descriptor
   * objects as the client stubs.
   */
  public static final io.grpc.ServerServiceDefinition bindService(AsyncService service) {
    return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
        .addMethod(
          getAnalyzeProjectMethod(),
          io.grpc.stub.ServerCalls.asyncServerStreamingCall(
            new MethodHandlers<
              org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectRequest,
              org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectStreamResponse>(
                service, METHODID_ANALYZE_PROJECT)))
        .addMethod(
          getAnalyzeProjectUnaryMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectRequest,
              org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectUnaryResponse>(
                service, METHODID_ANALYZE_PROJECT_UNARY)))
        .addMethod(
          getCancelAnalysisMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              org.sonar.plugins.javascript.analyzeproject.grpc.CancelAnalysisRequest,
              org.sonar.plugins.javascript.analyzeproject.grpc.CancelAnalysisResponse>(
                service, METHODID_CANCEL_ANALYSIS)))
        .addMethod(
          getLeaseMethod(),
          io.grpc.stub.ServerCalls.asyncBidiStreamingCall(
            new MethodHandlers<
              org.sonar.plugins.javascript.analyzeproject.grpc.LeaseRequest,
              org.sonar.plugins.javascript.analyzeproject.grpc.LeaseResponse>(
                service, METHODID_LEASE)))
        .build();
  }

  /**
   * Supplies the proto schema descriptors lazily from the AnalyzeProjectProto file descriptor, so
   * they are resolved only when something asks for them.
   */
  private static abstract class AnalyzeProjectServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    AnalyzeProjectServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectProto.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // Looked up by the short proto name, not SERVICE_NAME; protobuf returns null if the file
      // declares no service with that name.
      return getFileDescriptor().findServiceByName("AnalyzeProjectService");
    }
  }

  private static final class AnalyzeProjectServiceFileDescriptorSupplier
      extends AnalyzeProjectServiceBaseDescriptorSupplier {
    AnalyzeProjectServiceFileDescriptorSupplier() {}
  }

  /**
   * One instance is created per RPC, inside that RPC's descriptor getter, with the RPC's proto
   * method name.
   */
  private static final class AnalyzeProjectServiceMethodDescriptorSupplier
      extends AnalyzeProjectServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final java.lang.String methodName;

    AnalyzeProjectServiceMethodDescriptorSupplier(java.lang.String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // The stored name must equal the proto method name exactly, for example Lease; an unknown
      // name yields null.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cached service descriptor, published once in the same way as the method descriptors.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    // Same double-checked lazy build as the method getters, written here with an explicit reread
    // under the lock.
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (AnalyzeProjectServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // Calls the four method getters while holding the class lock. Those getters take the
          // same lock, which works because Java monitors are reentrant. The service descriptor
          // therefore lists the same cached method descriptor objects that the stubs and
          // bindService use.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new AnalyzeProjectServiceFileDescriptorSupplier())
              .addMethod(getAnalyzeProjectMethod())
              .addMethod(getAnalyzeProjectUnaryMethod())
              .addMethod(getCancelAnalysisMethod())
              .addMethod(getLeaseMethod())
              .build();
        }
      }
    }
    return result;
  }
}
