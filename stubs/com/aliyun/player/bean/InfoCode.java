// Stand-in for the Aliyun video player SDK (com.aliyun.player), which is not served: the info codes
// VideoActivity reads.
package com.aliyun.player.bean;

public enum InfoCode {
    AutoPlayStart, CurrentPosition
}
