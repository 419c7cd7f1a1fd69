package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class SpeechClientHolder {
    public static SpeechClient getClient(RpcChannel channel) {
        return (SpeechClient) AsyncStubBase.newStub(new StubBase.Factory() {
            @Override
            public SpeechClient newStub(RpcChannel channel, RpcCallOptions callOptions) {
                return new SpeechClient(channel, callOptions);
            }
        }, channel);
    }

    public static RpcMethod getInstance() {
        RpcMethod result = SpeechClientHolder.instance;
        if (result == null) {
            synchronized (SpeechClientHolder.class) {
                result = SpeechClientHolder.instance;
                if (result == null) {
                    SpeechClientHolder.instance = (result = RpcMethod.newBuilder()
                            .setType(RpcMethod.Type.BIDI_STREAMING)
                            .setFullMethodName(RpcMethod.generateFullMethodName("request.SpeechServerV4", "Speech2TextV4"))
                            .setSampledToLocalTracing(true)
                            .setRequestMarshaller(ProtoMarshallers.marshaller(Speech2TextRequest.getDefaultInstance()))
                            .setResponseMarshaller(ProtoMarshallers.marshaller(Speech2TextResponse.getDefaultInstance()))
                            .build());
                }
            }
        }
        return result;
    }

    @Nullable
    public static volatile RpcMethod instance = null;


    public static final class SpeechClient extends AsyncStubBase {

        public SpeechClient(@NonNull RpcChannel channel, @Nullable RpcCallOptions callOptions) {
            super(channel, callOptions);
        }

        @NonNull
        @Override
        public SpeechClient create(RpcChannel channel, RpcCallOptions callOptions) {
            return new SpeechClient(channel, callOptions);
        }

        public StreamObserver transform(StreamObserver input) {
            return RpcCalls.bidiStreamingCall(this.getChannel().newCall(SpeechClientHolder.getInstance(), this.getCallOptions()), input);
        }
    }
}
