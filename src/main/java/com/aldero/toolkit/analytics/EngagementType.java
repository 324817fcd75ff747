/*
 * Engagement kinds whose toString returns a readable label, such as auto-start, instead of the
 * constant name.
 */
package com.aldero.toolkit.analytics;

public enum EngagementType {
    USER_INITIATED("user initiated"),
    AUTO_STARTED("auto-start");

    private String _name;

    EngagementType(final String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }
}
