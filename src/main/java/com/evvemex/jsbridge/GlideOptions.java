package com.evvemex.jsbridge;

import com.bumptech.glide.request.RequestOptions;

/**
 * The options type GlideRequests keeps (written by hand in place of Glide's generated one).
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
