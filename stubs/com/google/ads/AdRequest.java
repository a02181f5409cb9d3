package com.google.ads;

/**
 * Stand-in for the old ad SDK's AdRequest, which is not served: an empty request for AdView.
 */
public class AdRequest {
}
