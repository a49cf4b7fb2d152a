#!/usr/bin/env bash
# Run by Maven in process-sources: fetches the AARs (Maven puts none on a class path), unpacks their classes
# into target/classes or target/test-classes, links the app's and the main AARs' resources with Debian's aapt,
# compiles the libraries' R classes and writes Robolectric's test config.
set -euo pipefail
t=target
C=1.7.6 L=2.8.7
main="androidx.compose.runtime:runtime-android:$C androidx.compose.runtime:runtime-saveable-android:$C
  androidx.compose.ui:ui-android:$C androidx.compose.ui:ui-geometry-android:$C androidx.compose.ui:ui-graphics-android:$C
  androidx.compose.ui:ui-text-android:$C androidx.compose.ui:ui-unit-android:$C androidx.compose.ui:ui-util-android:$C
  androidx.compose.foundation:foundation-android:$C androidx.compose.foundation:foundation-layout-android:$C
  androidx.compose.animation:animation-android:$C androidx.compose.animation:animation-core-android:$C
  androidx.compose.material:material-icons-core-android:$C androidx.compose.material:material-ripple-android:$C
  androidx.compose.material3:material3-android:1.3.1 androidx.activity:activity:1.9.3 androidx.activity:activity-compose:1.9.3
  androidx.lifecycle:lifecycle-runtime-android:$L androidx.lifecycle:lifecycle-runtime-compose-android:$L
  androidx.lifecycle:lifecycle-viewmodel-android:$L androidx.lifecycle:lifecycle-viewmodel-savedstate:$L
  androidx.core:core:1.13.1 androidx.core:core-ktx:1.13.1 androidx.arch.core:core-runtime:2.2.0
  androidx.customview:customview-poolingcontainer:1.0.0 androidx.emoji2:emoji2:1.3.0 androidx.graphics:graphics-path:1.0.1
  androidx.savedstate:savedstate:1.2.1 androidx.tracing:tracing:1.1.0"
test="androidx.compose.ui:ui-test-android:$C androidx.compose.ui:ui-test-junit4-android:$C androidx.test:annotation:1.0.1
  androidx.test:core:1.5.0 androidx.test:runner:1.5.0 androidx.test:monitor:1.6.1 androidx.test.espresso:espresso-core:3.5.0
  androidx.test.espresso:espresso-idling-resource:3.5.0 androidx.test.ext:junit:1.1.5 androidx.test.services:storage:1.4.2"
mkdir -p $t/aar
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>aars</groupId><artifactId>aars</artifactId><version>1</version>'
  echo '<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration><artifactItems>'
  for kind in main test; do
    for c in ${!kind}; do
      IFS=: read -r g a v <<<"$c"
      echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><outputDirectory>$PWD/$t/aar/$kind</outputDirectory></artifactItem>"
    done
  done
  echo '</artifactItems></configuration></plugin></plugins></build></project>'
} > $t/aar/pom.xml
mvn -B -q -f $t/aar/pom.xml dependency:copy
rm -rf $t/aar/x $t/gen-r
mkdir -p $t/aar/x $t/classes $t/test-classes/com/android/tools $t/gen-r
res=() pkgs=()
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  for a in $t/aar/$kind/*.aar; do
    d=$t/aar/x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
    if [ $kind = main ] && [ -d "$d/res" ]; then
      sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g;
        s#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' "$d"/res/values*/*.xml
      res+=(-S "$d/res")
      [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
  done
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -J $t/gen-r -F $t/resources.ap_
rm $t/gen-r/com/brivilix/transfer/R.java
javac -nowarn -d $t/classes $(find $t/gen-r -name R.java)
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.brivilix.transfer
END
