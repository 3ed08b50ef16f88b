package standin;

/** Stand-in for the device's "AndroidKeyStore" provider, which Robolectric lacks. TODO issue 3: skeleton. */
public final class DeviceKeyStore {
    private DeviceKeyStore() {}
    /** Registers the provider once per JVM. */
    public static synchronized void install() { }
}
