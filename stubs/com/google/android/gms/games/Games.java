/*
 * Stand-in for Google Play Games' Games entry point (not served): its API, scope, players, server
 * auth codes and sign-out.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.util.UUID;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
    public static final Players Players = new Players();

    /** The Games server's side: how many of the next auth code requests come back without a code. */
    public static int nullAuthCodes;

    public interface GetServerAuthCodeResult {
        String getCode();
    }

    public static PendingResult<GetServerAuthCodeResult> getGamesServerAuthCode(GoogleApiClient client, String serverClientId) {
        final String code;
        if (nullAuthCodes > 0) {
            nullAuthCodes--;
            code = null;
        } else {
            code = "4/" + serverClientId.hashCode() + "-" + UUID.randomUUID();
        }
        return new PendingResult<GetServerAuthCodeResult>(new GetServerAuthCodeResult() {
            @Override
            public String getCode() {
                return code;
            }
        });
    }

    /**
     * Ignores the client and signs nothing out, always giving status 0; the real call signs the
     * player out of Games.
     */
    public static PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<Status>(new Status(0));
    }
}
