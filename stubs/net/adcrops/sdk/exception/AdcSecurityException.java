package net.adcrops.sdk.exception;

/**
 * Stand-in for the adcrops ad SDK's exception thrown by a failed setup.
 */
public class AdcSecurityException extends Exception {
}
