#!/usr/bin/env bash
# Compiles every source file at once, the excluded ones included, and lists every error:
# the measure of work on files still on the pom's exclude list. Run after `mvn generate-sources`.
cd "$(dirname "$0")/.."
[ -s target/cp.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test >/dev/null
cp="target/classes:$(tr ':' '\n' < target/cp.txt | grep -v '\.aar$' | paste -sd: -)"
out=$(mktemp -d)
find src/main/java src/pending/java stubs/java target/generated-sources/aapt -name '*.java' 2>/dev/null > "$out.txt"
javac -nowarn -encoding UTF-8 -Xmaxerrs 100000 -XDshould-stop.ifError=FLOW -proc:none \
  -d "$out" -cp "$cp" @"$out.txt" "$@" 2>&1
rc=$?
rm -rf "$out" "$out.txt"
exit $rc
