// Stand-in for the SDK's repackaged OkHttp (paokhttp3), which is not served: a request body that
// hands the work on to an okhttp3 body, and is one, so okhttp3 can send it.
package paokhttp3;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;

public class RequestBody extends okhttp3.RequestBody {
    private final okhttp3.RequestBody delegate;

    private RequestBody(okhttp3.RequestBody delegate) {
        this.delegate = delegate;
    }

    public static RequestBody create(MediaType contentType, String content) {
        return new RequestBody(okhttp3.RequestBody.create(contentType == null ? null : contentType.delegate, content));
    }

    public static RequestBody create(MediaType contentType, File file) {
        return new RequestBody(okhttp3.RequestBody.create(contentType == null ? null : contentType.delegate, file));
    }

    @Override
    public okhttp3.MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        delegate.writeTo(sink);
    }
}
