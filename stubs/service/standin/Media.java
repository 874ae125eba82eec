package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * The stand-in's media: silent MP3 audio, the zipped chapters the download page sends, and
 * plain solid-colour jacket images.
 */
final class Media {

    /**
     * MPEG-1 Layer III, 32 kbit/s, 32 kHz, mono, no CRC: each frame is 144 bytes and plays 1152
     * samples (36 ms). A frame of this header and zero bytes decodes to silence.
     */
    private static final byte[] FRAME_HEADER = {(byte) 0xFF, (byte) 0xFB, (byte) 0x18, (byte) 0xC0};
    private static final int FRAME_BYTES = 144;
    private static final int FRAME_MILLIS = 36;

    /** Zip entries carry this fixed time, so the same chapter always gives the same bytes. */
    private static final LocalDateTime ENTRY_TIME = LocalDateTime.of(2020, 1, 1, 0, 0);

    private static final Map<String, byte[]> zips = new HashMap<String, byte[]>();

    private Media() {
    }

    private static int frames(int seconds) {
        return (seconds * 1000 + FRAME_MILLIS - 1) / FRAME_MILLIS;
    }

    static int mp3Length(int seconds) {
        return frames(seconds) * FRAME_BYTES;
    }

    /** Silent MP3 audio lasting at least the given number of seconds. */
    static byte[] mp3(int seconds) {
        int frames = frames(seconds);
        byte[] audio = new byte[frames * FRAME_BYTES];
        for (int f = 0; f < frames; f++) {
            System.arraycopy(FRAME_HEADER, 0, audio, f * FRAME_BYTES, FRAME_HEADER.length);
        }
        return audio;
    }

    /**
     * The download of a chapter: a zip holding one entry, "%03d.mp3" of the chapter's 1-based
     * position, as the player unzips it. The bytes depend only on the position and the length,
     * so the size given in the rentals list is the length of this array.
     */
    static synchronized byte[] chapterZip(int position, int seconds) {
        String key = position + ":" + seconds;
        byte[] zip = zips.get(key);
        if (zip == null) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ZipOutputStream out = new ZipOutputStream(bytes);
                ZipEntry entry = new ZipEntry(String.format("%03d.mp3", position));
                entry.setTime(ENTRY_TIME.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
                out.putNextEntry(entry);
                out.write(mp3(seconds));
                out.closeEntry();
                out.close();
                zip = bytes.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            zips.put(key, zip);
        }
        return zip;
    }

    /** A JPEG of one colour, width by height pixels. */
    static byte[] jpeg(Color colour, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        g.dispose();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", bytes);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The jacket colour of a book: a hue taken from its ean, so each book keeps its colour. */
    static Color jacketColour(String ean) {
        float hue = ((ean.hashCode() & 0x7fffffff) % 1000) * 0.618034f % 1f;
        return Color.getHSBColor(hue, 0.55f, 0.75f);
    }
}
