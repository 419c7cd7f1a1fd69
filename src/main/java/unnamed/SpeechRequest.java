/*
 * Carries the settings for a speech request: a provider, an ordered list of interceptors, an
 * encoder and a tag, built through a Builder. toByteArray hands the whole object to ProtoEncoding
 * for serialization. DEFAULT has a null provider and null encoder, an empty interceptor list and
 * an empty tag.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SpeechRequest {
    /**
     * Created when the class loads, from a fresh builder with all defaults.
     */
    @Nullable
    public static final SpeechRequest DEFAULT =
            builder().build();

    @Nullable
    public final RequestProvider provider;
    @Nullable
    public final List<RequestInterceptor> interceptors;
    @Nullable
    public final RequestEncoder encoder;
    @Nullable
    public final String tag;

    public SpeechRequest(
            @Nullable RequestProvider provider,
            @Nullable List<RequestInterceptor> interceptors,
            @Nullable RequestEncoder encoder,
            @Nullable String tag) {
        this.provider = provider;
        this.interceptors = interceptors;
        this.encoder = encoder;
        this.tag = tag;
    }

    @NonNull
    public static SpeechRequest.Builder builder() {
        return new Builder();
    }

    public String getTag() {
        return tag;
    }

    @Nullable
    public RequestEncoder getEncoder() {
        return encoder;
    }

    @Nullable
    public List<RequestInterceptor> getInterceptors() {
        return interceptors;
    }

    @Nullable
    public RequestProvider getProvider() {
        return provider;
    }

    public byte[] toByteArray() {
        return ProtoEncoding.encode(this);
    }


    public static final class Builder {

        @Nullable
        public RequestProvider provider = null;

        /**
         * Interceptors are kept in the order they were added.
         */
        public List<RequestInterceptor> interceptors = new ArrayList<>();

        @Nullable
        public RequestEncoder encoder = null;

        public String tag = "";

        @NonNull
        public Builder addInterceptor(@NonNull RequestInterceptor interceptor) {
            // Each call appends, so the same interceptor added twice appears twice.
            interceptors.add(interceptor);
            return this;
        }

        @NonNull
        public SpeechRequest build() {
            // unmodifiableList is a read-only view of the builder's list, so interceptors added to
            // this builder later also show up in requests it already built.
            return new SpeechRequest(provider, Collections.unmodifiableList(interceptors), encoder, tag);
        }

        @NonNull
        public Builder tag(String tag) {
            // No check is made here, so a null tag is stored as given.
            this.tag = tag;
            return this;
        }

        @NonNull
        public Builder encoder(RequestEncoder encoder) {
            this.encoder = encoder;
            return this;
        }

        @NonNull
        public Builder provider(RequestProvider provider) {
            this.provider = provider;
            return this;
        }

    }

}
