#!/bin/bash
# Starts the viewer in its host, IcedTea-Web's javaws, fed by the image server's stand-in:
# ./run.sh [-port N] [-recvport N] [-fps N] [-tcp] JPEG...
set -e
cd "$(dirname "$0")"
[ -f target/viewer.jar ] || mvn -B -q package -DskipTests
java stubs/FrameServer.java "$@" &
PIDS=$!
cp src/main/jnlp/viewer.jnlp target/
python3 -m http.server --bind 127.0.0.1 --directory target 8000 >/dev/null 2>&1 &
PIDS="$PIDS $!"
trap 'kill $PIDS 2>/dev/null' EXIT
trap 'exit 130' INT TERM
mkdir -p target/icedtea-web
echo "grant codeBase \"http://127.0.0.1:8000/-\" {
  permission java.net.SocketPermission \"127.0.0.1:1024-\", \"connect,accept,listen,resolve\";
};" > target/viewer.policy
echo "deployment.user.security.policy=file\\:$PWD/target/viewer.policy" > target/icedtea-web/deployment.properties
until (exec 3<>/dev/tcp/127.0.0.1/8000) 2>/dev/null; do sleep 0.2; done
XDG_CONFIG_HOME="$PWD/target" javaws -Xnofork http://127.0.0.1:8000/viewer.jnlp
