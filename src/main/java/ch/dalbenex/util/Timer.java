/*
 * Measures wall-clock milliseconds since start and, through sample, the shortest and longest gaps
 * between successive samples. The constructor calls start, which resets every counter and sets the
 * min and max sentinels.
 */
package ch.dalbenex.util;

public final class Timer {

	public Timer() {
		start();
	}

	public void start() {
		fStart = System.currentTimeMillis();
		fSamples = 0;
		fMin = Long.MAX_VALUE;
		fMax = Long.MIN_VALUE;
		fLast = fStart;
	}

	public long stop() {
		return ( System.currentTimeMillis() - fStart );
	}

	public void sample() {
		// The first sample measures from start, because start sets fLast to fStart.
		long t = System.currentTimeMillis() - fLast;
		if (t < fMin) {
			fMin = t;
			fMinsamp = fSamples;
		}
		if (t > fMax) {
			fMax = t;
			fMaxsamp = fSamples;
		}
		fLast = System.currentTimeMillis();
		fSamples++ ;
	}

	/**
	 * With zero samples the float division yields NaN or infinity.
	 */
	public String info() {
		return fSamples + " samples in " + stop() + " ms: min " + fMin + " ms / max " + fMax + " ms / avg "
				+ ( (float ) stop() / fSamples ) + " ms";
	}

	public int minsample() {
		return fMinsamp;
	}

	public int maxsample() {
		return fMaxsamp;
	}


	private long fStart;

	private int fSamples;

	private long fMin;

	private long fMax;

	private int fMinsamp;

	private int fMaxsamp;

	private long fLast;
}
