-- Stand-in for the app's own chat server features:
--  * every message a local user sends gets <time xmlns='urn:dingaling:server-time' stamp='...'/>
--    with the time the server took it, to the millisecond (XEP-0082 allows a fraction) and
--    rising from one message to the next, so messages of one second keep their order;
--  * a message carrying <request xmlns='urn:dingaling:send-receipts'/> is answered to its sender
--    with <received xmlns='urn:dingaling:send-receipts' id='<message id>' stamp='...'/>
--    from the addressee's bare JID;
--  * a message delivered later (offline storage, archive results) carries as its urn:xmpp:delay
--    stamp that server-time stamp, in place of the whole seconds mod_offline and mod_mam give.
local st = require "util.stanza";
local filters = require "util.filters";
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

local function stamp_delay(holder, message)
	local delay = holder:get_child("delay", "urn:xmpp:delay");
	local time = message and message:get_child("time", "urn:dingaling:server-time");
	if delay and time then delay.attr.stamp = time.attr.stamp; end
end

local function on_send(stanza)
	if type(stanza) == "table" and stanza.name == "message" then
		stamp_delay(stanza, stanza);
		local result = stanza.tags[1];
		local forwarded = result and result.name == "result" and result:get_child("forwarded", "urn:xmpp:forward:0");
		if forwarded then stamp_delay(forwarded, forwarded:child_with_name("message")); end
	end
	return stanza;
end

local function add_filter(session)
	filters.add_filter(session, "stanzas/out", on_send);
end

filters.add_filter_hook(add_filter);

function module.unload()
	filters.remove_filter_hook(add_filter);
end
