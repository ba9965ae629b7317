package nl.norlavo.wisp.music;

import java.util.Arrays;

/**
 * Makes a recorded word sing a melody by pitch-synchronous overlap-add.
 */
public final class Singer
{
	private Singer()
	{
	}

	/** What the dog sang, and where it actually starts making sound. */
	public static final class Sung
	{
		public final float[] samples;
		/**
		 * Voice onset in samples.
		 */
		public final int preroll;

		Sung(float[] samples, int preroll)
		{
			this.samples = samples;
			this.preroll = preroll;
		}
	}

	/**
	 * Marks are samples whose {@code period} is the wavelength there, 0 for
	 * unvoiced.
	 */
	static final class Analysis
	{
		final float[] x;
		final int rate;
		final int[] marks;
		final int[] periods;
		/**
		 * Marks inside a steady vowel.
		 */
		final boolean[] steady;
		/** Range of voiced frames in samples, or -1 for none. */
		final int voicedFrom;
		final int voicedTo;
		/** Median f0, 0 for none. */
		final double hz;

		Analysis(float[] x, int rate, int[] marks, int[] periods, boolean[] steady, int voicedFrom, int voicedTo, double hz)
		{
			this.x = x;
			this.rate = rate;
			this.marks = marks;
			this.periods = periods;
			this.steady = steady;
			this.voicedFrom = voicedFrom;
			this.voicedTo = voicedTo;
			this.hz = hz;
		}
	}

	/**
	 * Octave offset that brings the melody's median pitch closest to the voice.
	 */
	public static int octaveShift(Score score, Lyrics lyrics, double voiceHz)
	{
		if (lyrics.notes.length == 0 || voiceHz <= 0)
		{
			return 0;
		}
		int[] pitches = new int[lyrics.notes.length];
		for (int i = 0; i < pitches.length; i++)
		{
			pitches[i] = score.notes.get(lyrics.notes[i]).pitch;
		}
		java.util.Arrays.sort(pitches);
		int melodyMedian = pitches[pitches.length / 2];

		// Aim a little above the voice's own pitch.
		double target = 69 + 12 * Math.log(voiceHz * 1.35 / 440) / Math.log(2);
		return (int) Math.round((target - melodyMedian) / 12.0);
	}

	/** Semitone to Hz, {@code octaves} octaves up. */
	public static double hz(int pitch, int octaves)
	{
		return 440 * Math.pow(2, (pitch + 12 * octaves - 69) / 12.0);
	}

	/** F0 of the clip in Hz, or 0 when it has no voice in it. */
	public static double voiceHz(float[] word, int rate)
	{
		return analyse(prepare(word, rate, rate), rate).hz;
	}

	/**
	 * The dog sings {@code word} at {@code hz} for {@code seconds}.
	 * 
	 * @return the clip at {@code outRate}
	 */
	public static Sung sing(float[] word, int rate, double hz, double seconds, int outRate)
	{
		return sing(word, rate, hz, 0, seconds, outRate);
	}

	/**
	 * The dog sings {@code word} at {@code hz} for {@code seconds}, with vibrato.
	 * 
	 * @param fromHz where the glide into the note starts, 0 for a little rise from
	 *               below pitch.
	 * @return the clip at {@code outRate}
	 */
	public static Sung sing(float[] word, int rate, double hz, double fromHz, double seconds, int outRate)
	{
		return sing(word, rate, hz, fromHz, seconds, outRate, true);
	}

