#!/bin/sh
# Fetches the AndroidX AARs (and the plain jars they need) without their POMs' dependencies, then
# unpacks each AAR's classes into target/classes and keeps its res/, R.txt and manifest in
# target/aar/NAME for aapt. Versions: the highest that the libraries ask for.
set -e
# One line a group and version: type, group, version, artifacts.
LIBS="aar androidx.activity 1.9.3 activity activity-compose activity-ktx
aar androidx.annotation 1.4.1 annotation-experimental
aar androidx.arch.core 2.2.0 core-runtime
aar androidx.autofill 1.0.0 autofill
aar androidx.compose.animation 1.7.6 animation-android animation-core-android
aar androidx.compose.foundation 1.7.6 foundation-android foundation-layout-android
aar androidx.compose.material 1.7.6 material-icons-core-android material-ripple-android
aar androidx.compose.material3 1.3.1 material3-android
aar androidx.compose.runtime 1.7.6 runtime-android runtime-saveable-android
aar androidx.compose.ui 1.7.6 ui-android ui-geometry-android ui-graphics-android ui-test-android ui-test-junit4-android ui-text-android ui-unit-android ui-util-android
aar androidx.core 1.15.0 core core-ktx
aar androidx.customview 1.0.0 customview-poolingcontainer
aar androidx.emoji2 1.3.0 emoji2
aar androidx.graphics 1.0.1 graphics-path
aar androidx.interpolator 1.0.0 interpolator
aar androidx.lifecycle 2.8.7 lifecycle-livedata-core lifecycle-process lifecycle-runtime-android lifecycle-runtime-compose-android lifecycle-runtime-ktx-android lifecycle-viewmodel-android lifecycle-viewmodel-compose-android lifecycle-viewmodel-ktx lifecycle-viewmodel-savedstate
aar androidx.profileinstaller 1.3.1 profileinstaller
aar androidx.savedstate 1.2.1 savedstate savedstate-ktx
aar androidx.startup 1.1.1 startup-runtime
aar androidx.test 1.0.1 annotation
aar androidx.test 1.5.0 core runner
aar androidx.test 1.8.0 monitor
aar androidx.test.espresso 3.5.0 espresso-core
aar androidx.test.espresso 3.7.0 espresso-idling-resource
aar androidx.test.ext 1.1.5 junit
aar androidx.test.services 1.4.2 storage
aar androidx.tracing 1.2.0 tracing
aar androidx.versionedparcelable 1.1.1 versionedparcelable
jar androidx.annotation 1.8.1 annotation-jvm
jar androidx.arch.core 2.2.0 core-common
jar androidx.collection 1.4.4 collection-jvm collection-ktx
jar androidx.concurrent 1.1.0 concurrent-futures
jar androidx.lifecycle 2.8.7 lifecycle-common-java8 lifecycle-common-jvm
jar com.google.code.findbugs 2.0.2 jsr305
jar com.google.guava 1.0 listenablefuture
jar com.squareup 2.1.1 javawriter
jar javax.inject 1 javax.inject
jar org.hamcrest 1.3 hamcrest-integration hamcrest-library
jar org.jetbrains.kotlinx 0.17.0 atomicfu"
[ -f target/fetched ] && exit 0
mkdir -p target/classes target/aar target/dl
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>fetch</groupId><artifactId>fetch</artifactId><version>1</version>'
  echo '<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version>'
  echo '<configuration><outputDirectory>dl</outputDirectory><artifactItems>'
  echo "$LIBS" | while read -r type group version artifacts; do
    for a in $artifacts; do
      echo "<artifactItem><groupId>$group</groupId><artifactId>$a</artifactId><version>$version</version><type>$type</type></artifactItem>"
    done
  done
  echo '</artifactItems></configuration></plugin></plugins></build></project>'
} > target/fetch.xml
mvn -B -q -f target/fetch.xml -Dmaven.repo.local="$1" dependency:copy
for f in target/dl/*.jar; do unzip -qo "$f" -d target/classes; done
for f in target/dl/*.aar; do
  d=target/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d target/classes; done
done
touch target/fetched
