#!/usr/bin/env bash
# Stand-in for the Java 21 that a user installs (Debian 12 serves none): puts Debian 13's
# OpenJDK 21 runtime, with Debian 13's C library beside it, at runtime/java21, where Main looks
# first. Does nothing when runtime/java21/bin/java is already there. Run from the project root.
set -euo pipefail
dest="runtime/java21"
[ -x "$dest/bin/java" ] && exit 0

work="$(mktemp -d)"
trap 'rm -rf "$work"' EXIT
uri="$(grep -h -m1 -E '^URIs:.*/debian/?$' /etc/apt/sources.list.d/*.sources 2>/dev/null | awk '{print $2}' || true)"
[ -n "$uri" ] || uri="$(grep -h -m1 -E '^deb .*/debian/? ' /etc/apt/sources.list 2>/dev/null | awk '{print $2}')"
mkdir -p "$work/lists/partial" "$work/cache/archives/partial" "$work/pkgs"
echo "deb [signed-by=/usr/share/keyrings/debian-archive-keyring.gpg] $uri trixie main" > "$work/sources.list"
apt_opts=(-o Dir::Etc::sourcelist="$work/sources.list" -o Dir::Etc::sourceparts=- -o APT::Sandbox::User=root
          -o Dir::State::Lists="$work/lists" -o Dir::Cache="$work/cache")
apt-get "${apt_opts[@]}" -qq update
(cd "$work/pkgs" && apt-get "${apt_opts[@]}" -qq download openjdk-21-jre-headless openjdk-21-jre libc6)
for deb in "$work"/pkgs/*.deb; do dpkg -x "$deb" "$work/root"; done

jdk="$(ls -d "$work"/root/usr/lib/jvm/java-21-openjdk-*)"
# the JDK's links into /etc/java-21-openjdk become the extracted files
find "$jdk" -type l | while read -r link; do
    target="$(readlink "$link")"
    case "$target" in /etc/java-21-openjdk*) rm "$link"; cp -r "$work/root$target" "$link" ;; esac
done
mkdir -p runtime
mv "$jdk" "$dest"
libdir="$(ls -d "$work"/root/usr/lib/*-linux-gnu)"
mv "$libdir" "$dest/libc"

home="$(cd "$dest" && pwd)"
loader="$(ls "$home"/libc/ld-linux-*.so.* | head -n1)"
mv "$home/bin/java" "$home/bin/java.real"
cat > "$home/bin/java" <<SCRIPT
#!/bin/sh
exec "$loader" --library-path "$home/libc:$home/lib:$home/lib/server" "$home/bin/java.real" -Djdk.lang.Process.launchMechanism=FORK "\$@"
SCRIPT
chmod +x "$home/bin/java"
echo "Java 21 installed at $home"
