package com.ixtaren.android.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A department of a store with its opening hours.
 */
@Root(strict = false)
public class Storedepartment
{
  @Element(required = false)
  private String name;

  @Element(required = false)
  private String hours;

  public String getName()
  {
    return name;
  }

  public String getHours()
  {
    return hours;
  }
}
