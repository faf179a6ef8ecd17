#!/usr/bin/env bash
# Build step run by Maven (process-sources): compiles the Kotlin files into target/classes with the
# Java sources visible, leaving out the .kt files that pom.xml's compiler excludes name.
set -euo pipefail
cd "$1"
t=$2
cp=$3
excluded=$(sed -n 's|.*<exclude>\(.*\.kt\)</exclude>.*|src/main/java/\1|p' pom.xml)
files=()
while IFS= read -r f; do
  grep -qxF "$f" <<<"$excluded" || files+=("$f")
done < <(find src/main/java -name '*.kt' | sort)
[ ${#files[@]} -gt 0 ] || exit 0
# kotlinc leaves its output folder off the class path, and the AAR classes are unpacked into
# target/classes: so it writes to a folder of its own, copied into target/classes afterwards.
rm -rf $t/kotlin-classes
mkdir -p $t/classes $t/kotlin-classes
java -cp "$t/kotlinc/*" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -no-reflect \
  -jvm-target 17 -nowarn -d $t/kotlin-classes -cp "$cp" \
  -Xjava-source-roots=src/main/java,stubs,$t/generated-sources/r "${files[@]}"
cp -r $t/kotlin-classes/. $t/classes/
