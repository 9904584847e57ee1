/*
 * Names the two sign-in channels. Each carries the code sent as channelCode to the auth server and
 * log server, and the key of its id in profiles answers.
 */
package net.zalvovan;

/**
 * A sign-in channel: its code as the auth server knows it, and the key of the channel's id in the
 * server's player entries.
 */
public enum Channel {
    Facebook("FB", "facebookId"),
    GooglePlus("GP", "googlePlusId");

    private final String channelCode;
    private final String idKey;

    Channel(String channelCode, String idKey) {
        this.channelCode = channelCode;
        this.idKey = idKey;
    }

    public String getChannelCode() {
        return channelCode;
    }

    public String getIdKey() {
        return idKey;
    }
}
