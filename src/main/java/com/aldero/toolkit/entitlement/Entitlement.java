package com.aldero.toolkit.entitlement;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * Simple POJO that represents an entitlement.
 */
public class Entitlement {
    /**
     * The string representation of the product ID.
     */
    public String productId = null;

    /**
     * The string representation of the entitlement type.
     */
    public String type = null;

    /**
     * The string representation of the subscriber ID.
     */
    public String subscriberId = null;

    /**
     * The string representation of the subscriber type.
     */
    public String subscriberType = null;

    /**
     * Generate a string representation of this instance.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("productId", productId)
                .add("type", type)
                .add("subscriberId", subscriberId)
                .add("subscriberType", subscriberType)
                .toString();
    }

    /**
     * Generate a hash code of this instance.
     */
    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal instances hash alike.
        // Changing a public field while the instance is a map key or set member breaks lookup.
        return Objects.hashCode(productId, type, subscriberId, subscriberType);
    }

    /**
     * Check the equality of this instance.
     */
    @Override
    public boolean equals(final Object obj) {
        boolean equal = false;

        // The instanceof test returns false for null and lets subclass instances compare equal to
        // an Entitlement.
        if (obj instanceof Entitlement) {
            final Entitlement rhs = (Entitlement) obj;

            // Objects.equal treats two nulls as equal, so two freshly created instances are equal.
            equal = Objects.equal(productId, rhs.productId)
                    && Objects.equal(type, rhs.type)
                    && Objects.equal(subscriberId, rhs.subscriberId)
                    && Objects.equal(subscriberType, rhs.subscriberType);
        }

        return equal;
    }
}
