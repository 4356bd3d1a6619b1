/*
 * Declares an empty interface with no methods; SearchResults implements it without adding members.
 */
package com.lorranix.android.results;

public interface ResultsListener {

}
