package com.oops.eros.databinding

import android.view.LayoutInflater
import android.view.View
import com.oops.eros.R

/**
 * What view binding generates for activity_main.xml; written by hand since no Android Gradle
 * plugin runs here.
 */
class ActivityMainBinding(val root: View) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
