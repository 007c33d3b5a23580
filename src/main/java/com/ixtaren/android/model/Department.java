/*
 * Maps one department element; departmentId must be present for the read to succeed, while name
 * may be missing and then stays null.
 */
package com.ixtaren.android.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Department
{
    @Element(required=true)
    private Integer departmentId;

    @Element(required=false)
    private String name;

    public Integer getId()
    {
        return this.departmentId;
    }

    public String getName()
    {
        return this.name;
    }
}
