/*
 * Holds the Generic entries found directly under the root element; with the list optional,
 * getGenerics may return null.
 */
package com.ixtaren.android.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Generics 
{
	@ElementList(required = false, inline = true)
	private List<Generic> generics;
	
	public Generics() {}
	
	public List<Generic> getGenerics() { return this.generics; }
}
