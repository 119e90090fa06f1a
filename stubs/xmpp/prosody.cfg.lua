-- Stand-in chat server for the app's XMPP jobs: Debian's prosody on 127.0.0.1 only.
-- Started by stubs/xmpp/start.sh, which exports the values read below.
local domain = os.getenv("IXVAZA_XMPP_DOMAIN") or "ixvaza.local"
local data = os.getenv("IXVAZA_XMPP_DATA") or "/tmp/ixvaza-xmpp"

run_as_root = true
daemonize = false
pidfile = data .. "/prosody.pid"
data_path = data .. "/data"
plugin_paths = { os.getenv("IXVAZA_XMPP_MODULES") or "/work/main/stubs/xmpp/modules" }
log = { info = data .. "/prosody.log"; error = data .. "/prosody.err" }

interfaces = { "127.0.0.1" }
local_interfaces = { "127.0.0.1" }
c2s_ports = { tonumber(os.getenv("IXVAZA_XMPP_PORT") or "15222") }
c2s_direct_tls_ports = { }
component_ports = { tonumber(os.getenv("IXVAZA_XMPP_COMPONENT_PORT") or "15347") }
component_interfaces = { "127.0.0.1" }
s2s_ports = { }
http_ports = { }
https_ports = { }

modules_enabled = {
	"disco";        -- service discovery (lists the muclight and search components)
	"roster";       -- contact lists
	"saslauth";     -- SCRAM login
	"presence";
	"message";
	"iq";
	"offline";      -- offline delivery, stamped with urn:xmpp:delay
	"private";      -- private XML storage (XEP-0049)
	"lastactivity"; -- jabber:iq:last for offline contacts
	"mam";          -- archives of one-to-one chats
	"mam1";         -- the same archives under urn:xmpp:mam:1, the app's namespace (stubs/xmpp/modules)
	"carbons";
	"smacks";       -- stream management (the app turns it on)
	"tls";
	"ping";
	"time";
	"version";
	"dingaling";    -- the app's server time stamps and sent receipts (stubs/xmpp/modules)
	"muclight_delivery"; -- group chat from the muclight component to all resources (stubs/xmpp/modules)
	"admin_shell"; "admin_socket"; -- "prosodyctl shell", which ChatServers uses to end a reused name's sessions
}
modules_disabled = { "s2s"; "posix"; "dialback"; "limits" }

-- STARTTLS is offered (the app requires it while its "secure" chat setting is on, the
-- default) but not required, so a client with the setting off signs in without it.
c2s_require_encryption = false
certificates = data .. "/certs"
ssl = { certificate = data .. "/certs/" .. domain .. ".crt"; key = data .. "/certs/" .. domain .. ".key" }
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
storage = "internal"
archive_expires_after = "never"
default_archive_policy = true
max_archive_query_results = 200
smacks_hibernation_time = 60

VirtualHost(domain)

Component("muclight." .. domain)
	component_secret = os.getenv("IXVAZA_XMPP_COMPONENT_SECRET") or "standin-secret"

Component("search." .. domain)
	component_secret = os.getenv("IXVAZA_XMPP_COMPONENT_SECRET") or "standin-secret"
