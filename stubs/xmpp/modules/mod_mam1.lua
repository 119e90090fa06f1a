-- Stand-in for the archive namespace the app's Smack 4.3 speaks: serves urn:xmpp:mam:1 queries
-- and preferences on the user's own archive through Debian prosody's mod_mam (urn:xmpp:mam:2),
-- renaming the namespace on the way in and on the way out.
local xmlns_mam1 = "urn:xmpp:mam:1";
local xmlns_mam2 = "urn:xmpp:mam:2";

local function rename(tag, from, to)
	if tag.attr.xmlns == from then tag.attr.xmlns = to; end
	for _, child in ipairs(tag.tags) do rename(child, from, to); end
	return tag;
end

-- The reply side: whatever mod_mam sends back is renamed to mam:1 before it leaves.
local function wrap(origin)
	return setmetatable({
		send = function (stanza) return origin.send(rename(stanza, xmlns_mam2, xmlns_mam1)); end;
	}, { __index = origin; __newindex = origin });
end

local function forward(kind)
	return function (event)
		local stanza = event.stanza;
		rename(stanza.tags[1], xmlns_mam1, xmlns_mam2);
		-- The query form's FORM_TYPE names the namespace too.
		local form = stanza.tags[1]:get_child("x", "jabber:x:data");
		if form then
			for field in form:childtags("field") do
				if field.attr.var == "FORM_TYPE" then
					local value = field:get_child("value");
					if value and value:get_text() == xmlns_mam1 then
						value[1] = xmlns_mam2;
					end
				end
			end
		end
		return module:fire_event(kind .. xmlns_mam2 .. ":" .. stanza.tags[1].name, { origin = wrap(event.origin), stanza = stanza });
	end
end

module:depends("mam");
module:hook("iq-set/self/" .. xmlns_mam1 .. ":query", forward("iq-set/self/"));
module:hook("iq-get/self/" .. xmlns_mam1 .. ":query", forward("iq-get/self/"));
module:hook("iq/self/" .. xmlns_mam1 .. ":prefs", forward("iq/self/"));
module:hook("account-disco-info", function (event)
	event.reply:tag("feature", { var = xmlns_mam1 }):up();
end);
