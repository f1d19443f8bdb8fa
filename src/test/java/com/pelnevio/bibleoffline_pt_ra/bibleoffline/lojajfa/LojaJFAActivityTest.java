package com.pelnevio.bibleoffline_pt_ra.bibleoffline.lojajfa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.laidOut;
import static testing.Screens.row;
import static testing.Screens.rowText;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.subscribe.SubApostolicaActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.mensagem.BuyMsgActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.nivlivebuy.NivLiveBuyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LojaJFAActivityTest {

    @Test
    public void storeListFromRemoteConfig_eachItemOpensItsScreen() {
        LojaJFAActivity store = Robolectric.buildActivity(LojaJFAActivity.class).setup().get();
        RecyclerView list = laidOut(store.findViewById(R.id.recyclerView));
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Bíblia Apostólica", rowText(list, 1, R.id.destaqueTitle));

        String[] screens = {"com.pelnevio.bibleoffline_pt_ra.bibleoffline.ads.RemoveAdsActivity",
                SubApostolicaActivity.class.getName(), BuyMsgActivity.class.getName(), NivLiveBuyActivity.class.getName()};
        for (int i = 0; i < screens.length; i++) {
            row(list, i).performClick();
            assertEquals(screens[i], shadowOf(store).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
