package com.lorranix.android.xml;

// Marker interface
public interface PreDownloadable {
}
