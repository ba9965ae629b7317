package nl.norlavo.wisp.desktop.camera;

import nl.norlavo.wisp.desktop.Backends;

/**
 * A camera delivering greyscale frames, one width and height per stream.
 */
public interface Camera extends AutoCloseable {

    /**
     * Deliver frames until closed. The callback fires on the camera's own thread
     * (see {@link Listener#frame}).
     */
    void start(Listener listener);

    /** Stop the camera. */
    @Override void close();

    /** A camera the operating system can name right now, or null. */
    static Camera find() {
        // Only Linux has a camera backend; setting the wisp.camera property to "none" turns it
        // off.
        if (Backends.isLinux() && !"none".equals(System.getProperty("wisp.camera")))
            return GstCamera.find();
        return null;
    }

    /**
     * Both methods run on the camera's thread; a slow frame() stalls capture for its duration.
     */
    interface Listener {

        /**
         * A greyscale frame. The buffer belongs to the camera: it is overwritten by the next
         * frame, so anything that remembers the image must copy it out.
         *
         * Runs on the camera's own thread and blocks it while it does.
         *
         * Returns whether this frame was of use; a camera whose frames stay unused for a
         * while tries another exposure.
         */
        boolean frame(byte[] grey, int width, int height);

        /** The stream ended and will not produce frames again. */
        void failed(String reason);
    }
}
