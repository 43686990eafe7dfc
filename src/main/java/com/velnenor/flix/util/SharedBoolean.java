package com.velnenor.flix.util;

/**
 * The SharedBoolean controls the joint value of multiple holders and is thread safe.
 */
public class SharedBoolean {
    /** OR type, for getting true whenever any holder is true */
    private final static int TYPE_OR = 0;
    /** AND type, for getting true only if all holders are true */
    private final static int TYPE_AND = 1;
    /** Type of desired boolean behavior */
    private final int mMode;
    /** The list of holders */
    private Object[] mClients;
    /** How many holders are used */
    private int mNbrClients;
    /** The individual values for each holder */
    private boolean[] mValues;

    /**
     * Starts with room for 4 holders. Any type other than TYPE_OR (0) or TYPE_AND (1) makes get()
     * always return false.
     */
    public SharedBoolean(final int type) {
        this(type, 4);
    }

    private SharedBoolean(final int type, final int capacity) {
        mMode = type;
        mClients = new Object[capacity];
        mValues = new boolean[capacity];
    }

    private synchronized void ensureCapacity(final int min) {
        final int oldCapacity = mClients.length;
        if (min > oldCapacity) {
            // Grows by about 1.5x plus 3, or to min if that is larger. For example, 4 slots
            // needing 5 become 9.
            final int newCapacity = Math.max(min, oldCapacity * 3 / 2 + 3);
            final Object[] newClients = new Object[newCapacity];
            final boolean[] newValues = new boolean[newCapacity];
            final Object[] oldClients = mClients;
            final boolean[] oldValues = mValues;
            mClients = newClients;
            mValues = newValues;
            System.arraycopy(oldClients, 0, mClients, 0, mNbrClients);
            System.arraycopy(oldValues, 0, mValues, 0, mNbrClients);
        }
    }

    /**
     * With no holders, OR gives false and AND gives true.
     */
    public synchronized boolean get() {
        boolean result = false;
        switch (mMode) {
        case TYPE_OR:
            for (int i = 0; i < mNbrClients; i++) {
                if (mValues[i]) {
                    result = true;
                    break;
                }
            }
            break;
        case TYPE_AND:
            result = true;
            for (int i = 0; i < mNbrClients; i++) {
                if (!mValues[i]) {
                    result = false;
                    break;
                }
            }
            break;
        }
        return result;
    }

    /**
     * Holders match by identity or equals(), and a null id is a valid holder. Holders are never
     * removed. Returns the joint value after the change.
     */
    public synchronized boolean set(final Object clientId, final boolean value) {
        for (int i = 0; i < mNbrClients; i++) {
            if (clientId == mClients[i]
                    || (clientId != null && clientId.equals(mClients[i]))) {
                mValues[i] = value;
                return get();
            }
        }
        // Unknown holders are appended after the existing ones.
        ensureCapacity(mNbrClients + 1);
        mClients[mNbrClients] = clientId;
        mValues[mNbrClients] = value;
        mNbrClients++;
        return get();
    }
}
