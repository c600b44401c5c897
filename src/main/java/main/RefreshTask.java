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
        W1Midlet.getSmsStore(midlet).count = Integer.parseInt(W1Midlet.getConfig(midlet).fontSize);
        TemplateStore smsStore = W1Midlet.getSmsStore(midlet);
        String sessionKey = AuthManager.userAuth.text;
        System.gc();
        Thread.sleep(80);
        // Fetch from the server unless the current page is already cached
        boolean fetch = true;
        if (action.equals("refresh")) {
            smsStore.cache = new MessagePager();
        } else {
            try {
                if (smsStore.cache.getPage(smsStore.cache.offset) != null) {
                    fetch = false;
                }
            } catch (Throwable e) {

            }
        }
        if (fetch) {
            SmsService.fetchMessagesPage(sessionKey, smsStore.cache, smsStore.count);
        }

        W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createSmsHistory(midlet,W1Midlet.getSmsStore(midlet).cache));
        W1Midlet.getWaitScreen(midlet).setProgress(80);
    }
}
