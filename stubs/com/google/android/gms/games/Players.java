/*
 * Stand-in for Google Play Games' Players API (not served): the signed-in player and the players
 * recently played with, read from the device's side set below.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class Players {
    /** The device's side: the account signed in to Games, or null when the sign-in screen is needed. */
    public static Player signedInPlayer;
    /** The device's side: the players recently played with. */
    public static List<Player> recentlyPlayed = new ArrayList<Player>();

    public interface LoadPlayersResult {
        Status getStatus();

        PlayerBuffer getPlayers();
    }

    public String getCurrentPlayerId(GoogleApiClient client) {
        return getCurrentPlayer(client).getPlayerId();
    }

    public Player getCurrentPlayer(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return signedInPlayer;
    }

    /** Gives the first page of recent players: at most pageSize of them. */
    public PendingResult<LoadPlayersResult> loadRecentlyPlayedWithPlayers(GoogleApiClient client, int pageSize, boolean forceReload) {
        final PlayerBuffer buffer = new PlayerBuffer(new ArrayList<Player>(recentlyPlayed.subList(0, Math.min(pageSize, recentlyPlayed.size()))));
        return new PendingResult<LoadPlayersResult>(new LoadPlayersResult() {
            @Override
            public Status getStatus() {
                return new Status(0);
            }

            @Override
            public PlayerBuffer getPlayers() {
                return buffer;
            }
        });
    }
}
