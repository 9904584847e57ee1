/*
 * Stand-in for Google+'s People API (not served): the signed-in account's person.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public class People {
    /** The device's side: the signed-in account's Google+ person, or null when it can't be read. */
    public static Person currentPerson;

    public Person getCurrentPerson(GoogleApiClient client) {
        if (!client.hasConnectedApi(Plus.API)) {
            throw new IllegalStateException("GoogleApiClient is not connected with Plus.API");
        }
        return currentPerson;
    }
}
