/*
 * Wraps the device vibrator for playing haptic effects. The constructor finds the Vibrator
 * (through VibratorManager on S and later, otherwise the vibrator service) and checks whether it
 * has amplitude control and supports the click and tick primitives. Each play method then picks
 * one of three tiers: composition primitives, amplitude waveforms, or fixed-amplitude one-shots. A
 * null vibrator means no haptics, and the play and stop methods do nothing in that case. The
 * shared outputMultiplier scales every intensity before it is capped at 1, and platform exceptions
 * are logged rather than thrown.
 */
package com.mibenor.haptics;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

/**
 * Lightweight Android vibration controller.
 */
public class CubeHaptics {

    private static final String TAG = "CubeHaptics";

    /**
     * Null when there is no vibrator, the device reports no hardware, or setup threw; every
     * playback path checks this first.
     */
    private Vibrator vibrator;
    private boolean hasAmplitudeControl;
    private boolean hasComposition;

    /**
     * Only kept from going below zero, with no upper bound; each play path caps the scaled
     * intensity at 1.0.
     */
    private float outputMultiplier = 1.0f;

    public CubeHaptics(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm = (VibratorManager) context.getSystemService(
                        Context.VIBRATOR_MANAGER_SERVICE);
                vibrator = vm.getDefaultVibrator();
            } else {
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            }

            // Clears the capability flags as well, so a missing vibrator never looks like a device
            // with amplitude or composition support.
            if (vibrator == null || !vibrator.hasVibrator()) {
                vibrator = null;
                hasAmplitudeControl = false;
                hasComposition = false;
                return;
            }

