package net.adcrops.sdk.exception;

/**
 * Stand-in for the adcrops ad SDK's exception thrown when the network can't be reached.
 */
public class AdcInitNotReachableNextworkExcepsion extends Exception {
}
