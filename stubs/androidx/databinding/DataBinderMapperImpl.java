package androidx.databinding;

/**
 * Stands in for the class that the Android Gradle plugin's data-binding compiler generates in
 * every app (DataBindingUtil creates it): the merged mapper that hands each layout to the app's
 * own mapper, com.pelnevio.bibleoffline_pt_ra.DataBinderMapperImpl.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {

    DataBinderMapperImpl() {
        addMapper(new com.pelnevio.bibleoffline_pt_ra.DataBinderMapperImpl());
    }
}
