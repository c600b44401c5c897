/*
 * Opens the browser's path as a file unless it ends in a slash or is "..", in which case it
 * changes into that directory.
 */
package unnamed;

final class FileNavigateTask implements Runnable {
    private final FileBrowser browser;

    FileNavigateTask(FileBrowser browser) {
        this.browser = browser;
    }

    public final void run() {
        if (!FileBrowser.getPath(this.browser).endsWith("/") && !FileBrowser.getPath(this.browser).equals("..")) {
            FileBrowser.openFile(this.browser);
        } else {
            FileBrowser.changeDirectory(this.browser, FileBrowser.getPath(this.browser));
        }
    }
}
