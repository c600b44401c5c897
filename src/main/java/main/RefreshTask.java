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

    public void run() throws InterruptedException {
        W1Midlet.getWaitScreen(midlet).setProgress(30);
        W1Midlet.getRecordStore(midlet).count = Integer.parseInt(W1Midlet.getConfig(midlet).fontSize);
        TemplateStore recordStore = W1Midlet.getRecordStore(midlet);
        String sessionKey = AuthManager.userAuth.sessionKey;
        String mode = action;
        System.gc();
        Thread.sleep(80);
        // Fetch from the server unless the current page is already cached
        boolean refresh = true;
        if (mode.equals("refresh")) {
            recordStore.cache = new MessagePager();
        } else {
            try {
                if (recordStore.cache.getPage(recordStore.cache.offset) != null) {
                    refresh = false;
                }
            } catch (Throwable e) {

            }
        }
        if (refresh) {
            SmsService.fetchMessagesPage(sessionKey, recordStore.cache, recordStore.count);
        }

        W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createScreen(midlet,W1Midlet.getRecordStore(midlet).cache));
        W1Midlet.getWaitScreen(midlet).setProgress(80);
    }
}
