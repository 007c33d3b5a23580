/*
 * Holds Ad entries read straight under the root element; inline means no wrapper element surrounds
 * them.
 */
package com.ixtaren.android.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Ads 
{
	@ElementList(inline=true)
    private List<Ad> list;

	public List<Ad> getList() {
		return list;
	}
}
