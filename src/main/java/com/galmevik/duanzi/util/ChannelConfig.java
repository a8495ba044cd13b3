/*
 * Holds the channel name in a public mutable static that starts at "DuanChannal".
 */
package com.galmevik.duanzi.util;

public class ChannelConfig {

    public static String channelName = "DuanChannal";
}
