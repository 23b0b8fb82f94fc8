/*
 * Declares an empty support-library Fragment that has only the no-argument constructor Android
 * needs to recreate it.
 */
package com.norridex.NorriDexDoctor.MsgFragment;

import android.support.v4.app.Fragment;

/**
 * A simple {@link Fragment} subclass.
 */
public class MsgFragment extends Fragment {


    public MsgFragment() {
        // Required empty public constructor

    }



}
