/*
 * Declares an empty interface with no methods in the results package.
 */
package com.lorranix.android.results;

public interface ResultsFilter {

}
