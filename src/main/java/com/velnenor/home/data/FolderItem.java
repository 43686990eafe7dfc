/*
 * Models a folder on a page view, keyed by a custom id string that PageViewCustomization also uses
 * as the key into its map of folder contents. Equality and hashing combine the custom id, the name
 * and the inherited page view name, each compared null-safely. Items can be attached in a lazily
 * created temporary list.
 */
package com.velnenor.home.data;

import android.content.Intent;
import android.os.UserHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FolderItem extends Item {

    private String mName;

    private String mCustomId;

    private ArrayList<Item> mTemporaryItems;

    public FolderItem(FolderItem folderInfo) {
        super(folderInfo);
        mName = folderInfo.mName;
        // The copy gets a fresh random UUID as its custom id, so it never equals its source, and
        // the source's temporary items are not carried over.
        mCustomId = UUID.randomUUID().toString();
    }

    public FolderItem(String name, String customId) {
        // Only the name is required; a null customId is accepted and is matched only by another
        // null id in equals.
        if (name == null) {
            throw new IllegalArgumentException();
        }
        mName = name;
        mCustomId = customId;
    }

    public void addTemporaryItems(List<Item> items) {
        // The list is created on first use, so getTemporaryItems returns null until items are
        // added.
        if (mTemporaryItems == null) {
            mTemporaryItems = new ArrayList<Item>();
        }
        mTemporaryItems.addAll(items);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null) {
            return false;
        }

        if (getClass() != o.getClass()) {
            return false;
        }
        FolderItem other = (FolderItem) o;

        if (mCustomId == null) {
            if (other.mCustomId != null) {
                return false;
            }
        } else if (!mCustomId.equals(other.mCustomId)) {
            return false;
        }

        if (mName == null) {
            if (other.mName != null) {
                return false;
            }
        } else if (!mName.equals(other.mName)) {
            return false;
        }

        // Because setName and setPageViewName can change fields used here, changing them while the
        // item sits in a hash-based collection changes its hash code.
        if (mPageViewName == null) {
            if (other.mPageViewName != null) {
                return false;
            }
        } else if (!mPageViewName.equals(other.mPageViewName)) {
            return false;
        }
        return true;
    }

    public String getCustId() {
        return mCustomId;
    }

    @Override
    public Intent getIntent() {
        return null;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String getPackageName() {
        // An empty string, not null, is reported as the package name.
        return "";
    }

    public List<Item> getTemporaryItems() {
        return mTemporaryItems;
    }

    @Override
    public UserHandle getUser() {
        return null;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mCustomId == null) ? 0 : mCustomId.hashCode());
        result = prime * result + ((mName == null) ? 0 : mName.hashCode());
        result = prime * result + ((mPageViewName != null) ? mPageViewName.hashCode() : 0);
        return result;
    }

    public void setName(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(getClass().getSimpleName());
        builder.append(" [").append(mName);
        builder.append(':').append(mCustomId);
        builder.append(' ').append(getPageViewLocationString());
        builder.append(']');
        return builder.toString();
    }
}
