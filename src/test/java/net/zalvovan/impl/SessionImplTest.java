/*
 * Checks the session's sign-in against the AuthServer, the connection of the GooglePlus channel,
 * and the codes for a server error and for no server at all.
 */
package net.zalvovan.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.concurrent.atomic.AtomicReference;

import net.zalvovan.Channel;
import net.zalvovan.Result;
import net.zalvovan.Session;

import org.junit.Test;

public class SessionImplTest extends SdkTestCase {

    /**
     * Signs in once more and waits for the result.
     */
    private Result signIn() {
        AtomicReference<Result> answer = new AtomicReference<Result>();
        session.signIn(answer::set);
        return await(answer::get);
    }

    @Test
    public void theSessionSignsInAndConnectsAChannel() {
        String playerID = Session.getInstance().getPlayerID();
        assertNotNull(playerID);
        // The server's record holds the session's device key and the game token of its latest
        // sign-in.
        assertEquals(session.getDeviceKey(), server.player(playerID).optString("deviceKey"));
        assertEquals(session.getGameToken(), server.player(playerID).optString("gameToken"));

        AtomicReference<String> channelID = new AtomicReference<String>();
        session.connectToChannel(Channel.GooglePlus, (result, id) -> channelID.set(id));
        // The channel ID is the Games player id.
        assertEquals(me.getPlayerId(), await(channelID::get));
        assertEquals(me.getPlayerId(), session.getChannelID(Channel.GooglePlus));
    }

    @Test
    public void signInFailsOnAServerErrorOrWithoutTheServer() {
        // A 500 answer gives 65538; a stopped server gives 65537.
        server.nextAnswer = "{\"resultCode\":500,\"resultMessage\":\"down\"}";
        assertEquals(65538, signIn().getCode());
        server.stop();
        assertEquals(65537, signIn().getCode());
    }
}
