/*
 * Creates the session in onCreate and passes every activity result to both GooglePlusImpl and
 * FacebookImpl.
 */
package net.zalvovan.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import net.zalvovan.impl.FacebookImpl;
import net.zalvovan.impl.GooglePlusImpl;
import net.zalvovan.impl.SessionImpl;

/**
 * The game's Activity: it creates the session and forwards activity results to both channels, so
 * that the Google sign-in resolution and the Facebook login screen can answer.
 */
public class GameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // createSession clears the player id, game token and channel ids, so a recreated activity
        // needs a new sign-in.
        SessionImpl.getInstance().createSession(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both channels get every result, whatever the request code.
        GooglePlusImpl.getInstance().onActivityResult(requestCode, resultCode, data);
        FacebookImpl.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
