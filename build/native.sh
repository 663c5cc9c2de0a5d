#!/usr/bin/env bash
# Builds the native stand-ins of stubs/native with gcc into $1 (target/native), which the tests put
# on java.library.path. JNI headers come from JAVA_HOME, else from the JDK of javac.
set -euo pipefail
out=$1
cd "$(dirname "$0")/.."
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
flags=(-shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux")
mkdir -p "$out"
build() { # $1 = library name, $2 = source, then libraries of $out it links to
  local name=$1 source=$2
  shift 2
  if [ ! "$out/lib$name.so" -nt "$source" ]; then
    gcc "${flags[@]}" -o "$out/lib$name.so" "$source" -pthread -L"$out" "${@/#/-l}" -Wl,-rpath,'$ORIGIN'
  fi
}
build wmtnetjni stubs/native/wmtnetjni.c
build cloudstoragejni stubs/native/cloudstoragejni.c
build MediaToolJNI stubs/native/MediaToolJNI.c wmtnetjni cloudstoragejni
for name in wmtnet ffmpeg wmtutil wmtmedia turbojpeg vpaimedia; do
  build "$name" stubs/native/empty.c
done
