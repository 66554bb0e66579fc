#!/usr/bin/env bash
# Starts the Deployit server, or runs its setup (-setup, -reinitialize) or recovery (-recovery); run it with -help
# for the options. The working directory is the server home: conf/, the repository and importablePackages/ are
# read and written there. Builds the program first when it has not been built yet.
set -euo pipefail
ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
if [ ! -f "$ROOT/target/classpath.txt" ] || [ ! -d "$ROOT/target/classes/com/torrotro/deployit" ]; then
    echo "Building the server (mvn package) ..."
    (cd "$ROOT" && mvn -q -B package -DskipTests)
fi
JAVA_OPENS="--add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.util=ALL-UNNAMED"
JAVA_OPENS="$JAVA_OPENS --add-opens java.base/java.lang.reflect=ALL-UNNAMED --add-opens java.base/java.text=ALL-UNNAMED"
JAVA_OPENS="$JAVA_OPENS --add-opens java.desktop/java.awt.font=ALL-UNNAMED"
# shellcheck disable=SC2086
exec java $JAVA_OPENS ${DEPLOYIT_JAVA_OPTS:-} -cp "$ROOT/target/classes:$(cat "$ROOT/target/classpath.txt")" com.torrotro.deployit.Main "$@"
