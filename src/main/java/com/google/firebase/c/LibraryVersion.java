/*
 * Describes one library by a name and a version string, the form in which the registrar's set
 * holds them.
 */
package com.google.firebase.c;

/**
 * The name and version of one library. Written here because firebase-common's own LibraryVersion
 * is package-private to com.google.firebase.platforminfo and cannot be reached from this package.
 */
public interface LibraryVersion {
  String getLibraryName();

  String getVersion();
}
