/*
 * Transport factory that fails every stream: each newStream returns an ErrorClientStream carrying
 * the stored non-OK status and the tracers, and ignores the method, headers and call options.
 */
package unnamed;

public class ErrorClientTransportFactory implements ClientTransportFactory {
    public final Status status;
    public final StreamListener.StreamTracerFactory tracerFactory;

    public ErrorClientTransportFactory(Status error, StreamListener.StreamTracerFactory tracerFactory) {
        // An OK status is rejected with IllegalArgumentException, so every stream made here
        // carries a failure.
        Preconditions.checkArgument(!error.isOk(), "error must not be OK");
        this.status = error;
        this.tracerFactory = tracerFactory;
    }

    @Override
    public ClientStream newStream(MethodDescriptor method, Metadata headers,
            CallOptions callOptions, StreamTracer[] tracers) {
        return new ErrorClientStream(status, tracerFactory, tracers);
    }



    @Override
    public LogId getLogId() {
        // There is no log id, so asking for one throws.
        throw new UnsupportedOperationException("Not a real transport");
    }
}
