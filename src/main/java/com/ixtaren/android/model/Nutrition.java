/*
 * Maps one nutrition entry of a recipe; all three values are optional strings, including quantity,
 * so the amount is kept exactly as written.
 */
package com.ixtaren.android.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Nutrition
{
    @Element(required=false)
    private String _id;

    @Element(required=false)
    private String type;

    @Element(required=false)
    private String quantity;

    public String get_id() { return this._id; }
    public String getType() { return this.type; }
    public String getQuantity() { return this.quantity; }
}
