// Stand-in for the SDK's repackaged OkHttp (paokhttp3), which is not served: a media type that hands
// the work on to okhttp3.MediaType.
package paokhttp3;

public final class MediaType {
    final okhttp3.MediaType delegate;

    private MediaType(okhttp3.MediaType delegate) {
        this.delegate = delegate;
    }

    /**
     * Null for text that is no media type, as okhttp3 answers.
     */
    public static MediaType parse(String string) {
        okhttp3.MediaType type = okhttp3.MediaType.parse(string);
        return type == null ? null : new MediaType(type);
    }
}
