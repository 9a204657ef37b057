package com.evvolia.eightblock;

// Class used for setting permission
public final class Manifest {
    public static final class permission {
        /**
         * Permission name built from the package name plus the C2D_MESSAGE suffix.
         */
        public static final String C2D_MESSAGE = "com.evvolia.eightblock.permission.C2D_MESSAGE";
    }
}
