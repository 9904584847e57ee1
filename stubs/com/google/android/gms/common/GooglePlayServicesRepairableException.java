/*
 * Stand-in for Google Play services' exception (not served): Play services need a repair.
 */
package com.google.android.gms.common;

/**
 * Carries no status code or repair intent, unlike the real exception.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
