#!/usr/bin/env bash
# Compiles every source file at once, the excluded ones included, and lists every error:
# the measure of work on files still on the pom's exclude list. Run after `mvn generate-sources`.
cd "$(dirname "$0")/.."
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test >/dev/null
cp="target/classes:$(tr ':' '\n' < target/cp.txt | grep -v '\.aar$' | paste -sd: -)"
mkdir -p target/javac-all
find src/main/java target/generated-sources/aapt -name '*.java' > target/javac-all/sources.txt
javac -nowarn -encoding UTF-8 -Xmaxerrs 100000 -XDshould-stop.ifError=FLOW -proc:none \
  -d target/javac-all -cp "$cp" @target/javac-all/sources.txt "$@"
