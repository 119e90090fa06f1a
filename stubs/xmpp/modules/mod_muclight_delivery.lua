-- Stand-in for the app's chat server: delivers the MUC Light component's group chat messages
-- (room messages and the #affiliations / #configuration / #destroy notifications, all of type
-- groupchat and addressed to a member's bare JID) to every online resource of the member, as a
-- MUC Light service does. A member who is offline reads the room archive (MAM) later.
local jid_split = require "util.jid".split;
local jid_host = require "util.jid".host;
local st_clone = require "util.stanza".clone;
local bare_sessions = prosody.bare_sessions;

local muclight_host = "muclight." .. module.host;

module:hook("message/bare", function (event)
	local stanza = event.stanza;
	if stanza.attr.type ~= "groupchat" or jid_host(stanza.attr.from) ~= muclight_host then
		return;
	end
	local node, host = jid_split(stanza.attr.to);
	local user = bare_sessions[node .. "@" .. host];
	if user then
		for resource, session in pairs(user.sessions) do
			local copy = st_clone(stanza);
			copy.attr.to = session.full_jid;
			session.send(copy);
		end
	end
	return true;
end, 10);

