/*
 * Maps each download priority to a lowercase text label; toString returns that label rather than
 * the constant name.
 */
package com.aldero.toolkit.model.vo;

public enum DownloadPriority 
{
    LOW ("low"),
	MEDIUM ("medium"),
	HIGH ("high");
    
    private final String _priority;

    private DownloadPriority(String priority)
    {
       this._priority = priority;
    }
    
    /**
     * Matching uses the label case-insensitively, so "High" or "HIGH" yields HIGH; null or
     * unmatched text such as "urgent" returns null instead of throwing.
     */
    public static DownloadPriority fromString(String text)
    {
        if (text != null)
        {
            for (DownloadPriority priority : DownloadPriority.values())
            {
                if (text.equalsIgnoreCase(priority.toString()))
                {
                    return priority;
                }
            }
        }
        return null;
    }

    @Override
    public String toString()
    {
       return this._priority;
    }
}
