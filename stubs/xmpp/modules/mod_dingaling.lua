-- Stand-in for the app's own chat server features:
--  * every message a local user sends gets <time xmlns='urn:dingaling:server-time' stamp='...'/>
--    with the time the server took it, to the millisecond (XEP-0082 allows a fraction) and
--    rising from one message to the next, so messages of one second keep their order;
--  * a message carrying <request xmlns='urn:dingaling:send-receipts'/> is answered to its sender
--    with <received xmlns='urn:dingaling:send-receipts' id='<message id>' stamp='...'/>
--    from the addressee's bare JID.
local st = require "util.stanza";
local time_now = require "util.time".now;
local jid_bare = require "util.jid".bare;
local last_ms = 0;

local function on_message(event)
	local origin, stanza = event.origin, event.stanza;
	if origin.type ~= "c2s" then return; end
	last_ms = math.max(math.floor(time_now() * 1000), last_ms + 1);
	local stamp = os.date("!%Y-%m-%dT%H:%M:%S", last_ms // 1000) .. string.format(".%03dZ", last_ms % 1000);
	if not stanza:get_child("time", "urn:dingaling:server-time") then
		stanza:tag("time", { xmlns = "urn:dingaling:server-time", stamp = stamp }):up();
	end
	local request = stanza:get_child("request", "urn:dingaling:send-receipts");
	if request and stanza.attr.id then
		-- The receipt comes from the addressee's bare JID (a user or a room), so the app files it
		-- under that chat.
		local receipt = st.message({ to = origin.full_jid, from = jid_bare(stanza.attr.to), type = stanza.attr.type or "normal" })
			:tag("received", { xmlns = "urn:dingaling:send-receipts", id = stanza.attr.id, stamp = stamp }):up();
		module:add_timer(0, function () origin.send(receipt); end);
	end
end

module:hook("pre-message/bare", on_message, 10);
module:hook("pre-message/full", on_message, 10);
module:hook("pre-message/host", on_message, 10);
