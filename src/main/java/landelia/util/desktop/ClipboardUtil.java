/*
 * Copies sensitive data to the clipboard and overwrites it with a short notice after the delay set
 * in the advanced options. Only one erase is pending at a time, held in the shared ERASER. Each
 * new copy cancels the previous erase, and losing clipboard ownership cancels the erase of the
 * copy that was replaced. When the system clipboard is denied, a private in-process clipboard
 * stands in.
 */
package landelia.util.desktop;

import landelia.Log;
import landelia.ui.wizards.AdvOptionsPanel;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;

@SuppressWarnings("ThisEscapedInObjectConstruction")
public class ClipboardUtil implements ClipboardOwner {
    private static final Logger LOGGER = Log.getFor(ClipboardUtil.class);
    private static final Clipboard CLIPBOARD;

    static {
        Clipboard clip = null;
        try {
            clip = Toolkit.getDefaultToolkit().getSystemClipboard();
        } catch (SecurityException ex) {
            LOGGER.warn("Unable to use system clipboard (error was {}).  Using internal clipboard.", Log.d(ex));
            clip = new Clipboard("EncryptionWizard Sandbox Clipboard");
        }
        CLIPBOARD = clip;
        assert CLIPBOARD != null : "how is CLIPBOARD still null?! investigate";
    }

    // erase scheduled for the copy this instance owns
    private TimerTask eraser;

    private ClipboardUtil() {
    }

    public static Clipboard getClipboard() {
        return CLIPBOARD;
    }

    public static TimerTask copySensitive(ClipboardOwner owner, final String string) {
        return copySensitive(owner, new StringSelection(string));
    }

    // timer task used for clearing up data put into the clipboard
    private static TimerTask ERASER;

    public static synchronized TimerTask copySensitive(ClipboardOwner owner, final Transferable trans) {
        final int to_clear =  AdvOptionsPanel.getClipboardClearDelay();

        if(ERASER != null) {
            ERASER.cancel();
            ERASER = null;
        }

        // Without a caller's owner, a new ClipboardUtil owns the contents so its lostOwnership can
        // cancel the erase; a caller-supplied owner gets no such link here.
        final ClipboardOwner fowner = (owner != null ? owner : new ClipboardUtil());
        CLIPBOARD.setContents(trans, fowner);

        // A delay of zero or less schedules no erase, and the method returns null. Example: a
        // delay of 30 writes "[EW data cleared after 30s]" after 30000 ms.
        if(to_clear > 0) {

            final StringSelection ss =
                    new StringSelection(String.format("[EW data cleared after %ds]", to_clear));

            final Timer timer = new Timer("EW Clipboard Thread");
            ERASER = new TimerTask() {

                @Override
                public void run() {
                    synchronized(ClipboardUtil.class) {
                        // A task that fired after a newer copy replaced it must not overwrite that
                        // newer data.
                        if(ERASER == this) {
                            CLIPBOARD.setContents(ss, fowner);
                            ERASER = null;
                        }
                    }
                    timer.cancel();
                }

                @Override
                public boolean cancel() {
                    // Ends this erase's timer thread as well.
                    timer.cancel();
                    return super.cancel();
                }

            };
            if(fowner instanceof ClipboardUtil) ((ClipboardUtil) fowner).eraser = ERASER;

            // each erase gets its own timer thread, which ends once the erase has run or is
            // cancelled
            timer.schedule(ERASER, to_clear * 1000);

        }

        return ERASER;
    }

    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
        // Another owner has replaced the contents, so this copy's erase has nothing left to
        // erase. A newer copy keeps its own.
        synchronized(ClipboardUtil.class) {
            if(eraser != null && ERASER == eraser) {
                ERASER.cancel();
                ERASER = null;
            }
        }
    }

}
