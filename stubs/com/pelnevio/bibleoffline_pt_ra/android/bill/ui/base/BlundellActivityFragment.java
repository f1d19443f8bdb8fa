// Stand-in for the base fragment of the Blundell in-app billing sample (not in the tree): a toast helper.
package com.pelnevio.bibleoffline_pt_ra.android.bill.ui.base;

import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class BlundellActivityFragment extends Fragment {
    protected void popToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }
}
