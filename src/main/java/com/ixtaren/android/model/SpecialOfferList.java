package com.ixtaren.android.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Helper class to deserialize the special offer list.
 * 
 * @see SpecialOffer
 *
 */
@Root(strict = false)
public class SpecialOfferList
{
	/**
	 * Required by default, so deserialization fails when the list element is missing.
	 */
	@ElementList
	private List<SpecialOffer> specialOffers;

	public List<SpecialOffer> getSpecialOffers()
	{
		return specialOffers;
	}

}
