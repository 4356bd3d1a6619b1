/*
 * Holds one boxed Boolean switch, ENABLED, which is set to true.
 */
package com.lorranix.android.config;

/**
 * 
 * Feature flag
 * 
 */
public final class AppFlags {

	public static final Boolean ENABLED = true;
}
