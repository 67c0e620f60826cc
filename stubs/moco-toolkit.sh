#!/bin/sh
# Launcher of the moco toolkit stand-in (stubs/src/main/java/moco/Toolkit.java) for METIS:
# point metis.toolkit in ~/metis.ini (Tools > Program options) at this file. Needs the stubs
# module built with its libraries (mvn package). Output goes to ${TMPDIR:-/tmp}/moco-toolkit.log.
DIR=$(cd "$(dirname "$0")" && pwd)
exec java -cp "$DIR/target/classes:$DIR/target/lib/*" moco.Toolkit "$@" >>"${TMPDIR:-/tmp}/moco-toolkit.log" 2>&1
