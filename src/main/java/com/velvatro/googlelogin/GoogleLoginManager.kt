/*
 * Defines the log tag used by GoogleSignInManager's Log.e error messages.
 */
package com.velvatro.googlelogin

const val TAG = "GoogleSignMGR"
