/*
 * Keeps one process-wide set of LibraryVersion entries behind a single instance built when the
 * class loads, and hands readers a snapshot copied while the set's own lock is held.
 */
package com.google.firebase.c;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The process-wide set of library versions. Written here because firebase-common's own
 * GlobalLibraryVersionRegistrar hands its set out only inside com.google.firebase.platforminfo.
 */
public class GlobalLibraryVersionRegistrar {
  private static final GlobalLibraryVersionRegistrar INSTANCE = new GlobalLibraryVersionRegistrar();
  /**
   * Guarded by its own monitor, so any code that reads or changes it has to synchronize on infos,
   * as getRegisteredVersions does.
   */
  private final Set<LibraryVersion> infos = new HashSet<>();

  public static GlobalLibraryVersionRegistrar getInstance() {
    return INSTANCE;
  }

  /** A copy, so callers may iterate while versions are registered. */
  Set<LibraryVersion> getRegisteredVersions() {
    synchronized (infos) {
      return Collections.unmodifiableSet(new HashSet<>(infos));
    }
  }
}
