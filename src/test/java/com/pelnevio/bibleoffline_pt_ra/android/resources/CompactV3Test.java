package com.pelnevio.bibleoffline_pt_ra.android.resources;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CompactV3Test {

    @Test
    public void sectionTitlesOfAChapterComeFromTheAsset_notTheHeader() {
        assertEquals(Arrays.asList("43N@3@1@Jesus e Nicodemos", "43N@3@16@O amor de Deus"),
                CompactV3.compactdata(RuntimeEnvironment.getApplication(), "43N@3@"));
        assertEquals(0, CompactV3.compactdata(RuntimeEnvironment.getApplication(), "livro@").size());
    }
}
