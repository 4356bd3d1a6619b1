/*
 * Maps an advertisement element to an empty serializable class, and non-strict parsing lets every
 * child be skipped.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Root;

/**
 * The advertisement element of a response. Nothing reads it from here: the splash ad is read by
 * api.Advertisement from the document.
 */
@Root(strict = false)
public class Advertisement implements Serializable {

	private static final long serialVersionUID = 1L;
}
