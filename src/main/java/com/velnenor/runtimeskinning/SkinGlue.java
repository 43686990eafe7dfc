/*
 * Defines how to read a user's runtime skin and check whether skins are supported; DISABLED is a
 * fallback that reports no support, a null skin and user id 0.
 */
package com.velnenor.runtimeskinning;

import android.content.Context;
import android.os.RemoteException;

/* package */ interface SkinGlue {

    /**
     * The constructor is private, so this is the only GlueStub instance.
     */
    public static final SkinGlue DISABLED = new GlueStub();

    public String getSkin(Context context, int userid) throws RemoteException;

    public boolean isApplicable(Context context);

    public int myUserId(Context context);

    /* package */ final static class GlueStub implements SkinGlue {

        private GlueStub() {
            // Private constructor
        }

        @Override
        public String getSkin(Context context, int userid) {
            return null;
        }

        @Override
        public boolean isApplicable(Context context) {
            return false;
        }

        @Override
        public int myUserId(Context context) {
            return 0;
        }
    }
}
