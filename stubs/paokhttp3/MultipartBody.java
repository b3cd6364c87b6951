// Stand-in for the SDK's repackaged OkHttp (paokhttp3), which is not served: the form media type and
// form parts, handed on to okhttp3.MultipartBody.
package paokhttp3;

public final class MultipartBody {
    public static final MediaType FORM = MediaType.parse("multipart/form-data");

    public static final class Part {
        private final okhttp3.MultipartBody.Part delegate;

        private Part(okhttp3.MultipartBody.Part delegate) {
            this.delegate = delegate;
        }

        public static Part createFormData(String name, String filename, RequestBody body) {
            return new Part(okhttp3.MultipartBody.Part.createFormData(name, filename, body));
        }
    }
}
