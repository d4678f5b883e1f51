package com.ixvotix.core;

/**
 * Event with no payload: the player's consent for ads changed. Posted on the platform bus.
 */
public class GdprConsentStatusChanged
{
}
