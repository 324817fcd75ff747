/*
 * Hosts one retained browser fragment in the activity's container under the tag
 * "browser_fragment". On first creation the fragment is added. After recreation, onCreate restores
 * the reference that onSaveInstanceState put in the Bundle and adds a new fragment only when none
 * comes back.
 */
package com.aldero.toolkit;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.aldero.toolkit.utils.DpsFragmentActivity;
import com.aldero.toolkit.webview.InAppBrowserFragment;

public class InAppBrowserActivity extends DpsFragmentActivity {


    private Fragment _fragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inappbrowser);

        if (savedInstanceState == null) {
            addFragment();
        } else {
            _fragment = getSupportFragmentManager().getFragment(savedInstanceState, "browser_fragment");

            if (_fragment ==null) {
                addFragment();
            }
        }
    }

    private void addFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        _fragment =new InAppBrowserFragment();
        // Retaining the fragment keeps the same instance across configuration changes instead of
        // rebuilding it.
        _fragment.setRetainInstance(true);
        transaction.add(R.id.inappbrowser_container, _fragment, "browser_fragment" );
        transaction.commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (_fragment !=null) {
            getSupportFragmentManager().putFragment(outState, "browser_fragment", _fragment);
        }
    }

}
