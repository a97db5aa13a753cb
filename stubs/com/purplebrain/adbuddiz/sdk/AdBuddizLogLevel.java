/*
 * Stand-in for the AdBuddiz ad SDK's log level, which no package registry serves: only the level
 * that ThinBTClient uses.
 */
package com.purplebrain.adbuddiz.sdk;

public enum AdBuddizLogLevel {
	Info
}
