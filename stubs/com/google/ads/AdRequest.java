// Sustituye al AdRequest del antiguo SDK de AdMob de Google, que ningun registro sirve.
package com.google.ads;

/**
 * Holds no request options, unlike the SDK's AdRequest.
 */
public class AdRequest {
}
