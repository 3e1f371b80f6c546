package com.Qualaria.CatsRush;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public final static class permission {
        /**
         * Value names a different package from this class's package; the two must stay consistent
         * with the manifest.
         */
        public final static String C2D_MESSAGE = "com.MangoSoft.CatsRush.permission.C2D_MESSAGE";
    }
}
