/*
 * Holds the app's custom push-message permission name as a string constant.
 */
package com.norridex.NorriDexDoctor;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.norridex.NorriDexDoctor.permission.JPUSH_MESSAGE";
    }
}
