/*
 * Stand-in for the GarriMex support SDK's conversation screen, which is not available here.
 * A plain screen: a vertical LinearLayout with a "Support" title and the user id. Opening it
 * marks the user's support messages as read.
 */
package net.garrimex.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ConversationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String userId = getIntent().getStringExtra(GarriMexSupport.EXTRA_USER_ID);
        if (userId == null) {
            userId = "";
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Support");
        layout.addView(title);
        TextView user = new TextView(this);
        user.setText(userId);
        layout.addView(user);
        setContentView(layout);

        GarriMexSupport.markAllRead(userId);
    }
}
