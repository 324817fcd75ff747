/*
 * Labels the viewer build; toString returns "Development" or "Distribution".
 */
package com.aldero.toolkit.analytics;

public enum ViewerType
{
    DEVELOPMENT("Development"),
    DISTRIBUTION("Distribution");

    String _type;

    ViewerType(String type)
    {
        _type = type;
    }

    @Override
    public String toString()
    {
        return _type;
    }
}
