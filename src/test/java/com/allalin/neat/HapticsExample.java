/*
 * Drives CubeHaptics through one call of each kind against a Robolectric vibrator that reports
 * amplitude control and both the click and tick primitives, and prints the recorded segments after
 * each call. The shadow is set up before the CubeHaptics constructor runs. The output multiplier
 * set midway is still in force for the later preset and continuous calls.
 */
package com.allalin.neat;

import static android.os.VibrationEffect.Composition.PRIMITIVE_CLICK;
import static android.os.VibrationEffect.Composition.PRIMITIVE_TICK;

import android.content.Context;
import android.os.Vibrator;
import com.mibenor.haptics.CubeHaptics;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the game engine, the host that creates the plug-in and calls it from its scripts.
 * It asserts nothing: run it with mvn -B test -Dtest=HapticsExample
 */
@RunWith(RobolectricTestRunner.class)
public class HapticsExample {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowVibrator vibrator = Shadow.extract(context.getSystemService(Vibrator.class));
        vibrator.setHasAmplitudeControl(true);
        // Both primitives are listed on purpose: the unit tests expect hasCompositionSupport to be
        // false when only the click is supported.
        vibrator.setSupportedPrimitives(Arrays.asList(PRIMITIVE_CLICK, PRIMITIVE_TICK));

        CubeHaptics haptics = new CubeHaptics(context);
        System.out.println("isSupported: " + haptics.isSupported()
                + ", hasCompositionSupport: " + haptics.hasCompositionSupport());

        haptics.playPreset(3);
        print("playPreset(3)");
        haptics.playTransient(0.6f);
        print("playTransient(0.6)");
        // Nine floats for a count of 3, because the array holds three values per event.
        haptics.playTransientPattern(new float[] {0f, 0.5f, 0f, 0.1f, 0.8f, 0f, 0.25f, 1f, 0f}, 3);
        print("playTransientPattern(3 events)");
        haptics.setOutputMultiplier(0.5f);
        haptics.playPreset(6);
        print("setOutputMultiplier(0.5), playPreset(6)");
        haptics.playContinuous(0.8f, 0.5f);
        print("playContinuous(0.8, 0.5 s)");
        haptics.stop();
        System.out.println("stop: cancelled " + vibrator.isCancelled());
    }

    private static void print(String call) {
        // Reads the shadow's static vibrationEffectSegments field by reflection. Unlike the unit
        // test's helper, this method never resets it.
        List<Object> segments = ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments");
        System.out.println(call + ": " + segments);
    }
}
