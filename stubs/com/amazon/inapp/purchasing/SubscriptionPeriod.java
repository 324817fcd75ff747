/*
 * Stand-in for the app store SDK's subscription period: when a subscription started and, once it
 * has ended, when it ended (null while it runs).
 */
package com.amazon.inapp.purchasing;

import java.util.Date;

public final class SubscriptionPeriod {

    private final Date _startDate;
    private final Date _endDate;

    SubscriptionPeriod(Date startDate, Date endDate) {
        _startDate = startDate;
        _endDate = endDate;
    }

    public Date getStartDate() {
        return _startDate;
    }

    public Date getEndDate() {
        return _endDate;
    }
}
