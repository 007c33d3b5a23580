/*
 * Reuses every Productlocatoritem field under its own element type, adding nothing.
 */
package com.ixtaren.android.model;

import org.simpleframework.xml.Root;

@Root(strict=false)
public class Productlocatorsuggestion extends Productlocatoritem
{
}
