/*
 * Maps one generic entry read from XML, with all elements optional. The int fields drugId and qty
 * fall back to 0 when their elements are missing, while the String fields stay null; getters
 * return stored values unchanged.
 */
package com.ixtaren.android.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Generic 
{	
	@Element(required = false) private String name;
	@Element(required = false) private String category;
	@Element(required = false) private String brand;
	@Element(required = false) private int drugId;
	@Element(required = false) private int qty;
	@Element(required = false) private String form;
		
	public int getDrugId() { return this.drugId; }
	public String getName() { return this.name; }
	public String getCategory() { return this.category; }
	public String getBrand() { return this.brand; }
	public int getQty() { return this.qty; }
	public String getForm() { return this.form; }
	
}
