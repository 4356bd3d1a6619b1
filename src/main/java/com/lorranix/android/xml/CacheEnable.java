/*
 * Empty marker interface; a class opts in by implementing it, as HomeBrandInfoImage does.
 */
package com.lorranix.android.xml;

public interface CacheEnable {
}
