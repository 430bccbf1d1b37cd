/*
 * Stand-in for the phone's media Manager, which plays AMR clips. MicroEmulator's own Manager has
 * no player for "audio/amr", so this class comes before the emulator's jar on every classpath.
 * It holds only the member the game calls; its players keep their states and make no sound.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.microemu.midp.media.BasicPlayer;

public final class Manager {

    private static final String AMR_HEADER = "#!AMR\n";

    /** Reads the whole clip; a stream that does not start with the AMR header is refused. */
    public static Player createPlayer(InputStream stream, final String type)
            throws IOException, MediaException {
        ByteArrayOutputStream clip = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        for (int n; (n = stream.read(buffer)) > 0;) {
            clip.write(buffer, 0, n);
        }
        stream.close();
        // Only the header decides; type is just echoed, where MMAPI's Manager guesses a null type.
        if (!new String(clip.toByteArray(), "ISO-8859-1").startsWith(AMR_HEADER)) {
            throw new MediaException("not an AMR clip: " + type);
        }
        return new BasicPlayer() {
            public void realize() {
                if (getState() == UNREALIZED) setState(REALIZED);
            }

            public void prefetch() {
                if (getState() < PREFETCHED) setState(PREFETCHED);
            }

            public void close() {
                setState(CLOSED);
            }

            public String getContentType() {
                return type;
            }

            public Control getControl(String controlType) {
                return null;
            }

            public Control[] getControls() {
                return new Control[0];
            }
        };
    }
}
