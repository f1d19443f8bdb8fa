/*
 * Reads a signed-in user's purchase record from a one-shot Firebase Realtime Database read and
 * replays it into the settings fragment. onDataChange maps the snapshot to UserPurchase and, for
 * each of the three flags set to Boolean.TRUE, calls the fragment's matching restore entry point.
 * It then runs a Play Billing query, as onCancelled does, so a failed or empty read still checks
 * the store.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.settings;

import com.google.firebase.database.DataSnapshot;

import app.model.UserPurchase;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

class PurchaseStatusListener implements ValueEventListener {
    final SettingsActivity.GeneralPreferenceFragment fragment;

    PurchaseStatusListener(SettingsActivity.GeneralPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    public void onCancelled(DatabaseError databaseError) {
        SettingsActivity.GeneralPreferenceFragment.queryPurchasesFor(this.fragment, fragment.getActivity());
    }

    public void onDataChange(DataSnapshot dataSnapshot) {
        // getValue yields null when the user node has no data; the null checks below then skip
        // every flag, and Boolean.TRUE.equals treats a null field like false.
        UserPurchase purchases = dataSnapshot.getValue(UserPurchase.class);
        if (purchases != null) {
            if (Boolean.TRUE.equals(purchases.getMsgpt())) {
                SettingsActivity.GeneralPreferenceFragment.restoreMsgFor(fragment);
            }
        }

        if (purchases != null) {
            if (Boolean.TRUE.equals(purchases.getNivlive())) {
                SettingsActivity.GeneralPreferenceFragment.restoreNivFor(fragment);
            }
        }
        if (purchases != null) {
            if (Boolean.TRUE.equals(purchases.getNoads())) {
                SettingsActivity.GeneralPreferenceFragment.restoreNoAdsFor(fragment);
            }
        }
        SettingsActivity.GeneralPreferenceFragment.queryPurchasesFor(this.fragment, fragment.getActivity());
    }
}
