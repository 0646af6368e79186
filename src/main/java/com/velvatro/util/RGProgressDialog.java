/*
 * A progress dialog that back presses and outside touches cannot dismiss, and that cancels itself
 * after a set number of taps.
 */
package com.velvatro.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.MotionEvent;
import android.widget.Toast;

import com.velvatro.BaseActivity;
import com.velvatro.app.main.R;

class RGProgressDialog extends ProgressDialog {
    private Context _context;
    private int _clickTimes = 0;
    private int _cancelClickTimes;

    public RGProgressDialog(Context context, int cancelClickTimes) {
        super(context);
        _context = context;
        _cancelClickTimes = cancelClickTimes;
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every ACTION_DOWN counts. With cancelClickTimes 3, the first and second taps show toasts
        // with 2 and 1 remaining, and the third tap cancels. A value of 0 or less cancels on the
        // first tap, and all events are consumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ++_clickTimes;
            if (_clickTimes >= _cancelClickTimes) {
                this.cancel();
            } else {
                Toast.makeText(_context, BaseActivity.current.getResources().getString(R.string.tap_more) + (_cancelClickTimes - _clickTimes) + BaseActivity.current.getResources().getString(R.string.tap_more2), Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return true;
    }
}
