package landelia.util;

import landelia.Log;
import landelia.io.jaxb.SmartCardLibraries;
import landelia.io.jaxb.SmartCardLibrary;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.slf4j.Logger;

/**
 * Smart card access through the PKCS#11 libraries listed in the configuration file, each loaded
 * through SunPKCS11.
 */
public class SmartCardImpl extends SmartCard {

    private static final Logger LOGGER = Log.getFor(SmartCardImpl.class);

    /** The library list, in the configuration directory. */
    static final String CONFIG_NAME = "smartcard-libraries.xml";

    private final SmartCardLibraries libs;
    private final List<Pkcs11EWProvider> providers = new ArrayList<>();

    /**
     * Loads the libraries meant for this operating system whose file exists. A library that
     * fails to load is logged and left out.
     *
     * @param libs the configured libraries
     */
    public SmartCardImpl(final SmartCardLibraries libs) {
        this.libs = libs;
        final String os = System.getProperty("os.name").toLowerCase();

        for (final SmartCardLibrary lib : libs.getLibrary()) {
            if (lib.getOs() == null || lib.getPath() == null
                    || !os.startsWith(lib.getOs().toLowerCase())
                    || !new File(lib.getPath()).isFile()) {
                LOGGER.debug("Skipping smart card library {} ({})", lib.getPath(), lib.getOs());
                continue;
            }
            try {
                providers.add(new Pkcs11EWProvider(String.valueOf(lib.getName()), lib.getPath()));
            } catch (final RuntimeException e) {
                // The cause says more than SunPKCS11's "Initialization failed", e.g. no reader.
                LOGGER.warn("Could not load smart card library {}: {}", lib.getPath(),
                        e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
                LOGGER.debug("Load failure follows: ", e);
            }
        }
    }

    public SmartCardLibraries getSmartCardLibs() {
        return libs;
    }

    public List<Pkcs11EWProvider> getProviders() {
        return providers;
    }

    @Override
    public boolean isUsable() {
        for (final Pkcs11EWProvider p : providers) {
            if (p.hasToken()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the library list from the configuration file.
     *
     * @return the saved list, or the default list if there is none or it cannot be read
     */
    public static SmartCardLibraries readLibraries() {
        final Path file = FileUtils.getConfigFile(CONFIG_NAME);
        if (Files.isRegularFile(file)) {
            try {
                return (SmartCardLibraries) JAXBContext.newInstance(SmartCardLibraries.class)
                        .createUnmarshaller().unmarshal(file.toFile());
            } catch (final JAXBException | RuntimeException e) {
                LOGGER.warn("Could not read " + file + "; using the default smart card libraries", e);
            }
        }

        final SmartCardLibraries def = new SmartCardLibraries();
        final List<SmartCardLibrary> l = def.getLibrary();
        l.add(new SmartCardLibrary("ActivCard", "Windows", "C:\\Windows\\System32\\acpkcs211.dll"));
        l.add(new SmartCardLibrary("OpenSC", "Windows", "C:\\Windows\\System32\\opensc-pkcs11.dll"));
        l.add(new SmartCardLibrary("OpenSC", "Linux", "/usr/lib/x86_64-linux-gnu/opensc-pkcs11.so"));
        l.add(new SmartCardLibrary("OpenSC", "Mac", "/Library/OpenSC/lib/opensc-pkcs11.so"));
        return def;
    }

    /**
     * Writes the library list to the configuration file, where {@link #readLibraries()} finds
     * it at the next start.
     *
     * @param libs the list to save
     * @throws IOException if the file cannot be written
     */
    public static void saveLibraries(final SmartCardLibraries libs) throws IOException {
        final FileUtils.OpenConfigFile cf = FileUtils.writingConfigFile(CONFIG_NAME);
        if (cf == null || cf.writer == null) {
            throw new IOException("Cannot open " + FileUtils.getConfigFile(CONFIG_NAME));
        }
        try (OutputStream out = cf.restream()) {
            final Marshaller m = JAXBContext.newInstance(SmartCardLibraries.class).createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            m.marshal(libs, out);
        } catch (final JAXBException e) {
            throw new IOException("Cannot write " + cf.pathname, e);
        }
        LOGGER.info("Saved smart card libraries to {}", cf.pathname);
    }
}
