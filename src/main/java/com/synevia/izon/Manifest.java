package com.synevia.izon;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Generated from the app manifest; keep both in agreement by rebuilding rather than
         * editing.
         */
        public static final String C2D_MESSAGE = "com.synevia.izon.permission.C2D_MESSAGE";
    }
}
