#!/bin/bash
# Runs mail.xml or push.xml of this folder with their stand-in servers on loopback (StandIns.java):
#   bash example/runs/005_utility/with-stand-ins.sh mail|push      (after building example/target/rtx-runner.jar)
# GreenMail comes from the local Maven repository (M2_REPO, default ~/.m2/repository); it is there once the
# 005_utility tests have run. The push JVM maps the gateway names to 127.0.0.1 and trusts the stand-ins' key.
set -e
cd "$(dirname "$0")"
M2=${M2_REPO:-$HOME/.m2/repository}
CP=../../target/rtx-runner.jar:$M2/com/icegreen/greenmail/1.6.15/greenmail-1.6.15.jar
case "$1" in
	mail)
		exec java -cp "$CP" StandIns.java mail mail.xml ;;
	push)
		KEYS=../../target/push-keys
		mkdir -p $KEYS
		echo "127.0.0.1 localhost gateway.push.apple.com gateway.sandbox.push.apple.com fcm.googleapis.com" > $KEYS/hosts
		exec java -Djdk.net.hosts.file=$KEYS/hosts -Djavax.net.ssl.trustStore=$KEYS/trust.p12 \
			-Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12 \
			-cp "$CP" StandIns.java push push.xml $KEYS ;;
	*)
		echo "usage: $0 mail|push" >&2; exit 2 ;;
esac