	/**
	 * {@code vibrato} turns the vibrato on or off.
	 */
	public static Sung sing(float[] word, int rate, double hz, double fromHz, double seconds, int outRate, boolean vibrato)
	{
		double depth = vibrato ? 0.25 : 0;
		// Glide in from fromHz (at most two semitones away), or from half a
		// semitone below.
		double from = fromHz > 0 ? Math.max(-2, Math.min(2, 12 * Math.log(fromHz / hz) / Math.log(2))) : -0.5;
		double glide = fromHz > 0 ? 0.035 : 0.045;
		Analysis analysis = analyse(prepare(word, rate, outRate), outRate);
		float[] x = analysis.x;
		if (analysis.voicedFrom < 0 || x.length < 16)
		{
			return new Sung(fadeEdges(x, outRate), 0);
		}

		int v0 = analysis.voicedFrom;
		// The held part is stretched to fill the note; what comes before and after
		// it plays at its own speed.
		int[] held = heldPart(analysis);
		int head = held[0];
		int tail = held[1];
		int coda = x.length - tail;
		// The note's length counts from the voice onset v0, and up to an eighth of a second of the
		// tail is added after it; the result is never under half the recording.
		int target = Math.max(x.length / 2, v0 + (int) Math.round(seconds * outRate) + Math.min(coda, outRate / 8));
		int middle = target - head - coda;
		// Twenty extra milliseconds so the last grain, which may land just before target, has room
		// for its window.
		float[] out = new float[target + outRate / 20];

		// Phase from the bits of hz, so the same note always gets the same vibrato start, a value
		// in [0, 6.28).
		double vibratoPhase = Math.abs(Double.doubleToLongBits(hz)) % 628 / 100.0;
		// Deterministic jitter for unvoiced grains, not from wall-clock time.
		long noise = Double.doubleToLongBits(hz) ^ word.length;
		double t = 0;
		while (t < target)
		{
			// Where in the recording this grain of the song comes from.
			double ta;
			if (middle <= 0 || tail <= head)
			{
				// Too short to have three parts, stretch the whole thing.
				ta = t * x.length / target;
			} else if (t < head)
			{
				ta = t;
			} else if (t < head + middle)
			{
				// The held part is read at a rate of (tail - head) / middle, so a short vowel is
				// stretched to any note length.
				ta = head + (t - head) * (tail - head) / (double) middle;
			} else
			{
				// After the stretch, source and output advance together again, offset by middle -
				// (tail - head).
				ta = tail + (t - head - middle);
			}
			int m = nearestMark(analysis.marks, ta);
			int period = analysis.periods[m];
			boolean voiced = period > 0;
			int half = voiced ? period : outRate / 200;
			// Mark at or before the read position.
			int lo = analysis.marks[m] <= ta ? m : m - 1;
			// Crossfade the two grains around the read position only when both are
			// voiced.
			if (voiced && lo >= 0 && lo + 1 < analysis.marks.length
					&& analysis.periods[lo] > 0 && analysis.periods[lo + 1] > 0
					&& analysis.marks[lo + 1] > analysis.marks[lo])
			{
				float w = (float) ((ta - analysis.marks[lo]) / (analysis.marks[lo + 1] - analysis.marks[lo]));
				w = Math.max(0, Math.min(1, w));
				overlapAdd(x, analysis.marks[lo], half, out, (int) Math.round(t), 1 - w);
				overlapAdd(x, analysis.marks[lo + 1], half, out, (int) Math.round(t), w);
			} else
			{
				overlapAdd(x, analysis.marks[m], half, out, (int) Math.round(t), 1);
			}

			if (voiced)
			{
				double s = (t - v0) / outRate;
				// The glide decays exponentially from the start offset in semitones; vibrato fades
				// in between 0.3 s and 0.6 s after onset.
				double semis = from * Math.exp(-Math.max(0, s) / glide)
						+ depth * Math.min(1, Math.max(0, (s - 0.3) / 0.3)) * Math.sin(2 * Math.PI * 5.2 * s + vibratoPhase);
				// Voiced grains are placed one period of the sung pitch apart, which is what sets
				// the output pitch.
				t += outRate / (hz * Math.pow(2, semis / 12.0));
			} else
			{
				// Unvoiced grains step a jittered half grain so they don't buzz.
				noise = noise * 6364136223846793005L + 1442695040888963407L;
				t += half / 2.0 * (0.6 + 0.8 * ((noise >>> 40) / (double) (1L << 24)));
			}
		}
		return new Sung(fadeEdges(out, outRate), v0);
	}

	// ----- resample, trim the silence off each end -----

