/*
 * Stands in for AdError of the outside ad SDK, which is an ad service and is not rebuilt here;
 * this is a plain local stand-in that lets the app's code run, not the real library. It has only
 * the members the app uses.
 */
package com.facebook.ads;

/**
 * Tells why an ad was not loaded. The app reads nothing from it.
 */
public class AdError {
}
