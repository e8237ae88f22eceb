/*
 * Checks CubeHaptics against three Robolectric vibrator setups: click and tick primitives
 * (composition), amplitude control without primitives (waveform), and neither (legacy). Each test
 * sets the shared shadow's capabilities, builds a fresh CubeHaptics and calls a play method. It
 * then reads the result through played(), which formats the recorded segments and resets the
 * shadow. Expected strings show either a primitive's scale and delay in ms, or an amplitude on a
 * 0–255 scale with a duration in ms.
 */
package com.mibenor.haptics;

import static android.os.VibrationEffect.Composition.PRIMITIVE_CLICK;
import static android.os.VibrationEffect.Composition.PRIMITIVE_TICK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Vibrator;
import android.os.vibrator.PrimitiveSegment;
import android.os.vibrator.StepSegment;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CubeHapticsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowVibrator device = Shadow.extract(context.getSystemService(Vibrator.class));

    /**
     * Sets the capabilities before constructing, so the new instance sees this setup. An empty
     * primitive list means no primitives are supported.
     */
    private CubeHaptics haptics(boolean amplitudeControl, Integer... primitives) {
        device.setHasAmplitudeControl(amplitudeControl);
        device.setSupportedPrimitives(Arrays.asList(primitives));
        return new CubeHaptics(context);
    }

    private CubeHaptics composition() {
        return haptics(true, PRIMITIVE_CLICK, PRIMITIVE_TICK);
    }

    private CubeHaptics waveform() {
        return haptics(true);
    }

    private CubeHaptics legacy() {
        return haptics(false);
    }

    /** What the last call played, then forgets it: "click 0.30+80" or "amplitude@ms" per segment. */
    private static String played() {
        List<Object> segments = ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments");
        StringBuilder out = new StringBuilder();
        for (Object segment : segments) {
            if (out.length() > 0) out.append(", ");
            if (segment instanceof PrimitiveSegment) {
                PrimitiveSegment p = (PrimitiveSegment) segment;
                out.append(p.getPrimitiveId() == PRIMITIVE_CLICK ? "click " : "tick ")
                    .append(String.format(Locale.ROOT, "%.2f+%d", p.getScale(), p.getDelay()));
            } else {
                StepSegment s = (StepSegment) segment;
                // A negative amplitude is printed as "default". Any other amplitude is scaled back
                // to 0–255, so 0.6 gives 153, and 0.5 gives 127.5, which rounds to 128.
                out.append(s.getAmplitude() < 0 ? "default" : String.valueOf(Math.round(s.getAmplitude() * 255)))
                    .append('@').append(s.getDuration());
            }
        }
        // Clears the shadow's recorded state, so each played() reports only the calls made since
        // the previous one.
        ShadowVibrator.reset();
        return out.toString();
    }

    @Test
    public void capabilitiesFollowTheVibrator() {
        CubeHaptics full = composition();
        assertTrue(full.isSupported());
        assertTrue(full.hasCompositionSupport());

        // Click alone is not enough for composition support, and a vibrator without amplitude
        // control counts as unsupported.
        assertFalse(haptics(true, PRIMITIVE_CLICK).hasCompositionSupport());
        assertFalse(legacy().isSupported());

        // With no vibrator, both capability checks are false, and every play method, even with
        // valid arguments, is expected to record nothing.
        device.setHasVibrator(false);
        CubeHaptics none = composition();
        assertFalse(none.isSupported());
        assertFalse(none.hasCompositionSupport());
        none.playPreset(0);
        none.playTransient(1f);
        none.playTransientPattern(new float[] {0f, 1f, 0f}, 1);
        none.playContinuous(1f, 1f);
        assertEquals("", played());
    }

    @Test
    public void playPresetUsesTheBestBackend() {
        CubeHaptics composition = composition();
        composition.playPreset(1);
        assertEquals("click 0.30+0, click 1.00+80", played());

        CubeHaptics waveform = waveform();
        waveform.playPreset(1);
        // Without primitives, the same preset is expected as amplitude@ms steps. Legacy, below,
        // keeps only a total duration at default amplitude.
        assertEquals("0@0, 41@40, 0@40, 255@160", played());

        CubeHaptics legacy = legacy();
        legacy.playPreset(3);
        assertEquals("default@480", played());

        for (CubeHaptics backend : new CubeHaptics[] {composition, waveform, legacy}) {
            // An out-of-range preset such as 9 is expected to play nothing on every backend.
            backend.playPreset(9);
            assertEquals("", played());
        }
    }

    @Test
    public void playTransientClicksOnce() {
        composition().playTransient(0.6f);
        assertEquals("click 0.60+0", played());

        waveform().playTransient(0.6f);
        assertEquals("153@30", played());

        legacy().playTransient(0.6f);
        assertEquals("default@40", played());
    }

    @Test
    public void playTransientPatternSpacesTheEvents() {
        // Three floats per event, so a count of 2 reads all six. The second event's leading 0.1
        // against 0.0 shows up as a 100 ms delay for composition, and as a 30 ms pulse plus a 70
        // ms gap for the waveform.
        float[] events = {0.0f, 0.5f, 0f, 0.1f, 1.0f, 0f};

        composition().playTransientPattern(events, 2);
        assertEquals("click 0.50+0, click 1.00+100", played());

        CubeHaptics waveform = waveform();
        waveform.playTransientPattern(events, 2);
        assertEquals("0@1, 128@30, 0@70, 255@30", played());

        // A null array, a zero count, and an array holding fewer than three floats per event are
        // all expected to play nothing.
        waveform.playTransientPattern(null, 2);
        waveform.playTransientPattern(events, 0);
        waveform.playTransientPattern(new float[] {0f, 1f, 0f, 0.1f}, 2);
        assertEquals("", played());

        legacy().playTransientPattern(events, 2);
        assertEquals("default@80", played());
    }

    @Test
    public void playContinuousTakesSeconds() {
        // The duration is given in seconds: 0.25 s becomes a 250 ms step at 0.5 × 255 = 127.5,
        // rounded to 128. The legacy backend is expected to give 160 ms instead.
        waveform().playContinuous(0.5f, 0.25f);
        assertEquals("128@250", played());

        legacy().playContinuous(0.5f, 0.25f);
        assertEquals("default@160", played());
    }

    @Test
    public void setOutputMultiplierScalesDownPresetsAndBoostsTransients() {
        // With a multiplier of 0.5, preset 6 is expected as a 0.50 click. With a multiplier of 2,
        // preset 4 still gives 0.30, while a 0.6 transient becomes 1.2 and is capped at 1.00.
        CubeHaptics composition = composition();
        composition.setOutputMultiplier(0.5f);
        composition.playPreset(6);
        assertEquals("click 0.50+0", played());

        composition.setOutputMultiplier(2f);
        composition.playPreset(4);
        assertEquals("click 0.30+0", played());
        composition.playTransient(0.6f);
        assertEquals("click 1.00+0", played());

        // A negative multiplier drives the transient scale to 0.00. On the waveform backend,
        // preset 6 keeps amplitude 1 rather than 0.
        composition.setOutputMultiplier(-1f);
        composition.playTransient(0.6f);
        assertEquals("click 0.00+0", played());

        CubeHaptics waveform = waveform();
        waveform.setOutputMultiplier(-1f);
        waveform.playPreset(6);
        assertEquals("0@0, 1@160", played());
    }

    @Test
    public void stopCancelsTheVibrator() {
        CubeHaptics haptics = waveform();
        // A long continuous effect is started first, so that stop has something to cancel; the
        // shadow then reports the vibrator as cancelled.
        haptics.playContinuous(1f, 10f);
        haptics.stop();
        assertTrue(device.isCancelled());
    }
}