	static float[] prepare(float[] word, int rate, int outRate)
	{
		float[] x = rate == outRate ? word.clone() : resample(word, rate, outRate);
		// Trim to where the envelope rises above 2% of its peak, with a margin.
		int w = Math.max(1, outRate / 200);
		double peak = 0;
		double[] env = new double[x.length];
		double sum = 0;
		for (int i = 0; i < x.length; i++)
		{
			sum += Math.abs(x[i]);
			if (i >= w)
			{
				sum -= Math.abs(x[i - w]);
			}
			env[i] = sum / w;
			peak = Math.max(peak, env[i]);
		}
		int from = 0;
		int to = x.length;
		final double rel = 0.02;
		while (from < x.length && env[from] < rel * peak)
		{
			from++;
		}
		while (to > from && env[to - 1] < rel * peak)
		{
			to--;
		}
		from = Math.max(0, from - w * 2);
		to = Math.min(x.length, to + w * 4);

		// If the signal never rises above the threshold, from equals the length and the result is
		// empty.
		return java.util.Arrays.copyOfRange(x, from, Math.max(from, to));
	}

	/** Four-point cubic interpolation. */
	static float[] resample(float[] x, int from, int to)
	{
		// Computed in long so length times rate does not overflow int; e.g. 44100 samples at 44100
		// to 22050 gives 22050.
		int n = (int) ((long) x.length * to / from);
		float[] y = new float[n];
		double step = from / (double) to;
		for (int i = 0; i < n; i++)
		{
			double p = i * step;
			int k = (int) p;
			double f = p - k;
			// Indices are clamped at both ends, so edge samples repeat instead of reading out of
			// range.
			float xm = x[Math.max(0, k - 1)], x0 = x[Math.min(x.length - 1, k)];
			float x1 = x[Math.min(x.length - 1, k + 1)], x2 = x[Math.min(x.length - 1, k + 2)];
			y[i] = (float) (x0 + 0.5 * f * (x1 - xm + f * (2 * xm - 5 * x0 + 4 * x1 - x2 + f * (3 * (x0 - x1) + x2 - xm))));
		}
		return y;
	}

	// ----- pitch marks -----

