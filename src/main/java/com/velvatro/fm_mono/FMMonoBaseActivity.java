package com.velvatro.fm_mono;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Unity activity that loads the fm_mono_glue native library.
 * */
public class FMMonoBaseActivity extends UnityPlayerActivity
{


    static {
        // The static block runs when the class loads, before any activity method.
        System.loadLibrary("fm_mono_glue");
    }

}
