package com.fenrivel.utils.helpers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStorageTest {

    @Test
    public void keepsValuesForALaterInstanceAndAnswersEmptyForNone() {
        AppStorage.instance.init(RuntimeEnvironment.getApplication());
        AppStorage.instance.setItem("level", "7");
        AppStorage.instance.setItem("gone", "x");
        AppStorage.instance.removeItem("gone");

        AppStorage later = new AppStorage();
        later.init(RuntimeEnvironment.getApplication());
        assertEquals("7", later.getItem("level"));
        assertEquals("", later.getItem("gone"));
        assertEquals("", later.getItem("never"));
    }
}
