package com.velnenor.home.data;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.UserHandle;

import com.xmarshmallow.home.R;

/**
 * Only the "search" type can be constructed; every other type is rejected before any field is set.
 */
public class InternalFunctionItem extends Item {

    private int mIconResourceId;

    private int mLabelResourceId;

    private final String mPackageName;

    private final UserHandle mUser;

    private final String mType;

    private final Context mContext;

    /**
     * Constructs an InternalFunctionItem.
     *
     * @param info InternalFunctionItem to copy from.
     */
    public InternalFunctionItem(InternalFunctionItem info) {
        // super(Item) assigns a fresh unique id; the context is shared with the source, not
        // copied.
        super(info);
        mLabelResourceId = info.mLabelResourceId;
        mIconResourceId = info.mIconResourceId;
        mPackageName = info.mPackageName;
        mType = info.mType;
        mUser = info.mUser;
        mContext = info.mContext;
    }

    /**
     * Constructs an internal function item that can be added into a page view
     * such as workspace or folder.
     *
     * @param type Internal function type.
     * @param context The context.
     */
    public InternalFunctionItem(String type, Context context) throws IllegalArgumentException {
        if (!isTypeSupported(type)) {
            // Callers creating from customization data must expect this exception for unknown
            // types.
            throw new IllegalArgumentException("Type: \"" + type + "\" is not supported.");
        }
        mPackageName = context.getPackageName();
        mType = type;
        mUser = Process.myUserHandle();
        mContext = context;
        initIconAndLabel();
    }

    /**
     * Initializes the icon and label resources based on the type.
     */
    private void initIconAndLabel() {
        // Only "search" sets resources; the constructor admits no other type, so the ids are never
        // left unset.
        if ("search".equals(mType)) {
            mLabelResourceId = R.string.search_icon_label;
            mIconResourceId = R.drawable.ic_search_apps;
        }
    }

    /**
     * Checks if a type is supported.
     *
     * @param type The type name.
     * @return true if type is supported, false if not.
     */
    public static boolean isTypeSupported(String type) {
        return "search".equals(type);
    }

    public void doAction() {
    }

    /**
     * Two InternalFunctionItems are considered identical if their types are
     * the same.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        InternalFunctionItem other = (InternalFunctionItem) o;

        // Equality compares the type only, not the package or user.
        return mType.equals(other.mType);
    }

    /**
     * @return an icon resource id.
     */
    public int getIconResourceId() {
        return mIconResourceId;
    }

    @Override
    public Intent getIntent() {
        return null;
    }

    public String getLabel() {
        // Resolved on every call from the stored context, so the label follows the current
        // resources.
        return mContext.getResources().getString(mLabelResourceId);
    }

    @Override
    public String getPackageName() {
        return mPackageName;
    }

    /**
     * Get the type of the internal function.
     *
     * @return The internal function type.
     * @see #isTypeSupported(String)
     */
    public String getType() {
        return mType;
    }

    @Override
    public UserHandle getUser() {
        return mUser;
    }

    @Override
    public int hashCode() {
        int result = mPackageName.hashCode();
        result = 31 * result + mType.hashCode();
        result = 31 * result + (mUser != null ? mUser.hashCode() : 0);
        return result;
    }
}
