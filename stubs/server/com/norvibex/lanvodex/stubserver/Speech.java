// Part of the backend stand-in server (see StubServer): the speech recognition behind
// message/transcribe/3. An audio message's body is the app's own recording format, as
// LanvodexAudioFrameHandler writes it for a chat that is not private: per frame a type byte (4 SILK,
// 5 Opus, 6 either; 0 ends the recording), the packet's length and the frame's end time in ms, each
// in hex and ended by '\n', then the Opus packet (20 ms of 16 kHz mono). Frames that the encoder's
// DTX left out show as gaps in the end times and are silence. The packets are decoded with Concentus
// (Opus in pure Java) and the PCM goes to CMU Sphinx4 with its US English acoustic model, dictionary
// and language model. One recognizer serves the process; it is made on the first transcription.
package com.norvibex.lanvodex.stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import edu.cmu.sphinx.api.Configuration;
import edu.cmu.sphinx.api.Context;
import edu.cmu.sphinx.recognizer.Recognizer;
import edu.cmu.sphinx.result.Result;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

final class Speech {
    private Speech() {
    }

    private static final int RATE = 16000, FRAME_MS = 20;
    /** Sphinx logs each recognition's timings through java.util.logging; held so that its level stays. */
    private static final Logger SPHINX_LOG = Logger.getLogger("default.config");

    private static Context context;
    private static Recognizer recognizer;

    /** The words recognised in a recording, or "" when it holds none (or is not in the app's format). */
    static synchronized String transcribe(byte[] body) throws IOException {
        byte[] pcm = decode(body);
        if (pcm.length == 0) return "";
        try {
            return recognize(pcm);
        } catch (NullPointerException e) {
            // Sphinx's LiveCMN sets up its means only from the first recording that reaches it; when that
            // one had no speech, it fails on the next that has. A new recognizer starts afresh.
            recognizer = null;
            return recognize(pcm);
        }
    }

    private static String recognize(byte[] pcm) throws IOException {
        if (recognizer == null) {
            Configuration c = new Configuration();
            c.setAcousticModelPath("resource:/edu/cmu/sphinx/models/en-us/en-us");
            c.setDictionaryPath("resource:/edu/cmu/sphinx/models/en-us/cmudict-en-us.dict");
            c.setLanguageModelPath("resource:/edu/cmu/sphinx/models/en-us/en-us.lm.bin");
            context = new Context(c);
            SPHINX_LOG.setLevel(Level.WARNING);
            // 2000 paths instead of the default 20000: several times faster, and the words differ little.
            context.setLocalProperty("standardActiveListFactory->absoluteBeamWidth", "2000");
            context.setLocalProperty("fastmatchActiveList->absoluteBeamWidth", "2000");
            recognizer = context.getInstance(Recognizer.class);
            recognizer.allocate();
        }
        context.setSpeechSource(new ByteArrayInputStream(pcm));
        StringBuilder words = new StringBuilder();
        for (Result r; (r = recognizer.recognize()) != null; ) words.append(' ').append(r.getBestResultNoFiller());
        return words.toString().trim().replaceAll("\\s+", " ");
    }

    /** The recording as 16-bit little-endian PCM at 16 kHz, up to its end frame or the first frame that does not parse. */
    private static byte[] decode(byte[] body) {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        try {
            OpusDecoder opus = new OpusDecoder(RATE, 1);
            short[] samples = new short[RATE * 120 / 1000];
            int at = 0;
            while (at < body.length) {
                int type = body[at];
                if (type < 4 || type > 6) break;
                int sizeEnd = lineEnd(body, at + 1);
                int timeEnd = sizeEnd < 0 ? -1 : lineEnd(body, sizeEnd + 1);
                if (timeEnd < 0) break;
                int size = Integer.parseInt(new String(body, at + 1, sizeEnd - at - 1, StandardCharsets.US_ASCII), 16);
                long endMs = Long.parseLong(new String(body, sizeEnd + 1, timeEnd - sizeEnd - 1, StandardCharsets.US_ASCII), 16);
                at = timeEnd + 1 + size;
                if (at > body.length) break;
                while (pcm.size() < (endMs - FRAME_MS) * RATE / 1000 * 2) pcm.write(0);
                int n = opus.decode(body, timeEnd + 1, size, samples, 0, samples.length, false);
                for (int k = 0; k < n; k++) {
                    pcm.write(samples[k]);
                    pcm.write(samples[k] >> 8);
                }
            }
        } catch (NumberFormatException | OpusException e) {
            // a frame that is not the app's: what came before it stands
        }
        return pcm.toByteArray();
    }

    /** The index of the '\n' that ends a field of at most 8 characters starting at from, or -1. */
    private static int lineEnd(byte[] b, int from) {
        for (int i = from; i < b.length && i <= from + 8; i++) if (b[i] == '\n') return i;
        return -1;
    }
}
