/*
 * Hosts one fragment inside a container layout, chosen by the name in the fragmentName extra.
 * getIntent builds such an intent. An unknown or missing name shows a toast and closes the
 * activity.
 */
package com.lorderel.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

public class CommonFragmentActivity extends BaseActivity {
    private static final String TAG = CommonFragmentActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_fragment_activity);

        String fragmentName = getIntent().getStringExtra("fragmentName");
        Log.d(TAG, "onViewCreated fragmentName=" + fragmentName);

        // Switching on a null String throws, so a missing extra becomes an empty name, which falls
        // through to the invalid-fragment path.
        if (fragmentName == null) {
            fragmentName = "";
        }
        Fragment fragment = null;
        // Only HelpFaqFragment is recognised. The name is trimmed first, so surrounding spaces
        // still match.
        switch (fragmentName.trim()) {
            case "HelpFaqFragment":
                getABNActionBar()
                        .setLeft(R.drawable.back_icon, mBackClickListener)
                        .setTitle(R.string.help_faq, null);
                fragment = HelpFaqFragment.newInstance();
                break;
        }

        if (fragment == null) {
            Toast.makeText(this, "Invalid fragment", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container_ll, fragment)
                    .commit();
        }
    }

    /**
     * Field initialisers run during construction, before onCreate, so this listener is ready when
     * the action bar is set up.
     */
    private View.OnClickListener mBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    public static Intent getIntent(Context context, String fragmentName) {
        Intent intent = new Intent(context, CommonFragmentActivity.class);
        intent.putExtra("fragmentName", fragmentName);
        return intent;
    }
}
