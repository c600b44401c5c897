/*
 * A List screen for browsing the device's file system. The list shows either the roots or ".."
 * followed by the entries of the current folder. `show` starts a `FileLoadTask` on a new thread.
 * Picking an entry stores its name in `path` and starts a `FileNavigateTask` on a new thread.
 * `directory`, `path` and `file` hold the state that the static helpers read and change, and each
 * helper takes the browser as an argument.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Walks the device's file system (JSR-75): the roots first, then the folders and files of the
 * chosen one. Choosing a file opens it and hands the open command to the listener, which reads it
 * through getFile.
 */
public final class FileBrowser extends List implements CommandListener {
    private final Display display;
    private final CommandListener listener;
    private final Command openCommand;
    /** The folder shown, as "root/dir/", or "" for the list of roots. */
    private String directory = "";
    /**
     * Name of the entry picked last, relative to `directory`. `FileConnection.list` and
     * `listRoots` give folder names with a trailing slash, so "root1/" + "photos/" makes
     * "root1/photos/".
     */
    private String path;
    /**
     * Connection opened by `openFile`. It stays open so the listener can read it through
     * `getFile`, and the next `openFile` closes it.
     */
    private FileConnection file;

    public FileBrowser(Display display, CommandListener listener, Command openCommand) {
        // IMPLICIT, so picking an entry sends `SELECT_COMMAND` to `commandAction`. The title "/"
        // fits the root list.
        super("/", List.IMPLICIT);
        this.display = display;
        this.listener = listener;
        this.openCommand = openCommand;
        // Every command comes here first, so picks are handled here and all other commands are
        // passed on.
        setCommandListener(this);
    }

    /** Lists the folder shown, in a thread of its own. */
    public final void show() {
        new Thread(new FileLoadTask(this)).start();
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND) {
            // The name is stored before the thread starts, so the task can read it through
            // `getPath`.
            this.path = getString(getSelectedIndex());
            new Thread(new FileNavigateTask(this)).start();
        } else {
            // Commands other than select go to the outer listener, with the browser as the
            // displayable.
            this.listener.commandAction(c, this);
        }
    }

    public final FileConnection getFile() {
        return this.file;
    }

    static void listDirectory(FileBrowser browser) throws Exception {
        browser.deleteAll();
        // "root1/photos/" gives the title "/root1/photos/", and the root list gives "/".
        browser.setTitle("/" + browser.directory);
        if (browser.directory.length() == 0) {
            Enumeration roots = FileSystemRegistry.listRoots();
            while (roots.hasMoreElements()) {
                browser.append((String) roots.nextElement(), null);
            }
        } else {
            // Added first, so index 0 in any folder is the way up.
            browser.append("..", null);
            FileConnection folder = (FileConnection) Connector.open("file:///" + browser.directory, Connector.READ);
            try {
                Enumeration names = folder.list();
                while (names.hasMoreElements()) {
                    browser.append((String) names.nextElement(), null);
                }
            } finally {
                // The folder connection is closed even when listing it throws.
                folder.close();
            }
        }
        // The screen is shown only once it is filled.
        browser.display.setCurrent(browser);
    }

    static Display getDisplay(FileBrowser browser) {
        return browser.display;
    }

    static String getPath(FileBrowser browser) {
        return browser.path;
    }

    static void openFile(FileBrowser browser) {
        try {
            // Any earlier file connection is closed before it is replaced.
            if (browser.file != null) {
                browser.file.close();
            }
            browser.file = (FileConnection) Connector.open("file:///" + browser.directory + browser.path, Connector.READ);
            browser.listener.commandAction(browser.openCommand, browser);
        } catch (Exception exc) {
            // A failure is only printed, and the listener does not get the open command.
            exc.printStackTrace();
        }
    }

    /** Enters a folder, or goes up one for "..". */
    static void changeDirectory(FileBrowser browser, String path) {
        if (path.equals("..")) {
            // Example: "root1/photos/" loses its last slash and becomes "root1/photos". The cut
            // after the last '/' then gives "root1/". From "root1/", `lastIndexOf` is -1, so the
            // result is "", which is the root list.
            String dir = browser.directory.substring(0, browser.directory.length() - 1);
            browser.directory = dir.substring(0, dir.lastIndexOf('/') + 1);
        } else {
            // `path` keeps its trailing slash, so the new `directory` still ends with '/'.
            browser.directory = browser.directory + path;
        }
        // Runs on the calling thread rather than a new one.
        new FileLoadTask(browser).run();
    }
}
