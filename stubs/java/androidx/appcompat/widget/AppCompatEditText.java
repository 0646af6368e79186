/*
 * Stand-in for androidx.appcompat.widget.AppCompatEditText. The real library's resources need
 * android:lStar, which the framework resources used to link here lack, so this is a plain
 * android.widget.EditText with the constructor RGNativeEditText uses.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.EditText;

public class AppCompatEditText extends EditText {
    public AppCompatEditText(Context context) {
        super(context);
    }
}
