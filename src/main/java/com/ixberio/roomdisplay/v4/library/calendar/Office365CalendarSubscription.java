/*
 * Pairs a subscription id with the expiry time parsed from the service response. Both are fixed at
 * construction and only read afterwards.
 */
package com.ixberio.roomdisplay.v4.library.calendar;

import java.util.Date;

public class Office365CalendarSubscription {
    private Date _expire;
    private String _subscriptionId;

    public Office365CalendarSubscription(Date expire, String subscriptionId)
    {
        _expire = expire;
        _subscriptionId = subscriptionId;
    }

    public Date getExpire() {
        return _expire;
    }

    public String getSubscriptionId() {
        return _subscriptionId;
    }
}
