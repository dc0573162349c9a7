/*
 * Start-up step of the host, not game code: turns off the JDK PNG decoder's chunk-CRC check, which
 * phones' decoders do not have (Config recolours /title/bg.png's palette in memory and leaves its
 * CRC as it was), then hands its arguments to MicroEmulator's phone window.
 */
public final class EmulatorLauncher {

    public static void main(String[] args) {
        sun.awt.image.PNGImageDecoder.setCheckCRC(false);
        org.microemu.app.Main.main(args);
    }
}
