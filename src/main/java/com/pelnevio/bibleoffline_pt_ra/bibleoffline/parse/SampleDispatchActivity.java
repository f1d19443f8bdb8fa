/*
 * Points the Parse login dispatch flow at SampleProfileActivity as the screen opened after login.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.parse;

import com.parse.ui.ParseLoginDispatchActivity;

public class SampleDispatchActivity extends ParseLoginDispatchActivity {
  @Override
  protected Class<?> getTargetClass() {
    return SampleProfileActivity.class;
  }
}
