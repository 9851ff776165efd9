/*
 * Drives AndroidIME through one cycle of open, edit, done and close under Robolectric. It then
 * checks, in order, the messages sent to the game object named at init, read back from
 * UnityPlayer.messages. Queued main-thread work is run after each step, so the asserted order
 * follows the order of the calls.
 */
package com.belletec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidIMETest {
    @Test
    public void textHeightAndActionsReachTheGameObject() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // The list is static, so it is cleared here to make index 0 this test's first message.
        UnityPlayer.messages.clear();
        AndroidIME.init("InputBar", 1080, 5000, "unused");
        shadowOf(Looper.getMainLooper()).idle();

        AndroidIME.open("hi");
        shadowOf(Looper.getMainLooper()).idle();
        AndroidIME._input.setText("hi!");
        // A forced layout pass makes the keyboard height measurable, and it is expected as the
        // third message.
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        AndroidIME._input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AndroidIME.close();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("InputBar/ChangeText/hi", UnityPlayer.messages.get(0));
        assertEquals("InputBar/ChangeText/hi!", UnityPlayer.messages.get(1));
        // The pattern accepts any positive integer without a leading zero, so only a nonzero
        // height is checked, not its exact value.
        assertTrue(UnityPlayer.messages.get(2).matches("InputBar/ChangeHeight/[1-9][0-9]*"));
        assertEquals("InputBar/EditorAction/" + EditorInfo.IME_ACTION_DONE, UnityPlayer.messages.get(3));
        // Closing must report a height of 0 after the editor action.
        assertEquals("InputBar/ChangeHeight/0", UnityPlayer.messages.get(4));
    }
}
