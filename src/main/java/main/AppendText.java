package main;

import unnamed.InterruptibleAction;

/**
 * Builds the camera's view into the camera form. start runs after append, so the view is already
 * attached when it starts.
 */
final class AppendText implements InterruptibleAction {
    private final W1Midlet midlet;

    AppendText(final W1Midlet midlet) {
        this.midlet = midlet;
    }

    @Override
    public final void run() throws Exception {
        W1Midlet.getWaitScreen(this.midlet).setProgress(30);
        W1Midlet.getCameraForm(this.midlet).append(W1Midlet.getCamera(this.midlet).createView());
        W1Midlet.getCamera(this.midlet).start();
        W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.getCameraForm(this.midlet));
    }
}
