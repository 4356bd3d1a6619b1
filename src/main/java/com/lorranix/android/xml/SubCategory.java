/*
 * Maps a feature group element to an empty serializable class, and non-strict parsing skips its
 * name and value children.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Root;

/**
 * One feature group of a feature category, as in
 * {@code <subCategory><name/><value/>...</subCategory>}; nothing reads its children yet.
 */
@Root(strict = false)
public class SubCategory implements Serializable {

	private static final long serialVersionUID = 1L;
}
