package com.ixtaren.android.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Store Departments - This class is used to deserialize a list of store departments.
 * 
 * @see Storedepartment
 *
 */
@Root(strict = false)
public class Storedepartments
{
  /**
   * Inline: entries sit directly under the root with no wrapper element. If none are present, the
   * list stays null.
   */
  @ElementList(inline = true, required = false)
  private List<Storedepartment> storedeparments;

  public List<Storedepartment> getStoredeparments()
  {
    return storedeparments;
  }
}
