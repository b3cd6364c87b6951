/*
 * Share target contract; Dispatcher calls only shareImage and shareWebPage.
 */
package com.evvemex.jsbridge.share;

import android.content.Context;

public interface Platform {

    void shareText(Context context, ShareEntity data);

    void shareImage(Context context, ShareEntity data);

    void shareVideo(Context context, ShareEntity data);

    void shareWebPage(Context context, ShareEntity data);
}
