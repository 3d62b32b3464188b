#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources (see pom.xml):
#  1. unpacks each AAR that dependency:copy-dependencies put in target/aar/{main,test}
#  2. extracts the AARs' classes.jar (and libs/*.jar) into target/classes (main AARs)
#     or target/test-classes (test AARs): Maven puts no AAR on a class path
#  3. runs aapt over src/main/res plus every main AAR's res/, writing R.java for the app
#     and for every AAR package (--extra-packages) and the binary resources APK
#     target/resources.ap_ (with src/main/assets, if present)
set -euo pipefail

basedir=$1         # ${project.basedir}
build=$2           # ${project.build.directory}
r_dir=$3           # where R.java goes (a source root, via build-helper)
jar=$4             # ${java.home}/bin/jar, used when there is no unzip
aapt=$5            # Debian package aapt
framework_res=$6   # Debian package android-framework-res

extract() { # <zip file> <dest dir>; unzip is faster than a JVM start per archive
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && "$jar" xf "$1"); fi
}

unpack() { # <dir of .aar files> <unpack dir> <classes dir>
  local aar dir lib
  mkdir -p "$2" "$3"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$2/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    extract "$aar" "$dir"
    for lib in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$lib" ]; then extract "$lib" "$3"; fi
    done
  done
  rm -f "$3/META-INF/MANIFEST.MF"
}

unpack "$build/aar/main" "$build/aar/main-unpacked" "$build/classes"
unpack "$build/aar/test" "$build/aar/test-unpacked" "$build/test-classes"

# The first -S wins on conflicts, so the app's res/ goes first.
args=(package -f -m --auto-add-overlay
      -M "$basedir/src/main/AndroidManifest.xml"
      -S "$basedir/src/main/res")
packages=()
for dir in "$build"/aar/main-unpacked/*/; do
  [ -d "${dir}res" ] && args+=(-S "${dir}res")
  pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "${dir}AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
# R classes for the app's other packages (app.credentials, app.credentials.helper, ...)
if [ -f "$basedir/src/build/extra-packages" ]; then
  while read -r pkg; do [ -n "$pkg" ] && packages+=("$pkg"); done < "$basedir/src/build/extra-packages"
fi
if [ ${#packages[@]} -gt 0 ]; then
  args+=(--extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)")
fi
if [ -d "$basedir/src/main/assets" ]; then
  args+=(-A "$basedir/src/main/assets")
fi

mkdir -p "$r_dir"
rm -f "$build/resources.ap_"
"$aapt" "${args[@]}" \
  -I "$framework_res" \
  -J "$r_dir" \
  -F "$build/resources.ap_"
