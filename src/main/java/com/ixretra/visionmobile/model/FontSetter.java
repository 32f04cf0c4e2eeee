/*
 * Declares how a view applies the thin or bold typeface to one TextView or an array of them.
 */
package com.ixretra.visionmobile.model;

import android.widget.TextView;

public interface FontSetter
{
    public void setHelveticaNeueThin(TextView[] list);

    public void setHelveticaNeueThin(TextView tv);

    public void setHelveticaNeueBold(TextView[] list);

    public void setHelveticaNeueBold(TextView tv);
}
