-- Chat server stand-in for the wallet's chat (Debian's prosody 0.12):
--   CHAT_DATA=/tmp/w1-chat CHAT_PORT=5222 prosody --config stubs/prosody/prosody.cfg.lua
-- Accounts are the wallet's users, registered by the back end stand-in (backend.ChatAccounts).
local data = ENV_CHAT_DATA or "/tmp/w1-chat"
run_as_root = true
data_path = data
pidfile = data .. "/prosody.pid"
log = { info = data .. "/prosody.log" }
certificates = "/etc/prosody/certs"
interfaces = { "127.0.0.1" }
c2s_ports = { tonumber(ENV_CHAT_PORT or "5222") }
modules_enabled = { "roster", "saslauth", "disco", "ping", "groups", "posix" }
modules_disabled = { "s2s" }
authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
-- the seeded wallet users see each other in their rosters
groups_file = "groups.txt" -- relative to this file

VirtualHost "chat.example"
