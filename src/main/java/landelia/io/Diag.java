package landelia.io;

import landelia.util.FileUtils;
import landelia.util.desktop.FileType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * A file(1)-style utility, run with --file: prints one line per path telling what kind of file it
 * is, as far as the unencrypted part of a WZD file tells (format version, key size, iteration
 * count, number of passphrase and public key entries, metadata, origin). Whether a WZD file holds
 * one file, an archive or a keychain is only known from its extension.
 */
public class Diag {

    /**
     * Takes the whole command line, as the --file callback passes it; arguments starting with
     * '-' are options and are skipped.
     */
    public static void main(String[] args) throws IOException {
        boolean none = true;
        for (String arg : args) {
            if (arg.startsWith("-"))
                continue;
            none = false;
            System.out.println(arg + ": " + describe(Paths.get(arg)));
        }
        if (none)
            System.err.println("usage: --file FILE...");
    }

    static String describe(Path p) throws IOException {
        if (Files.isDirectory(p))
            return "directory";
        if (!Files.exists(p))
            return "cannot open (no such file)";

        WzdInputFact wif = WzdInputStreamV3.getFacts(p);
        if (wif.inoff == -3)
            return "cannot read";
        if (wif.fver == 1 || wif.fver == 2)
            return String.format("WZD version %d file (legacy format, not supported by this release)", wif.fver);
        if (wif.inoff == -2 || wif.fver == 0)
            return Files.size(p) == 0 ? "empty" : "not a WZD file";
        if (wif.inoff < 0)
            return "WZD file with a damaged header";

        String kind = "WZD encrypted data";
        for (FileType t : FileType.ALL)
            if (FileUtils.hasExtension(p.getFileName(), "." + t.getExtension()))
                kind = t.getDescription();
        StringBuilder sb = new StringBuilder(kind).append(String.format(
                ", WZD %d.%d, AES-%d, %d iterations, %d passphrase and %d public key entries",
                wif.fver >>> 16, wif.fver & 0xffff, wif.keysize, wif.iter, wif.kcount_pass, wif.kcount_pkey));
        if (wif.meta != null)
            sb.append(", metadata (").append(wif.meta.count()).append(" values)");
        if (wif.origin != 0)
            sb.append(", origin ").append(wif.origin);
        return sb.toString();
    }
}
