/*
 * Shows the SMS history, fetching one page from the server unless it is already cached. The page
 * size is taken from the config on each run. A "refresh" action drops the cached history, so it
 * always refetches. The fetched page is placed into the history pager, which is then rendered as
 * the SMS history screen.
 */
package main;

import unnamed.AuthManager;
import unnamed.InterruptibleAction;
import unnamed.MessagePager;
import unnamed.SmsService;
import unnamed.TemplateStore;

final class RefreshTask implements InterruptibleAction{
    private final String action;
    private final W1Midlet midlet;

    RefreshTask(W1Midlet midlet, String action) {
        this.midlet  = midlet ;
        this.action = action;
    }

    public void run() throws Exception {
        W1Midlet.getWaitScreen(midlet).setProgress(30);
        W1Midlet.getSmsStore(midlet).pageSize = Integer.parseInt(W1Midlet.getConfig(midlet).pageSize);
        TemplateStore smsStore = W1Midlet.getSmsStore(midlet);
        String sessionKey = AuthManager.userAuth.sessionKey;
        System.gc();
        Thread.sleep(80);
        // Fetch from the server unless the current page is already cached
        boolean fetch = true;
        // A new empty MessagePager discards all cached pages, so fetch stays true and the server
        // is always queried.
        if (action.equals("refresh")) {
            smsStore.history = new MessagePager();
        } else {
            // A page lookup that throws is treated the same as a missing page, so the page is
            // fetched instead of failing the task.
            try {
                if (smsStore.history.getPage(smsStore.history.offset) != null) {
                    fetch = false;
                }
            } catch (Throwable e) {

            }
        }
        if (fetch) {
            SmsService.fetchMessagesPage(sessionKey, smsStore.history, smsStore.pageSize);
        }

        W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createSmsHistory(midlet,W1Midlet.getSmsStore(midlet).history));
        W1Midlet.getWaitScreen(midlet).setProgress(80);
    }
}
