/*
 * Callbacks for a connection: failed connection or sign-in, sign-in info, incoming messages,
 * contact entries and their end, status changes, and subscribe or unsubscribe requests.
 */
package unnamed;

public interface EventListener {
    void onConnFailed(String error);

    void onAuth(String info);

    void onAuthFailed(String error);

    void onMessageEvent(String from, String body, String stamp);

    void onContactEvent(String jid, String name, String group, String subscription);

    void onContactOverEvent();

    void onStatusEvent(String jid, String status, String text);

    void onSubscribeEvent(String jid);

    void onUnsubscribeEvent(String jid);
}
