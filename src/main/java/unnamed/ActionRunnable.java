/*
 * Runnable that, when run, tells the LoadingScreen it was given to show its next screen.
 */
package unnamed;

final class ActionRunnable implements Runnable {

    private final LoadingScreen target;

    ActionRunnable(LoadingScreen target) {
        this.target = target;
    }

    public final void run() {
        this.target.showNextScreen();
    }
}
