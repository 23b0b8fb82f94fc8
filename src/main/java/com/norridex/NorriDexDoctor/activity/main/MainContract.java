/*
 * Declares empty View and Presenter interfaces grouped under one outer contract class.
 */
package com.norridex.NorriDexDoctor.activity.main;

public class MainContract {
    interface View {
    }

    interface Presenter {
    }

}
