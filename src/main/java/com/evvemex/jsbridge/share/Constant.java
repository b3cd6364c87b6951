/*
 * Holds share constants as members of nested annotation types, so the same types can also mark
 * fields, methods and parameters, as Dispatcher.share does with @Constant.Platform on its platform
 * argument.
 */
package com.evvemex.jsbridge.share;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class Constant {

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
    public @interface Result {
        // Outcome codes given to share callbacks; WeChat sends ERROR when a request cannot be
        // sent.
        int OK = 0;
        int CANCELED = 1;
        int ERROR = 2;
    }


    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
    public @interface Type {
        // Content type names for a share.
        String TYPE_TEXT = "Text";
        String TYPE_IMAGE = "Image";
        String TYPE_VIDEO = "Video";
        String TYPE_WEB_PAGE = "WebPage";
        String TYPE_MUSIC = "Music";
        String TYPE_MINI_PROGRAM = "MiniProgram";
    }


    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
    public @interface Platform {
        // These keys are the ones Dispatcher maps to its three WeChat targets; any other string is
        // an unknown platform.
        String PLATFORM_WECHAT_TIME_LINE = "WechatTimeLine";
        String PLATFORM_WECHAT_Favorite = "WechatFavorite";
        String PLATFORM_WECHAT_MESSAGE = "WechatMessage";
    }
}
