#!/usr/bin/env bash
# Build step run by Maven (process-sources): compiles the Kotlin files into target/classes with the
# Java sources visible, leaving out the .kt files that pom.xml's compiler excludes name.
set -euo pipefail
cd "$1"
cp=$2
excluded=$(sed -n 's|.*<exclude>\(.*\.kt\)</exclude>.*|src/main/java/\1|p' pom.xml)
files=()
while IFS= read -r f; do
  grep -qxF "$f" <<<"$excluded" || files+=("$f")
done < <(find src/main/java -name '*.kt' | sort)
[ ${#files[@]} -gt 0 ] || exit 0
mkdir -p target/classes
java -cp "target/kotlinc/*" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -no-reflect \
  -jvm-target 17 -nowarn -d target/classes -cp "$cp" \
  -Xjava-source-roots=src/main/java,stubs,target/generated-sources/r "${files[@]}"