	/** YIN pitch detection per frame, then pitch marks one period apart. */
	static Analysis analyse(float[] x, int rate)
	{
		// Detect the pitch on a decimated signal.
		int dec = Math.max(1, rate / 11025);
		int lr = rate / dec;
		float[] d = new float[x.length / dec];
		for (int i = 0; i < d.length; i++)
		{
			float s = 0;
			for (int k = 0; k < dec; k++)
			{
				s += x[i * dec + k];
			}
			d[i] = s / dec;
		}
		int hop = lr / 200;
		int win = 30 * lr / 1000;
		int minLag = lr / 500;
		int maxLag = lr / 70;
		// Every frame needs win samples plus maxLag more for the largest lag; a clip shorter than
		// that has no frames.
		int frames = Math.max(0, (d.length - win - maxLag) / hop + 1);
		double[] lag = new double[frames];
		double peakEnergy = 0;
		double[] energy = new double[frames];
		for (int f = 0; f < frames; f++)
		{
			int o = f * hop;
			double e = 0;
			for (int i = 0; i < win; i++)
			{
				e += d[o + i] * d[o + i];
			}
			energy[f] = e;
			peakEnergy = Math.max(peakEnergy, e);
		}
		double[] diff = new double[maxLag + 1];
		for (int f = 0; f < frames; f++)
		{
			int o = f * hop;
			for (int tau = 1; tau <= maxLag; tau++)
			{
				double s = 0;
				for (int i = 0; i < win; i++)
				{
					double v = d[o + i] - d[o + i + tau];
					s += v * v;
				}
				diff[tau] = s;
			}
			double running = 0;
			double best = 1;
			int bestTau = 0;
			for (int tau = 1; tau <= maxLag; tau++)
			{
				running += diff[tau];
				// Cumulative mean normalised difference; 1 when all differences so far are zero.
				double cmnd = running == 0 ? 1 : diff[tau] * tau / running;
				if (tau >= minLag)
				{
					if (cmnd < 0.2)
					{
						// Below the 0.2 threshold, follow the dip down to its local minimum before
						// taking it.
						while (tau + 1 <= maxLag)
						{
							double next = diff[tau + 1] * (tau + 1) / (running + diff[tau + 1]);
							if (next >= cmnd)
							{
								break;
							}
							tau++;
							running += diff[tau];
							cmnd = next;
						}
						best = cmnd;
						bestTau = tau;
						break;
					}
					if (cmnd < best)
					{
						best = cmnd;
						bestTau = tau;
					}
				}
			}
			// A frame is voiced only if its best dip is under 0.3 and it carries at least 3% of
			// the loudest frame's energy.
			boolean voiced = best < 0.3 && energy[f] > 0.03 * peakEnergy && bestTau > 0;
			// Lag is scaled back to samples of the full-rate signal.
			lag[f] = voiced ? bestTau * dec : 0;
		}
		for (int f = 0; f < frames; f++)
		{
			if (lag[f] == 0)
			{
				continue;
			}
			boolean before = f > 0 && lag[f - 1] > 0;
			boolean after = f + 1 < frames && lag[f + 1] > 0;
			// An isolated voiced frame with no voiced neighbour is dropped as spurious.
			if (!before && !after)
			{
				lag[f] = 0;
			}
		}
		int hopAt = hop * dec;
		int voicedFrom = -1;
		int voicedTo = -1;
		double[] voicedLags = new double[frames];
		int nv = 0;
		for (int f = 0; f < frames; f++)
		{
			if (lag[f] > 0)
			{
				if (voicedFrom < 0)
				{
					// Frame positions are their window centres in full-rate samples.
					voicedFrom = f * hopAt + win * dec / 2;
				}
				voicedTo = f * hopAt + win * dec / 2;
				voicedLags[nv++] = lag[f];
			}
		}

		// Replace outlying lags and gaps inside the voiced stretch with the median
		// and mark those frames unsteady.
		double hz = 0;
		boolean[] unsteady = new boolean[frames];
		if (nv > 0)
		{
			double[] v = java.util.Arrays.copyOf(voicedLags, nv);
			java.util.Arrays.sort(v);
			double median = v[nv / 2];
			hz = rate / median;
			for (int f = 0; f < frames; f++)
			{
				// Lags outside about -17%..+20% of the median are taken as octave or detection
				// errors.
				if (lag[f] > 0 && (lag[f] > 1.2 * median || lag[f] < 0.83 * median))
				{
					lag[f] = median;
					unsteady[f] = true;
				}
			}
			int first = -1;
			int last = -1;
			for (int f = 0; f < frames; f++)
			{
				if (lag[f] > 0)
				{
					if (first < 0)
					{
						first = f;
					}
					last = f;
				}
			}
			for (int f = first + 1; f < last; f++)
			{
				if (lag[f] == 0)
				{
					lag[f] = median;
					unsteady[f] = true;
				}
			}
		}

		// Step one pitch period when voiced, five milliseconds when unvoiced.
		int[] marks = new int[x.length / Math.max(1, rate / 1000) + 16];
		int[] periods = new int[marks.length];
		boolean[] steady = new boolean[marks.length];
		int count = 0;
		int p = 0;
		while (p < x.length && count < marks.length)
		{
			// Maps the sample position back to the frame whose window centre is nearest before it,
			// clamped to valid frames.
			int f = Math.min(frames - 1, Math.max(0, (p - win * dec / 2) / Math.max(1, hopAt)));
			int period = frames > 0 ? (int) Math.round(lag[f]) : 0;
			if (period <= 0)
			{
				// Unvoiced mark.
				marks[count] = p;
				periods[count] = 0;
				count++;
				p += rate / 200;
				continue;
			}
			// Steady when its frame is steady and its period is within 10% of the
			// median.
			steady[count] = (frames > 0 && !unsteady[f] && Math.abs(period * hz / rate - 1) <= 0.1);
			// The loudest sample in the next period becomes the mark.
			int best = p;
			for (int i = p; i < Math.min(x.length, p + period); i++)
			{
				if (Math.abs(x[i]) > Math.abs(x[best]))
				{
					best = i;
				}
			}
			// A mark too close to the previous voiced one goes one period after it.
			if (count > 0 && periods[count - 1] > 0 && best - marks[count - 1] < period * 0.6)
			{
				best = marks[count - 1] + period;
			}
			if (best >= x.length)
			{
				break;
			}
			marks[count] = best;
			periods[count] = period;
			count++;
			// The next search starts at least 80% of a period on.
			p = best + period / 2 + 1;
			p = Math.max(p, best + (int) (period * 0.8));
		}
		// Always at least one mark, so nearestMark and periods lookups stay valid.
		if (count == 0)
		{
			marks[0] = 0;
			count = 1;
		}
		return new Analysis(x, rate, java.util.Arrays.copyOf(marks, count), java.util.Arrays.copyOf(periods, count),
				java.util.Arrays.copyOf(steady, count), voicedFrom, voicedTo, hz);
	}

