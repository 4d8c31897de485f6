package com.channel.lib.util;

import android.content.Context;

/**
 * Stand-in for the channel reader library, which reads the distribution channel written into a
 * packed APK. A build run here carries no channel, so the caller's default is the channel.
 */
public class ChannelUtil {

    public static String getChannel(Context context, String defaultChannel) {
        return defaultChannel;
    }
}
