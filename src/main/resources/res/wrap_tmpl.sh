#!/bin/sh
# Starts Encryption Wizard, in a window or on the command line as the arguments ask.
# Generated %1$tF %1$tT by %2$s.
exec "%3$s" %5$s -jar "%4$s" "$@"
