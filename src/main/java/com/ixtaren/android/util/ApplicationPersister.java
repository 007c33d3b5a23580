/*
 * Simple XML Persister preset with a HyphenStyle format, so serialized names are written and read
 * in hyphenated form, such as fooBar as foo-bar.
 */
package com.ixtaren.android.util;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.stream.HyphenStyle;
import org.simpleframework.xml.stream.Style;

public class ApplicationPersister extends Persister {
	
	private static final Style mStyle = new HyphenStyle();
	private static final Format mFormat = new Format(mStyle);
	
	public ApplicationPersister() {
        super(mFormat);
    }
}
