package com.ixtaren.android.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A special offer of the home gallery: its picture, an optional page and an optional product.
 */
@Root(strict = false)
public class SpecialOffer
{
	@Element(required = false)
	private String image;

	@Element(required = false)
	private String url;

	@Element(required = false)
	private Product product;

	public String getImage()
	{
		return image;
	}

	public String getUrl()
	{
		return url;
	}

	public Product getProduct()
	{
		return product;
	}
}
