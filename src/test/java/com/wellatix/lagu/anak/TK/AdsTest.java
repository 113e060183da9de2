package com.wellatix.lagu.anak.TK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import adnetwork.AdNetwork;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ads, through AdManager and the stand-in ad network that never has an ad. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final Host host = new Host();

    @Test
    public void aScreenOpensWithItsAdLayoutEmptyAndHidden() {
        Audio241914 screen = host.open(Audio241914.class).get();
        ViewGroup ads = (ViewGroup) screen.findViewById(R.id.contentAdLayout);
        assertEquals(View.GONE, ads.getVisibility());
        assertEquals(0, ads.getChildCount());
    }

    /** The ad never shows, so the action runs once, whenever it was meant to run. */
    @Test
    public void showRunsTheActionOnceForEachTiming() {
        Audio241914 screen = host.open(Audio241914.class).get();
        int[] timings = {ActionTiming.BEFORE_SHOW, ActionTiming.AFTER_SHOW, ActionTiming.ON_CLOSE,
                ActionTiming.ON_CLOSE_OR_DISMISS};
        for (int timing : timings) {
            AtomicInteger runs = new AtomicInteger();
            AdNetwork.Interstitial interstitial = new AdNetwork.Interstitial(timing);
            assertFalse(interstitial.show(screen, runs::incrementAndGet));
            assertEquals(1, runs.get());
        }
    }

    /** After awaitingItem is set, the first Paused broadcast records its item, and only that one. */
    @Test
    public void thePausedStateRecordsItsItemOnce() {
        // The process keeps one receiver; an earlier test's one belongs to another application.
        InterstitialHelperBase.unregisterStateReceiver(host.app);
        host.open(Audio241914.class);
        AudioItem first = new AudioItem("lagu1.ogg", "Satu", "", AudioItem.Source.ASSET);
        InterstitialHelperBase.awaitingItem = true;
        host.app.sendBroadcast(paused(first));
        host.app.sendBroadcast(paused(new AudioItem("lagu2.ogg", "Dua", "", AudioItem.Source.ASSET)));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first.uri, InterstitialHelperBase.currentItem.uri);
        assertFalse(InterstitialHelperBase.awaitingItem);
    }

    private static Intent paused(AudioItem item) {
        return new Intent("com.wellatix.lagu.anak.TK.broadcast.STATE_CHANGED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.wellatix.lagu.anak.TK.extra.STATE", "Paused")
                .putExtra("com.wellatix.lagu.anak.TK.extra.CURRENT_ITEM", item);
    }
}
