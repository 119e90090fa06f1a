#!/usr/bin/env bash
# Starts the stand-in chat server on 127.0.0.1: Debian's prosody (config prosody.cfg.lua beside
# this script) and the Java external component standin.xmpp.XmppComponent (MUC Light rooms and
# the contact search service). Returns once both listen; does nothing when they already run.
# usage: start.sh [DOMAIN]      (default: $IXVAZA_XMPP_DOMAIN, else ixvaza.local)
# env:   IXVAZA_XMPP_PORT (c2s, 15222), IXVAZA_XMPP_COMPONENT_PORT (15347),
#        IXVAZA_XMPP_DATA (/tmp/ixvaza-xmpp-<domain>), IXVAZA_XMPP_COMPONENT_SECRET
# stop:  kill "$(cat $IXVAZA_XMPP_DATA/prosody.pid)" "$(cat $IXVAZA_XMPP_DATA/component.pid)"
set -eu
HERE=$(cd "$(dirname "$0")" && pwd)
ROOT=$(cd "$HERE/../.." && pwd)
export IXVAZA_XMPP_DOMAIN=${1:-${IXVAZA_XMPP_DOMAIN:-ixvaza.local}}
export IXVAZA_XMPP_PORT=${IXVAZA_XMPP_PORT:-15222}
export IXVAZA_XMPP_COMPONENT_PORT=${IXVAZA_XMPP_COMPONENT_PORT:-15347}
export IXVAZA_XMPP_DATA=${IXVAZA_XMPP_DATA:-/tmp/ixvaza-xmpp-$IXVAZA_XMPP_DOMAIN}
export IXVAZA_XMPP_COMPONENT_SECRET=${IXVAZA_XMPP_COMPONENT_SECRET:-standin-secret}
export IXVAZA_XMPP_MODULES="$HERE/modules"
D=$IXVAZA_XMPP_DATA
mkdir -p "$D/data" "$D/certs"
cp "$HERE/prosody.cfg.lua" "$D/prosody.cfg.lua"

# TLS (the app asks for it unless its "secure" chat setting is off): a self-signed certificate
# for the domain, and a trust store holding it for the Java side (ChatServers sets it).
if [ ! -s "$D/certs/$IXVAZA_XMPP_DOMAIN.crt" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=$IXVAZA_XMPP_DOMAIN" \
    -addext "subjectAltName=DNS:$IXVAZA_XMPP_DOMAIN,DNS:*.$IXVAZA_XMPP_DOMAIN" \
    -keyout "$D/certs/$IXVAZA_XMPP_DOMAIN.key" -out "$D/certs/$IXVAZA_XMPP_DOMAIN.crt" 2>/dev/null
  rm -f "$D/truststore.p12"
  keytool -importcert -noprompt -alias "$IXVAZA_XMPP_DOMAIN" -file "$D/certs/$IXVAZA_XMPP_DOMAIN.crt" \
    -keystore "$D/truststore.p12" -storetype PKCS12 -storepass changeit > /dev/null 2>&1
fi

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
alive() { [ -s "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }
component_ready() { [ "$(grep -c ': ready' "$D/component.out")" -ge 2 ]; }
wait_for() { # what, check command...
  local what=$1; shift
  for _ in $(seq 1 100); do "$@" && return 0; sleep 0.1; done
  echo "start.sh: $what did not come up (see $D)" >&2; return 1
}

if ! alive "$D/prosody.pid" || ! listening "$IXVAZA_XMPP_PORT"; then
  setsid nohup prosody --config "$D/prosody.cfg.lua" > "$D/prosody.out" 2>&1 &
  echo $! > "$D/prosody.pid"
  wait_for "prosody" listening "$IXVAZA_XMPP_PORT"
  wait_for "prosody component port" listening "$IXVAZA_XMPP_COMPONENT_PORT"
fi

if ! alive "$D/component.pid"; then
  mkdir -p "$D/classes"
  javac -nowarn -d "$D/classes" "$ROOT/stubs/standin/xmpp/El.java" "$ROOT/stubs/standin/xmpp/XmppComponent.java"
  : > "$D/component.out"
  setsid nohup java -cp "$D/classes" standin.xmpp.XmppComponent "$IXVAZA_XMPP_DOMAIN" "$IXVAZA_XMPP_COMPONENT_PORT" \
    "$IXVAZA_XMPP_COMPONENT_SECRET" "$D" > "$D/component.out" 2>&1 &
  echo $! > "$D/component.pid"
  wait_for "component" component_ready
fi
echo "xmpp: $IXVAZA_XMPP_DOMAIN on 127.0.0.1:$IXVAZA_XMPP_PORT (data $D)"
