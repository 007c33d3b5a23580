/*
 * Wraps the Giftcard entries that sit directly under the root element, returned by getList as
 * read.
 */
package com.ixtaren.android.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Giftcards 
{
	@ElementList(inline=true)
    private List<Giftcard> list;

	public List<Giftcard> getList() {
		return list;
	}
}
