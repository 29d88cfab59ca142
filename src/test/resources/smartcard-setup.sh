#!/bin/sh
# Sets up a SoftHSM2 token that stands in for the CAC/PIV card, in a private directory (no
# system state). Needs Debian's softhsm2, opensc (pkcs11-tool) and openssl.
# Usage: smartcard-setup.sh DIR   then   . DIR/env.sh
# DIR/env.sh exports SOFTHSM2_CONF, SC_LIB (path of libsofthsm2.so), SC_PIN, SC_LABEL;
# DIR/card.cer is the card certificate in PEM form (usable with -k).
set -e
DIR=${1:?usage: $0 DIR}
mkdir -p "$DIR/tokens"
DIR=$(cd "$DIR" && pwd)
SC_LIB=$(dpkg -L libsofthsm2 softhsm2 2>/dev/null | grep '/libsofthsm2\.so$' | head -n1)
[ -n "$SC_LIB" ] || SC_LIB=/usr/lib/softhsm/libsofthsm2.so
SC_PIN=123456
SC_LABEL="EW Test Card"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$DIR" > "$DIR/softhsm2.conf"
export SOFTHSM2_CONF="$DIR/softhsm2.conf"
softhsm2-util --init-token --free --label "EWTest" --so-pin 12345678 --pin "$SC_PIN" >/dev/null
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=$SC_LABEL" \
    -keyout "$DIR/card.key" -out "$DIR/card.cer" 2>/dev/null
openssl pkcs8 -topk8 -nocrypt -in "$DIR/card.key" -outform DER -out "$DIR/card.key.der"
openssl x509 -in "$DIR/card.cer" -outform DER -out "$DIR/card.cer.der"
pkcs11-tool --module "$SC_LIB" --token-label EWTest --login --pin "$SC_PIN" \
    --write-object "$DIR/card.key.der" --type privkey --id 01 --label "$SC_LABEL" >/dev/null
pkcs11-tool --module "$SC_LIB" --token-label EWTest --login --pin "$SC_PIN" \
    --write-object "$DIR/card.cer.der" --type cert --id 01 --label "$SC_LABEL" >/dev/null
cat > "$DIR/env.sh" <<ENV
export SOFTHSM2_CONF='$DIR/softhsm2.conf'
export SC_LIB='$SC_LIB'
export SC_PIN='$SC_PIN'
export SC_LABEL='$SC_LABEL'
ENV
