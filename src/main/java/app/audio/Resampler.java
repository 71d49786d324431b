/*
 * Converts 16-bit PCM at 16000, 44100 or 48000 Hz into 16000 Hz samples written to a PcmChunker.
 * Input at 16000 Hz is copied straight through. The other rates use a 64-tap polyphase
 * windowed-sinc low-pass filter over a 128-sample ring. writePos counts input and outputPos counts
 * output across calls, so a stream split over many process calls resamples without gaps.
 */
package app.audio;

public final class Resampler {
    public long writePos;
    public long outputPos;
    public final int inputRate;
    public final int phaseCount;
    public final int phaseStep;
    public final double[][] filter;
    public final short[] ring = new short[128];

    public Resampler(int rate) {
        if(rate != 16000 && rate != 44100 && rate != 48000) {
            throw new IllegalArgumentException("pcm_rate");
        }
        this.inputRate = rate;
        // The rates reduce to exact ratios. For 44100, phaseCount is 160 and phaseStep 441, so 441
        // inputs yield 160 outputs. For 48000, phaseCount is 1 and phaseStep 3, which keeps every
        // third filtered sample.
        int outRate = rate == 44100 ? 100 : 16000;
        this.phaseCount = 16000 / outRate;
        this.phaseStep = rate / outRate;
        this.filter = new double[this.phaseCount][64];
        // The cutoff is 7200 Hz expressed as a fraction of the input rate, under the 8000 Hz limit
        // of 16000 Hz output. For 48000 this gives 0.15.
        double cutoff = 7200.0 / rate;
        int phase = 0;
        while(phase < this.phaseCount) {
            double frac = (double) phase / this.phaseCount;
            double sum = 0.0;
            int tap = 0;
            while(tap < 64) {
                // Each phase's taps are centered on tap 31 and shifted by that phase's fractional
                // offset.
                double position = tap - 31 - frac;
                double sinc = position == 0.0 ? cutoff * 2.0 : Math.sin(2 * Math.PI * cutoff * position) / (Math.PI * position);
                double window = Math.abs(position) > 32.0 ? 0.0 : 0.42 + 0.5 * Math.cos(Math.PI * position / 32.0) + 0.08 * Math.cos(2 * Math.PI * position / 32.0);
                double coefficient = sinc * window;
                this.filter[phase][tap] = coefficient;
                sum += coefficient;
                ++tap;
            }

            // Every phase is normalized to sum 1, so a constant input comes out at the same level
            // whichever phase is used.
            for(tap = 0; tap < 64; ++tap) {
                this.filter[phase][tap] /= sum;
            }

            ++phase;
        }

    }

    public final void process(short[] samples, int count, PcmChunker output) {
        if(count < 0 || count > samples.length) {
            throw new IllegalArgumentException("pcm_length");
        }
        int index;
        for(index = 0; index < count; ++index) {
            short sample = samples[index];
            if(this.inputRate != 16000) {
                long position = this.writePos;
                this.ring[(int) (position % this.ring.length)] = sample;
                this.writePos = position + 1L;
                while(true) {
                    // Output n is centered on input n*phaseStep/phaseCount. It is emitted only
                    // once input center+32 has arrived, because the taps span center-31 to
                    // center+32. For 48000, output 0 waits for input 32.
                    long center = this.outputPos * this.phaseStep / this.phaseCount;
                    if(center + 32L > position) {
                        break;
                    }
                    // The remainder picks the filter phase. For 44100, output 1 has 441 = 2*160 +
                    // 121, so it is centered on input 2 with phase 121.
                    int filterPhase = (int) (this.outputPos * this.phaseStep % this.phaseCount);
                    double sum = 0.0;
                    for(int i = 0; i < 64; ++i) {
                        // Indices before the start of the stream clamp to 0, so the first sample
                        // stands in for earlier history.
                        sum += this.ring[(int) (Math.max(0L, center + i - 31L) % this.ring.length)] * this.filter[filterPhase][i];
                    }

                    // The filtered value is rounded and clipped to -32768..32767 before it is
                    // written.
                    output.writeSample((short) Math.max(-32768L, Math.min(32767L, Math.round(sum))));
                    ++this.outputPos;
                }

                continue;
            }

            output.writeSample(sample);
        }

    }
}
