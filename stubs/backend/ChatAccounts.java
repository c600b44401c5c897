package backend;

/** Keeps the chat server's accounts in step with the wallet's users; filled in by the chat part. */
final class ChatAccounts {
    private ChatAccounts() {
    }

    static void provision(String login, String password) {
    }
}
