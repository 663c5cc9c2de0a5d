#!/usr/bin/env bash
# Builds the native stand-ins of stubs/native with gcc into $1 (target/native), which the tests put
# on java.library.path. JNI headers come from JAVA_HOME, else from the JDK of javac.
set -euo pipefail
out=$1
cd "$(dirname "$0")/.."
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
flags=(-shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux")
mkdir -p "$out"
build() { # $1 = library name, $2 = source
  if [ ! "$out/lib$1.so" -nt "$2" ]; then gcc "${flags[@]}" -o "$out/lib$1.so" "$2" -pthread; fi
}
build wmtnetjni stubs/native/wmtnetjni.c
build cloudstoragejni stubs/native/cloudstoragejni.c
for name in wmtnet ffmpeg wmtutil wmtmedia turbojpeg MediaToolJNI vpaimedia; do
  build "$name" stubs/native/empty.c
done
