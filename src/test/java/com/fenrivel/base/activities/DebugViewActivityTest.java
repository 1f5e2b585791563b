package com.fenrivel.base.activities;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import logging.Logger2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import resources.R;

@RunWith(RobolectricTestRunner.class)
public class DebugViewActivityTest {

    @Test
    public void listsTheLogAndTheFieldFiltersIt() {
        Logger2.getLines().clear();
        Logger2.log("Store", "bought");
        Logger2.log("Voice", "joined");
        DebugViewActivity activity = Robolectric.buildActivity(DebugViewActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.log_list);
        assertEquals(2, list.getAdapter().getItemCount());

        ((EditText) activity.findViewById(R.id.log_filter)).setText("Voice");
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
