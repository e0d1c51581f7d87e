/*
 * Shared constants: an error bundle key, a not-connected code, a group of request and result
 * codes, and a set of error codes.
 */
package com.jalnotia.englishlistening.common;

public class Contants {
    public final static String BRIDGE_ARG_ERROR_BUNDLE = "error";
    public static final int TARGET_NODE_NOT_CONNECTED = 4000;

    public static class CODE {
        public static final int REQUEST_DOWNDATA = 10;
        public static final int RESULT_DOWN_OK = 11;

        public static final int RC_OCR_CAPTURE = 9003;
    }

    public static class ErrorCode {
        /**
         * These error codes are not final, so any code can reassign them at run time.
         */
        public static int TEXT_EMPTY = 2223;
        public static int API = 2224;
        public static int NETWORK = 2225;
        public static int NULL = 2226;
        public static int GOOGLEAPI = 2228;
    }
}
