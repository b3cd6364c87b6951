// Stand-in for the Aliyun video player SDK (com.aliyun.player), which is not served: a video address.
package com.aliyun.player.source;

public class UrlSource {
    private String uri;

    public void setUri(String uri) {
        this.uri = uri;
    }
}