            hasAmplitudeControl = vibrator.hasAmplitudeControl();
            hasComposition = false;
            // areAllPrimitivesSupported exists only from R on. Both click and tick are required
            // because the presets use both.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                hasComposition = vibrator.areAllPrimitivesSupported(
                        VibrationEffect.Composition.PRIMITIVE_CLICK,
                        VibrationEffect.Composition.PRIMITIVE_TICK);
            }
        } catch (Exception e) {
            // Flags set before the throw may keep their values, but the null vibrator stops all
            // playback.
            Log.e(TAG, "Init failed", e);
            vibrator = null;
        }
    }

    /**
     * Needs amplitude control too, so a plain on/off vibrator reports false even though playPreset
     * still gives it legacy one-shots.
     */
    public boolean isSupported() {
        return vibrator != null && hasAmplitudeControl;
    }

    public boolean hasCompositionSupport() {
        return hasComposition;
    }

    /**
     * Presets 0 to 8 exist in every tier; any other index plays nothing and does not fail.
     */
    public void playPreset(int index) {
        if (vibrator == null) return;
        try {
            // The SDK check is repeated next to the flag so that the R-only composition API sits
            // behind an explicit version guard.
            if (hasComposition && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                playPresetComposition(index);
            } else if (hasAmplitudeControl) {
                playPresetWaveform(index);
            } else {
                playPresetLegacy(index);
            }
        } catch (Exception e) {
            Log.e(TAG, "playPreset failed", e);
        }
    }

    private void playPresetComposition(int index) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;

        VibrationEffect.Composition comp = VibrationEffect.startComposition();
        // A multiplier above 1 cannot push a preset past its written strength; a multiplier of 0.5
        // turns case 1 into clicks at 0.15 and 0.5.
        float scale = Math.min(outputMultiplier, 1.0f);

        switch (index) {
            case 0:
                comp.addPrimitive(VibrationEffect.Composition.PRIMITIVE_TICK,
                    0.40f * scale);
                break;
            case 1:
                comp.addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK,
                    0.30f * scale);
                comp.addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK,
                    1.00f * scale, 80);
                break;
            case 2:
                comp.addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK,
                    0.60f * scale);
                comp.addPrimitive(VibrationEffect.Composition.PRIMITIVE_TICK,
                    0.80f * scale, 100);
                break;
            case 3:
                comp.addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK,
                    0.50f * scale);
                comp.addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK,
                    0.50f * scale, 60);
                comp.addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK,
                    0.80f * scale, 60);
                break;
            case 4:
                comp.addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK,
                    0.30f * scale);
                break;
            case 5:
                comp.addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK,
                    0.60f * scale);
                break;
            case 6:
                comp.addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK,
                    1.00f * scale);
                break;
            case 7:
                comp.addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK,
                    0.90f * scale);
                break;
            case 8:
                comp.addPrimitive(VibrationEffect.Composition.PRIMITIVE_TICK,
                    0.50f * scale);
                break;
            default:
                return;
        }

        vibrator.vibrate(comp.compose());
    }

    /**
     * Timings alternate off and on segments, starting with a 0 ms off segment so the effect starts
     * at once. For case 1 that is 40 ms at amp(0.16)=41, 40 ms off, then 160 ms at 255, and repeat
     * index -1 plays it once.
     */
    private void playPresetWaveform(int index) {
        long[] timings;
        int[] amplitudes;

        float scale = Math.min(outputMultiplier, 1.0f);

        switch (index) {
            case 0:
                timings = new long[]{0, 40};
                amplitudes = new int[]{0, amp(0.47f * scale)};
                break;
            case 1:
                timings = new long[]{0, 40, 40, 160};
                amplitudes = new int[]{0, amp(0.16f * scale),
                                        0, amp(1.00f * scale)};
                break;
            case 2:
                timings = new long[]{0, 120, 120, 40};
                amplitudes = new int[]{0, amp(1.00f * scale),
                                        0, amp(0.47f * scale)};
                break;
            case 3:
                timings = new long[]{0, 80, 40, 80, 40, 160, 40, 40};
                amplitudes = new int[]{0, amp(0.47f * scale),
                                        0, amp(0.47f * scale),
                                        0, amp(1.00f * scale),
                                        0, amp(0.16f * scale)};
                break;
            case 4:
                timings = new long[]{0, 40};
                amplitudes = new int[]{0, amp(0.16f * scale)};
                break;
            case 5:
                timings = new long[]{0, 80};
                amplitudes = new int[]{0, amp(0.47f * scale)};
                break;
            case 6:
                timings = new long[]{0, 160};
                amplitudes = new int[]{0, amp(1.00f * scale)};
                break;
            case 7:
                timings = new long[]{0, 40};
                amplitudes = new int[]{0, amp(1.00f * scale)};
                break;
            case 8:
                timings = new long[]{0, 160};
                amplitudes = new int[]{0, amp(0.16f * scale)};
                break;
            default:
                return;
        }

        vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1));
    }

    /**
     * Each duration is the sum of that preset's waveform timings, for example case 3 adds up to
     * 480 ms, so only the strength is lost without amplitude control.
     */
    private void playPresetLegacy(int index) {
        long duration;
        switch (index) {
            case 0: duration = 40; break;
            case 1: duration = 240; break;
            case 2: duration = 280; break;
            case 3: duration = 480; break;
            case 4: duration = 40; break;
            case 5: duration = 80; break;
            case 6: duration = 160; break;
            case 7: duration = 40; break;
            case 8: duration = 160; break;
            default: return;
        }
        vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
    }

    /**
     * With intensity 0.8 and multiplier 1.5, the scaled value 1.2 is capped to 1.0.
     */
    public void playTransient(float intensity) {
        if (vibrator == null) return;
        try {
            float scaled = Math.min(intensity * outputMultiplier, 1.0f);
            if (hasComposition && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                VibrationEffect.Composition comp = VibrationEffect.startComposition();
                comp.addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK, scaled);
                vibrator.vibrate(comp.compose());
            } else if (hasAmplitudeControl) {
                vibrator.vibrate(VibrationEffect.createOneShot(30, amp(scaled)));
            } else {
                // Falls back to legacy preset 4, a single 40 ms buzz at default strength.
                playPresetLegacy(4);
            }
        } catch (Exception e) {
            Log.e(TAG, "playTransient failed", e);
        }
    }

    /**
     * Events are packed as triples per event: time in seconds, then intensity.
     */
    public void playTransientPattern(float[] events, int eventCount) {
        // Only slots i*3 and i*3+1 are read, so events needs at least 3*eventCount-1 values; a
        // shorter array throws, and the catch below logs it.
        if (vibrator == null || events == null || eventCount <= 0) return;
        try {
            if (hasComposition && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                playTransientPatternComposition(events, eventCount);
            } else if (hasAmplitudeControl) {
                playTransientPatternWaveform(events, eventCount);
            } else {
                // The pattern itself is ignored here; the device plays one 80 ms buzz.
                playPresetLegacy(5);
            }
        } catch (Exception e) {
            Log.e(TAG, "playTransientPattern failed", e);
        }
    }

    /**
     * Event times are absolute seconds, and each delay is measured from the previous event's time.
     * The first click plays at once whatever its time. Times 0.1 and 0.25 give a click, then a
     * second click after 150 ms, and out-of-order times clamp to 0 ms.
     */
    private void playTransientPatternComposition(float[] events, int count) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;

        VibrationEffect.Composition comp = VibrationEffect.startComposition();

        float lastTime = 0;
        for (int i = 0; i < count; i++) {
            float time = events[i * 3];
            float intensity = Math.min(events[i * 3 + 1] * outputMultiplier, 1.0f);
            int delayMs = Math.max(0, Math.round((time - lastTime) * 1000f));

            if (i == 0) {
                comp.addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK, intensity);
            } else {
                comp.addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK,
                    intensity, delayMs);
            }
            lastTime = time;
        }

        vibrator.vibrate(comp.compose());
    }

    /**
     * Each event fills two slots: an off gap, then a 30 ms pulse. Unlike the composition path, the
     * first gap is the first event's own time.
     */
    private void playTransientPatternWaveform(float[] events, int count) {
        long[] timings = new long[count * 2];
        int[] amplitudes = new int[count * 2];

        float lastTime = 0;
        for (int i = 0; i < count; i++) {
            float time = events[i * 3];
            float intensity = Math.min(events[i * 3 + 1] * outputMultiplier, 1.0f);
            long delayMs = Math.max(0, Math.round((time - lastTime) * 1000f));

            // The off gap is never shorter than 1 ms.
            timings[i * 2] = Math.max(delayMs, 1);
            amplitudes[i * 2] = 0;
            timings[i * 2 + 1] = 30;
            amplitudes[i * 2 + 1] = amp(intensity);

            // The 0.03 s matches the 30 ms pulse, so the next gap is measured from the end of the
            // pulse. Events at 0.0 and 0.1 give gaps of 1 ms and 70 ms.
            lastTime = time + 0.03f;
        }

        vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1));
    }

    public void playContinuous(float intensity, float duration) {
        if (vibrator == null) return;
        try {
            float scaled = Math.min(intensity * outputMultiplier, 1.0f);
            // Duration is given in seconds and clamped to at least 1 ms; 0.25 becomes 250 ms, and
            // zero or negative values become 1 ms.
            long durationMs = Math.max(1, Math.round(duration * 1000.0));
            if (hasAmplitudeControl) {
                vibrator.vibrate(VibrationEffect.createOneShot(durationMs, amp(scaled)));
            } else {
                // Without amplitude control, intensity and duration are ignored and a 160 ms buzz
                // plays.
                playPresetLegacy(6);
            }
        } catch (Exception e) {
            Log.e(TAG, "playContinuous failed", e);
        }
    }

    public void setOutputMultiplier(float multiplier) {
        // Negative values become 0. Even then, the waveform and one-shot paths still vibrate
        // weakly, because amp never returns less than 1.
        outputMultiplier = Math.max(multiplier, 0f);
    }

    public void stop() {
        if (vibrator != null) {
            try {
                vibrator.cancel();
            } catch (Exception e) {
                Log.e(TAG, "stop failed", e);
            }
        }
    }

    /**
     * Maps 0 to 1 onto 1 to 255, so 0.5 gives round(127.5)=128. It never returns 0, which in a
     * waveform would mean off, so a requested pulse never turns into silence.
     */
    private static int amp(float intensity) {
        return Math.max(1, Math.min(255, Math.round(intensity * 255f)));
    }
}
