package landelia.wizard;

import landelia.BuildConfig;
import landelia.Constants;
import landelia.Log;
import landelia.io.EWFile;
import landelia.io.WzdException;
import landelia.io.WzdTransformer;
import landelia.io.WzdTransformer.DeleteInputOption;
import landelia.io.WzdTransformer.Mode;
import landelia.io.WzdTransformer.Params;
import landelia.io.WzdTransformer.XFListener;
import landelia.io.WzdTransformer.XFPathListener;
import landelia.swingworker.AddFileTask;
import landelia.swingworker.EEEncode;
import landelia.swingworker.TransformationTask;
import landelia.ui.ComponentManager;
import landelia.ui.DecoratedLabel;
import landelia.ui.DecoratedPanel;
import landelia.ui.FileInfoDialog;
import landelia.ui.FilePanel;
import landelia.ui.HelpDialog;
import landelia.ui.ProgressPanel;
import landelia.ui.SafeFileChooser;
import landelia.ui.SafeIconWrapper;
import landelia.ui.SystemInfoDialog;
import landelia.ui.TextAreaOutputStream;
import landelia.ui.filelist.FastList;
import landelia.ui.filelist.FileListCellRenderer;
import landelia.ui.filelist.FileListCellRenderer.NameStyle;
import landelia.ui.filelist.FileListModel;
import landelia.ui.filelist.FileListTransferHandler;
import landelia.ui.genpassword.GenPasswordDialog;
import landelia.ui.keychain.KeychainManager;
import landelia.ui.log.LogDialog;
import landelia.ui.smartcard.SmartCardDialog;
import landelia.ui.smartcard.config.SCConfigDialog;
import landelia.ui.wizards.AdvOptionsPanel;
import landelia.ui.wizards.ArchivePanel;
import landelia.ui.wizards.DecryptConfigWizard;
import landelia.ui.wizards.EncryptConfigWizard;
import landelia.ui.wizards.GenKeyPairPanel;
import landelia.util.ActionManager;
import landelia.util.ActionManager.ActiveOn;
import landelia.util.ActionManager.ActiveOnCustom;
import landelia.util.AudibleValues;
import landelia.util.CertUtils;
import landelia.util.CryptoUtils;
import landelia.util.EscrowKeyManager;
import landelia.util.FileUtils;
import landelia.util.GuiUtils;
import landelia.util.PassGenSettings;
import landelia.util.PreferenceChangeEListener;
import landelia.util.PreferenceChangeEvent;
import landelia.util.PreferenceChangeListener;
import landelia.util.PreferenceManager;
import landelia.util.SmartCard;
import landelia.util.StringUtils;
import landelia.util.SysUtils;
import landelia.util.Thunk;
import landelia.util.desktop.DesktopProvider;
import landelia.wizard.CommandLine.Results;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.basic.BasicSeparatorUI;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.slf4j.Logger;

/**
 * Holds information about the GUI and various 
 * shared bits of stuff that might need to be passed around
 * different parts of the GUI.
 *
 */
public final class GuiMode implements PropertyChangeListener {

    /**
     * Base note for the empty-list view; the constructor adds it first, so it always sits at index
     * 0 of allMainPanelNotes and is never removed.
     */
    private static final String MAIN_PANEL_TEXT = 
        "To encrypt or decrypt files, drag them into" +
        "<br>this window and use the buttons below.";

    /** warning label when using 256 bit AES keys */
    private static final String STRONG_KEYS_WARNING_TEXT = 
    	"<font color=blue>High-strength AES keys are in use.</font>".intern();

    /**
     * Takes one %s, the name of the operation ("encryption", "wrapping" and so on); the finally
     * block of each launching method shows it when the operation was neither started nor
     * cancelled.
     */
    private static final String TRANSFORM_GENERAL_ERROR_TEXT =
        "Something went wrong during %s.  Any partially-completed files " +
        "have been left behind for examination.##Details are in <b>Help-&gt;Log</b>.";

    /** file list color for currently encrypted files */
    private final static Color encryptedFileColor = new Color(0, 0, 220);

    /** logger */
    private final static Logger LOGGER = Log.getFor(GuiMode.class);

    /** static instance (there is only one) */
    private final static GuiMode[] INSTANCE = {null};

    /**
     * flag for enabling/disabling the MIME wrap/unwrap actions
     */
    private final static boolean ENABLE_MIME_STUFF = true;

    /**
     * The frame passed to the constructor; it parents every dialog, and its glass pane is swapped
     * between the output-choice panels and the progress panel during an operation.
     */
    private final JFrame mainFrame;
    /**
     * Holds the scrolling list and paints the background image and note text behind it;
     * startBusyWaiting and stopBusyWaiting swap that image.
     */
    private final DecoratedPanel fileListBox;
    /**
     * Its name style and tooltip setting follow the "renderer_name_style" and
     * "renderer_tooltip_visible" preference listeners set up in the constructor.
     */
    private FileListCellRenderer fileListRenderer;
    private FastList<EWFile> fileList;
    /**
     * The list contents all operations read; two ListDataListeners registered in the constructor
     * keep the action states and the file count label in step with it.
     */
    private final FileListModel fileListModel;
    /**
     * Lazily created cache for both getFileFilter overloads, keyed by a normalized extension or by
     * a comma-joined sorted extension list.
     */
    private HashMap<String, FileFilter> fileFilters;

    /**
     * List of files skipped during transform.
     * The list is cleared at the start of each transform.
     */
    private final List<File> skippedFiles = new LinkedList<>();

    /**
     * List of files that encountered failures during transform.
     * The list is cleared at the start of each transform.
     */
    private final List<File> failedFiles = new LinkedList<>();

    /**
     * Created on first use by initProgressPanel; while it is showing, the first ListDataListener
     * skips its state updates, and the completion handlers call updateStateFromFiles themselves.
     */
    private ProgressPanel progressPanel;
    /**
     * Null while the strong-keys note is absent; warning256 uses that to add or remove the note at
     * most once.
     */
    private Object strongKeysWarningMarker; // integer index into allMainPanelNotes

    /**
     * warning icons beside the main buttons, shown when
     * main frame warnings are present
     */
    private final JLabel[] bangs;

    /**
     * Every option toggle and dialog below reads and writes settings through this shared
     * preference store.
     */
    private final PreferenceManager prefsMgr;

    /**
     * manages the actions for the gui
     */
    private final ActionManager actions;

    /**
     * Task for transforming files
     */
    private TransformationTask transformTask;

    /**
     * Task for adding files
     */
    private AddFileTask addFileTask;

    /**
     * Shared keychain registry; the constructor registers this object for its property changes so
     * the Manage Keychain menu tracks open keychains.
     */
    private final KeychainManager keychainMgr;

    /**
     * 'Manage Keychain' menu item,
     * since it needs to be modified in real time.
     */
    private JMenu manageKeychain;

    /**
     * Set in the constructor and used to
     * add ActionListeners to the "Manage Keychain"
     * menu items that refer to open keychains.
     */
    private ActionListener keychainManageActionListener = null;

    /**
     * Various runtime values, which are used by different components.
     */
    private final AudibleValues<Object> runtimeValues = new AudibleValues<>(this);

    /** lock for synchronizing runtime values */
    private final Object runtimeLock = new Object();

    /**
     * The results of command line parsing.
     * Used to retrieve flags for various needs later in the GUI code.
     */
    private final Results cliFlags;

    /**
     * Desktop -- for non-Java-managed things.
     */
    private final DesktopProvider desktop;

    /** initial set of warnings, handled first */
    private List<String> warningsListMainFrame;

    /** Additional main panel notes (in addition to the base) */
    private List<String> allMainPanelNotes = new ArrayList<>(5);

    /**
     * Get the current GuiMode object.
     * 
     * @return static instance of this class ({@link GuiMode})
     */
    public final static GuiMode get() {
        // Null until startGUI's event-thread runnable assigns the new instance, so callers during
        // or before construction get null.
        return INSTANCE[0];
    }

    /**
     * Get the top-level frame for the GUI.
     * 
     * @return the frame
     */
    final static JFrame getPrimaryFrame() {
        // Reading the slot once into a local keeps the null test and the field access on the same
        // object.
        GuiMode inst = INSTANCE[0];
        if (inst != null)
            return inst.mainFrame;
        else
            return null;
    }