	/**
	 * Where the vowel is held out: the middle half of the longest run of steady
	 * voiced marks in {@code analysis}, or of the whole voiced range when that run
	 * is shorter than 40 ms.
	 */
	static int[] heldPart(Analysis analysis)
	{
		int bestFrom = -1;
		int bestTo = -1;
		int runFrom = -1;
		// Runs one past the end so a run reaching the last mark is closed too.
		for (int m = 0; m <= analysis.marks.length; m++)
		{
			boolean in = m < analysis.marks.length && analysis.steady[m]
					&& analysis.marks[m] >= analysis.voicedFrom && analysis.marks[m] <= analysis.voicedTo;
			if (in && runFrom < 0)
			{
				runFrom = m;
			}
			if (!in && runFrom >= 0)
			{
				if (bestFrom < 0 || analysis.marks[m - 1] - analysis.marks[runFrom] > analysis.marks[bestTo] - analysis.marks[bestFrom])
				{
					bestFrom = runFrom;
					bestTo = m - 1;
				}
				runFrom = -1;
			}
		}
		// rate / 25 is 40 ms, e.g. 1764 samples at 44100.
		if (bestFrom < 0 || analysis.marks[bestTo] - analysis.marks[bestFrom] < analysis.rate / 25)
		{
			int v0 = analysis.voicedFrom;
			int v1 = analysis.voicedTo;
			return new int[]
			{
					v0 + (v1 - v0) / 4, v1 - (v1 - v0) / 4
			};
		}
		int from = analysis.marks[bestFrom];
		int to = analysis.marks[bestTo];
		return new int[]
		{
				from + (to - from) / 4, to - (to - from) / 4
		};
	}

	private static int nearestMark(int[] marks, double t)
	{
		int i = java.util.Arrays.binarySearch(marks, (int) Math.round(t));
		if (i >= 0)
		{
			return i;
		}
		i = -i - 1;
		if (i == 0)
		{
			return 0;
		}
		if (i >= marks.length)
		{
			return marks.length - 1;
		}
		// Ties go to the earlier mark.
		return t - marks[i - 1] <= marks[i] - t ? i - 1 : i;
	}

	private static void overlapAdd(float[] x, int centre, int half, float[] out, int at, float gain)
	{
		if (gain <= 0)
		{
			return;
		}
		// Hann window of width 2 * half around the grain's centre.
		for (int k = -half; k < half; k++)
		{
			int src = centre + k;
			int dst = at + k;
			if (src < 0 || src >= x.length || dst < 0 || dst >= out.length)
			{
				continue;
			}
			double w = 0.5 + 0.5 * Math.cos(Math.PI * k / (double) half);
			out[dst] += (float) (x[src] * w * gain);
		}
	}

	/**
	 * Fades both ends in and out over ten milliseconds so they don't click.
	 */
	private static float[] fadeEdges(float[] y, int rate)
	{
		// At most half the clip, so the two fades never overlap.
		int f = Math.min(y.length / 2, rate / 100);
		for (int i = 0; i < f; i++)
		{
			float g = i / (float) f;
			y[i] *= g;
			y[y.length - 1 - i] *= g;
		}
		return y;
	}
}
