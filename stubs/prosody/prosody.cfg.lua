-- Config for Debian's prosody (the real chat server, not a stand-in) serving the app's chat
-- domain on this machine only; started by start.sh.
run_as_root = true
interfaces = { "127.0.0.1" }
data_path = "/tmp/prosody-j011"
pidfile = "/tmp/prosody-j011/prosody.pid"
log = { info = "/tmp/prosody-j011/prosody.log" }
modules_enabled = { "roster", "saslauth", "disco", "ping", "register", "posix" }
modules_disabled = { "s2s" }
authentication = "internal_hashed"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true

VirtualHost "j011.chat.example"
