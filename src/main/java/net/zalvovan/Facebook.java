/*
 * Declares the Facebook channel's callback interfaces. Each is handed a Result and, where the call
 * yields data, a profile map or a list of strings.
 */
package net.zalvovan;

import java.util.List;
import java.util.Map;

public class Facebook {
    /**
     * The read permissions asked for at login; null asks for the defaults.
     */
    public static List<String> facebookPermissions;

    public interface RequestMyProfileListener {
        void onReceived(Result result, Map<String, String> profile);
    }

    public interface RequestFriendsListener {
        void onReceived(Result result, List<String> friendList);
    }

    public interface InviteFriendsListener {
        void onInvite(Result result, List<String> invitedList);
    }

    public interface RequestInvitersListener {
        void onReceived(Result result, List<String> inviterList);
    }

    /**
     * Only a Result is given: deleting yields no data.
     */
    public interface DeleteInvitersListener {
        void onDelete(Result result);
    }

    public interface PostStatusUpdateListener {
        void onPost(Result result);
    }

    public interface PostPhotoListener {
        void onPost(Result result);
    }
}
