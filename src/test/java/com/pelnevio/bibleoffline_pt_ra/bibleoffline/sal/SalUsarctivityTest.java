package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.pelnevio.bibleoffline_pt_ra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SalUsarctivityTest {

    @Test
    public void howItWorks_showsItsOwnTexts() {
        SalUsarctivity page = Robolectric.buildActivity(SalUsarctivity.class, new Intent().putExtra("tipoID", 1)).setup().get();
        assertEquals("Como funciona", page.getTitle().toString());
        assertEquals("Professor e aluno", ((TextView) page.findViewById(R.id.sal_text_infos)).getText().toString());
    }
}
