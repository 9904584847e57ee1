/*
 * Holds the Google Plus channel's public surface: the ADD_PLUS_SCOPE switch, the profile and
 * friends callbacks, and GooglePlusProfile, the value those callbacks carry. Each profile is built
 * from a Games Player and can be given the SDK player id later.
 */
package net.zalvovan;

import com.google.android.gms.games.Player;

import java.util.List;

public class GooglePlus {
    /**
     * Set by the game before signIn: the sign-in then asks for the Google+ scope too, and maps the
     * Plus person to the player at the auth server.
     */
    public static boolean ADD_PLUS_SCOPE = false;

    public interface RequestMyProfileListener {
        void onReceived(Result result, GooglePlusProfile profile);
    }

    public interface RequestFriendsListener {
        /**
         * App buddies and other buddies arrive as two separate lists in one call.
         */
        void onReceived(Result result, List<GooglePlusProfile> appBuddyList, List<GooglePlusProfile> buddyList);
    }

    /**
     * A Games player. Its Games player id is the Google Plus id that the friends lookup keys on; the
     * player id is the SDK's, set once known.
     */
    public static class GooglePlusProfile {
        private final String googlePlusID;
        private final String nickname;
        /**
         * The only mutable field: null until setPlayerID is called, which toString then shows as
         * playerID=null.
         */
        private String playerID;

        public GooglePlusProfile(Player player) {
            this.googlePlusID = player.getPlayerId();
            this.nickname = player.getDisplayName();
        }

        public String getGooglePlusID() {
            return googlePlusID;
        }

        public String getNickname() {
            return nickname;
        }

        public String getPlayerID() {
            return playerID;
        }

        public void setPlayerID(String playerID) {
            this.playerID = playerID;
        }

        @Override
        public String toString() {
            // Shown as-is in ExampleRun's printed lines.
            return "GooglePlusProfile{googlePlusID=" + googlePlusID + ", nickname=" + nickname + ", playerID=" + playerID + "}";
        }
    }
}
