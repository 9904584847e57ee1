/*
 * Stand-in for Google Play Games' PlayerBuffer (not served): the players a load gave.
 */
package com.google.android.gms.games;

import java.util.Iterator;
import java.util.List;

public class PlayerBuffer implements Iterable<Player> {
    private final List<Player> players;

    public PlayerBuffer(List<Player> players) {
        this.players = players;
    }

    @Override
    public Iterator<Player> iterator() {
        return players.iterator();
    }

    /** Frees the players; the buffer is empty afterwards. */
    public void release() {
        players.clear();
    }
}
