#!/bin/bash
# Starts Eldelio under Equinox from the jars the build put into eldelio/target/plugins.
# Build first: mvn -B install -DskipTests (or the test command in README.md).
# Usage: ./run.sh [Equinox or application arguments]
# Environment: ELDELIO_HOME (default ~/.eldelio) holds the key store, .p12 and .crl files;
#              without DISPLAY the program runs under xvfb-run.
set -euo pipefail
cd "$(dirname "$0")"
HERE=$(pwd)
PLUGINS=$HERE/eldelio/target/plugins
RUN=$HERE/eldelio/target/run
JAVA=${JAVA_HOME:+$JAVA_HOME/bin/}java

cp eldelio/target/eldelio-*.jar "$PLUGINS/"
rm -rf "$RUN"; mkdir -p "$RUN/configuration"

# Bundles started at launch; Equinox resolves all the others and starts them lazily.
# Without scr the workbench finds no IEventBroker, without core.runtime no application service.
declare -A START=(
  [org.apache.felix.scr]=@2:start
  [org.eclipse.equinox.event]=@2:start
  [org.eclipse.core.runtime]=@start
)

framework= launcher= bundles=
for jar in "$PLUGINS"/*.jar; do
  mf=$(unzip -p "$jar" META-INF/MANIFEST.MF 2>/dev/null | tr -d '\r' | sed -e ':a' -e 'N' -e '$!ba' -e 's/\n //g' || true)
  bsn=$(printf '%s\n' "$mf" | sed -n 's/^Bundle-SymbolicName: *\([^; ]*\).*/\1/p')
  [ -n "$bsn" ] || continue                                   # a plain jar, not a bundle
  case $bsn in
    org.eclipse.osgi) framework=$jar; continue;;              # the framework itself
    org.eclipse.equinox.launcher) launcher=$jar; continue;;   # the entry point
  esac
  bundles+="${bundles:+,}reference:file:$jar${START[$bsn]:-}"
done

cat > "$RUN/configuration/config.ini" <<INI
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.application=eldelio.application
INI

# The launcher, unlike java -jar on the framework, exits when the application returns.
CMD=("$JAVA" -Dosgi.framework="file:$framework" ${ELDELIO_HOME:+-Deldelio.home="$ELDELIO_HOME"}
     -jar "$launcher" -install "file:$HERE/eldelio/target/" -configuration "file:$RUN/configuration"
     -data "file:$RUN/workspace" -consoleLog -clearPersistedState "$@")
export NO_AT_BRIDGE=1 GDK_BACKEND=x11
if [ -n "${DISPLAY:-}" ]; then
  exec "${CMD[@]}"
else
  exec xvfb-run -a -s "-screen 0 1280x800x24" "${CMD[@]}"
fi
