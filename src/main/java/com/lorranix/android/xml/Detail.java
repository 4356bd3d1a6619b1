/*
 * Maps a detail element to an empty serializable class, and non-strict parsing skips its label and
 * value children.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Root;

/**
 * One label/value line of a property info element, as in
 * {@code <detail><label/><value/></detail>}; nothing reads its children yet.
 */
@Root(strict = false)
public class Detail implements Serializable {

	private static final long serialVersionUID = 1L;
}
