/*
 * Lists the chromatic notes in order from C to B, and that order gives each note's semitone offset
 * in frequency.
 */
package dsp;

/**
 * The twelve notes of the equal-tempered scale, with A4 = 440 Hz (scientific octave numbering,
 * so C4 is middle C).
 */
public enum Note {
	C, Cs, D, Ds, E, F, Fs, G, Gs, A, As, B;

	/**
	 * Frequency in Hz of this note in the octave, e.g. C.frequency(4) is about 261.63.
	 */
	public double frequency(int octave) {
		// Counts semitones from A4, e.g. A at octave 5 gives 9 - 9 + 12 = 12, and 440 * 2^(12/12)
		// = 880 Hz.
		int semitonesFromA4 = ordinal() - A.ordinal() + 12 * (octave - 4);
		return 440.0 * Math.pow(2.0, semitonesFromA4 / 12.0);
	}
}
