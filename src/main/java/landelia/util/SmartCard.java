package landelia.util;

/**
 * Access to the smart card (CAC/PIV) through the configured PKCS#11 libraries.
 */
public abstract class SmartCard {

    private static SmartCard INSTANCE = null;

    /**
     * Returns the process-wide smart card access. The first call reads the configured libraries
     * and loads them, which can be slow.
     *
     * @return a {@link SmartCardImpl}
     */
    public static synchronized SmartCard getSmartCard() {
        if (INSTANCE == null) {
            INSTANCE = new SmartCardImpl(SmartCardImpl.readLibraries());
        }
        return INSTANCE;
    }

    /** @return true if a loaded library has a token (card) present */
    public abstract boolean isUsable();
}
