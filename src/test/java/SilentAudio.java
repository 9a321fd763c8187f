/*
 * Gives Java Sound one mixer whose lines are dynamic proxies, answering each method by its name. A
 * write sleeps for as long as its bytes would take to play and then reports all of them written,
 * and other calls get empty or zero answers. The emulator's MIDI player can then play at real
 * speed with no audio device.
 */
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test stand-in for the phone's loudspeaker: a mixer whose output line takes the sound at its pace and
 * drops it, so that the emulator's MIDI player can play where the machine has no sound device.
 */
public class SilentAudio extends MixerProvider {
    /**
     * Mixer.Info's constructor is protected, hence the empty anonymous subclass.
     */
    private static final Mixer.Info INFO = new Mixer.Info("silent", "tests", "a loudspeaker that drops the sound", "1") {
    };

    private static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, null);

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) line(Mixer.class);
    }

    private static Object line(Class<?> type) {
        // A one-element array lets the handler replace the format on open; it starts as 44.1 kHz,
        // 16-bit, stereo, signed, little-endian.
        final AudioFormat[] format = { new AudioFormat(44100, 16, 2, true, false) };
        return Proxy.newProxyInstance(SilentAudio.class.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> {
            switch (m.getName()) {
            case "getMixerInfo": return INFO;
            case "getSourceLineInfo": return args == null || LINE.matches((Line.Info) args[0]) ? new Line.Info[] { LINE } : new Line.Info[0];
            case "isLineSupported": return LINE.matches((Line.Info) args[0]);
            case "getLine": return line(SourceDataLine.class);
            case "getLineInfo": return LINE;
            case "getMaxLines": case "getBufferSize": case "available": return 4096;
            case "open":
                if (args != null && args.length > 0) {
                    format[0] = (AudioFormat) args[0];
                }
                return null;
            case "getFormat": return format[0];
            case "write": // at the pace of the sound
                // Sleeps bytes divided by frame rate times frame size: 4096 bytes at the default
                // 44100 frames of 4 bytes take about 23 ms.
                Thread.sleep((long) (1000L * (Integer) args[2] / (format[0].getFrameRate() * format[0].getFrameSize())));
                return args[2];
            case "isOpen": case "isRunning": case "isActive": return true;
            // Each proxy equals only itself, with a matching identity hash.
            case "equals": return proxy == args[0];
            case "hashCode": return System.identityHashCode(proxy);
            default:
                Class<?> r = m.getReturnType();
                if (r.isArray()) {
                    return Array.newInstance(r.getComponentType(), 0);
                }
                // Any other method gets a neutral value for its return type: an empty array,
                // false, a zero, the string silent, or null, which also serves void methods.
                return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L
                        : r == float.class ? (Object) 0f : r == String.class ? "silent" : null;
            }
        });
    }
}
