package backend;

import java.io.IOException;

/**
 * Keeps the chat server's accounts in step with the wallet's users: registers the login on the
 * prosody of stubs/prosody with the chat password (the user's salted password, which the app
 * derives the same way), or updates its password. Settings: chat.config (the prosody config) and
 * chat.data (its data directory, passed as CHAT_DATA).
 */
final class ChatAccounts {
    private ChatAccounts() {
    }

    static void provision(String login, String password) {
        ProcessBuilder register = new ProcessBuilder("prosodyctl", "--config",
                System.getProperty("chat.config", "stubs/prosody/prosody.cfg.lua"), "register", login, "chat.example", password);
        if (System.getProperty("chat.data") != null) {
            register.environment().put("CHAT_DATA", System.getProperty("chat.data"));
        }
        register.inheritIO();
        try {
            register.start().waitFor();
        } catch (IOException | InterruptedException e) {
            // without a chat server the wallet goes on; the app reports the chat as unavailable
        }
    }
}
