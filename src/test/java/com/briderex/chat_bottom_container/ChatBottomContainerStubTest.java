/*
 * Checks that ChatBottomContainerStub, once attached to a view, reports IME heights through two
 * callbacks: the first during an insets animation, the second when the height settles.
 */
package com.briderex.chat_bottom_container;

import static org.junit.Assert.assertEquals;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatBottomContainerStubTest {

    /**
     * Insets whose only value is an IME bottom of the given height.
     */
    private static WindowInsets ime(int bottom) {
        return new WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, bottom)).build();
    }

    @Test
    public void reportsImeHeightsWhileAnimatingAndWhenSettled() {
        View view = new View(RuntimeEnvironment.getApplication());
        List<Float> changing = new ArrayList<>();
        List<Float> settled = new ArrayList<>();
        new ChatBottomContainerStub().initialize(view,
                h -> { changing.add(h); return kotlin.Unit.INSTANCE; },
                h -> { settled.add(h); return kotlin.Unit.INSTANCE; });

        // With no animation running, applied insets report their IME height as settled at once.
        view.dispatchApplyWindowInsets(ime(640));
        assertEquals(Collections.singletonList(640f), settled);

        WindowInsetsAnimation animation = new WindowInsetsAnimation(WindowInsets.Type.ime(), null, 200);
        view.dispatchWindowInsetsAnimationPrepare(animation);
        // The target height applied mid-animation is held back until the end, while progress
        // frames go to the changing callback.
        view.dispatchApplyWindowInsets(ime(0));
        view.dispatchWindowInsetsAnimationProgress(ime(320), Collections.singletonList(animation));
        view.dispatchWindowInsetsAnimationProgress(ime(100), Collections.singletonList(animation));
        assertEquals(1, settled.size());
        // Ending the animation reports the last applied height, 0, as settled.
        view.dispatchWindowInsetsAnimationEnd(animation);

        assertEquals(List.of(320f, 100f), changing);
        assertEquals(List.of(640f, 0f), settled);
    }
}
