/*
 * Creates asynchronous gRPC stubs for a speech service and lazily builds a single method
 * descriptor for its bidirectional streaming call. getClient wraps a Channel in a SpeechClient.
 * SpeechClient.transform opens a call using the shared descriptor, with protobuf-lite marshallers
 * for the request and response messages.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.MethodDescriptor;
import io.grpc.protobuf.lite.ProtoLiteUtils;
import io.grpc.stub.AbstractAsyncStub;
import io.grpc.stub.AbstractStub;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.StreamObserver;

public abstract class SpeechClientHolder {
    public static SpeechClient getClient(Channel channel) {
        // The factory lets gRPC create a SpeechClient with default call options and build copies
        // of it later.
        return (SpeechClient) AbstractAsyncStub.newStub(new AbstractStub.StubFactory() {
            @Override
            public SpeechClient newStub(Channel channel, CallOptions callOptions) {
                return new SpeechClient(channel, callOptions);
            }
        }, channel);
    }

    /**
     * Double-checked locking: the first read is done without a lock, and the second read under the
     * class lock makes sure only one descriptor is ever built and stored.
     */
    public static MethodDescriptor getInstance() {
        MethodDescriptor result = SpeechClientHolder.instance;
        if (result == null) {
            synchronized (SpeechClientHolder.class) {
                result = SpeechClientHolder.instance;
                if (result == null) {
                    SpeechClientHolder.instance = (result = MethodDescriptor.<Speech2TextRequest, Speech2TextResponse>newBuilder()
                            .setType(MethodDescriptor.MethodType.BIDI_STREAMING)
                            .setFullMethodName(MethodDescriptor.generateFullMethodName("request.SpeechServerV4", "Speech2TextV4"))
                            .setSampledToLocalTracing(true)
                            .setRequestMarshaller(ProtoLiteUtils.marshaller(Speech2TextRequest.getDefaultInstance()))
                            .setResponseMarshaller(ProtoLiteUtils.marshaller(Speech2TextResponse.getDefaultInstance()))
                            .build());
                }
            }
        }
        return result;
    }

    /**
     * volatile makes sure a thread that reads a non-null value also sees the fully built
     * descriptor.
     */
    @Nullable
    public static volatile MethodDescriptor instance = null;


    public static final class SpeechClient extends AbstractAsyncStub {

        public SpeechClient(@NonNull Channel channel, @Nullable CallOptions callOptions) {
            super(channel, callOptions);
        }

        @NonNull
        @Override
        public SpeechClient build(Channel channel, CallOptions callOptions) {
            return new SpeechClient(channel, callOptions);
        }

        /**
         * input receives the server's responses; the returned observer sends requests, and calling
         * its onCompleted closes the client side of the stream.
         */
        public StreamObserver transform(StreamObserver input) {
            return ClientCalls.asyncBidiStreamingCall(this.getChannel().newCall(SpeechClientHolder.getInstance(), this.getCallOptions()), input);
        }
    }
}
