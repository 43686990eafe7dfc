package com.velnenor.home.data;

import android.content.Intent;
import android.os.UserHandle;

/**
 * A tip on the Home screen, identified only by its tip id. It has no intent and no user, and an
 * empty package name.
 */
public class TipItem extends Item {

    /** The id of the tip */
    private final int mTipId;

    /**
     * @param tipId An id. referencing the tip this item is created from.
     */
    public TipItem(int tipId) {
        mTipId = tipId;
    }

    /**
     * Only the class and tip id decide equality, so two tips with the same id at different
     * locations are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        TipItem other = (TipItem) obj;
        if (mTipId != other.mTipId) {
            return false;
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public Intent getIntent() {
        return null;
    }

    /**
     * Get the id of the tip.
     * @return The id. of this tip.
     */
    public int getTipId() {
        return mTipId;
    }

    /** {@inheritDoc} */
    @Override
    public String getPackageName() {
        // An empty string rather than null, so callers can use the result without a null check.
        return "";
    }

    /** {@inheritDoc} */
    @Override
    public UserHandle getUser() {
        return null;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mTipId;
        return result;
    }

    @Override
    public String toString() {
        // The location is only appended when one is set.
        return new StringBuilder().append("TipItem ").append(mTipId).append(" @")
                .append(getLocation() != null ? getLocation().toString() : " no position")
                .toString();
    }
}
