package yt.xem.bobgram;

/**
 * Resource IDs for the application.
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f040007;

        private drawable() {
        }
    }
}
