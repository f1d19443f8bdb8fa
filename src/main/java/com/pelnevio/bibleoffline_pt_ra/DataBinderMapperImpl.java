/*
 * Maps layout resource ids and root-view tags to binding classes for Android data binding. The
 * layoutIds table turns a framework layout id into a local constant, and getDataBinder then checks
 * the root view's tag against the "layout/movie_card_0" marker before building a MovieItemBinding.
 * getLayoutId does the reverse lookup from tag to layout, and collectDependencies adds the
 * base-adapters mapper so its layouts resolve too.
 */
package com.pelnevio.bibleoffline_pt_ra;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.databinding.MovieItemBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

  private static final int LAYOUT_MOVIECARD = 1;

  /**
   * SparseIntArray.get returns 0 for absent keys, so any layout not registered here reads as 0 and
   * falls through to a null binding.
   */
  private static final SparseIntArray layoutIds = new SparseIntArray(1);

  static {
    layoutIds.put(R.layout.movie_card, LAYOUT_MOVIECARD);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_MOVIECARD: {
          if("layout/movie_card_0".equals(tag)) {
            return new MovieItemBinding(bindingComponent, view);
          }
          // A registered layout with the wrong tag throws rather than returning null.
          throw new IllegalArgumentException("The tag for movie_card is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    // Only the tag's presence is checked here: no case builds a binding from several roots, so
    // whenever this does not throw the result is null.
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    return "layout/movie_card_0".equals(tag) ? R.layout.movie_card : 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Only binding id 0 has a name, "_all"; every other id maps to null.
    return localId == 0 ? "_all" : null;
  }
}
