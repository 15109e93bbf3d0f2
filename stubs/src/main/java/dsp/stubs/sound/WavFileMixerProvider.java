/*
 * Offers one shared mixer, made on first request, and only while the output property is set;
 * otherwise no mixer is listed.
 */
package dsp.stubs.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * STAND-IN, not part of the program: these machines have no audio device, so this Java Sound
 * mixer provider offers one mixer whose SourceDataLine writes what it is given to a WAV file.
 * The file is named by the system property {@value #OUT_PROPERTY}; without it no mixer is offered.
 * Registered in META-INF/services/javax.sound.sampled.spi.MixerProvider; put this folder's jar
 * (or classes) on the class path to use it.
 */
public class WavFileMixerProvider extends MixerProvider {

	public static final String OUT_PROPERTY = "dsp.sound.out";

	private static WavFileMixer mixer;

	@Override
	public Mixer.Info[] getMixerInfo() {
		if (System.getProperty(OUT_PROPERTY) == null) {
			return new Mixer.Info[0];
		}
		return new Mixer.Info[] { WavFileMixer.INFO };
	}

	@Override
	public synchronized Mixer getMixer(Mixer.Info info) {
		if (info == null || info.equals(WavFileMixer.INFO)) {
			if (System.getProperty(OUT_PROPERTY) == null) {
				throw new IllegalArgumentException("no WAV file set in -D" + OUT_PROPERTY);
			}
			if (mixer == null) {
				mixer = new WavFileMixer();
			}
			return mixer;
		}
		throw new IllegalArgumentException("unknown mixer " + info);
	}
}
