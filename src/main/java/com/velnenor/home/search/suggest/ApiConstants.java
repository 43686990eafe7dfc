/*
 * Keeps the suggestion service's key and host in encrypted form and hands them out on demand,
 * along with two sizing helpers for recommendation counts. decrypt takes an option number, picks
 * one of six three-piece arrays, joins its pieces, decodes them as URL-safe Base64 and decrypts
 * the bytes with an AES cipher that getCipher builds from the static key bytes. getKey and getPath
 * use options 2 and 3 and cache the result in static fields. Decryption runs again on later calls
 * only while it keeps returning null.
 */
package com.velnenor.home.search.suggest;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

public class ApiConstants {

    // AES key placeholder (32 bytes)
    private static final byte[] byteArray = {
        0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Each array holds one encrypted value split into three pieces, and decrypt joins them in
     * index order, so the order of the entries matters.
     */
    private static final String[] sProdArray = {
            "TI9ulRANKhGCxmAhE",
            "Z09WIFmatptpgISqCM",
            "eGrsh2eb09_ShMwg0B-3CrfF3dTJn"
    };

    private static final String[] sProdPathArray = {
            "3ZTcsE4S0NMyJtvIBN",
            "zSLB2qGC2mxfs",
            "WVDPLgo5hjtE="
    };

    private static final String[] sStageArray = {
            "DM9h5EuKgegTLIGjI",
            "3QYj62OAIXZjJFjMopXdLvBog309",
            "_ShMwg0B-3CrfF3dTJn"
    };

    private static final String[] sStagePathArray = {
            "zplZJk10UBZkn-Sna6wr",
            "wN4hAkJKJMsaU0-Ff99qsM",
            "tnxKCMD73gSFYNDqmxnYTQ"
    };

    private static final String[] sDevArray = {
            "xbkUOkq",
            "v2Qd6f6",
            "NMoavNfQ=="
    };

    private static final String[] sDevPathArray = {
            "YSSQFi9qDez5aksxraS-",
            "VXFSraIV_OzgsFBjRFXLw",
            "MkxDRuovk6kj4zPiOk3Q_O3"
    };

    private static String sKey = null;
    private static String sPath = null;

    /**
     * Options 0 to 5 map to the prod, prod path, stage, stage path, dev and dev path arrays, and
     * any other value throws IllegalArgumentException. Null comes back when decryption or
     * unpadding fails, while malformed Base64 throws IllegalArgumentException out of this method
     * because only the cipher and encoding exceptions are caught.
     */
    private static String decrypt(int option) {
        String string = null;
        switch (option) {
            case 0:
                string = sProdArray[0] + sProdArray[1] + sProdArray[2];
                break;
            case 1:
                string = sProdPathArray[0] + sProdPathArray[1] + sProdPathArray[2];
                break;
            case 2:
                string = sStageArray[0] + sStageArray[1] + sStageArray[2];
                break;
            case 3:
                string = sStagePathArray[0] + sStagePathArray[1] + sStagePathArray[2];
                break;
            case 4:
                string = sDevArray[0] + sDevArray[1] + sDevArray[2];
                break;
            case 5:
                string = sDevPathArray[0] + sDevPathArray[1] + sDevPathArray[2];
                break;
            default:
                throw new IllegalArgumentException("Illegal index");
        }

        try {
            // With URL_SAFE, '-' and '_' stand in for '+' and '/', which the stored pieces rely
            // on.
            byte[] raw = Base64.decode(string, Base64.URL_SAFE);
            return new String(getCipher(Cipher.DECRYPT_MODE).doFinal(raw), "UTF-8");
        } catch (IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
        }
        return null;
    }

    @SuppressLint("GetInstance")
    private static Cipher getCipher(int opmode) {
        Cipher cipher = null;
        try {
            SecretKeySpec key = new SecretKeySpec(byteArray, "AES");
            cipher = Cipher.getInstance("AES");
            cipher.init(opmode, key);
        } catch (GeneralSecurityException e) {
        }
        return  cipher;
    }

    public static String getFacebookPlacementId() {
        return "FACEBOOK_PLACEMENT_ID_PLACEHOLDER";
    }

    /**
     * Decrypts the stage key (option 2) on first use and caches it. There is no synchronization,
     * so concurrent first calls may each decrypt.
     */
    public static String getKey() {
        if (sKey == null) {
            sKey = decrypt(2);
        }
        return sKey;
    }

    /**
     * Integer division rounds down, so 5 gives 2 and 1 gives 0.
     */
    public static int getMinimumRecommendationCount(int maxRequested){
        return maxRequested / 2;
    }

    /**
     * For example, 10 gives 20. Inputs above Integer.MAX_VALUE / 2 overflow to a negative count.
     */
    public static int getNumberOfRecommendationsToFetch(int maxRequested) {
        return maxRequested * 2;
    }

    /**
     * Decrypts the stage path (option 3) on first use; AppMetadataQuery uses it as the URL
     * authority.
     */
    public static String getPath() {
        if (sPath == null) {
            sPath = decrypt(3);
        }
        return sPath;
    }
}
