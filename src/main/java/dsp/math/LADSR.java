/*
 * Computes the envelope level for one sample from the two key counters, keeping no state, so
 * callers can evaluate any sample in any order. adsr decides between held and released. held walks
 * the attack, decay, sustain and release segments in sample units, and ramp performs every linear
 * fall to 0.
 */
package dsp.math;

/**
 * Linear ADSR envelope. Attack rises 0..1, decay falls to the sustain level, which is held for the
 * sustain time, after which the level falls to 0 over the release time. A key off starts the
 * release from the level reached at that moment.
 */
public class LADSR {

	/**
	 * @param sinceKeyOn samples since key on
	 * @param sinceKeyOff samples since key off; while the key is held it is greater than sinceKeyOn
	 * @param attack attack time in seconds
	 * @param decay decay time in seconds
	 * @param sustain sustain time in seconds
	 * @param sustainLevel level held during sustain (0..1)
	 * @param release release time in seconds
	 * @param sampleRate samples per second
	 * @return the envelope level, 0..1
	 */
	public static float adsr(int sinceKeyOn, int sinceKeyOff, float attack, float decay, float sustain,
			float sustainLevel, float release, int sampleRate) {
		// Key off is more recent than key on only after a release. For example, key on 1000
		// samples ago and key off 200 samples ago give a held time of 800.
		if (sinceKeyOff < sinceKeyOn) {
			// released: fall from the level at key off
			float level = held(sinceKeyOn - sinceKeyOff, attack, decay, sustain, sustainLevel, release, sampleRate);
			// The release lasts release*sampleRate samples from key off, whatever segment the
			// level was in at that moment.
			return ramp(level, sinceKeyOff, release * sampleRate);
		}
		return held(sinceKeyOn, attack, decay, sustain, sustainLevel, release, sampleRate);
	}

	private static float held(int t, float attack, float decay, float sustain, float sustainLevel, float release,
			int sampleRate) {
		float a = attack * sampleRate;
		float d = decay * sampleRate;
		float s = sustain * sampleRate;
		if (t < a) {
			// With attack 0, a is 0 and this branch never runs, so the level starts at 1 in the
			// decay branch.
			return t / a;
		}
		if (t < a + d) {
			// For example, at 44100 Hz with attack 0.01 s, decay 0.1 s and sustain level 0.5, a is
			// 441 and d is 4410. Then t=2646 gives 1-0.5*2205/4410 = 0.75.
			return 1.f - (1.f - sustainLevel) * (t - a) / d;
		}
		if (t < a + d + s) {
			return sustainLevel;
		}
		// Once the sustain time is over, the level releases by itself even while the key is still
		// held.
		return ramp(sustainLevel, t - (a + d + s), release * sampleRate);
	}

	private static float ramp(float level, float t, float length) {
		// A length of 0 makes t>=length true at once, so a zero release drops straight to 0 with
		// no division by zero.
		if (t >= length) {
			return 0.f;
		}
		return level * (1.f - t / length);
	}
}