    /**
     * Create a new GUI.
     * 
     * @param mainFrame the top-level frame
     * @param cliFlags command line args
     */
    @SuppressWarnings("serial")
    private GuiMode(final JFrame mainFrame, final Results cliFlags) {

        // the CountDownLatch is used to let the background setup threads
        // finish before the GUI is shown
        final CountDownLatch backgroundTaskCount = new CountDownLatch(ENABLE_MIME_STUFF ? 2 : 1);

        // The latch count is 2 while ENABLE_MIME_STUFF is true, matching the two setup threads
        // started near the end (platform menu and smart card), each of which counts down once.
        this.cliFlags = cliFlags;
        this.desktop = DesktopProvider.getInstance();

        this.mainFrame = mainFrame;

        // keychain manager
        this.keychainMgr = KeychainManager.getKeychainManager();

        // register everything, for easy retrieval later
        final ComponentManager manager = ComponentManager.getManager();

        // turn on double buffering
        ((JComponent) this.mainFrame.getContentPane()).setDoubleBuffered(true);

        // Both are needed before any action is built: every action below is registered with this
        // ActionManager, and several read or write preferences.
        prefsMgr = PreferenceManager.getPreferences();
        actions = ActionManager.getManager(GuiMode.class.getSimpleName());

        // *** file menu ***
        Action addFileAction = actions.register(
        		new TracedAction("Add file/directory") {
            // register takes the action, a mnemonic key, an accelerator string and optional
            // ActiveOn conditions; Add file has no condition, so it stays enabled even with an
            // empty list.
            @Override
            public void act() {
                doAddFile();
            }
        }, KeyEvent.VK_A, "A");
        
        // ActiveOn.SELECTED makes the manager enable this only when updateStateFromFiles reports
        // at least one selected file.
        Action removeFileAction = actions.register(
        		new TracedAction("Remove file") {
            @Override
            public void act() {
                doRemoveFile();
            }
        }, KeyEvent.VK_R, "DELETE", ActiveOn.SELECTED);
        // Starts disabled because the list is empty at construction; updateStateFromFiles turns it
        // on later.
        removeFileAction.setEnabled(false);

        Action refreshListAction =  actions.register(
        		new TracedAction("Refresh list") {
            @Override
            public void act() {
                doRefreshList();
            }
        }, KeyEvent.VK_F, "F5");
        
        // Also bound to a double click on the list, further down.
        Action fileInfoAction = actions.register(
        		new TracedAction("Get file info") {
            @Override
            public void act() {
                showFileInfo();
            }
        }, KeyEvent.VK_I, "I", ActiveOn.SELECTED);
        fileInfoAction.setEnabled(false);

        // ActiveOn.FILES turns this on whenever the list holds any file, encrypted or not.
        Action encryptAction = actions.register(
        		new TracedAction("Encrypt") {
            @Override
            public void act() {
                doEncrypt();
            }
        }, KeyEvent.VK_E, "E", ActiveOn.FILES);
        encryptAction.setEnabled(false);
        encryptAction.putValue(Action.SHORT_DESCRIPTION, 
        		"Encrypt each file separately");

        Action archiveAction = actions.register(
        		new TracedAction("Archive") {
            @Override
            public void act() {
                doArchive();
            }
        }, KeyEvent.VK_C, "C", ActiveOn.FILES);
        archiveAction.setEnabled(false);
        archiveAction.putValue(Action.SHORT_DESCRIPTION, 
        		"Encrypt all files into one bundled file");
        
        // No ActiveOn condition; its enabled state comes only from the custom predicate registered
        // next.
        Action decryptAction = actions.register(
        		new TracedAction("Decrypt") {
            @Override
            public void act() {
                doDecrypt();
            }
        }, KeyEvent.VK_D, "D");
        decryptAction.setEnabled(false);
        decryptAction.putValue(Action.SHORT_DESCRIPTION, 
        		"Decrypt each file using the same key");
        // The predicate receives the file count, encrypted count, selected count and
        // selected-encrypted count. Decrypt needs an encrypted file in the list and every selected
        // file encrypted; an empty selection passes because 0 == 0. Example: 3 files, 2 encrypted,
        // one encrypted file selected gives scnt 1, secnt 1, so enabled; adding an unencrypted
        // file to the selection gives 2 and 1, so disabled.
        actions.needsCustom("Decrypt", new ActiveOnCustom() {
            @Override
            public Boolean enableMe(Action me, final int fcnt, 
            		final int ecnt, final int scnt, final int secnt) {
                return ecnt > 0 && scnt == secnt;
            }
        });
        
        Action expandAction = actions.register(
        		new TracedAction("Expand") {
                    @Override
                    public void act() {
                        doExpand();
                    }
                }, KeyEvent.VK_X, "X");
        expandAction.setEnabled(false);
        expandAction.putValue(Action.SHORT_DESCRIPTION, 
        		"Decrypt an archive into its contents");
        // Expand needs exactly one archive candidate: either nothing selected and the list holds
        // one encrypted file, or one file selected and it is encrypted. Example: two encrypted
        // files with no selection gives fcnt 2, so disabled.
        actions.needsCustom("Expand", new ActiveOnCustom() {
            @Override
            public Boolean enableMe(Action me, final int fcnt, 
            		final int ecnt, final int scnt, final int secnt) {
                return (scnt == 0 && fcnt == 1 && ecnt == 1) ||
                       (scnt == 1 && secnt == 1);
            }
        });

        // Both stay null when the MIME flag is off; the popup and File menu additions below are
        // guarded by the same flag.
        Action wrapAction = null;
        Action unwrapAction = null;
        if (ENABLE_MIME_STUFF) {
        	// Registered with no mnemonic and no accelerator, so it is reachable only from the
        	// menus.
        	wrapAction = actions.register(
        			new TracedAction("MIME wrap") {
            @Override
            public void act() {
                doEEWrap();
            }
        }, 0, null);
	        wrapAction.setEnabled(false);
	        wrapAction.putValue(Action.SHORT_DESCRIPTION, 
	        		"Encodes to text as per RFC 2045");
	        // Enabled when the list holds exactly one file or exactly one file is selected;
	        // doEEWrap repeats the one-file check on what it actually gathers.
	        actions.needsCustom("MIME wrap", new ActiveOnCustom() {
	            @Override
	            public Boolean enableMe(Action me, final int fcnt, 
	            		final int ecnt, final int scnt, final int secnt) {
	                return fcnt == 1 || scnt == 1;
	            }
	        });
	        
	        unwrapAction = actions.register(
	        		new TracedAction("MIME unwrap") {
	            @Override
	            public void act() {
	                doEEUnwrap();
	            }
	        }, 0, null);
	        unwrapAction.setEnabled(false);
	        unwrapAction.putValue(Action.SHORT_DESCRIPTION, 
	        		"Decodes from text as per RFC 2045");
	        actions.needsCustom("MIME unwrap", new ActiveOnCustom() {
	            @Override
	            public Boolean enableMe(Action me, final int fcnt, 
	            		final int ecnt, final int scnt, final int secnt) {
	                return fcnt == 1 || scnt == 1;
	            }
	        });
        }

        // ActiveOn.ENCRYPTED enables this only when at least one listed file is encrypted.
        Action selectEncryptedAction = actions.register(
        		new TracedAction("Select encrypted") {
            @Override
            public void act() {
                doSelectEncrypted();
            }
        }, 0, null, ActiveOn.ENCRYPTED);
        selectEncryptedAction.setEnabled(false);

        Action selectUnencryptedAction = actions.register(
        		new TracedAction("Select unencrypted") {
            @Override
            public void act() {
                doSelectUnencrypted();
            }
        }, 0, null, ActiveOn.FILES);
        selectUnencryptedAction.setEnabled(false);

        // ESCAPE is the accelerator; the action only clears the JList selection, which then fires
        // the selection listeners below.
        Action clearSelectionAction = actions.register(
        		new TracedAction("Clear selection") {
            @Override
            public void act() {
                fileList.clearSelection();
            }
        }, 0, "ESCAPE", ActiveOn.SELECTED);
        clearSelectionAction.setEnabled(false);

        // Shared by the File menu and the window-close handler, so both paths check for unsaved
        // keychains before the frame is disposed and the process exits.
        Action quitAction = actions.register(
        		new TracedAction("Quit") {
            @Override
            public void act() {
                keychainMgr.checkUnsavedKeychains();

                mainFrame.setVisible(false);
                mainFrame.dispose();
                EncryptionWizard.ewexit(EncryptionWizard.EXIT.SUCCESS);
            }
        }, KeyEvent.VK_Q, "Q");

        // *** options menu ***
        Action showNameOnlyAction = actions.register(
        		new TracedAction("Show name only") {
            @Override
            public void act() {
                // Flips between the two styles; any style other than NAME becomes NAME. The put
                // fires the "renderer_name_style" listeners, which restyle and re-sort the list
                // and update the checkbox. NameStyle.valueOf throws if the stored value is not a
                // NameStyle constant.
                NameStyle ns = NameStyle.valueOf(prefsMgr.get("renderer_name_style"));
                if (NameStyle.NAME == ns) {
                    prefsMgr.put("renderer_name_style", NameStyle.RELATIVE_PATH.toString());
                }
                else {
                    prefsMgr.put("renderer_name_style", NameStyle.NAME.toString());
                }
            }
        }, 0, null);

        // These three actions store a DeleteInputOption name under "delete_files"; doEncrypt and
        // doDecrypt parse it back with valueOf, and deleteRuleListener keeps the radio-style menu
        // items in step.
        Action deleteFilesAction = actions.register(
        		new TracedAction("Delete files") {
            @Override
            public void act() {
                prefsMgr.put("delete_files", DeleteInputOption.ALWAYS.name());
            }
        }, 0, null);
        deleteFilesAction.putValue(Action.SHORT_DESCRIPTION, 
        		"Delete original files upon successful operation");

        Action keepFilesAction = actions.register(
        		new TracedAction("Keep files") {
            @Override
            public void act() {
                prefsMgr.put("delete_files", DeleteInputOption.NEVER.name());
            }
        }, 0, null);
        keepFilesAction.putValue(Action.SHORT_DESCRIPTION, 
        		"Keep original files upon successful operation");

        Action askDeleteFilesAction = actions.register(
        		new TracedAction("Ask about deleting files") {
            @Override
            public void act() {
                prefsMgr.put("delete_files", DeleteInputOption.ASK.name());
            }
        }, 0, null);
        askDeleteFilesAction.putValue(Action.SHORT_DESCRIPTION, 
        		"Ask whether to keep or delete original files upon successful operation");

        // An empty ActiveOn array gives the toggle no enabling condition; each toggle flips one
        // boolean preference, and makeCheckbox later builds its menu item.
        TracedPrefToggle showEncryptedFirstToggle = actions.register(
        		new TracedPrefToggle("Show encrypted first", "file_list_sort_by_extension"), 
        		0, null, new ActiveOn[0]);
        
        TracedPrefToggle secureDeleteToggle = actions.register(
        		new TracedPrefToggle("Use secure delete", "delete_files_securely"), 
        		0, null, new ActiveOn[0]);
        secureDeleteToggle.putValue(Action.SHORT_DESCRIPTION, 
        		"Use secure erasure when deleting files");
        
        TracedPrefToggle showMetadataToggle = actions.register(
        		new TracedPrefToggle("Show metadata dialog", "show_metadata"),
        		0, null, new ActiveOn[0]);
        showMetadataToggle.putValue(Action.SHORT_DESCRIPTION, 
        		"Show metadata dialog during the encrypt and archive wizards");

        TracedPrefToggle askOutputToggle = actions.register(
        		new TracedPrefToggle("Ask for output location", "files_ask_save"),
        		0, null, new ActiveOn[0]);
        askOutputToggle.putValue(Action.SHORT_DESCRIPTION, 
        		"Prompt for the location of output files");
        
        TracedPrefToggle showPassphrasesToggle = actions.register(
        		new TracedPrefToggle("Show keychain passphrases", "show_passphrases"),
        		0, null, new ActiveOn[0]); 
        showPassphrasesToggle.putValue(Action.SHORT_DESCRIPTION, 
        		"Show full passphrases when viewing keychains");
        // Keychain dialogs are revalidated when this preference changes so open dialogs switch
        // between full and hidden passphrases.
        prefsMgr.addListener(showPassphrasesToggle.prefkey(), new PreferenceChangeListener() {
        	@Override
        	public void preferenceChange(final PreferenceChangeEvent pce) {
        		keychainMgr.validateKeychainDialogs();
        	}
        });

        Action advancedAction = actions.register(
        		new TracedAction("Advanced...") {
            @Override
            public void act() {
                // The panel is shown inside a JOptionPane with OK and Cancel, and its settings are
                // written only when OK is pressed.
                final AdvOptionsPanel pan = AdvOptionsPanel.getPanel(PreferenceManager.getPreferences());
                JOptionPane pane = new JOptionPane(pan, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
                JDialog dia = pane.createDialog(mainFrame, "Encryption Wizard Advanced Options");

                // dialog blocks
                dia.setVisible(true);

                // the value is null when the dialog is closed without a button
                Object res = pane.getValue();
                // The instanceof test covers the null from closing the window and avoids unboxing
                // null; any Integer other than OK_OPTION also returns without saving.
                if (!(res instanceof Integer) || (Integer) res != JOptionPane.OK_OPTION) {
                    return;
                }

                pan.saveAllPrefs();
            }
        }, 0, null);
        advancedAction.putValue(Action.SHORT_DESCRIPTION, 
        		"Options for advanced use");

        // *** tools menu ***
        Action createKeychainAction = actions.register(
        		new TracedAction("Create Keychain") {
            @Override
            public void act() {
                // showInputDialog returns null on cancel, which skips creation; an empty name is
                // still passed on to createKeychain.
                String name = JOptionPane.showInputDialog(mainFrame, "Enter Name of Keychain", "Keychain Name", JOptionPane.QUESTION_MESSAGE);
                if (name != null) {
                    keychainMgr.createKeychain(mainFrame, name);
                }
            }
        }, 0, null);

        Action openKeychainAction = actions.register(
        		new TracedAction("Open Keychain") {
            @Override
            public void act() {
                // Only an approved choice of an existing, readable file reaches openKeychain;
                // anything else ends the action without a message.
                SafeFileChooser fc = SafeFileChooser.keychains();
                int returnVal = fc.showOpenDialog(mainFrame);
                if (returnVal != JFileChooser.APPROVE_OPTION) {
                    return;
                }

                File file = fc.getSelectedFile();
                if (file != null && file.exists() && file.canRead()) {
                    keychainMgr.openKeychain(mainFrame, file);
                }
            }
        }, 0, null);
        openKeychainAction.putValue(Action.SHORT_DESCRIPTION, 
        		"Load keychain from encrypted .wzk file");

        Action importKeychainAction = actions.register(
        		new TracedAction("Import Keychain") {
            @Override
            public void act() {
                // Same checks as Open Keychain, but the chooser is the XML variant and the file
                // goes to importKeychain.
                SafeFileChooser fc = SafeFileChooser.xml();
                int returnVal = fc.showOpenDialog(mainFrame);
                if (returnVal != JFileChooser.APPROVE_OPTION) {
                    return;
                }

                File file = fc.getSelectedFile();
                if (file != null && file.exists() && file.canRead()) {
                    keychainMgr.importKeychain(mainFrame, file);
                }
            }
        }, 0, null);
        importKeychainAction.putValue(Action.SHORT_DESCRIPTION, 
        		"Load keychain from previously exported XML file");

        Action appDataAction = actions.register(
        		new TracedAction("Open Application Data Location") {
            @Override
            public void act() {
                // An existing folder is opened at once; otherwise the user is asked before it is
                // created.
                Path p = desktop.getApplicationDataPath(false);
                
                if (Files.exists(p)) {
                    desktop.openLocation(p);
                    return;
                }
                
                // else, we need to create it first
                
                int val = InformInquire.inquire(mainFrame, "Create?", 74,
                	String.format("The application data folder for %s would be" + 
                		"##<b>%s</b>##" + "but it does not exist yet.  Would you like " + 
                		"to create it?", "Encryption Wizard", p.toString()), 
                	42, "Yes, create and open folder", 74, "Never mind");
                // Only the code paired with the create button continues; any other result returns
                // without creating the folder.
                if (val != 42)
                	return;
                
                // ensureDir creates the folder before it is opened, because openLocation is only
                // given a path that now exists.
                FileUtils.ensureDir(p);
                desktop.openLocation(p);
            }
        }, 0, null);

        Action genPassAction = actions.register(
        		new TracedAction("Generate Passphrase") {
            @Override
            public void act() {

                // The dialog is stored in ComponentManager under "dialogs.genPass", so later
                // invocations reuse the same window rather than building a new one.
                GenPasswordDialog dia = null;
                // ensures that only one instance of the dialog is opened

                if (ComponentManager.getManager().containsKey("dialogs.genPass")) {
                    dia = (GenPasswordDialog) ComponentManager.getManager().get("dialogs.genPass");
                }
                else {
                    dia = new GenPasswordDialog(mainFrame);
                    ComponentManager.getManager().put("dialogs.genPass", dia);
                }

                dia.setVisible(true);
            }
        }, KeyEvent.VK_G, "G");
        Action genCertAction = actions.register(
        		new TracedAction("Generate Public/Private Cert") {
            @Override
            public void act() {
                // A null panel ends the action; otherwise execute runs the key pair generation.
                GenKeyPairPanel pan = GenKeyPairPanel.getPanel(mainFrame, 15, 70);
                if (pan == null) {
                    return;
                }

                pan.execute();
            }
        }, KeyEvent.VK_R, null);

        // enabled later, once the smart card check has run
        Action exportCACAction = actions.register(
        		new TracedAction("Export CAC/PIV certificate") {
            @Override
            public void act() {
                doExport();
            }
        }, KeyEvent.VK_E, null);
        // The smart-card setup thread in this constructor later enables it only when SmartCard
        // reports a usable card.
        exportCACAction.setEnabled(false);

        Action smartCardConfigAction = actions.register(
        		new TracedAction("Configure Smart Card Libraries") {
            @Override
            public void act() {
                // A new configuration dialog is built on every invocation; it is not cached like
                // the passphrase dialog.
                SCConfigDialog scd = new SCConfigDialog(mainFrame, mainFrame);
                scd.setVisible(true);
            }
        }, KeyEvent.VK_L, null);

        // *** help menu ***
        Action helpAction = actions.register(
        		new TracedAction("Help") {
            @Override
            public void act() {
                showHelpDialog();
            }
        }, KeyEvent.VK_H, "F1");

        Action logAction = actions.register(
        		new TracedAction("Log") {
            @Override
            public void act() {
                showLogDialog();
            }
        }, KeyEvent.VK_L, "L");

        Action debugAction = actions.register(
        		new TracedAction("Restart with full logging...") {
            @Override
            public void act() {
                // restarts the program with more logging
                final String msg = StringUtils.wrapHTML(
                        "Clicking &quot;OK&quot; will exit Encryption Wizard" +
                        " and then restart it with highly detailed messages in " +
                        "<b>Help-&gt;Log</b>.") +
                        "<br>" +
                        StringUtils.wrapHTML("Any files you have placed in this window " +
                        "will be forgotten.") +
                        "<br>" +
                        StringUtils.wrapHTML("This does not enable any additional " +
                        "features or functionality.  This is only useful for " +
                        "tracking down problems.")
                        ;
                // Only OK relaunches; the relaunch passes "-Lr" to the new process and this one
                // exits, forgetting the listed files as the message says.
                final int res = JOptionPane.showConfirmDialog(mainFrame,
                        "<html>" + msg, "Relaunch Encryption Wizard",
                        JOptionPane.OK_CANCEL_OPTION);
                if (JOptionPane.OK_OPTION == res) {
                    SysUtils.relaunchProgram("-Lr", null);
                }
            }
        }, 0, null);

        Action systemInfoAction = actions.register(
        		new TracedAction("System Info") {
            @Override
            public void act() {
                final SystemInfoDialog dia = new SystemInfoDialog(mainFrame);
                dia.setVisible(true);
            }
        }, KeyEvent.VK_S, "S");

        Action aboutAction = actions.register(
        		new TracedAction("About") {
            @Override
            public void act() {
                showAboutDialog();
            }
        }, 0, null);
        // The action was registered under the short name "About"; only its displayed label changes
        // here.
        aboutAction.putValue(Action.NAME, "About Encryption Wizard");
        
        // got all those actions, now tell the action manager that
        actions.finish();

        // One listener is shared by every Manage Keychain item: the item text names the keychain,
        // its dialog is looked up under "Keychain-" plus that name, a visible dialog gets focus
        // and a hidden one is shown; a name with no registered dialog does nothing.
        keychainManageActionListener = new ActionListener() {
            // this just raises the dialog of the keychain
            // named by the menu item's text
            
            @Override
            public void actionPerformed(ActionEvent e) {
                JMenuItem mi = (JMenuItem) e.getSource();
                String keyName = mi.getText();

                String frameName = "Keychain-" + keyName;
                if (ComponentManager.getManager().containsKey(frameName)) {
                    JDialog dlg = (JDialog) ComponentManager.getManager().get(frameName);
                    if (dlg.isVisible()) {
                        dlg.requestFocus();
                    }
                    else {
                        dlg.setVisible(true);
                    }
                }
            }
        };

        // need to register for changes to this property
        
        prefsMgr.addListener("renderer_name_style", new PreferenceChangeListener() {
            @Override
            public void preferenceChange(PreferenceChangeEvent pce) {
                // updateFileListNameStyle applies the new style to the renderer and swaps the
                // secondary sort comparator.
                updateFileListNameStyle(pce.getNewValue());
            }
        });

        // -------------------------------------------------------------------
        // Set up keychain menu defaults
        manageKeychain = new JMenu("Manage Keychain");
        // propertyChange below then receives "keychain name" and "num keychains" events and edits
        // the Manage Keychain menu.
        keychainMgr.addPropertyChangeListener(this);

        // Builds the initial items from keychains already open; with none, the menu is disabled
        // until propertyChange or updateManageKeychainMenu fills it.
        if (keychainMgr.getNumOpenKeychains() > 0) {
            manageKeychain.setEnabled(true);
            for (String name : keychainMgr.getKeychainNames()) {
                JMenuItem mi = new JMenuItem(name);
                mi.addActionListener(keychainManageActionListener);
                manageKeychain.add(mi);
            }
        }
        else {
            manageKeychain.setEnabled(false);
        }
        // -------------------------------------------------------------------

        // set up list model
        fileListModel = new FileListModel();
        // Every add, remove or change in the model recomputes action states, except while the
        // progress panel is showing; batch operations then call updateStateFromFiles once at the
        // end instead of once per file.
        fileListModel.addListDataListener(new ListDataListener() {
            @Override
            public void intervalAdded(ListDataEvent lde) {
                if (progressPanel != null && progressPanel.isShowing()) {
                    return;
                }
                updateStateFromFiles("GUI file list model add");
            }
            @Override
            public void intervalRemoved(ListDataEvent lde) {
                if (progressPanel != null && progressPanel.isShowing()) {
                    return;
                }
                updateStateFromFiles("GUI file list model remove");
            }
            @Override
            public void contentsChanged(ListDataEvent lde) {
                if (progressPanel != null && progressPanel.isShowing()) {
                    return;
                }
                updateStateFromFiles("GUI file list model change");
            }
        });
        
        // When the preference is true, encrypted files are grouped by the primary comparator; null
        // removes that grouping. The list is re-sorted at once either way.
        prefsMgr.addListener("file_list_sort_by_extension", new PreferenceChangeListener() {
            @Override
            public void preferenceChange(PreferenceChangeEvent pce) {
                if (Boolean.parseBoolean(pce.getNewValue())) {
                    Comparator<EWFile> encryptedComparator =
                            FileUtils.getEncryptedComparator();
                    fileListModel.setPrimaryComparator(encryptedComparator);
                }
                else {
                    fileListModel.setPrimaryComparator(null);
                }
                fileListModel.sort();
            }
        });
        // The listener only fires on later changes, so the stored value is applied once here at
        // startup.
        boolean fileListSortByExtension = prefsMgr.getAsBoolean("file_list_sort_by_extension");
        if (fileListSortByExtension) {
            Comparator<EWFile> encryptedComparator = 
                    FileUtils.getEncryptedComparator();
            fileListModel.setPrimaryComparator(encryptedComparator);
        }
        else {
            fileListModel.setPrimaryComparator(null);
        }

        // The renderer colours encrypted entries with encryptedFileColor.
        fileListRenderer = new FileListCellRenderer(fileListModel, encryptedFileColor);
        prefsMgr.addListener("renderer_tooltip_visible", new PreferenceChangeListener() {
            @Override
            public void preferenceChange(PreferenceChangeEvent pce) {
                boolean tooltipVisible = Boolean.parseBoolean(pce.getNewValue());
                fileListRenderer.setTooltipVisible(tooltipVisible);
            }
        });
        // Writes the renderer's current tooltip setting into the preference, so the store matches
        // the renderer from the start.
        prefsMgr.put("renderer_tooltip_visible", Boolean.toString(fileListRenderer.isTooltipVisible()));

        // FastList wraps the shared model; 15 rows set the list's preferred visible height.
        fileList = new FastList<>(fileListModel);
        fileList.setCellRenderer(fileListRenderer);
        fileList.setVisibleRowCount(15);

        // translucent selection background
        Color selBg = fileList.getSelectionBackground();
        // Alpha 180 of 255 keeps the selection visible while letting the background image show
        // through the non-opaque list.
        Color transl = new Color(selBg.getRed(), selBg.getGreen(), selBg.getBlue(), 180);
        fileList.setSelectionBackground(transl);
        fileList.setOpaque(false);

        // prototype value used to size the list cells
        fileList.setPrototypeCellValue(EWFile.getFakeForGUIPrototype());

        // enable drag and drop and set drop handler
        fileList.setDragEnabled(true);        
        // Dropped files are handed to a transfer handler bound to the model, so drops go through
        // the same model listeners as other additions.
        fileList.setTransferHandler(new FileListTransferHandler(fileListModel));

        // capture selection changes
        fileList.addListSelectionListener(new ListSelectionListener() {
            // Adjusting events are skipped, so a drag-selection or doSelect's batch change
            // triggers one state update when it settles.
            @Override
            public void valueChanged(ListSelectionEvent lse) {
                // changes shouldn't be picked up until the user is done.
                if (lse.getValueIsAdjusting()) {
                    return;
                }
                updateStateFromFiles("GUI file list selection change");
            }
        });

        // double click should trigger get file info
        fileList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                super.mouseClicked(me);
                // Calls act directly, so TracedAction's debug logging is skipped and the action's
                // enabled state is not consulted; showFileInfo returns on its own when nothing is
                // selected.
                if (me.getButton() == MouseEvent.BUTTON1 &&
                        me.getClickCount() == 2) {
                    ((TracedAction) actions.getAction("Get file info")).act();
                }
            }
        });

        // set up popup menu for file list
        JPopupMenu popupMenu = new JPopupMenu("Actions");
        // The popup reuses the same Action objects as the menus and buttons, so enabling follows
        // them everywhere.
        popupMenu.add(encryptAction);
        popupMenu.add(decryptAction);
        popupMenu.add(archiveAction);
        popupMenu.add(expandAction);
        popupMenu.add(new JSeparator());
        if (ENABLE_MIME_STUFF) {
	        popupMenu.add(wrapAction);
	        popupMenu.add(unwrapAction);
	        popupMenu.add(new JSeparator());
        }
        popupMenu.add(selectEncryptedAction);
        popupMenu.add(selectUnencryptedAction);
        popupMenu.add(clearSelectionAction);
        popupMenu.add(new JSeparator());
        popupMenu.add(fileInfoAction);
        fileList.setComponentPopupMenu(popupMenu);

        // --- set up scrolling panel

        fileListBox = new DecoratedPanel();
        // Horizontal box: a 4-pixel strut, the scroll pane, then another 4-pixel strut added after
        // it.
        fileListBox.setLayout(new BoxLayout(fileListBox, BoxLayout.X_AXIS));

        // for a sort of padding around the list
        final Dimension hGap = new Dimension(16, 0);
        // hGap pads the sides of the button row and the count row; vGap separates rows in the
        // control box.
        final Dimension vGap = new Dimension(0, 8);

        fileListBox.add(Box.createRigidArea(new Dimension(4, 0)));
        this.mainFrame.add(fileListBox, BorderLayout.CENTER);
        // Registered under "file list box" so other code can fetch it from ComponentManager.
        manager.put("file list box", fileListBox);

        // Added before anything else so it holds index 0; later notes follow it.
        addMainPanelNote(MAIN_PANEL_TEXT);

        fileListBox.setImage(GuiUtils.loadImageIcon("bgimage"));
        fileListBox.setForeground(Color.DARK_GRAY);

        // The scroll pane and its viewport are made non-opaque so the panel's background image is
        // visible behind the list.
        JScrollPane scroll = new JScrollPane(fileList, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        scroll.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        // let the file list grow with the frame
        Dimension d = new Dimension(32767, 32767);
        // A maximum this large lets the box layout stretch the list with the frame.
        fileList.setMaximumSize(d);
        fileListBox.add(scroll);

        fileListBox.add(Box.createRigidArea(new Dimension(4, 0)));

        // set up control box
        Box south = Box.createVerticalBox();
        // South holds a separator and then the control box with the buttons and count labels.
        mainFrame.add(south, BorderLayout.SOUTH);

        JSeparator js = new JSeparator(SwingConstants.HORIZONTAL);
        js.setUI(new BasicSeparatorUI());
        south.add(js);

        Box controlBoxW = Box.createVerticalBox();
        south.add(controlBoxW);
        manager.put("control box", controlBoxW);

        // cbp centres cbp2 between two 16-pixel struts; cbp2 is a one-row grid with 8-pixel gaps,
        // giving the two warning labels and four buttons equal widths.
        JPanel cbp = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        controlBoxW.add(Box.createRigidArea(vGap));
        controlBoxW.add(cbp);
        controlBoxW.add(Box.createRigidArea(vGap));

        JPanel cbp2 = new JPanel(new GridLayout(1, 0, 8, 0));
        cbp.add(Box.createRigidArea(hGap));
        cbp.add(cbp2);
        cbp.add(Box.createRigidArea(hGap));

        // The look and feel may supply no warning icon; the labels are then built with a null
        // icon.
        Icon warningIcon = (Icon) UIManager.get("OptionPane.warningIcon", mainFrame.getLocale());
        if (warningIcon != null) {
            // The icon is painted at its own size into an ARGB image and scaled smoothly to 24x24;
            // a ClassCastException only logs a warning and keeps the unscaled icon, and the
            // graphics context is released in finally either way.
            if (!(warningIcon instanceof ImageIcon)) {
                warningIcon = new SafeIconWrapper(warningIcon);
            }

            // scale the warning icon down to 24x24
            Graphics2D g2 = null;
            try {
                final int width = 24;
                final int height = 24;

                BufferedImage image = new BufferedImage(warningIcon.getIconWidth(), warningIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
                g2 = image.createGraphics();
                warningIcon.paintIcon(null, g2, 0, 0);
                Image icon = image.getScaledInstance(width, height, Image.SCALE_SMOOTH);
                warningIcon = new ImageIcon(icon);

            }
            catch (ClassCastException ce) {
                LOGGER.warn("Could not resize the warning icons.  " +
                		"The display may look a little weird.");
            }
            finally {
                if (g2 != null) {
                    g2.dispose();
                }
            }
        }

        // Two labels flank the buttons; both stay hidden until addMainFrameWarning makes them
        // visible with a tooltip.
        bangs = new JLabel[] {
        		new JLabel(warningIcon),
        		new JLabel(warningIcon) };
        for (JLabel wng : bangs) {
            wng.setVisible(false);
        }
        cbp2.add(bangs[0]);

        // Buttons are not focusable, so clicking them leaves keyboard focus where it was and the
        // accelerators keep working.
        JButton encryptButton = new JButton(encryptAction);
        encryptButton.setFocusable(false);
        cbp2.add(encryptButton);

        JButton archiveButton = new JButton(archiveAction);
        archiveButton.setFocusable(false);
        cbp2.add(archiveButton);

        JButton decryptButton = new JButton(decryptAction);
        decryptButton.setFocusable(false);
        cbp2.add(decryptButton);

        JButton expandButton = new JButton(expandAction);
        expandButton.setFocusable(false);
        cbp2.add(expandButton);

        cbp2.add(bangs[1]);

        Box bottomBoxBg = Box.createHorizontalBox();
        controlBoxW.add(bottomBoxBg);
        controlBoxW.add(Box.createRigidArea(vGap));

        bottomBoxBg.add(Box.createRigidArea(hGap));
        bottomBoxBg.add(Box.createHorizontalGlue());

        // set up file count label
        final JLabel fileCountLabel = new JLabel("0 files (0 bytes)");
        // Unlike the first model listener, this one has no progress-panel guard, so the count
        // label also updates during batch operations.
        fileListModel.addListDataListener(new ListDataListener() {
            @Override
            public void intervalAdded(ListDataEvent lde) {
                setFileLabel();
            }
            @Override
            public void intervalRemoved(ListDataEvent lde) {
                setFileLabel();
            }
            @Override
            public void contentsChanged(ListDataEvent lde) {
                setFileLabel();
            }
            private void setFileLabel() {
                // The label uses singular and plural forms: 1 file gives "1 file (size)", 3 files
                // give "3 files (size)", with the size text from getByteSizeString on the model's
                // total.
                final int fileCount = fileListModel.size();
                if (fileCount == 0) {
                    // format with no arguments just returns the text unchanged.
                    fileCountLabel.setText(String.format(
                            "0 files (0 bytes)"));
                }
                else {
                    String bytes = StringUtils.getByteSizeString(
                            fileListModel.totalSize());

                    if (fileCount == 1) {
                        fileCountLabel.setText(String.format(
                                "1 file (%s)", bytes));
                    }
                    else {
                        fileCountLabel.setText(String.format(
                                "%d files (%s)", fileCount, bytes));
                    }
                }
            }
        });
        bottomBoxBg.add(fileCountLabel);
        bottomBoxBg.add(new JLabel(",  "));

        // selected file count label
        final JLabel selectedFileCountLabel = new JLabel("0 selected");
        // Recomputes the selected count and their total size once the selection settles; an
        // IOException from totalSize shows the permissions dialog and replaces the size with a
        // notice, and this repeats on each settled selection that still includes the file.
        fileList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent lse) {
                if (lse.getValueIsAdjusting()) {
                    return;
                }

                List<EWFile> selectedFiles = fileList.getSelectedValuesList();
                int fileCount = selectedFiles.size();
                if (fileCount == 0) {
                    selectedFileCountLabel.setText("0 selected");
                    return;
                }

                try {
                    final long totalSize = FileUtils.totalSize(
                            selectedFiles);
                    final String bytes = StringUtils.getByteSizeString(totalSize);

                    selectedFileCountLabel.setText(String.format(
                            "%d selected (%s)", selectedFiles.size(), bytes));
                }

                catch (IOException ioe) {
                    // The trailing argument fills the %s in the message.
                    InformInquire.informError("Permissions Error",
                    		"One or more of the selected files does not " + 
                    	"allow read access!  It is recommended that you remove " + 
                    	"the files from the %s list, correct the permissions, " + 
                    	"and re-add them to the list.", "Encryption Wizard");
                    selectedFileCountLabel.setText("Cannot calculate file size");
                }
            }
        });
        bottomBoxBg.add(selectedFileCountLabel);

        bottomBoxBg.add(Box.createHorizontalGlue());
        bottomBoxBg.add(Box.createRigidArea(hGap));

        // done with control box up top

        // ----

        // set up main frame
        this.mainFrame.setTitle(Constants.EWFULL);
        // Closing disposes the frame; the window listener below also runs the Quit action, which
        // checks keychains and exits.
        this.mainFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        // The icon resource is loaded by name through GuiUtils.
        this.mainFrame.setIconImage(GuiUtils.loadImageIcon("landelia_icon.png").getImage());

        this.mainFrame.addWindowListener(new WindowAdapter() {
        	@Override
            public void windowClosing(WindowEvent we) {
                // Calling actionPerformed, not act, keeps the debug tracing; the command string is
                // the action's name.
                quitAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, (String) quitAction.getValue(Action.NAME)));
            }
        });

        // set up menu bar - this is file, tools, help, that stuff up top
        final JMenuBar menubar = new JMenuBar();
        this.mainFrame.setJMenuBar(menubar);
        manager.put("menu bar", menubar);

        // The platform label is shown in the title of the "Platform Support" submenu built below.
        final String platform = desktop.osLabel();
        final String osName = System.getProperty("os.name");

        // no mnemonics on a Mac
        final boolean isMac = osName.toLowerCase().indexOf("mac") >= 0;

        JMenu menuFile = new JMenu("File");
        // Mnemonics are only set when os.name, lowercased, does not contain "mac".
        if (!isMac) {
            menuFile.setMnemonic(KeyEvent.VK_F);
        }

        menubar.add(menuFile);
        // The File menu repeats the file actions in the same Action objects used by the popup and
        // buttons.
        menuFile.add(addFileAction);
        menuFile.add(removeFileAction);
        menuFile.add(refreshListAction);
        menuFile.addSeparator();
        menuFile.add(fileInfoAction);
        menuFile.addSeparator();
        menuFile.add(encryptAction);
        menuFile.add(archiveAction);
        menuFile.add(decryptAction);
        menuFile.add(expandAction);
        menuFile.addSeparator();
        if (ENABLE_MIME_STUFF) {
	        menuFile.add(wrapAction);
	        menuFile.add(unwrapAction);
	        menuFile.addSeparator();
        }
        menuFile.add(selectEncryptedAction);
        menuFile.add(selectUnencryptedAction);
        menuFile.add(clearSelectionAction);
        menuFile.addSeparator();
        menuFile.add(quitAction);

        JMenu menuOptions = new JMenu("Options");
        if (!isMac) {
            menuOptions.setMnemonic(KeyEvent.VK_O);
        }

        menubar.add(menuOptions);

        // The checkbox fires showNameOnlyAction; the listener below keeps its checked state tied
        // to the stored style, including changes made elsewhere.
        final JCheckBoxMenuItem showNameOnly = new JCheckBoxMenuItem(showNameOnlyAction);
        prefsMgr.addListener("renderer_name_style", new PreferenceChangeListener() {
            @Override
            public void preferenceChange(PreferenceChangeEvent pce) {
                NameStyle ns = NameStyle.valueOf(pce.getNewValue());
                showNameOnly.setSelected(NameStyle.NAME == ns);
            }
        });

        // The listeners only react to changes, so the stored style is applied once here and the
        // checkbox set to match.
        NameStyle ns = NameStyle.valueOf(prefsMgr.get("renderer_name_style"));
        updateFileListNameStyle(ns.toString());
        showNameOnly.setSelected(NameStyle.NAME == ns);

        menuOptions.add(showNameOnly);
        menuOptions.add(new JSeparator());
        // The group keeps the three delete-rule items mutually exclusive.
        ButtonGroup gr = new ButtonGroup();

        final JCheckBoxMenuItem deleteFiles = new JCheckBoxMenuItem(deleteFilesAction);
        menuOptions.add(deleteFiles);
        gr.add(deleteFiles);

        final JCheckBoxMenuItem keepFiles = new JCheckBoxMenuItem(keepFilesAction);
        menuOptions.add(keepFiles);
        gr.add(keepFiles);

        final JCheckBoxMenuItem askAboutFiles = new JCheckBoxMenuItem(askDeleteFilesAction);
        menuOptions.add(askAboutFiles);
        gr.add(askAboutFiles);

        // Selects the menu item for the new rule; the switch has no default, so a value outside
        // the three cases leaves the group unchanged.
        PreferenceChangeEListener<DeleteInputOption> deleteRuleListener = new PreferenceChangeEListener<DeleteInputOption>() {
            @Override
            public void preferenceChange(DeleteInputOption newVal) {
                switch (newVal) {
                    case ALWAYS:
                        deleteFiles.setSelected(true);
                        break;
                    case NEVER:
                        keepFiles.setSelected(true);
                        break;
                    case ASK:
                        askAboutFiles.setSelected(true);
                        break;
                }
            }
        };
        // addEnumListener converts the stored string to DeleteInputOption before calling back; the
        // direct call right after sets the initial selection.
        prefsMgr.addEnumListener("delete_files", DeleteInputOption.class, deleteRuleListener);
        deleteRuleListener.preferenceChange(prefsMgr.getAsEnum("delete_files", DeleteInputOption.class));

        menuOptions.add(new JSeparator());
        // Each makeCheckbox call adds its own preference listener and sets the initial checked
        // state.
        menuOptions.add(showEncryptedFirstToggle.makeCheckbox());
        menuOptions.add(secureDeleteToggle.makeCheckbox());
        menuOptions.add(showMetadataToggle.makeCheckbox());
        menuOptions.add(askOutputToggle.makeCheckbox());
        menuOptions.add(showPassphrasesToggle.makeCheckbox());
        
        menuOptions.add(new JSeparator());
        menuOptions.add(advancedAction);

        JMenu menuTools = new JMenu("Tools");
        if (!isMac) {
            menuTools.setMnemonic(KeyEvent.VK_T);
        }

        menubar.add(menuTools);

        menuTools.add(createKeychainAction);
        menuTools.add(openKeychainAction);
        menuTools.add(importKeychainAction);
        menuTools.add(manageKeychain);
        menuTools.addSeparator();

        // runtime-specific items go into platMenu
        final JMenu platMenu = new JMenu("Platform Support:  " + platform);
        // The application data entry is added first; populatePlatformMenu adds the platform
        // entries on the "EW_Platform" thread and then counts down the latch.
        platMenu.add(appDataAction);
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                desktop.populatePlatformMenu(
                		mainFrame, platMenu, actions);
                backgroundTaskCount.countDown();
            }
        }, "EW_Platform").start();
        
        menuTools.add(platMenu);
        menuTools.addSeparator();
        menuTools.add(genPassAction);
        menuTools.add(genCertAction);
        
        // The smart card probe runs on its own thread so startup does not wait on it directly; it
        // enables the export action only if the card is usable, then counts down the latch.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SmartCard smartCard = SmartCard.getSmartCard();
                exportCACAction.setEnabled(smartCard.isUsable());
                backgroundTaskCount.countDown();
            }
        }, "EW_smartcard").start();
        menuTools.add(exportCACAction);
        menuTools.add(smartCardConfigAction);

        JMenu menuHelp = new JMenu("Help");
        if (!isMac) {
            menuHelp.setMnemonic(KeyEvent.VK_H);
        }

        menubar.add(menuHelp);

        menuHelp.add(helpAction);
        menuHelp.add(logAction);
        menuHelp.add(systemInfoAction);
        menuHelp.addSeparator();
        menuHelp.add(debugAction);
        menuHelp.addSeparator();
        menuHelp.add(aboutAction);

        // disable the menu bar while an operation is running
        addRuntimeListener("operation_running", new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent pce) {
                // The new value is unboxed as a Boolean; true disables the whole menu bar and
                // false re-enables it.
                boolean state = (Boolean) pce.getNewValue();
                menubar.setEnabled(!state);
            }
        });

        // done with menu bar setup
        
        // enforce some minimum sizing
        this.mainFrame.setMinimumSize(new Dimension(550, 550));
        // Minimum and preferred size are both 550x550 before pack, and fixMinimumFrameSize is
        // handed the packed preferred size.
        this.mainFrame.setPreferredSize(new Dimension(550, 550));
        this.mainFrame.pack();

        GuiUtils.fixMinimumFrameSize(this.mainFrame, this.mainFrame.getPreferredSize());
        // Dynamic layout relays out the window while it is being resized.
        this.mainFrame.getToolkit().setDynamicLayout(true);

        // let the platform choose the window location
        this.mainFrame.setLocationByPlatform(true);

        // set the tooltip delay
        ToolTipManager.sharedInstance().setInitialDelay(300);

        // wait a bit for the platform and smart card setup threads to finish
        try {
            // Waits at most 10 seconds for both setup threads; on timeout or interrupt the
            // constructor simply continues while they keep running. During startGUI this wait
            // happens on the event thread.
            backgroundTaskCount.await(10, TimeUnit.SECONDS);
        }
        catch (InterruptedException ie) { /* moving on */ }
    }

    /**
     * Start up a GUI!
     * 
     * @param results the parsed command line
     * @param filesToLoad the files to load -- provides an initial set of files for the GUI
     * @param escrowError escrow key trouble at start-up: 0 none, 1 show the log,
     * 2 show the log and exit
     */
    public static void startGUI(final Results results, final Collection<EWFile> filesToLoad,
                                final int escrowError) {

        // These run only when assertions are enabled.
        assert results != null : "startGUI called with null command line flags";
        assert filesToLoad != null : "startGUI called with null input files";

        // only do file hash, return immediately.
        if (results.seen("hash")) {
            // Hash mode shows the file information dialogs on the event thread, with the hash
            // arguments as extra hash names and no parent frame, and returns without building the
            // main window. invokeAndWait wraps failures in InvocationTargetException, so the cause
            // is logged instead.
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        doFileHashes(
                        		results.argsFor("hash"), filesToLoad, null);
                    }
                });
            }
            catch (Exception ie) {
                Throwable error;
                error = 
                	ie instanceof InvocationTargetException ? 
                			ie.getCause() : ie;
                EncryptionWizard.logFailure("Error while performing file hashes", error);
            }
            return;
        }

        // only do the delete, return immediately
        if (results.seen("secure-delete") &&
                results.argFor("secure-delete").equals("excl")) {
            // The "excl" form of secure delete runs doSecDelete directly on the calling thread and
            // returns without building the main window.
            try {
                doSecDelete(filesToLoad);
            }
            catch (Exception ie) {
                Throwable error;
                error = 
                	ie instanceof InvocationTargetException ? 
                			ie.getCause() : ie;
                EncryptionWizard.logFailure("Error while performing standalone secure deletion", error);
            }
            return;
        }

        // handle the cmdline genpass, if present, setting everything in
        // the defaults store in PassGenSettings
        
        try {
            // An argument starting with '{' is parsed as a settings expression, anything else as a
            // path to a settings file. An empty argument makes charAt throw, which lands in the
            // outer catch and is logged as a GUI start-up failure.
            if (results.seen("genpass-param")) {
                String gpparam = results.argFor("genpass-param");
                PassGenSettings pgs = null;
                if (gpparam.charAt(0) == '{') {
                    // it's an expression
                    pgs = PassGenSettings.fromExpression(gpparam);
                }
                
                else {
                    // it's a filename
                    Path gpfile = Paths.get(gpparam);
                    pgs = PassGenSettings.getSettings(gpfile);
                }

                // The parsed settings become the defaults used by passphrase generation.
                PassGenSettings.setDefaults(pgs);
            }

            // The instance is created and stored in INSTANCE on the event thread before
            // startGUIaux runs, so get() already works during the loading steps.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    // log anything uncaught on the GUI thread
                    Thread.currentThread().setUncaughtExceptionHandler(
                    		new EncryptionWizard.LogCatcher("GUI"));

                    JFrame fr = new JFrame();
                    GuiMode.INSTANCE[0] = new GuiMode(fr, results);
                    GuiMode.startGUIaux(fr, GuiMode.INSTANCE[0], results, filesToLoad, escrowError);
                }
            });
        }

        // an exception while trying to create the GUI
        catch (Exception e) {
            // Failures inside the event-thread runnable arrive wrapped in
            // InvocationTargetException, so the cause is unwrapped for the log.
            Throwable error = e instanceof InvocationTargetException ? 
            		e.getCause() : e ;
            EncryptionWizard.logFailure("Error while initializing GUI", error);
        }
    }

    /**
     * Does additional work to get the GUI ready for use,
     * including escrow notes, key length checks, smart operation
     * and keychain loading.
     *
     * @param mainFrame the primary frame for the GUI
     * @param wizard the entire wizard
     * @param results the command line options and arguments
     * @param filesToLoad a list of files to load
     * @param escrowError escrow key trouble at start-up: 0 none, 1 show the log,
     * 2 show the log and exit
     */
    private static void startGUIaux(final JFrame mainFrame, final GuiMode wizard,
            final Results results, final Collection<EWFile> filesToLoad,
            final int escrowError) {
        
        // Escrow key trouble opens the log dialog at start-up; serious trouble then exits.
        if (escrowError > 0) {
            // A value of 1 only opens the log dialog; 2 opens it and then exits with the
            // ESCROW_KEYS status before anything else loads.
            wizard.showLogDialog();

            if (escrowError > 1) {
                EncryptionWizard.ewexit(EncryptionWizard.EXIT.ESCROW_KEYS);
            }
            
        }

        try {
            // With escrow keys present the frame title gains their summary and a main panel note
            // is added; any exception only logs a warning and startup continues.
            if (EscrowKeyManager.getManager().containsKeys()) {
                mainFrame.setTitle(mainFrame.getTitle() + " - ESCROW (" + 
                		EscrowKeyManager.getManager().summaryIdent() + ")");
                wizard.addMainPanelNote("This version of Encryption Wizard" +
                        " uses escrow keys.");
            }
        }
        catch (Exception e) {
            LOGGER.warn("Error loading escrow keys from jar file; disabling.");
        }

        // handle setting the key length on startup -- unlimited policy needs to
        // be checked.
        PreferenceManager prefs = PreferenceManager.getPreferences();
        // A stored key size other than 128 is kept only when unlimited keys are available.
        // Example: "aes" = 256 without unlimited keys resets the preference to 128 and shows an
        // error with 256 as the format argument.
        int aesKeyLength = prefs.getAsInteger("aes");
        if (aesKeyLength != 128) {
            if (CryptoUtils.unlimitedKeys()) {
                wizard.warning256(true);
            }
            else {
                // need to set it back and warn the user
                PreferenceManager.getPreferences().put("aes", 128);
                InformInquire.informError("Crypto strength not allowed",
                        CryptoUtils.ERROR_KEY_LENGTH + "  The key size for subsequent " +
                        "encryptions has been reduced to 128 bits.", aesKeyLength);
            }
        }

        // track the strong-keys note when the key length changes

        if (CryptoUtils.unlimitedKeys()) {
            // Registered only when unlimited keys exist; any value other than "128" shows the
            // strong-keys note and "128" removes it, and warning256 ignores repeated requests.
            prefs.addListener("aes", new PreferenceChangeListener() {
                @Override
                public void preferenceChange(PreferenceChangeEvent pce) {
                    final boolean strongKeys = !pce.getNewValue().equals("128");
                    wizard.warning256(strongKeys);
                }
            });
        }

        // Development builds get an extra main panel note.
        if (Constants.isDevel()) {
            wizard.addMainPanelNote("<b><font color=green>TESTING/DEVELOPMENT BUILD<br>" +
                    "NOT FOR FORMAL RELEASE<br>" +
                    "NOT FOR USE ON CRITICAL DATA<br>" +
                    "side effects include drowsiness and bitter swearing<br>" +
                    "do not operate heavy machinery while encrypting" +
                    "</font></b>");
        }

        // set this here, in case there's a smart op
        wizard.setRuntimeValue("output.compress", results.seen('c'));
        // Files are added before the frame is shown; each add fires the model listeners, which
        // update action states.
        wizard.addFiles(filesToLoad);
        mainFrame.setVisible(true);

        // In smart mode the keychain loading below is skipped entirely.
        if (results.seen("smart")) {
            wizard.doSmartOperation();
            // -s exits when done: here unless a transform was launched, which exits on completion
            if (wizard.getRuntimeValue("transform.end_status") != Constants.LocalStatus.OKAY) {
                EncryptionWizard.ewexit(EncryptionWizard.EXIT.SUCCESS);
            }
            return;
        }

        // do keychain loading next -- cmdline options,
        // then the current dir, then the application data dir

        final KeychainManager kcmanager = KeychainManager.getKeychainManager();

        /*
         * test method and post-load return.
         * prevents attempt to reuse or re-attempt opening
         * keychains
         */
        class KeychainTestAndLoad {
        	/**
        	 * Holds the real paths of keychains opened so far; test rejects a path already in it.
        	 */
        	private List<Path> loadedKeychains = new ArrayList<>();
            
        	
        	public Path test(final Path p) {
                // Returns the resolved path of a readable regular file not yet loaded, or null. An
                // unusable path gets an error dialog; an already-loaded path is only logged at
                // debug level.
                Path realPath = null;
                boolean usable = false;
                
                try {
                	// toRealPath resolves relative paths and links, so the same keychain reached
                	// by different paths (command line, then the startup directory) maps to one
                	// entry in loadedKeychains. If it throws, realPath stays null and usable stays
                	// false.
                	realPath = p.toRealPath();
                	usable = Files.isReadable(realPath) && Files.isRegularFile(realPath);
                }
                
                catch (IOException | SecurityException e) {
                	// Log.d formats the exception for the message.
                	LOGGER.warn("Failed test for opening keychain " + "'{}':  {}", 
                			p, Log.d(e));
                }
                
                if (!usable) {
                	InformInquire.informError("Keychain error", "Cannot open " + 
                		"'%s' for reading.  This keychain will be skipped.", p);
                }
                
                // When the real path could not be resolved, realPath is null here. contains(null)
                // is then false, and usable is already false, so the result is still null.
                if (loadedKeychains.contains(realPath)) {
                	LOGGER.debug("Already loaded keychain file {}, not prompting " + 
                		"for it again.", realPath);
                	usable = false;
                }
                
                // Callers skip a null result and pass a non-null one on to tell_load or ask_load.
                return usable ? realPath : null;
            }
        	
        	
        	/**
        	 * Used for keychains found by scanning; only a YES answer opens the file.
        	 */
        	public void ask_load(final Path p, final String fmt) {
                int inqResult = JOptionPane.showConfirmDialog(mainFrame, "Would you like to open the keychain file: " + 
                        p.toString(), "Open Keychain", JOptionPane.YES_NO_OPTION);
                if (inqResult == JOptionPane.YES_OPTION) {
                    load(p, fmt);
                }
        	}
        	
        	
        	/**
        	 * Used for keychains named on the command line: the user is told, not asked, and the
        	 * file is always opened.
        	 */
        	public void tell_load(final Path p, final String fmt) {
                JOptionPane.showMessageDialog(mainFrame, "Opening keychain: " + 
                        p.toString(), "Open Keychain", JOptionPane.INFORMATION_MESSAGE);
                load(p, fmt);
        	}
        	
        	private void load(final Path p, final String fmt) {
                // openKeychain returns the keychain name or null; only on success is the path
                // logged, with the name and path filling fmt's two %s, and recorded. Callers pass
                // the real path, so it matches the lookup in test. Example: "a.wzk" given on the
                // command line and also found in the startup folder resolves to one path and is
                // offered only once.
                final String name = kcmanager.openKeychain(mainFrame, p.toFile());
                if (name != null) {
                    LOGGER.info(String.format(fmt, name, p));
                    loadedKeychains.add(p);
                }
        	}
        }
        
        final KeychainTestAndLoad load = new KeychainTestAndLoad();

        // Command-line keychains are tested and opened first, in argument order, without a
        // question.
        if (results.seen("keychain")) {
            for (String keyfname : results.argsFor("keychain")) {
                Path realPath = load.test(Paths.get(keyfname));
                if (realPath == null) {
                    // something is wrong with this one, try the next
                    continue;
                }

                load.tell_load(realPath, "Opened keychain '%s' in file %s from command line.");
            }
        }

        /*
         *  ask about opening keychains in the current directory
         */
        
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(
        		Paths.get("."), "*.wzk")) {
            // Each "*.wzk" file in the working directory is tested and then offered with a yes/no
            // question; an IOException from the scan only logs a warning.
            for (Path keychainFile : ds) {
                Path realPath = load.test(keychainFile);
                if (realPath == null) {
                    // something is wrong with this one, try the next
                    continue;
                }
                
                load.ask_load(realPath, "Opened keychain '%s' in file %s from " + 
                	"startup directory.");

            }
        }
        
        catch (IOException ioe) {
        	LOGGER.warn("Error while scanning startup directory for " + 
        		"*.wzk files.", ioe);
        }

        // The application data folder is scanned the same way, but only when it exists as a
        // directory.
        final Path appdata = DesktopProvider.getInstance().getApplicationDataPath(false);
       
        if (Files.isDirectory(appdata)) {
        	try (DirectoryStream<Path> ds = Files.newDirectoryStream(
        		appdata, "*.wzk")) {
	            
	            for (Path keychainFile : ds) {
	                Path realPath = load.test(keychainFile);
	                if (realPath == null) {
	                    // something is wrong with this one, try the next
	                    continue;
	                }
	
	                load.ask_load(realPath, "Opened keychain '%s' in file %s from application directory.");
	            }
        	}
        	
	        catch (IOException ioe) {
	        	LOGGER.warn("Error while scanning application directory for " + 
	        		"*.wzk files.", ioe);
	        }
        }

        // Rebuilds the Manage Keychain menu from whatever keychains ended up open.
        wizard.updateManageKeychainMenu();
    }

    /**
     * Gets the progress panel used when showing transformations or other tasks.
     * Also used in callbacks from the transformation engine.
     * 
     * @return the progress panel for this instance
     */
    protected ProgressPanel initProgressPanel() {
        // The panel and its two runtime listeners are created once; keeping the listener
        // registration inside this branch stops repeated calls from adding duplicates.
        if (progressPanel == null) {
            progressPanel = ProgressPanel.getProgressPanel();
            progressPanel.setVisible(false);

            // register for important events
            addRuntimeListener("progress.note", new PropertyChangeListener() {
                @Override
                public void propertyChange(final PropertyChangeEvent pce) {
                    // Notes are wrapped in html tags so they can carry markup, such as the red
                    // file name sent during erasing.
                    String msg = String.format("<html>%s</html>", pce.getNewValue().toString());
                    progressPanel.setProgressNote(msg);
                }
            });

            addRuntimeListener("progress.percent_complete", new PropertyChangeListener() {
                @Override
                public void propertyChange(final PropertyChangeEvent pce) {
                    // The value is a Double; the MIME wrap path sends a fraction, so task progress
                    // 45 arrives here as 0.45.
                    double percentComplete = (Double) pce.getNewValue();
                    progressPanel.setPercentComplete(percentComplete);
                }
            });
        }

        // Every call resets the note, the percentage and the cancel listeners, so each operation
        // starts from a blank panel; bindProgressPanelCanceller then adds the listener for the new
        // task.
        progressPanel.setProgressNote(" ");
        progressPanel.setPercentComplete(0.);
        progressPanel.resetCancelListeners();
        return progressPanel;
    }

    /**
     * Ensure that the progress panel cancel button can cancel the given task.
     *
     * @param task the item to be cancelled -- this can be the local field
     * {@link #transformTask}, as well
     */
    protected void bindProgressPanelCanceller(final SwingWorker<?, ?> task) {
    	
        // A click on an already-cancelled task does nothing. Otherwise the cancel message is shown
        // and cancel(true) runs on the separate "EW_Cancelling" thread, so the click handler
        // returns at once; cancel(true) may interrupt the worker, and the task's DONE state then
        // triggers its completion handler.
        progressPanel.addCancelListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                
            	if (task.isCancelled())
                    return;
                
                new Thread("EW_Cancelling") {
                    @Override
                    public void run() {
                        progressPanel.setVisible(true);
                        progressPanel.setMessage("Cancelling...");
                        setRuntimeValue("progress.note", "Please wait...");
                        progressPanel.repaint();

                        task.cancel(true);
                    }
                }.start();
            }
        });
    }

    /**
     * Builds and returns a FileFilter which checks a file for the specified extensions.
     * FileFilters are cached, so the same object may be returned again.
     * 
     * @param exts array of extensions to match
     * @return a FileFilter object which checks for those extensions
     */
    protected FileFilter getFileFilter(String[] exts) {
        // Created on first use by either overload.
        if (fileFilters == null) {
            fileFilters = new HashMap<>();
        }

        // normalize the strings, and sort the result
        for (int x = 0; x < exts.length; x++) {
            // Normalizes and then sorts the caller's array in place, so the same extensions in any
            // order produce one key and share one cached filter. Example: two extensions given as
            // ["b", "a"] become the key "a,b".
            exts[x] = FileUtils.normalizeExtension(exts[x]);
        }

        Arrays.sort(exts);

        // key type array of strings won't work with Map
        // so it needs to be made into a String...
        String key = StringUtils.join(exts, ",");

        if (fileFilters.containsKey(key)) {
            return fileFilters.get(key);
        }
        else {
            // construct filter for this extension
            final String[] extensions = exts;
            FileFilter filter = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                	// Accepts a file when it has any of the extensions.
                	for (String ext : extensions) {
                        if (FileUtils.hasExtension(pathname, ext)) {
                            // found a match
                            return true;
                        }
                    }
                    return false;
                }
            };
            fileFilters.put(key, filter);
            return filter;
        }
    }

    /**
     * Builds and returns a FileFilter which checks a file for the specified extension.
     * FileFilters are cached, so the same object may be returned again.
     * 
     * @param extArg the extension
     * @return a FileFilter object
     */
    protected FileFilter getFileFilter(String extArg) {
        if (fileFilters == null) {
            fileFilters = new HashMap<>();
        }

        // The normalized extension is itself the cache key.
        String ext = FileUtils.normalizeExtension(extArg);

        if (fileFilters.containsKey(ext)) {
            return fileFilters.get(ext);
        }
        else {
            // construct filter for this extension
            final String extension = ext;
            FileFilter filter = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (FileUtils.hasExtension(pathname, extension)) {
                        return true;
                    }
                    return false;
                }
            };
            fileFilters.put(ext, filter);
            return filter;
        }
    }

    /**
     * Displays file information for the currently selected files.
     */
    protected void showFileInfo() {
        // Nothing happens with an empty selection; otherwise each selected file gets its own
        // information dialog, cascaded from the main frame's position.
        List<EWFile> selectedFiles = fileList.getSelectedValuesList();
        if (selectedFiles.size() == 0) {
            return;
        }
        try {
            GuiMode.doFileHashes(null, selectedFiles, mainFrame);
        }
        catch (Exception e) {
            // A read failure shows a short error and logs the details.
            showMessageDialog("The selected file could not be read",
                    "Error", JOptionPane.ERROR_MESSAGE);
            EncryptionWizard.logFailure("getting file info", e);
        }
    }

    /**
     * Displays the help dialog.
     *
     * @param visible is this dialog visible?  controls the way the dialog will
     * be raised
     */
    protected void showHelpDialog(Boolean... visible) {
        // Called with no argument, the dialog is shown; showHelpDialog(false) builds and caches it
        // without showing it.
        HelpDialog dia = null;
        boolean visibilityFlag = true;

        if (visible != null && visible.length > 0) {
            visibilityFlag = visible[0];
        }

        String ident = "dialogs.help";

        // The dialog is built once and cached under "dialogs.help"; if loading the help page
        // fails, nothing is cached, so the next call tries again.
        if (!ComponentManager.getManager().containsKey(ident)) {
            try {
                LOGGER.trace("creating help dialog");
                dia = new HelpDialog(mainFrame, SysUtils.getEWResource("help/index.html"));
                ComponentManager.getManager().put(ident, dia);
            }
            catch (IOException ioe) {
                LOGGER.warn("Error loading help", ioe);
                return;
            }
        }
        else {
            dia = (HelpDialog) ComponentManager.getManager().get(ident);
        }

        dia.setVisible(visibilityFlag);
    }

    /**
     * Displays the log dialog box.
     */
    protected void showLogDialog() {
        String ident = "dialogs.log";
        // A missing entry comes back null, so the dialog is built once and cached under
        // "dialogs.log".
        LogDialog dia = (LogDialog) ComponentManager.getManager().get(ident);

        if (dia == null) {
            dia = new LogDialog(mainFrame);
            ComponentManager.getManager().put(ident, dia);
        }

        // The size is reset to 700x300 each time, undoing any resize from an earlier showing.
        dia.setSize(700, 300);
        dia.setVisible(true);
    }

    /**
     * Shows the main "about" dialog in a new modal dialog window.
     */
    protected void showAboutDialog() {
        final String id = "dialogs.about";

        // The label is built once and cached under "dialogs.about"; if the template cannot be
        // loaded an error is shown and nothing is cached.
        DecoratedLabel aboutdia = (DecoratedLabel) ComponentManager.getManager().get(id);
        if (aboutdia == null) {
            String template;
            try {
                template = SysUtils.loadTextResource("about_tmpl.html");
            }
            catch (Exception ex) {
                InformInquire.informError("Loading error",
                        "Couldn't load the 'About' page!  This is a serious bug.  Please report this:  %s",
                        ex.getMessage());
                return;
            }

            // escrow key info
            EscrowKeyManager ekm = EscrowKeyManager.getManager();
            String escrow = "";
            if (ekm.containsKeys()) {

                final String num, keys, issuers, fingerprints;
                // Wording follows the key count: one key gives "one", "key", "Issuer" and
                // "fingerprint"; three give "3", "keys", "Issuers" and "fingerprints".
                if (ekm.size() == 1) {
                    // singular
                    num = "one";
                    keys = "key";
                    issuers = "Issuer";
                    fingerprints = "fingerprint";
                }
                else {
                    // more
                    num = Integer.toString(ekm.size());
                    keys = "keys";
                    issuers = "Issuers";
                    fingerprints = "fingerprints";
                }

                StringBuilder sb = new StringBuilder(200);
                sb.append("This version of Encryption Wizard automatically includes ")
                  .append(num).append("<br>escrow ")
                  .append(keys).append(" with the following ")
                  .append(issuers).append(" and SHA-1 ").append(fingerprints)
                  .append("<br>in all encrypting/archiving operations:<ul>");
                
                for (String ident : ekm.getDisplayIdents()) {
                    sb.append("<li><tt>").append(ident).append("</tt></li>");
                }
                
                sb.append("</ul>For more information about these keys, or ")
                  .append("assistance with escrow<br>retrieval, contact ");
                
                // A contact containing '@' is set in a typewriter font.
                String contact = BuildConfig.contact;
                
                if (contact.indexOf('@') != -1) {
                    contact = "<tt>" + contact + "</tt>";
                }
                
                sb.append(contact);
                escrow = sb.toString();
            }

            final String version = Constants.VERSION;

            final String warning = "";
            final String contactStub = "support@support.example";
            String contact = contactStub;
            if (BuildConfig.contact != null) {
                // The format chosen depends on whether the contact contains '@'; both forms end
                // with the fallback contact in angle brackets.
                String fmt = BuildConfig.contact.indexOf('@') != -1 ? "&lt;%s&gt;</tt> or " +
                		"<tt>&lt;%s&gt;" : "</tt>%s or <tt>&lt;%s&gt;";
                contact = String.format(fmt, BuildConfig.contact, contactStub);
            }

            // The template takes five arguments in this order: full program name, version,
            // contact, warning text (empty here) and the escrow section (empty without escrow
            // keys).
            String msg = String.format(template, Constants.EWFULL,
            		version, contact, warning, escrow);

            aboutdia = new DecoratedLabel(msg, GuiUtils.loadImageIcon("landelia_bg_small.png"));
            ComponentManager.getManager().put(id, aboutdia);
        }

        showMessageDialog(aboutdia, 
        		"About Encryption Wizard", JOptionPane.PLAIN_MESSAGE);
    }

    /**
     * Launches a wrapping operation on the single file to process.
     */
    protected void doEEWrap() {
        // exit records how the launch ended and wentOK whether the task was started; the finally
        // block reports them, shows the general error unless the task started or the user
        // cancelled, and clears "operation_running".
        Constants.LocalStatus exit = Constants.LocalStatus.UNKNOWN;
        boolean wentOK = false;
        
        try {
	        FilesToProcessBundle ball = getFilesToProcess(false);
	        if (ball == null) {
	            return;
	        }
	
	        // Exactly one file is required, since one wrap produces one text output.
	        if (ball.filesArray.length != 1) {
	            InformInquire.informError("MIME Wrapping Error", "Only one file can be " +
	                    "wrapped at a time.  (Multiple files can be Archived before wrapping.)");
	            exit = Constants.LocalStatus.CANCEL;
	            return;
	        }
	        
	        final EWFile input = ball.filesArray[0];
	
	        // The boolean is true here as in doEncrypt, where the help text says the extension is
	        // added; the proposed path's parent seeds the panel's folder and the path itself is
	        // the default name.
	        final Path prop = input.safeTransform(true, ".b64");
	        
	        FilePanel panel = new FilePanel("Specify filename for encoded output", 
	        	JFileChooser.FILES_ONLY, prop.getParent(), null, true);
	        panel.setFilename(prop.toString());
	        panel.setHelpText("Encoded text output will be written to the above file.");
	        // The panel becomes the glass pane; showPanel blocks until a button is pressed.
	        mainFrame.setGlassPane(panel);
	        
	        if (panel.showPanel() != FilePanel.OK) {
	            exit = Constants.LocalStatus.CANCEL;
	            return;
	        }
	        String filename = panel.getFile();
	        
	        // A null or empty name is treated as a cancel.
	        if (filename == null || filename.isEmpty()) {
	            exit = Constants.LocalStatus.CANCEL;
	            return;
	        }
	        Path outf = Paths.get(filename);
	        
	        // Writing onto the input is refused; Path.equals compares the paths as given, without
	        // resolving them.
	        if (input.getFullPath().equals(outf)) {
	        	InformInquire.informError("Encryption Wizard", 
	        		"Can't output to the same file being wrapped...");
	            exit = Constants.LocalStatus.CANCEL;
	            return;
	        }
	        
	        // Disables the menu bar for the duration of the launch.
	        setRuntimeValue("operation_running", true);
	        // The final true selects encoding; doEEUnwrap builds the same task with false.
	        final EEEncode task = new EEEncode(
	        	input.getFullPath(), 
	        	input.getStoredName(), 
	            outf,
	            true);
	        
	        // SwingWorker delivers these events on the event thread. DONE hands off to
	        // doEEWrapComplete; "progress" is an Integer from 0 to 100 converted to a fraction, so
	        // 50 becomes 0.5 on the progress panel.
	        task.addPropertyChangeListener(new PropertyChangeListener() {
	            public void propertyChange(PropertyChangeEvent ev) {
	                final String pn = ev.getPropertyName();
	                if (pn == null) {
	                    return;
	                }
	
	                if (pn.equals("state")) {
	                    final SwingWorker.StateValue state = (SwingWorker.StateValue) ev.getNewValue();
	                    if (state == SwingWorker.StateValue.DONE) {
	                        GuiMode.this.doEEWrapComplete(
	                        		input.getFullPath(), 
	                        				task, input);
	                        return;
	                    }
	                }
	                else if (pn.equals("progress")) {
	                    double percent = ((Integer) ev.getNewValue()).doubleValue();
	                    double pctdone = percent / 100.0;
	                    setRuntimeValue("progress.percent_complete", pctdone);
	                }
	            }
	        });
	
	        // initProgressPanel runs before setGlassPane so the panel exists and is reset even on
	        // the first operation.
	        mainFrame.setGlassPane(initProgressPanel());
	        progressPanel.setVisible(true);
	        progressPanel.setMessage("Wrapping...");
	        
	        // Cancel binding, the wait cursor and execute follow in this order, so the cancel
	        // button works as soon as the task starts.
	        bindProgressPanelCanceller(task);
	        enableBatchUpdateMode();
	        
	        task.execute();
	        // Once the task has started, "operation_running" is cleared in the finally block;
	        // doEEWrapComplete clears it again when the task ends.
	        wentOK = true;
	        exit = Constants.LocalStatus.OKAY;
        }
        
        catch (Exception ex) {
        	exit = Constants.LocalStatus.ERROR;
        	LOGGER.error("Error during wrapping:  {}", Log.d(ex));
        }
        
        finally {
        	setRuntimeValue("transform.end_status", exit);
        	if (!wentOK && exit != Constants.LocalStatus.CANCEL) {
        		InformInquire.informError("Encryption Wizard", 
        			TRANSFORM_GENERAL_ERROR_TEXT, "wrapping");
        	}
        	setRuntimeValue("operation_running", false);
        }
        
    }

    /**
     * Launches an unwrapping operation on the single file to process.
     */
    protected void doEEUnwrap() {
        // Mirrors doEEWrap step for step: status tracking, one-file check, output prompt, task
        // launch and the same finally reporting.
        Constants.LocalStatus exit = Constants.LocalStatus.UNKNOWN;
        boolean wentOK = false;
        
        try {
	        FilesToProcessBundle ball = getFilesToProcess(false);
	        if (ball == null) {
	            return;
	        }
	
	        // Exactly one file is required, as for wrapping.
	        if (ball.filesArray.length != 1) {
	            InformInquire.informError("MIME Unwrapping Error", "Only one file can be " +
	                    "unwrapped at a time.  (Multiple files can be Expanded after wrapping.)");
	            exit = Constants.LocalStatus.CANCEL;
	            return;
	        }

	        final EWFile input = ball.filesArray[0];
	        
	        // false is used here as in doDecrypt, where the help text says the extension is
	        // removed.
	        final Path prop = input.safeTransform(false, ".b64");
	        
	        FilePanel panel = new FilePanel("Specify filename for decoded " + 
	        	"output", JFileChooser.FILES_ONLY, prop.getParent(), null, true);
	        panel.setFilename(prop.toString());
	        panel.setHelpText("Decoded output will be written to the above file.");
	        mainFrame.setGlassPane(panel);
	        
	        if (panel.showPanel() != FilePanel.OK) {
	            exit = Constants.LocalStatus.CANCEL;
	            return;
	        }
	        String filename = panel.getFile();
	        
	        // A null or empty name is treated as a cancel.
	        if (filename == null || filename.isEmpty()) {
	            exit = Constants.LocalStatus.CANCEL;
	            return;
	        }
	        Path outf = Paths.get(filename);
	        
	        // Writing onto the input is refused, compared with Path.equals as in doEEWrap.
	        if (input.getFullPath().equals(outf)) {
	        	InformInquire.informError("Encryption Wizard", 
	        		"Can't output to the same file being unwrapped...");
	            exit = Constants.LocalStatus.CANCEL;
	            return;
	        }
	        
	        setRuntimeValue("operation_running", true);
	        // The final false selects decoding.
	        final EEEncode task = new EEEncode(
	        	input.getFullPath(), 
	        	input.getStoredName(), 
	            outf,
	            false);
	        
	        // DONE goes to doEEUnwrapComplete; progress values become fractions as in doEEWrap.
	        task.addPropertyChangeListener(new PropertyChangeListener() {
	            public void propertyChange(PropertyChangeEvent ev) {
	                final String pn = ev.getPropertyName();
	                if (pn == null) {
	                    return;
	                }
	
	                if (pn.equals("state")) {
	                    final SwingWorker.StateValue state = (SwingWorker.StateValue) ev.getNewValue();
	                    if (state == SwingWorker.StateValue.DONE) {
	                        GuiMode.this.doEEUnwrapComplete(
	                        		input.getFullPath(), task, input);
	                        return;
	                    }
	                }
	                else if (pn.equals("progress")) {
	                    double percent = ((Integer) ev.getNewValue()).doubleValue();
	                    double pctdone = percent / 100.0;
	                    setRuntimeValue("progress.percent_complete", pctdone);
	                }
	            }
	        });
	
	        // The progress panel is reset and shown before the task starts.
	        mainFrame.setGlassPane(initProgressPanel());
	        progressPanel.setVisible(true);
	        progressPanel.setMessage("Unwrapping...");
	        
	        bindProgressPanelCanceller(task);
	        enableBatchUpdateMode();
	        
	        task.execute();
	        wentOK = true;
	        exit = Constants.LocalStatus.OKAY;
        }
        
        catch (Exception ex) {
        	exit = Constants.LocalStatus.ERROR;
        	LOGGER.error("Error during unwrapping:  {}", Log.d(ex));
        }
        
        finally {
        	setRuntimeValue("transform.end_status", exit);
        	if (!wentOK && exit != Constants.LocalStatus.CANCEL) {
        		InformInquire.informError("Encryption Wizard", 
        			TRANSFORM_GENERAL_ERROR_TEXT, "unwrapping");
        	}
        	setRuntimeValue("operation_running", false);
        }
        
    }

    /**
     * Event handler for a wrapping task completion.
     * Handles any error, cancellation, or success messages.
     * Replaces the original inputFile in the GUI (if successful).
     * 
     * @param inPath 
     *        the input Path
     * 
     * @param task 
     *        the {@link EEEncode} task
     *        
     * @param inputFile the original file
     * 
     */
    protected void doEEWrapComplete(final Path inPath, 
    		final EEEncode task, final EWFile inputFile) {
    	// get() returns the output path; each kind of failure is only logged and leaves
    	// outputActual null, which the report below treats as an error unless the task was
    	// cancelled.
    	try {
	        Path outputActual = null;
	        try {
	            outputActual = task.get();
	        }
	        catch (ExecutionException ce) {
	            EncryptionWizard.logFailure("Uncaught exception post-encode", ce.getCause());
	        }
	        catch (InterruptedException ie) {
	            LOGGER.info("GUI was interrupted while waiting on task result");
	        }
	        catch (CancellationException ce) {
	            LOGGER.info("Task was cancelled");
	        }
	        catch (Exception e) {
	            LOGGER.warn("Error getting task result", e);
	            e.printStackTrace();
	        }
	
	        // The cursor and panel are restored before the result dialog is shown.
	        disableBatchUpdateMode();
	        progressPanel.setVisible(false);
	
	        StringBuilder sb = new StringBuilder(80);
	        sb.append("<html><body style='width:300px'>");
	        boolean failed = false;
	
	        String title = "Success";
	        int type = JOptionPane.INFORMATION_MESSAGE;
	
	        // Cancellation is tested before the null output, because a cancelled task also leaves
	        // outputActual null.
	        if (task.isCancelled()) {
	            sb.append("The wrapping has been cancelled.<br>");
	            type = JOptionPane.WARNING_MESSAGE;
	            title = "Cancelled";
	        }
	        else if (outputActual == null) {
	            sb.append("There was a problem wrapping the file.<br>");
	            type = JOptionPane.ERROR_MESSAGE ;
	            title = "Error";
	            failed = true;
	        }
	        else {
	            // An output under the input's folder is shown relative to it. Example: input in
	            // /data/docs and output /data/docs/a.txt.b64 display as "a.txt.b64"; an output
	            // elsewhere shows its full path.
	            Path base = inPath.getParent();
	
	            // shortened output path relative to the base folder
	            Path tidyOutput = outputActual;
	            if (outputActual.startsWith(base)) {
	                tidyOutput = base.relativize(outputActual);
	            }
	
	            sb.append("File was wrapped successfully.  Output is in <a href=\"\">")
	                    .append(tidyOutput.toString()).append("</a> (click to open a file manager).");
	            
	            // The new entry keeps the input's base path so it appears with the same relative
	            // path style.
	            final EWFile outputFile = new EWFile(outputActual, inputFile.getBasePath());
	            
	            // When replace reports false the input entry is removed and the output is not
	            // added.
	            if (!fileListModel.replace(inputFile, outputFile)) {
	            	fileListModel.remove(inputFile);
	            }
	            
	            fileListModel.sort();
	        }
	
	        if (failed) {
	            // point the user towards the log viewer
	            sb.append("<br>More information may be avilable in <b>Help-&gt;Log</b>.");
	        }
	
	        String msg = sb.toString();
	        JLabel lbl = new JLabel(msg);
	
	        // clicking the message opens the output location
	        final Path foutput = outputActual;
	        // A click anywhere on the message opens the output location, if any, and hides the
	        // dialog.
	        lbl.addMouseListener(new MouseAdapter() {
	            @Override
	            public void mouseClicked(MouseEvent me) {
	                if (foutput != null) desktop.openLocation(foutput);
	                SwingUtilities.getWindowAncestor(lbl).setVisible(false);
	            }       
	        });
	        
	        // The modal dialog blocks until closed; the finally block then clears
	        // "operation_running".
	        showMessageDialog(lbl, title, type);
    	}
    	
    	finally {
    		setRuntimeValue("operation_running", false);
    	}
    }

    /**
     * Event handler for an unwrapping task completion.
     * Handles any error, cancellation, or success messages.
     * Replaces the original inputFile in the GUI (if successful).
     * 
     * @param inPath the input Path
     * 
     * @param task the {@link EEEncode} task
     * 
     * @param inputFile the original file
     * 
     */
    protected void doEEUnwrapComplete(final Path inPath, 
    		final EEEncode task, final EWFile inputFile) {
    	// Same result handling as doEEWrapComplete, for the decoding task.
    	try {
	        Path outputActual = null;
	        try {
	            outputActual = task.get();
	        }
	        catch (ExecutionException ce) {
	            EncryptionWizard.logFailure("Uncaught exception post-decode", ce.getCause());
	        }
	        catch (InterruptedException ie) {
	            LOGGER.info("GUI was interrupted while waiting on task result");
	        }
	        catch (CancellationException ce) {
	            LOGGER.info("Task was cancelled");
	        }
	        catch (Exception e) {
	            LOGGER.warn("Error getting task result", e);
	            e.printStackTrace();
	        }
	
	        disableBatchUpdateMode();
	        progressPanel.setVisible(false);
	
	        StringBuilder sb = new StringBuilder(80);
	        sb.append("<html><body style='width:300px'>");
	        boolean failed = false;
	
	        String title = "Success";
	        int type = JOptionPane.INFORMATION_MESSAGE;
	
	        // Cancellation is tested first for the same reason as in doEEWrapComplete.
	        if (task.isCancelled()) {
	            sb.append("The unwrapping has been cancelled.<br>");
	            type = JOptionPane.WARNING_MESSAGE;
	            title = "Cancelled";
	        }
	        else if (outputActual == null) {
	            sb.append("There was a problem unwrapping the file.<br>");
	            type = JOptionPane.ERROR_MESSAGE ;
	            title = "Error";
	            failed = true;
	        }
	        else {
	            // Outputs under the input's folder are shown relative to it.
	            Path base = inPath.getParent();
	
	            // shortened output path relative to the base folder
	            Path tidyOutput = outputActual;
	            if (outputActual.startsWith(base)) {
	                tidyOutput = base.relativize(outputActual);
	            }
	
	            sb.append("File was unwrapped successfully.  Output is in <a href=\"\">")
	                    .append(tidyOutput.toString()).append("</a> (click to open a file manager).");
	            
	            // The decoded file takes the input's place in the list, keeping its base path.
	            final EWFile outputFile = new EWFile(outputActual, inputFile.getBasePath());
	            
	            if (!fileListModel.replace(inputFile, outputFile)) {
	            	fileListModel.remove(inputFile);
	            }
	            
	            fileListModel.sort();
	        }
	
	        if (failed) {
	            // point the user towards the log viewer
	            sb.append("<br>More information may be avilable in <b>Help-&gt;Log</b>.");
	        }
	
	        String msg = sb.toString();
	        JLabel lbl = new JLabel(msg);
	
	        // clicking the message opens the output location
	        final Path foutput = outputActual;
	        // Clicking the message opens the output location and hides the dialog.
	        lbl.addMouseListener(new MouseAdapter() {
	            @Override
	            public void mouseClicked(MouseEvent me) {
	                if (foutput != null) desktop.openLocation(foutput);
	                SwingUtilities.getWindowAncestor(lbl).setVisible(false);
	            }       
	        });
	        
	        showMessageDialog(lbl, title, type);
    	}
    	
    	finally {
    		setRuntimeValue("operation_running", false);
    	}
    	
    }

    /**
     * A custom replacement for the
     * {@link JOptionPane#showMessageDialog(java.awt.Component, Object, String, int)}
     * method that overrides
     * {@link JOptionPane#getMaxCharactersPerLineCount()}
     * to increase the number of characters per line.
     *
     * @param content passed through to the JOptionPane constructor
     * @param title dialog title
     * @param messageType the message type
     */
    protected void showMessageDialog(Object content, String title, int messageType) {
        // Lines are capped at 66 characters; the dialog is modal and parented to the main frame.
        JOptionPane jop = new JOptionPane(content, messageType) {
            @Override
            public int getMaxCharactersPerLineCount() {
                return 66;
            }
        };
        
        JDialog jd = jop.createDialog(mainFrame, title);
        jd.setVisible(true);
    }

    /**
     * Creates a new ArchivePanel and returns it back,
     * after configuring it with a base path and pre-sets.
     * 
     * @return a new {@link ArchivePanel} object, on demand
     */
    protected ArchivePanel getArchivePanel() {
        // The panel asks for an archive name with the ".wza" extension.
        ArchivePanel ap = new ArchivePanel("Specify a name for your " +
        		"archive", ".wza");

        String desk = null;
        
        try {
            // Any exception leaves desk null, which switches to the home folder below.
            desk = desktop.getDesktopPath();
        }
        
        catch (Exception ignore) { }

        // Without a desktop path, unqualified archive names resolve against user.home, and the
        // help text names that folder.
        if (desk == null) {
            LOGGER.warn("Could not get desktop path, trying user.home directory");
            
            String home = System.getProperty("user.home");
            ap.setBasePath(home);
            
            ap.setHelpText("If you do not specify a full path for your archive, " +
            		"it will be created in your home directory (" + home + ").");
            
        }
        else {
            ap.setBasePath(desk);
            ap.setHelpText("If you do not specify a full path for your archive, " +
                    "it will be created on your desktop.");
        }

        // restore the last compress choice, defaulting to false
        ap.setCompressEnabled((Boolean) getRuntimeValue("output.compress", new Boolean(false)));

        // The compress box shows the last choice: the -c flag at startup, then whatever doArchive
        // stored after each archive.
        return ap;
    }

    /**
     * Sets up the transform task and its listeners for the given
     * {@link WzdTransformer}.
     * 
     * @param transformer the transformer
     * @param opmode the {@link WzdTransformer} mode
     */
    protected void configureTransformer(final WzdTransformer transformer, final Mode opmode) {

        // Each call replaces transformTask; this must happen before transform, which starts and
        // cancels the task through that field.
        transformTask = new TransformationTask(opmode, transformer);
        transformTask.addPropertyChangeListener(new PropertyChangeListener() {
            
        	// Only the "state" property matters here; DONE runs transformComplete with the same
        	// transformer and mode.
        	public void propertyChange(PropertyChangeEvent pce) {
                // we need to do cleanup when this worker completes
                if (!"state".equals(pce.getPropertyName())) {
                    return;
                }
                
                SwingWorker.StateValue sv = (SwingWorker.StateValue) pce.getNewValue();
                if (SwingWorker.StateValue.DONE == sv) {
                    transformComplete(transformer, opmode);
                }
            }
            
        });

        // The handler receives callbacks from the transformer, tied to the main frame and this
        // task.
        transformer.setHandler(new GuiTransformCallbackHandler(mainFrame, transformTask));

        transformer.addPropertyChangeListener("file_processing", new XFPathListener() {
            /**
             * Event that a new file has begun processing.
             * 
             * @param from non-null if processing of the file was restarted
             * @param to the path being processed
             */
            @Override
            public void propchange(final Path from, final Path to) {
                // A non-null from marks a restart, shown as "(restarted)" after the path in the
                // progress note.
                LOGGER.trace("[event] file_processing {} -> {}", String.valueOf(from), to.toString());
                String text = to.toString();
                if (from != null) {
                	text += " (restarted)";
                }

                GuiMode.this.setRuntimeValue("progress.note", text);
            }
        });

        transformer.addPropertyChangeListener("file_processed", new XFListener<Void, String>(Void.class, String.class) {
            @Override
            public void propchange(final Void ignore, final String done) {
                LOGGER.trace("[event] file_processed {}", done.toString());
            }
        });

        transformer.addPropertyChangeListener("file_erasing", new XFPathListener() {
            @Override
            public void propchange(Path from, Path to) {
                // During erasing, the note shows only the file name, in red.
                GuiMode.this.setRuntimeValue(
                		"progress.note", 
                		String.format("<font color=\"red\">%s</font>", 
                		to.getFileName().toString()));
            }
        });
        transformer.addPropertyChangeListener("file_transformed", 
        		new XFListener<EWFile, Path>(EWFile.class, Path.class) {
            @Override
            public void propchange(EWFile from, Path to) {
                LOGGER.trace("[event] file_processed");
                
                // ENCRYPT and DECRYPT swap the source entry for the output; ARCHIVE puts the new
                // archive at the top; EXPAND has no case here, so expanded files are not added to
                // the list.
                switch (opmode) {
                    case DECRYPT:
                    case ENCRYPT:
                        // the 'from' file should be replaced
                        EWFile ew = GuiMode.this.fileListModel.findMatchingFile(to.toString());
                        if (ew == null) {
                            ew = new EWFile(to, from.getBasePath());
                        }
                        // When replace reports false the source entry is only removed.
                        if (!fileListModel.replace(from, ew)) {
                        	fileListModel.remove(from);
                        }
                        GuiMode.this.fileListModel.sort();
                        break;
                    case ARCHIVE:
                        ew = new EWFile(to, null);
                        GuiMode.this.fileListModel.add(0, ew);
                        break;

                }

                GuiMode.this.mainFrame.repaint();
            }
        });
        transformer.addPropertyChangeListener("file_failed", new XFPathListener() {
            @Override
            public void propchange(Path from, Path to) {
                LOGGER.trace("[event] file_failed");
                LOGGER.warn("Failed to transform {}", to.toString());
                // Failed and skipped files are collected here; transform clears both lists before
                // each run and transformComplete uses them to report an incomplete result.
                failedFiles.add(to.toFile());
            }
        });
        transformer.addPropertyChangeListener("file_skipped", new XFPathListener() {
            @Override
            public void propchange(Path from, Path to) {
                LOGGER.trace("[event] file_skipped");
                LOGGER.info("Skipped {}", to.toString());
                skippedFiles.add(to.toFile());
            }
        });
        transformer.addPropertyChangeListener("percent_complete", 
        		new XFListener<Double, Double>(Double.class, Double.class) {
            @Override
            public void propchange(Double from, Double to) {
                // Forwards the transformer's Double as-is to the progress panel.
                GuiMode.this.setRuntimeValue("progress.percent_complete", to);
            }
        });

        // Secure erasure follows the preference at configuration time; prepareDestinations runs
        // last, after all listeners are in place.
        transformer.setSecureErase(prefsMgr.getAsBoolean("delete_files_securely"));
        transformer.prepareDestinations(opmode);
    }

    /**
     * Update state based on files contained in the file list.
     *
     * @param inquirer where the update data came from, for
     * help in debugging
     */
    protected void updateStateFromFiles(String inquirer) {
        // The inquirer string is only logged, to show which event triggered the update.
        LOGGER.trace("updateStateFromFiles called from '{}'", inquirer);

        try {
	        // An empty list shows the base note and clears every ActiveOn state; the custom
	        // predicates are not run in this case.
	        if (fileListModel.isEmpty()) {
	            fileListBox.setNoteVisible(true);
	            for (ActiveOn on : ActiveOn.values()) {
	                actions.setNeedsState(on, false);
	            }
	            return;
	        }
	
	        // counts to build up the file list state
	
	        int fcount = fileListModel.size();
	        // Example: 4 files, 2 encrypted, with indices 0 and 3 selected and only index 3
	        // encrypted give counts 4, 2, 2 and 1; Decrypt's predicate then fails because 2
	        // selected differ from 1 selected-encrypted.
	        int ecount = 0;
	        for (EWFile pe : fileListModel) {
	            if (pe.isEncrypted()) {
	                ++ecount;
	            }
	        }
	
	        int scount = 0;
	        int secount = 0;
	
	        int[] selectedIndices = fileList.getSelectedIndices();
	        scount = selectedIndices.length;
	
	        for (int idx : selectedIndices) {
	            final EWFile pe = fileListModel.get(idx);
	            if (pe.isEncrypted()) {
	                ++secount;
	            }
	        }
	
	        // done with the file list state vars
	
	        // set the flag for the main box
	        fileListBox.setNoteVisible(false);
	
	        // Here the list is non-empty, so FILES is always true; the other states follow the
	        // counts.
	        actions.setNeedsState(ActiveOn.FILES, true);
	        actions.setNeedsState(ActiveOn.SELECTED, scount > 0);
	        actions.setNeedsState(ActiveOn.ENCRYPTED, ecount > 0);
	        actions.setNeedsState(ActiveOn.ENCRYPTED_SELECTED, secount > 0);
	
	        actions.runNeedsCustom(fcount, ecount, scount, secount);
        }
        
        finally {
        	// The repaint in finally runs on both the empty and non-empty paths.
        	mainFrame.repaint();  
        }
        
    }

    /**
     * Helper method for selecting encrypted or unencrypted files.
     *
     * @param findEncrypted look for encrypted files?
     */
    protected void doSelect(boolean findEncrypted) {
        // Indices are gathered first because the JList takes them as one int array.
        ArrayList<Integer> lsel = new ArrayList<>();
        for (int ix = 0; ix < fileListModel.size(); ++ix) {
            EWFile pe = fileListModel.get(ix);
            if (pe.isEncrypted() == findEncrypted) {
                lsel.add(ix);
            }
        }

        int[] sel = new int[lsel.size()];
        for (int i = 0; i < lsel.size(); ++i) {
            sel[i] = lsel.get(i);
        }

        // The adjusting flag makes the selection listeners skip the intermediate event; clearing
        // it fires one final event. An empty array clears the selection.
        try {
            fileList.setValueIsAdjusting(true);
            fileList.setSelectedIndices(sel);
        }
        finally {
            fileList.setValueIsAdjusting(false);
        }
    }

    /**
     * Actually executes the "select encrypted" command.
     */
    public void doSelectEncrypted() {
        doSelect(true);
    }

    /**
     * Actually executes the "select unencrypted" command.
     */
    public void doSelectUnencrypted() {
        doSelect(false);
    }

    /**
     * Pulls up the file picker dialog to allow the user to choose
     * files to include in the list, then starts a background task
     * to add them.
     *
     */
    protected void doAddFile() {
        // The chooser starts in the working directory and accepts several files and folders at
        // once.
        JFileChooser jfc = new JFileChooser(new File("."));
        jfc.setMultiSelectionEnabled(true);
        jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

        int res = JFileChooser.CANCEL_OPTION;
        try {
            // A failure while showing the chooser only logs and ends the action.
            res = jfc.showOpenDialog(mainFrame);
        }
        catch (Exception ex) {
            LOGGER.warn("Error adding file(s)", ex);
            return;
        }

        if (JFileChooser.APPROVE_OPTION == res) {
            LOGGER.debug("User picked files");

            // Multi-selection is always enabled on this chooser, so the array form is used.
            if (jfc.isMultiSelectionEnabled()) {
                addFileTask = new AddFileTask(jfc.getSelectedFiles(), fileListModel);
            }
            else {
                addFileTask = new AddFileTask(jfc.getSelectedFile(), fileListModel);
            }

            // Other properties such as "progress" carry non-state values, which the instanceof
            // test filters out; DONE runs addFileComplete.
            addFileTask.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent pce) {
                    if (!(pce.getNewValue() instanceof SwingWorker.StateValue)) {
                        return;
                    }

                    SwingWorker.StateValue sv = (SwingWorker.StateValue) pce.getNewValue();
                    if (SwingWorker.StateValue.DONE == sv) {
                        GuiMode.this.addFileComplete();
                    }
                }
            });
            addFileTask.addPropertyChangeListener("file_loading", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent pce) {
                    // Each file being loaded is named in the progress note.
                    GuiMode.this.setRuntimeValue("progress.note", "Loading " + pce.getNewValue());
                }
            });
            addFileTask.addPropertyChangeListener("percent_complete", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent pce) {
                    double val = (Double) pce.getNewValue();
                    GuiMode.this.setRuntimeValue("progress.percent_complete", val);
                }
            });

            // initProgressPanel is only called when no panel exists yet.
            if (progressPanel == null) {
                // will lazy load it if we don't already have it
                initProgressPanel();
            }

            mainFrame.setGlassPane(progressPanel);
            progressPanel.setVisible(true);
            progressPanel.setMessage("Loading files...");

            progressPanel.addCancelListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    // Cancels the task currently held in the field.
                    addFileTask.cancel(true);
                }
            });

            // The wait cursor is set before the task starts and restored in addFileComplete.
            enableBatchUpdateMode();
            addFileTask.execute();
        }
    }

    /**
     * Performs GUI work associated with a completed add file task.
     */
    private void addFileComplete() {
        // The model listener skipped updates while the panel was showing, so the final
        // updateStateFromFiles catches up after sorting.
        disableBatchUpdateMode();
        progressPanel.setVisible(false);
        fileList.clearSelection();
        fileListModel.sort();
        updateStateFromFiles("addFileComplete");
    }

    /**
     * Removes files from list whose host paths no longer exist.
     * (The list is sorted as well.)
     */
    protected void doRefreshList() {
        // remove items from list which no longer exist
        ArrayList<EWFile> removeList = new ArrayList<>();
        // Entries are collected first and removed afterwards, because removing inside the loop
        // would shift the indices still to be visited.
        for (int fl = 0; fl < fileListModel.getSize(); fl++) {
            EWFile pe = fileListModel.get(fl);
            File chk = pe.getFile();
            if (!chk.exists()) {
                removeList.add(pe);
            }
        }

        for (EWFile ewf : removeList) {
            fileListModel.remove(ewf);
        }

        // Sorting also runs when nothing was removed.
        fileListModel.sort();
    }

    /**
     * App wide update of the menu item when
     * Keychains are created/destroyed.
     */
    public void updateManageKeychainMenu() {
        // The menu is cleared and rebuilt from the current names, each item using the shared
        // keychainManageActionListener.
        if (KeychainManager.getKeychainManager().getNumOpenKeychains() > 0) {
            manageKeychain.setEnabled(true);
            // wipe clean so we can repopulate it
            manageKeychain.removeAll();

            // rebuild menu, since it's easiest this way
            for (String name : KeychainManager.getKeychainManager().getKeychainNames()) {
                JMenuItem newMI = new JMenuItem(name);
                newMI.addActionListener(keychainManageActionListener);
                manageKeychain.add(newMI);
            }
        }
        else {
            manageKeychain.setEnabled(false);
        }
    }

    /**
     * Listener for managing the file list's name style renderer status.
     *
     * @param name the name style which will be selected
     */
    protected void updateFileListNameStyle(String name) {
        // A null name is caught and logged; a name that is not a NameStyle constant throws
        // IllegalArgumentException, which is not caught here.
        NameStyle ns = null;
        try {
            ns = NameStyle.valueOf(name);
        }
        catch (NullPointerException npe) {
            LOGGER.warn("Error during name style update", npe);
            return;
        }

        fileListRenderer.setNameStyle(ns);

        // also, indicate to sorter that it needs to change
        Comparator<EWFile> secondaryComparator = null;
        // NAME sorts by file name; RELATIVE_PATH and any other style sort by path.
        switch (ns) {
            case NAME:
                secondaryComparator = FileUtils.getEWNameComparator();
                break;
            case RELATIVE_PATH:
                secondaryComparator = FileUtils.getEWPathComparator();
                break;
            default:
                secondaryComparator = FileUtils.getEWPathComparator();
                break;
        }

        // The secondary comparator orders files within the primary grouping; sort applies it at
        // once.
        fileListModel.setSecondaryComparator(secondaryComparator);
        fileListModel.sort();
    }

    /**
     * Execute a smart operation.
     */
    protected void doSmartOperation() {
        // Chooses a wizard from the file extensions. Examples: [x.wza] expands; [a.wzd, b.wzd]
        // decrypts; [a.txt, b.doc] encrypts; [a.wza, b.wza] and [a.txt, b.wzd] do nothing and only
        // log.
        int fileCount = fileListModel.size();
        if (fileCount == 0) {
            LOGGER.info("No input files; nothing for smart-op to do");
            return;
        }

        // With one file, ".wza" is tested before ".wzd", so an archive always goes to Expand.
        if (fileListModel.size() == 1) {
            // a single .wza goes to the Expand wizard,
            // a .wzd to the Decrypt wizard,
            // anything else to the Encrypt wizard
            if (fileListModel.containsExtension(".wza")) {
                doExpand();
            }
            else if (fileListModel.containsExtension(".wzd")) {
                doDecrypt();
            }
            else {
                doEncrypt();
            }
        }
        else if (fileListModel.getNumberOfExtensions() == 1) {
            // 1) if all extensions are .wza, can't do anything.
            if (fileListModel.containsExtension(".wza")) {
                LOGGER.info("Multiple archives; don't know what to do");
                return;
            }
            // 2) if all extensions are .wzd, assume decrypt
            else if (fileListModel.containsExtension(".wzd")) {
                doDecrypt();
            }
            else {
                // 3) any other type of files, assume encrypt
                doEncrypt();
            }
        }
        else {
            // if there are 2 or more extensions, assume it's encrypt
            // unless one of the above extensions exists
            if (fileListModel.containsExtension(".wza") ||
                    fileListModel.containsExtension(".wzd")) {
                LOGGER.info("Multiple extensions with encrypted files; don't know what to do");
                return;
            }
            doEncrypt();
        }
    }

    /**
     * Run the encryption transform.
     */
    protected void doEncrypt() {
        // Same status pattern as the wrap methods; "transform.end_status" is OKAY only once the
        // transform has been launched, which startGUIaux uses in smart mode.
        Constants.LocalStatus exit = Constants.LocalStatus.UNKNOWN;
        boolean wentOK = false;
        
        try {
	        FilesToProcessBundle ball = getFilesToProcess(false);
	        if (ball == null) {
	            return;
	        }
	
	        String output = null;
	
	        // The output is asked for when the preference says so or when any file is temporary;
	        // otherwise output stays null and is handed to the transformer as is.
	        if (prefsMgr.getAsBoolean("files_ask_save") ||
	                ball.temporaryFilesPresent) {
	
	            FilePanel filePanel = null;
	            
	            // Several files get a folder-only chooser based on the desktop (temporary files)
	            // or the files' common base path; one file gets a file-or-folder chooser with a
	            // proposed ".wzd" name.
	            if (ball.filesArray.length > 1) {
	                String base = ball.temporaryFilesPresent ? 
	                	desktop.getDesktopPath() : FileUtils.getBasePath(ball.filesList);
	
	                filePanel = new FilePanel("Specify output directory for " +
	                        "encrypted files", JFileChooser.DIRECTORIES_ONLY, base, null);
	                
	                filePanel.setFilename(base);
	                filePanel.setHelpText("Encrypted files will be written to " +
	                        "the specified directory.  Each file will have the " +
	                        "<b>'.wzd'</b> " +
	                        "extension added.");
	            }
	            else {
	                final Path prop = ball.filesArray[0].safeTransform(true, 
	                	".wzd");
	                filePanel = new FilePanel("Specify filename or directory for " +
	                        "encrypted file", JFileChooser.FILES_AND_DIRECTORIES, 
	                        prop.getParent(), ".wzd");
	                
	                filePanel.setFilename(prop.toString());
	                filePanel.setHelpText("Choosing a filename will write the encrypted " +
	                        "data to that file.  Choosing a directory will write the " + 
	                		"encrypted data there, under the same filename " +
	                        "with the <b>'.wzd'</b> extension added.");
	            }
	
	            mainFrame.setGlassPane(filePanel);
	            // Any panel result other than OK counts as a cancel.
	            if (filePanel.showPanel() != FilePanel.OK) {
	                exit = Constants.LocalStatus.CANCEL;
	                return;
	            }
	
	            output = filePanel.getFile();
	        }
	
	        Boolean deleteInput = null;
	        DeleteInputOption delRule = null;
	
	        // A "delete-files" runtime value overrides the preference and leaves delRule null;
	        // otherwise the stored rule is given to the wizard.
	        if (getRuntimeValue("delete-files") != null) {
	            deleteInput = (Boolean) getRuntimeValue("delete-files");
	        }
	        else {
	            delRule = DeleteInputOption.valueOf(prefsMgr.get("delete_files"));
	        }
	        
	        EncryptConfigWizard ecw = new EncryptConfigWizard(mainFrame, delRule);
	        boolean showMeta = prefsMgr.getAsBoolean("show_metadata");
	        // The wizard collects metadata, passphrases and public keys; a false result means the
	        // user backed out.
	        if (!ecw.getDataEncryptSettings(showMeta)) {
	            exit = Constants.LocalStatus.CANCEL;
	            return;
	        }
	
	        setRuntimeValue("operation_running", true);
	
	        Params params = new Params();
	        // A runtime override wins; otherwise the wizard's answer decides whether inputs are
	        // deleted.
	        params.deleteInput = (deleteInput != null ? deleteInput : ecw.getDeleteFiles());
	        params.secureErase = prefsMgr.getAsBoolean("delete_files_securely");
	        params.overwriteOutput = Constants.UserChoice.NO;  // GUI: don't ask
	        // The key size comes from the "aes" preference, which startGUIaux forces to 128
	        // without unlimited keys.
	        params.keySize = prefsMgr.getAsInteger("aes");
	
	        WzdTransformer tx = WzdTransformer.getEncrypting(
	                ball.filesArray,
	                output,
	                ecw.getMeta(),
	                ecw.getPasswords().toArray(new char[0][]),
	                ecw.getPubKeys().toArray(new PublicKey[0]),
	                params);
	
	        // configureTransformer must run first, since transform starts the task it creates.
	        configureTransformer(tx, WzdTransformer.Mode.ENCRYPT);
	
	        transform(tx, WzdTransformer.Mode.ENCRYPT);
	        // Once the transform has been launched, "operation_running" is cleared in finally;
	        // transformComplete clears it again when the task ends.
	        wentOK = true;
	        exit = Constants.LocalStatus.OKAY;
        }
        
        catch (Exception ex) {
        	exit = Constants.LocalStatus.ERROR;
        	LOGGER.error("Error during encryption:  {}", Log.d(ex));
        }
        
        finally {
        	setRuntimeValue("transform.end_status", exit);
        	if (!wentOK && exit != Constants.LocalStatus.CANCEL) {
        		InformInquire.informError("Encryption Wizard", 
        			TRANSFORM_GENERAL_ERROR_TEXT, "encryption");
        	}
        	setRuntimeValue("operation_running", false);
        }
        
        
    }

    /**
     * Run decryptor
     */
    protected void doDecrypt() {
        // Same pattern as doEncrypt, but only encrypted files are gathered.
        Constants.LocalStatus exit = Constants.LocalStatus.UNKNOWN;
        boolean wentOK = false;
        
        try {
	        FilesToProcessBundle ball = getFilesToProcess(true);
	        if (ball == null) {
	            return;
	        }
	
	        // At the first ".wza" file the user is asked once: 3 continues, 4 switches to doExpand
	        // and records a cancel, anything else cancels; the break after the switch stops the
	        // loop so no further archives are asked about.
	        for (EWFile wf : ball.filesArray) {
	            if (FileUtils.hasExtension(wf.getStoredName(), ".wza")) {
	                int bval = InformInquire.inquireSimple("Normally, a <b>.wza" +
	                        "</b> file is an archive which should be expanded separately.  Did you mean to " +
	                        "click the Expand button?",
	                        2, "Cancel",
	                        3, "No, continue per-file Decrypt",
	                        4, "Yes, do an Expand instead");
	               
	                switch(bval) {
	                    case 3:
	                        break;
	                    case 4:
	                        doExpand();
	                        exit = Constants.LocalStatus.CANCEL;
	                        return;
	                    default:
	                        exit = Constants.LocalStatus.CANCEL;
	                        return;
	                }
	                break;
	            }
	        }
	
	        String output = null;
	        // As in doEncrypt, several files get a folder chooser and one file gets a proposed
	        // name with ".wzd" removed.
	        if (prefsMgr.getAsBoolean("files_ask_save") || ball.temporaryFilesPresent) {
	            FilePanel filePanel = null;
	
	            if (ball.filesArray.length > 1) {
	                String base = ball.temporaryFilesPresent ? 
	                	desktop.getDesktopPath() : FileUtils.getBasePath(ball.filesList);
	
	                filePanel = new FilePanel("Specify output directory for " +
	                        "decrypted files", JFileChooser.DIRECTORIES_ONLY, base, null);
	
	                filePanel.setFilename(base);
	                filePanel.setHelpText("Decrypted files will be written to " +
	                        "the specified directory.  Each file will have the " +
	                        "<b>'.wzd'</b> extension removed.");
	            }
	            else {
	                final Path prop = ball.filesArray[0].safeTransform(false, ".wzd");
	                filePanel = new FilePanel("Specify filename or directory for " +
	                        "decrypted file", JFileChooser.FILES_AND_DIRECTORIES, prop.getParent(), null);
	                
	                filePanel.setFilename(prop.toString());
	                filePanel.setHelpText("Choosing a filename will write the decrypted " +
	                        "data to that file.  Choosing a directory will write the decrypted " + 
	                		"data there, under the same filename with the <b>'" +
	                        ".wzd'</b> extension removed.");
	            }
	
	            mainFrame.setGlassPane(filePanel);
	            // Any panel result other than OK counts as a cancel.
	            if (filePanel.showPanel() != FilePanel.OK) {
	                exit = Constants.LocalStatus.CANCEL;
	                return;
	            }
	
	            output = filePanel.getFile();
	        }
	
	        Boolean deleteInput = null;
	        DeleteInputOption delRule = null;
	        
	        // The "delete-files" runtime override works as in doEncrypt.
	        if (getRuntimeValue("delete-files") != null) {
	            deleteInput = (Boolean) getRuntimeValue("delete-files");
	        }
	        else {
	            delRule = DeleteInputOption.valueOf(prefsMgr.get("delete_files"));
	        }
	        
	        DecryptConfigWizard dcw = new DecryptConfigWizard(mainFrame, delRule);
	        // Whether any file carries passphrase entries is passed to the wizard.
	        if (!dcw.getDataDecryptSettings(ball.passphrasesPresent)) {
	            exit = Constants.LocalStatus.CANCEL;
	            return;
	        }
	
	        KeyPair kp = null;
	        // smart card key pair takes precedence over a file key pair
	        if (dcw.getCacKeyPair() != null) {
	            kp = dcw.getCacKeyPair();
	        }
	        else if (dcw.getFileKeyPair() != null) {
	            kp = dcw.getFileKeyPair();
	        }
	
	        setRuntimeValue("operation_running", true);

	        Params params = new Params();
	        params.deleteInput = (deleteInput != null ? deleteInput : dcw.getDeleteFiles());
	        params.secureErase = prefsMgr.getAsBoolean("delete_files_securely");
	        params.overwriteOutput = Constants.UserChoice.NO;  // GUI: don't ask
	        // The E17 decision is read from the command-line flags.
	        params.ignoreE17 = CommandLineMode.getHMACE17Decision(cliFlags);
	
	        // One passphrase and at most one key pair are given; a null pair means none was
	        // chosen.
	        WzdTransformer tx = WzdTransformer.getDecryptExpanding(
	                ball.filesArray,
	                output,
	                new char[][] { dcw.getPassword() },
	                kp,
	                params);
	        // The provider is set after configureTransformer and before transform, and only for a
	        // smart-card key pair.
	        configureTransformer(tx, WzdTransformer.Mode.DECRYPT);
	
	        // tell transformer which provider to use, if applicable
	        if (dcw.getCacKeyPair() != null) {
	            tx.setPkiProvider(dcw.getProvider().getProvider().getName());
	        }
	
	        transform(tx, WzdTransformer.Mode.DECRYPT);
	        wentOK = true;
	        exit = Constants.LocalStatus.OKAY;
        }
        
        catch (Exception ex) {
        	exit = Constants.LocalStatus.ERROR;
        	LOGGER.error("Error during decryption:  {}", Log.d(ex));
        }
        
        finally {
        	setRuntimeValue("transform.end_status", exit);
        	if (!wentOK && exit != Constants.LocalStatus.CANCEL) {
        		InformInquire.informError("Encryption Wizard", 
        			TRANSFORM_GENERAL_ERROR_TEXT, "decryption");
        	}
        	setRuntimeValue("operation_running", false);
        }
        
    }

    /**
     * Create a new archive.
     */
    protected void doArchive() {
        // Archives all gathered files, encrypted or not, into one output.
        Constants.LocalStatus exit = Constants.LocalStatus.UNKNOWN;
        boolean wentOK = false;
        
        try {
	        FilesToProcessBundle ball = getFilesToProcess(false);
	        if (ball == null) {
	            return;
	        }
	
	        ArchivePanel ap = getArchivePanel();
	        mainFrame.setGlassPane(ap);
	
	        // Any panel result other than OK counts as a cancel.
	        if (ap.showPanel() != FilePanel.OK) {
	            exit = Constants.LocalStatus.CANCEL;
	            return;
	        }
	
	        // The compress choice is stored for the next getArchivePanel call.
	        setRuntimeValue("output.compress", new Boolean(ap.isCompressSelected()));
	        String outf = ap.getFile();
	        LOGGER.info("Creating archive at " + outf);
	
	        // A null delete rule is passed, and no deleteInput is set in the params below.
	        EncryptConfigWizard ecw = new EncryptConfigWizard(mainFrame, null);
	        boolean showMeta = prefsMgr.getAsBoolean("show_metadata");
	        if (!ecw.getDataEncryptSettings(showMeta)) {
	            exit = Constants.LocalStatus.CANCEL;
	            return;
	        }
	
	        setRuntimeValue("operation_running", true);
	        Params params = new Params();
	        // Compression follows the panel; the key size follows the "aes" preference as for
	        // encryption.
	        params.compress = ap.isCompressSelected();
	        params.overwriteOutput = Constants.UserChoice.NO;  // GUI: don't ask
	        params.keySize = prefsMgr.getAsInteger("aes");
	        
	        WzdTransformer tx = WzdTransformer.getArchiving(
	                ball.filesArray,
	                outf,
	                ecw.getMeta(),
	                ecw.getPasswords().toArray(new char[0][]),
	                ecw.getPubKeys().toArray(new PublicKey[0]),
	                params);
	        // Uses the ARCHIVE mode, so the new archive is added at the top of the list when
	        // transformed.
	        configureTransformer(tx, WzdTransformer.Mode.ARCHIVE);
	
	        transform(tx, WzdTransformer.Mode.ARCHIVE);
	        wentOK = true;
	        exit = Constants.LocalStatus.OKAY;
        }
        
        catch (Exception ex) {
        	exit = Constants.LocalStatus.ERROR;
        	LOGGER.error("Error during archiving:  {}", Log.d(ex));
        }
        
        finally {
        	setRuntimeValue("transform.end_status", exit);
        	if (!wentOK && exit != Constants.LocalStatus.CANCEL) {
        		InformInquire.informError("Encryption Wizard", 
        			TRANSFORM_GENERAL_ERROR_TEXT, "archiving");
        	}
        	setRuntimeValue("operation_running", false);
        }
        
    }

    /**
     * Decrypt and expand an archive.
     */
    protected void doExpand() {
        // Expands one archive; with several files only one is used.
        Constants.LocalStatus exit = Constants.LocalStatus.UNKNOWN;
        boolean wentOK = false;
        
        try {
	        FilesToProcessBundle ball = getFilesToProcess(true);
	        if (ball == null) {
	            return;
	        }
	
	        EWFile[] exfiles = null;
	        
	        // with several files, use the first archive among them
	        if (ball.filesArray.length > 1) {
	            // The files are sorted, so "first" means first in sort order among the ".wza"
	            // names.
	            for (EWFile me : ball.filesArray) {
	                if (FileUtils.hasExtension(me.getStoredName(), ".wza")) {
	                    exfiles = new EWFile[] { me };
	                    break;
	                }
	            }
	            
	            // With several files and no ".wza" among them, the user is told and the operation
	            // records a cancel.
	            if (exfiles == null) {
	                // there aren't any archives in this list...
	                InformInquire.inform(InformInquire.MSG_ERROR, InformInquire.FORMAT_HTML, mainFrame,
	                        "Encryption Wizard", "Multiple files are selected, but none of them are '%s'-style " +
	                        "archives.  Please select a single archive to expand.", ".wza");
	                
	                exit = Constants.LocalStatus.CANCEL;
	                return;
	            }
	            
	            else {
	                // pick the first one
	                InformInquire.inform(InformInquire.MSG_ERROR, InformInquire.FORMAT_HTML, mainFrame,
	                        "Archive default", "Multiple files are selected.  Only the first " +
	                        "archive (<b>%s</b>) will be expanded.", exfiles[0].getStoredName());
	            }
	        }
	        else {
	            // A single file is used as is, whatever its extension.
	            exfiles = ball.filesArray;
	        }
	
	
	        // The output folder defaults to the parent of the path safeTransform gives for the
	        // archive with no extension change.
	        final Path parent = exfiles[0].safeTransform(null, null).getParent();
	        
	        FilePanel filePanel = new FilePanel("Specify output directory for expanded " +
	                "archive", JFileChooser.DIRECTORIES_ONLY, parent, null);
	        mainFrame.setGlassPane(filePanel);
	
	        filePanel.setFilename(parent.toString());
	        filePanel.setHelpText("Files will be expanded into the directory named above.");
	
	        // shows the glass pane and blocks until the user
	        // clicks a button
	        if (filePanel.showPanel() != FilePanel.OK) {
	            exit = Constants.LocalStatus.CANCEL;
	            return;
	        }
	
	        // The chosen folder is passed to the transformer as the destination.
	        String output = filePanel.getFile();
	        
	        DecryptConfigWizard dcw = new DecryptConfigWizard(mainFrame, null);
	        // Same key choice as doDecrypt, with no delete rule.
	        if (!dcw.getDataDecryptSettings(ball.passphrasesPresent)) {
	            exit = Constants.LocalStatus.CANCEL;
	            return;
	        }
	
	        KeyPair kp = null;
	        // smart card key pair takes precedence over a file key pair
	        if (dcw.getCacKeyPair() != null) {
	            kp = dcw.getCacKeyPair();
	        }
	        else if (dcw.getFileKeyPair() != null) {
	            kp = dcw.getFileKeyPair();
	        }
	
	        setRuntimeValue("operation_running", true);

	        Params params = new Params();
	        // Expansion never deletes or erases the archive; attribute restoring follows the
	        // "restore_archive_attributes" preference.
	        params.deleteInput = false;
	        params.secureErase = false;
	        params.overwriteOutput = Constants.UserChoice.NO;  // GUI: don't ask
	        params.restoreAttrs = prefsMgr.getAsBoolean("restore_archive_attributes");
	        params.ignoreE17 = CommandLineMode.getHMACE17Decision(cliFlags);
	
	        WzdTransformer tx = WzdTransformer.getDecryptExpanding(
	                exfiles,
	                output,
	                new char[][] { dcw.getPassword() },
	                kp,
	                params);
	        // Uses the EXPAND mode, which adds nothing to the list when files are transformed.
	        configureTransformer(tx, WzdTransformer.Mode.EXPAND);
	
	        // tell transformer which provider to use, if applicable
	        if (dcw.getCacKeyPair() != null) {
	            tx.setPkiProvider(dcw.getProvider().getProvider().getName());
	        }
	        transform(tx, WzdTransformer.Mode.EXPAND);
	        wentOK = true;
	        exit = Constants.LocalStatus.OKAY;
        }
        
        catch (Exception ex) {
        	exit = Constants.LocalStatus.ERROR;
        	LOGGER.error("Error during expansion:  {}", Log.d(ex));
        }
        
        finally {
        	setRuntimeValue("transform.end_status", exit);
        	if (!wentOK && exit != Constants.LocalStatus.CANCEL) {
        		InformInquire.informError("Encryption Wizard", 
        			TRANSFORM_GENERAL_ERROR_TEXT, "expansion");
        	}
        	setRuntimeValue("operation_running", false);
        }
        
    }

    /**
     * Exports a smart card certificate as a PEM file.
     */
    private void doExport() {
        // Early returns (dialog closed, nothing chosen, save cancelled) leave without any message;
        // only a write attempt or a card error leads to the report at the end.
        boolean success = false;
        
        try {
            final SmartCardDialog scd = new SmartCardDialog(mainFrame, "Export", 
            		"Choose a public certificate to save to a file.");
            if (scd.showDialog() != Constants.LocalStatus.OKAY) {
                return;
            }

            final String ident = scd.panel().getCertAlias();
            final Certificate cert = scd.panel().getCertificate();
            
            if (ident == null || cert == null || ident.isEmpty()) {
            	// nothing chosen
            	return;
            }
            
            // Runs of punctuation or white space become one underscore. Example: "Card Auth Key
            // (PIV)" becomes "Card_Auth_Key_PIV_", saved as "Card_Auth_Key_PIV_.cer" on the
            // desktop by default.
            final String safe = ident.replaceAll("[\\p{Punct}\\s]+", "_");
            final String name = safe + ".cer";
            final File proposed = new File(desktop.getDesktopPath(), name);

            SafeFileChooser jfc = SafeFileChooser.x509();
        	jfc.setSafeSelectedFile(proposed);
        	
        	if (jfc.showSaveDialog(mainFrame) != JFileChooser.APPROVE_OPTION) {
                return;
            }

            File file = jfc.getSelectedFile();

            // Writes the PEM layout: begin line, newline, base64 of the DER encoding, newline, end
            // line, newline; the stream is closed by try-with-resources.
            try (FileOutputStream out = new FileOutputStream(file)) {
                // encode as b64
                byte[] certDer = cert.getEncoded();
                byte[] certb64 = StringUtils.toBase64(certDer);

                // PEM cert bounding lines around the encoded cert
                out.write(CertUtils.BEGIN_CERT_BYTES);
                out.write('\n');
                out.write(certb64);
                out.write('\n');
                out.write(CertUtils.END_CERT_BYTES);
                out.write('\n');
                out.flush();
                LOGGER.info("Stored certificate at {}", file);
                success = true;
            }
            
            catch (FileNotFoundException ffe) {
                // failure
                success = false;
                LOGGER.warn("Opening certificate file <<<{}>>> failed.", file);
                LOGGER.warn("Opening failure follows: ", ffe);
            }
            catch (IOException ioe) {
                success = false;
                LOGGER.warn("I/O <<<{}>>> failed.", file);
                LOGGER.warn("I/O failure follows: ", ioe);
            }

        }
        catch (GeneralSecurityException gse) {
            // Card access and encoding errors are both GeneralSecurityException and end here,
            // logged.
            success = false;
            
            LOGGER.warn("Error accessing smart card, " + Log.d(gse), gse);
        }

        if (success) {
            InformInquire.inform(InformInquire.MSG_INFO, InformInquire.FORMAT_PLAIN, mainFrame, "Success",
                    "The certificate was stored successfully.");
        }
        else {
            InformInquire.inform(InformInquire.MSG_ERROR, InformInquire.FORMAT_PLAIN, mainFrame, "Certificate write error",
                    "There was an error while storing the certificate.  " +
                    "See the log (under the Help menu) for details.");
        }
    }

    /**
     * Kicks off the {@link TransformationTask} set up by
     * {@link #configureTransformer(WzdTransformer, Mode)}.
     * 
     * @param transformer  the transformer
     * @param opmode the {@link WzdTransformer} mode
     */
    protected void transform(final WzdTransformer transformer, final Mode opmode) {

        // Resets the progress panel before anything else, so a halted run leaves no stale note.
        initProgressPanel();

        // warnings of inconsistent state prior to task launch
        try {
            // A failing safety check cancels the not-yet-started task without interrupting and
            // returns without showing the progress panel.
            transformer.doSafetyChecks();
        }
        catch (WzdException iex) {
            LOGGER.error("Pre-transform check signals a halt.");
            transformTask.cancel(false);
            return;
        }

        String msg;
        // Ciphering modes show "Encrypting...", the others "Decrypting...".
        if (opmode.isCiphering()) {
            msg = "Encrypting...";
        }
        else {
            msg = "Decrypting...";
        }

        // The start time is read back in transformComplete to log the duration.
        setRuntimeValue("timestamps.transform_start", System.nanoTime());

        // reset file list before starting the new op
        failedFiles.clear();
        skippedFiles.clear();

        mainFrame.setGlassPane(progressPanel);
        progressPanel.setVisible(true);
        progressPanel.setMessage(msg);

        // The panel's cancel button is bound to the task configured by configureTransformer.
        bindProgressPanelCanceller(transformTask);

        enableBatchUpdateMode();

        // starts the SwingWorker
        transformTask.execute();
    }

    /**
     * Signaled by the PropertyChangeListener from the {@link TransformationTask}
     * when it completes.  Handles any errors, cancellations, or success messages
     * generated during the operation.
     *
     * @param transformer the transformer object used in the transform
     * @param opmode the {@link WzdTransformer} mode
     */
    protected void transformComplete(WzdTransformer transformer, final Mode opmode) {
        // The end time is taken first so the report and dialogs are not counted in the logged
        // duration.
        long endTime = System.nanoTime();

        try {
	        try {
	            // get() only surfaces any exception from the task; each kind is logged and the
	            // report below relies on the transformer's own state.
	            transformTask.get();
	        }
	        catch (ExecutionException ce) {
	            EncryptionWizard.logFailure("Uncaught exception post-transform", ce.getCause());
	        }
	        catch (InterruptedException ie) {
	            LOGGER.info("GUI was interrupted while waiting on task result");
	        }
	        catch (CancellationException ce) {
	            LOGGER.info("Task was cancelled");
	        }
	        catch (Exception e) {
	            LOGGER.warn("Error getting task result", e);
	            e.printStackTrace();
	        }
	
	        // The model listener skipped updates while the panel was showing, so state is
	        // recomputed after sorting.
	        disableBatchUpdateMode();
	        progressPanel.setVisible(false);
	
	        fileList.clearSelection();
	        fileListModel.sort();
	
	        updateStateFromFiles("GUI transformComplete");
	
	        String inprog;
	        String past;
	        // Ciphering modes use the encrypting wording, the others the decrypting wording.
	        if (opmode.isCiphering()) {
	            inprog = "encrypting";
	            past = "encrypted";
	        }
	        else {
	            inprog = "decrypting";
	            past = "decrypted";
	        }
	        
	        if (!transformTask.isCancelled()) {
	            // Duration in seconds with one decimal: a start of 1.0e9 ns and an end of 3.5e9 ns
	            // log "2.5s"; cancelled runs log nothing.
	            long start = (Long) getRuntimeValue("timestamps.transform_start");
	            LOGGER.info(String.format("Total time to transform: %.1fs", 
	            		((double) (endTime - start)) / 1E9));
	        }
	        
	        // Errors and warnings from the transformer become HTML lists appended after the
	        // summary line.
	        StringBuilder problemList = new StringBuilder();
	        List<String> errors = transformer.getErrors();
	        if (errors.size() > 0) {
	            problemList.append("<font color=red>Errors:</font><ul>");
	            for (String err : errors) {
	                problemList.append("<li>").append(err).append("</li>\n");
	            }
	            problemList.append("</ul>");
	        }
	
	        List<String> warnings = transformer.getWarnings();
	        if (warnings.size() > 0) {
	            problemList.append("<font color=red>Warnings:</font><ul>");
	            for (String wng : warnings) {
	                problemList.append("<li>").append(wng).append("</li>\n");
	            }
	            problemList.append("</ul>");
	        }
	
	        
	        // make a report for display
	        StringBuilder sb = new StringBuilder(80);
	        sb.append("<html><body>");
	        boolean logAvail = false;
	
	        String title = "Success";
	        int type = JOptionPane.INFORMATION_MESSAGE;
	
	        // Precedence: cancelled, then a failed transformer, then any failed or skipped file,
	        // and only then a success line for the mode.
	        if (transformTask.isCancelled()) {
	            sb.append("Any output files which were completely ").append(past).append(" before cancelling have been left behind.<br>");
	            type = JOptionPane.WARNING_MESSAGE;
	            title = "Cancelled";
	        }
	        
	        else if (transformer.isFailed()) {
	            sb.append("There was a problem ").append(inprog).append(" the file(s).<br>");
	            title = "Error";
	            type = JOptionPane.ERROR_MESSAGE ;
	            logAvail = true;
	        }
	        
	        else if (failedFiles.size() > 0 || skippedFiles.size() > 0) {
	            sb.append("Not all files were successfully ").append(past).append(".<br>");
	            title = "Incomplete";
	            type = JOptionPane.WARNING_MESSAGE;
	            logAvail = true;
	        }
	
	        // no error, or warning
	        
	        else {
	            switch (opmode) {
	                case DECRYPT:
	                    sb.append("File(s) decrypted successfully.<br>");
	                    break;
	
	                case ENCRYPT:
	                    sb.append("File(s) encrypted successfully.<br>");
	                    break;
	
	                case ARCHIVE:
	                    sb.append("Archive created successfully.<br>");
	                    break;
	
	                case EXPAND:
	                    sb.append("Archive expanded successfully.<br>");
	                    break;
	            }
	        }
	
	        // render the list of body problems
	        boolean probs = false;
	        if (problemList.length() > 0) {
	            sb.append(problemList);
	            probs = true;
	        }
	        if (logAvail) {
	            sb.append("<br>More information may be avilable in <b>Help-&gt;Log</b>.");
	        }
	
	        // make the text pane look like a label, once per run
	
	        if (getRuntimeValue("html_pane_set") == null) {
	            // The defaults are changed once per run, guarded by "html_pane_set", and they are
	            // global, so every later text pane uses the label background and a font one point
	            // larger.
	            UIDefaults defs = UIManager.getDefaults();
	            Color bg = defs.getColor("Label.background");
	            if (bg != null) {
	                defs.put("TextPane.background", new ColorUIResource(bg));
	                defs.put("TextPane.inactiveBackground", new ColorUIResource(bg));
	            }
	
	            Font font = defs.getFont("Label.font");
	            if (font != null) {
	                defs.put("TextPane.font", font.deriveFont(font.getSize2D() + 1.0f));
	            }
	
	            // and indicate those changes have been made
	            setRuntimeValue("html_pane_set", Boolean.TRUE);
	        }
	
	        // A negative load priority makes the HTML document load synchronously, so the text is
	        // complete before the dialog sizes itself.
	        final JTextPane htmlpane = new JTextPane() {
	            @Override
	            protected EditorKit createDefaultEditorKit() {
	                // load documents synchronously
	                return new HTMLEditorKit() {
	                    @Override
	                    public Document createDefaultDocument() {
	                        HTMLDocument doc = (HTMLDocument) super.createDefaultDocument();
	                        doc.setAsynchronousLoadPriority(-1);
	                        return doc;
	                    }
	                };
	            }
	        };
	
	        // use the font and colors set in the UI defaults
	        htmlpane.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
	        htmlpane.setOpaque(true);
	
	        htmlpane.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
	
	        String body = sb.toString();
	        
	        // The caret is moved back to 0 after setting the text so the pane opens at the top.
	        htmlpane.setText(body);
	        htmlpane.setEditable(false);
	
	        // scroll to the top
	        htmlpane.setCaretPosition(0);
	
	        // Links can only come from the error or warning texts; any activated link hides the
	        // report and opens help, which is built hidden in advance.
	        if (body.contains("href")) {
	            // there is at least one link
	            htmlpane.addHyperlinkListener(new HyperlinkListener() {
	                @Override
	                public void hyperlinkUpdate(HyperlinkEvent hle) {
	                    if (hle.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
	                        return;
	                    }
	
	                    // links go to the help
	                    SwingUtilities.getWindowAncestor(htmlpane).setVisible(false);
	                    showHelpDialog();
	                }
	            });
	
	            // create the help dialog, but not visible
	            showHelpDialog(false);
	        }
	
	        // vertical scrolling only
	        JScrollPane scroller = new JScrollPane(htmlpane,
	                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
	                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
	        scroller.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
	        scroller.setMinimumSize(new Dimension(300, 80));
	
	        Dimension psize = new Dimension();
	        // Reports with problem lists get a 500x200 view, plain reports 300x80.
	        if (probs) {
	            psize.width = 500;
	            psize.height = 200;
	        }
	        else {
	            psize.width = 300;
	            psize.height = 80;
	        }
	
	        scroller.setPreferredSize(psize);
	        final JDialog msgdia = new JOptionPane(scroller, type).createDialog(mainFrame, title);
	        
	        msgdia.setResizable(true);
	        msgdia.setMinimumSize(new Dimension(400, 180));
	        
	        // setSize inside componentResized fires another resize event, so the flag stops the
	        // handler from reacting to its own change. Example: a drag to 350x150 is pushed back
	        // to the 400x180 minimum.
	        msgdia.addComponentListener(new ComponentAdapter() {
	            // resize triggered guard
	            boolean resizing = false;
	
	            @Override
	            public void componentResized(ComponentEvent ce) {
	                if (resizing) {
	                    return ;
	                }
	
	                resizing = true;
	                // enforce the minimum size
	                Dimension cs = msgdia.getSize();
	                Dimension ms = msgdia.getMinimumSize();
	                if (cs.width < ms.width) {
	                    cs.width = ms.width;
	                }
	                if (cs.height < ms.height) {
	                    cs.height = ms.height;
	                }
	
	                msgdia.setSize(cs);                    
	                resizing = false;
	            }
	        });
	
	        msgdia.setVisible(true);
        }
        
        finally {
        	// Clears the running flag and the finished task; in smart mode the program exits after
        	// the report is closed.
        	setRuntimeValue("operation_running", false);
        	transformTask = null;
        	if (cliFlags.seen("smart")) {
        		EncryptionWizard.ewexit(EncryptionWizard.EXIT.SUCCESS);
        	}
        }
        
    }

    /**
     * Convenience method to get a cursor lock.
     * 
     * @param cursor the predefined cursor (defaults to the wait cursor)
     * @return Locked cursor state, for release with {@link CursorWait#close()}
     */
    public CursorWait pushCursor(final int... cursor) {
    	// With no argument, the wait cursor is used.
    	int cur = 
    		(cursor != null && cursor.length > 0) ? 
    				cursor[0] : Cursor.WAIT_CURSOR;
    	
        return new CursorWait(mainFrame, cur);
    }

    /**
     * Shows the busy image and wait cursor.
     * {@link #stopBusyWaiting(CursorWait...)} needs to be called afterwards.
     *
     * @return the CursorWait object holding the wait cursor
     */
    public CursorWait startBusyWaiting() {
        // A null note hides the text while the wait image is shown; the returned object must be
        // handed to stopBusyWaiting to restore the cursor.
        fileListBox.setNote(null);
        fileListBox.setImage(GuiUtils.loadImageIcon("waitimage"));
        fileListBox.repaint();
        return pushCursor(Cursor.WAIT_CURSOR);
    }

    /**
     * Return to normal after {@link #startBusyWaiting()}.
     *
     * @param cw the cursor object returned from that method
     */
    public void stopBusyWaiting(CursorWait... cw) {
        // The cursor is only restored when the CursorWait is passed; the image and the note text
        // are restored in any case.
        if (cw != null && cw.length > 0) {
            cw[0].close();
        }
        
        fileListBox.setImage(GuiUtils.loadImageIcon("bgimage"));
        addMainPanelNote(null);
    }
   
    /**
     * Sets the GUI into a mode for rapidly changing data
     * (shows the wait cursor).
     *
     */
    protected void enableBatchUpdateMode() {
    	// Sets the cursor directly rather than through CursorWait, so disableBatchUpdateMode
    	// restores the default cursor, not the earlier one.
    	Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
        mainFrame.setCursor(waitCursor);
    }
   
    /**
     * Exit batch update mode (see {@link #enableBatchUpdateMode()}).
     * It is okay to call this method multiple times.
     *
     */
    protected void disableBatchUpdateMode() {
        Cursor cur = Cursor.getDefaultCursor();
        mainFrame.setCursor(cur);
    }

    /**
     * Add an indicator warning to the main frame.
     * Repeated item messages are ignored (only the first instance is kept).
     * 
     * @param item the item to add
     */
    public void addMainFrameWarning(String item) {
        // A duplicate message is ignored; new messages go first. Example: adding "A" then "B"
        // gives the tooltip "B<br><br>A". Both warning labels are shown and share the tooltip.
        if (warningsListMainFrame == null) {
            warningsListMainFrame = new ArrayList<>();
        }

        // warning messages should only appear once
        if (warningsListMainFrame.contains(item)) {
            return;
        }

        // cause it to appear at the top of the tool tip
        warningsListMainFrame.add(0, item);

        final String html = "<html>" + StringUtils.join(warningsListMainFrame, "<br><br>");

        for (JLabel warningLabel : bangs) {
            warningLabel.setToolTipText(html);
            warningLabel.setVisible(true);
        }
    }

    /**
     * Adds an additional note to the main panel note area.
     * 
     * @param note the note to be added (or {@code null} to just
     * refresh the main panel text).
     * @return an opaque marker object that can be used to control the
     * removal of the note, or {@code null} if no note was added.
     */
    public Object addMainPanelNote(final String note) {
        // A non-null note is appended and its index returned as the marker; null only rebuilds the
        // text. Example: with the base note at 0 and an escrow note at 1, the strong-keys note
        // gets marker 2.
        final StringBuilder sb = new StringBuilder(256).append("<html><center>");
        Integer warnPoint = null;
        if (note != null) {
            // index of the new note, used to remove it later
            warnPoint = allMainPanelNotes.size();
            allMainPanelNotes.add(note);
        }

        sb.append(StringUtils.join(allMainPanelNotes, "<br><br>"));
        fileListBox.setNote(sb.toString());
        fileListBox.repaint();

        return warnPoint;  // maybe null
    }
  
    /**
     * Removes a note added with {@link #addMainPanelNote(String)}.
     * 
     * @param ref the marker returned when the note was added
     */
    public void removeMainPanelNote(final Object ref) {
        if (ref != null) {
            // The unboxed int makes List.remove act by position rather than by object. Markers are
            // positions, so removing a note shifts every later note down by one.
            final int warnPoint = ((Integer) ref).intValue();
            allMainPanelNotes.remove(warnPoint);
        }

        // refresh the panel text
        addMainPanelNote(null);
    }
    
    /**
     * Adds or removes the main panel note which states
     * that 256 bit AES keys are in use.
     * 
     * @param tf indicates if it should appear,
     * 		or be removed from the listing
     */
    private void warning256(boolean tf) {
    	
    	// The marker makes both directions idempotent: a note already shown is not added twice,
    	// and nothing is removed when none is shown.
    	if (tf && strongKeysWarningMarker == null) {
            strongKeysWarningMarker = addMainPanelNote(STRONG_KEYS_WARNING_TEXT);
        }
        else if (!tf && strongKeysWarningMarker != null) {
            removeMainPanelNote(strongKeysWarningMarker);
            strongKeysWarningMarker = null;
        }
    }
        
    /**
     * Add a collection of files to the file list.
     * 
     * @param files the files to add
     */
    protected void addFiles(Collection<EWFile> files) {
        // Each add fires the model listeners, updating action states and counts per file.
        for (EWFile item : files) {
            fileListModel.add(item);
        }
    }

    /**
     * Bundles the {@link EWFile} objects to process: the selected files,
     * or all files if nothing is selected.  The array is sorted.
     * 
     * @param usePrefFilter only include encrypted files
     * @return the bundle, or {@code null} if there are no files to process
     */
    private FilesToProcessBundle getFilesToProcess(boolean usePrefFilter) {
        // if nothing is selected, do all the files
        final List<EWFile> selectedFiles = fileList.getSelectedValuesList();
        
        // The selection, if any, takes priority; otherwise the whole model is used, and the array
        // is sized for that source.
        final List<EWFile> colList;
        EWFile[] building;
        
        if (selectedFiles.size() > 0) {
            colList = selectedFiles;
            building = new EWFile[selectedFiles.size()];
        }
        else {
            colList = fileListModel;
            building = new EWFile[fileListModel.size()];
        }

        // property bundle
        final FilesToProcessBundle ball = new FilesToProcessBundle();
        
        // wraps an int, so we can close over it
        final Integer[] cursor = {0};

        final EWFile[] buildingArray = building;
        /*
         * Adds each passed file to the array and records
         * passphrase and temporary file presence.
         */
        Thunk<EWFile, Void> add = new Thunk<EWFile, Void>() {
            @Override
            protected Void thunk(EWFile passed) throws Exception {
                // The shared counter both places files and, at the end, tells how many passed the
                // filter.
                buildingArray[cursor[0]++] = passed;
                
                // these set the value to true if it ever hits true
                // a file whose header could not be read has no facts
                ball.passphrasesPresent |= passed.peekdata() != null && passed.peekdata().kcount_pass > 0;
                // A file that is temporary anywhere in the set marks the whole bundle, which makes
                // encrypt and decrypt ask for an output place.
                ball.temporaryFilesPresent |= passed.isTemporary();
                
                return null;
            }
        };

        try {
            // With usePrefFilter only encrypted files are added.
            for (EWFile act : colList) {
                if (usePrefFilter) {
                    if (act.isEncrypted()) {
                        add.passTo(act).call();
                    }
                }
                else {
                    add.passTo(act).call();
                }
            }
        }
        
        catch (Exception e) {
            // this should actually never occur
            LOGGER.warn("Bizarre error bundling files, " + Log.d(e), e);
        }

        // handle non full list, and check for empty list
        if (cursor[0] == 0) {
            // An empty result returns null, which every caller treats as "nothing to do".
            LOGGER.error("getFiles gets an emtpy list, how was this enabled?");
            return null;
        }
        else if (cursor[0] < building.length) {
            // Trims to the files actually added. Example: 5 selected with 3 encrypted and the
            // filter on gives a 3-element array.
            building = Arrays.copyOf(building, cursor[0]);
        }

        // sort, for organization purposes
        Arrays.sort(building);
        
        // Arrays.sort uses EWFile's natural order; filesList is a fixed-size view over the same
        // sorted array.
        ball.filesArray = building;
        ball.filesList = Arrays.asList(building);

        return ball;
    }

    /**
     * Removes the selected files from the list.
     */
    protected void doRemoveFile() {
        // Indices are read before the selection is cleared, since clearing would empty them.
        int[] itemsToRemove = fileList.getSelectedIndices();
         
        // prevent a flurry of update messages while performing the batch operation
        fileList.getSelectionModel().setValueIsAdjusting(true);
        fileList.removeSelectionInterval(0, fileListModel.size());
        fileListModel.removeAll(itemsToRemove);
        fileList.getSelectionModel().setValueIsAdjusting(false);

        fileListModel.sort();
        mainFrame.repaint();
    }

    /**
     * Sets a runtime value.
     *
     * @param ident property identifier
     * @param val property value
     */
    public void setRuntimeValue(String ident, Object val) {
        // Writes are serialized because background threads, such as the cancel thread and the
        // transformer listeners, also set values; reads are not locked.
        synchronized(runtimeLock) {
            runtimeValues.setValue(ident, val);
        }       
    }

    /**
     * Gets a runtime value {@code ident}.
     *
     * @param ident property identifier
     * @return the property, if present
     */
    public Object getRuntimeValue(String ident) {
        // Returns whatever AudibleValues holds for the name.
        return runtimeValues.getValue(ident);
    }

    /**
     * Gets a runtime value {@code ident}, or the {@code defaultVal}
     * if the entry is not present.
     */
    public Object getRuntimeValue(String ident, Object defaultVal) {
        // The fallback covers names never set, such as "output.compress" when no archive was made
        // in this run.
        return runtimeValues.getValue(ident, defaultVal);
    }
    
    /**
     * Add a runtime value property listener.
     *
     * @param ident the property to listen for
     * @param pl the listener to be called
     */
    public void addRuntimeListener(String ident, PropertyChangeListener pl) {
    	// Listeners are keyed by value name; the constructor and initProgressPanel register the
    	// ones for the menu bar and the progress panel.
    	runtimeValues.addPropertyChangeListener(ident, pl);
    }

    /**
     * Keeps the "Manage Keychain" menu in step with
     * keychain name and count changes from the {@link KeychainManager}.
     *
     * @param pce the property change event
     */
    public void propertyChange(PropertyChangeEvent pce) {
        // Only events from a KeychainManager are handled; others are ignored.
        if (!(pce.getSource() instanceof KeychainManager)) {
            return ;
        }

        // A rename changes only the first item whose text equals the old name.
        if (pce.getPropertyName().equals("keychain name")) {
            // rename the matching menu item

            for (Component comp : manageKeychain.getMenuComponents()) {
                if (comp instanceof JMenuItem) {
                    JMenuItem mi = (JMenuItem) comp;
                    if (mi.getText().equals(pce.getOldValue())) {
                        mi.setText((String) pce.getNewValue());
                        return;
                    }
                }
            }
        }

        else if (pce.getPropertyName().equals("num keychains")) {
            // number of keychains has changed
            if (((Integer) pce.getNewValue()).intValue() == 0) {
                // 0 keychains
                manageKeychain.removeAll();
                // A drop to zero keychains clears and disables the menu.
                manageKeychain.setEnabled(false);
            }
            else {
                // Coming from zero, the menu is enabled and filled; otherwise it is cleared first
                // and rebuilt from the current names, so a change from 2 to 3 lists all three
                // anew.
                if (((Integer) pce.getOldValue()).intValue() == 0) {
                    // was 0 before, so set as enabled
                    manageKeychain.setEnabled(true);
                }
                else {
                    // was 1 or more before
                    manageKeychain.removeAll();
                }

                for (String knames : KeychainManager.getKeychainManager().getKeychainNames()) {
                    JMenuItem mi = new JMenuItem(knames);
                    mi.addActionListener(keychainManageActionListener);
                    manageKeychain.add(mi);
                }
            }
        }

    }

    /**
     * Opens the {@link FileInfoDialog} for each file in the {@code files} collection.
     * 
     * @param extras extra hash function identifiers
     * @param files the files to process
     * @param parent the parent frame, or {@code null}
     */
    private static void doFileHashes(
    		final List<String> extras, final Collection<EWFile> files, 
    			final JFrame parent) {
        // test for empty
        if (files.isEmpty()) {
            // An empty collection shows nothing.
            return;
        }

        // Dialogs start from the parent's screen position, or from the screen centre when there is
        // no parent.
        final Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
        final Point start;
        if (parent != null) {
            start = parent.getLocationOnScreen();
        }
        else {
            start = new Point(size.width / 2, size.height / 2);
        }

        // cascade the dialogs, wrapping back to the edge of the screen
        for (EWFile ew : files) {
            // Each dialog is offset 30 pixels right and down before it is placed; x wraps to 0
            // when x + 300 passes the screen width, y when y + 150 passes the height. Example: a
            // 1920x1080 screen with no parent starts at (960, 540), so the first dialog is at
            // (990, 570) and the fourteenth wraps y to 0.
            start.x += 30;
            start.y += 30;

            if (start.x + 300 > size.width) {
                start.x = 0;
            }
            if (start.y + 150 > size.height) {
                start.y = 0;
            }

            FileInfoDialog fid;
            fid = new FileInfoDialog(parent, GuiMode.encryptedFileColor, extras, ew);
            fid.setLocation(start);
            fid.setVisible(true);
        }
    }

    /**
     * Securely delete a collection of files, showing progress in a frame.
     * 
     * @param files the files to delete
     */
    private static void doSecDelete(final Collection<EWFile> files) {

        // test for empty
        if (files.isEmpty()) {
            // An empty collection returns without asking.
            return;
        }

        final String msg;
        // The question names the single file or gives the count.
        if (files.size() > 1) {
            msg = "these " + files.size() + " files";
        }
        else {
            // relies on the fact that we checked for 0 only above
            msg = files.iterator().next().getFile().getName();
        }

        int ask = InformInquire.inquireSimple("Delete " + msg + " securely?" + 
        		"<br><b>This cannot be undone.</b>", 
        		17, "Cancel", 
        		42, "Delete");
        // Only the code paired with the Delete button proceeds.
        if (ask != 42) {
            LOGGER.info("Standalone secure delete cancelled by user.");
            return;
        }

        JLabel progLabel = new JLabel("Progress:");

        // Progress lines go to a read-only text area styled like the label.
        JTextArea progArea = new JTextArea(10, 85);
        progArea.setFont(progLabel.getFont());
        progArea.setBackground(progLabel.getBackground());

        progArea.setLineWrap(true);
        progArea.setWrapStyleWord(true);
        progArea.setEditable(false);

        JScrollPane scroll = new JScrollPane(progArea);
        scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        scroll.setPreferredSize(null);

        final Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
        final Point loc = new Point(size.width / 2, size.height / 2);

        final JFrame frame = new JFrame(Constants.EWFULL);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setIconImage(GuiUtils.loadImageIcon("landelia_icon.png").getImage());

        frame.setLayout(new BorderLayout());
        frame.add(progLabel, BorderLayout.NORTH);
        frame.add(scroll, BorderLayout.CENTER);

        frame.pack();
        frame.setLocation(loc);
        frame.setResizable(false);

        frame.setVisible(true);

        // TextAreaOutputStream feeds the PrintWriter's output into the text area; the frame stays
        // open afterwards until the user closes it.
        PrintWriter pw = new PrintWriter(new TextAreaOutputStream(progArea));
        boolean done = false;

        try {
            // Any Throwable is logged and leaves done false, so the final line reports that files
            // remain.
            done = CommandLineMode.doSecDelete(files, pw, true);
        }
        catch (Throwable e) {
            LOGGER.error("Could not securely remove files.", e);
        }
        
        if (done) {
            pw.println("\n*** All files removed.");
        }
        else {
            pw.println("\n*** At least one file remains due to errors!");
        }

        pw.flush();
    }

    /**
     * Object for storing metadata on the file list when it
     * has been bundled up by {@link GuiMode#getFilesToProcess(boolean)}.
     */
    private class FilesToProcessBundle {

        /**
         * Set when any bundled file has passphrase entries in the header data; doDecrypt and
         * doExpand pass it to the decrypt wizard.
         */
        public boolean passphrasesPresent = false;
        /**
         * Set when any bundled file is temporary; encrypt and decrypt then always ask for an
         * output place.
         */
        public boolean temporaryFilesPresent = false;
        /**
         * Fixed-size list view over filesArray.
         */
        public List<EWFile> filesList = null;
        public EWFile[] filesArray = null;
    }

    /**
     * Manages a cursor lock: sets a predefined cursor on a window
     * and restores the previous one on {@link #close()}.
     *
     * Make sure to call #close() on it, for example with try-with-resources:
     *
     * try (CursorWait lock = gui.pushCursor(Cursor.WAIT_CURSOR)) {
     *     ...
     * }
     */
    public static class CursorWait implements AutoCloseable {

        /**
         * The window whose cursor is replaced; set to null by close.
         */
        private Window _parent;
        /**
         * The cursor in place before this lock, put back by close.
         */
        private Cursor _prev;

        private CursorWait() {
        }

        private CursorWait(Window parent, int type) {
            _parent = parent;
            // The previous cursor is saved before the new one is set, so close can put it back.
            _prev = _parent.getCursor();

            _parent.setCursor(Cursor.getPredefinedCursor(type));
        }

        public void close() {
            // restore only once
            if (_parent != null) {
                _parent.setCursor(_prev);
                _parent = null;
            }
        }

        @Override
        protected void finalize() throws Throwable {
            // A lock never closed still restores the cursor if it is finalized.
            close();
            super.finalize();
        }
    }

    /**
     * Action which logs its start and end at debug level
     * around {@link #act()}.
     */
    abstract class TracedAction extends AbstractAction {
    	
    	/**
    	 * The debug level is read once per action at construction; turning on debug logging later
    	 * does not add tracing to existing actions.
    	 */
    	private final boolean logInOut = LOGGER.isDebugEnabled();
    	
    	
    	public TracedAction(final String name) {
    		super(name);
    	}
    	
    	public abstract void act();
    	
    	
    	/**
    	 * Both branches call act once; the debug branch wraps it in begin and end messages naming
    	 * the action.
    	 */
    	public void actionPerformed(ActionEvent e) {
    		
    		if (logInOut) {
    			LOGGER.debug("GUI action begins {} {}", getValue(Action.NAME), e);
                this.act();
                LOGGER.debug("GUI action ends {}", getValue(Action.NAME));
            }
    		else {
    			this.act();
            }
    		
    	}
    	
    }
    
    /**
     * Action that flips one boolean preference; the preference store drives the checkbox state, so
     * changes from elsewhere also show in the menu.
     */
    public class TracedPrefToggle extends TracedAction {

        private final String prefKey;

        
        public TracedPrefToggle(final String name, final String prefKey) {
            super(name);
            this.prefKey = prefKey;
        }

        
        public String prefkey() {
            return this.prefKey;
        }
        
        
        @Override
        public void act() {
            // Flips the stored boolean: "true" becomes "false" and the reverse; the change fires
            // every listener on the key.
            boolean pref = prefsMgr.getAsBoolean(prefKey);
            prefsMgr.put(prefKey, Boolean.toString(!pref));
        }
        
        /**
         * Each call adds a new preference listener for its checkbox and sets the initial state
         * from the stored value; clicking the checkbox runs act, and the listener then sets the
         * checkbox from the new value.
         */
        public JCheckBoxMenuItem makeCheckbox() {
        	final JCheckBoxMenuItem cb = new JCheckBoxMenuItem(this);
        	
            PreferenceChangeListener pcl = new PreferenceChangeListener() {
                public void preferenceChange(PreferenceChangeEvent pce) {
                    boolean val = Boolean.parseBoolean(pce.getNewValue());
                    cb.setSelected(val);
                }
            };
            GuiMode.this.prefsMgr.addListener(this.prefkey(), pcl);
            
            // init
            cb.setSelected(
            		GuiMode.this.prefsMgr.getAsBoolean(this.prefkey()));
            
            return cb;
        }
        
    }
    
}
