# Fetches the androidx AARs (their POMs don't resolve under Maven), unpacks them and runs aapt.
set -e
cd target
rm -rf aar gen; mkdir -p aar classes gen dependency
P=; S=
for c in $(for a in runtime/runtime runtime/runtime-saveable ui/ui ui/ui-geometry ui/ui-graphics ui/ui-text ui/ui-unit \
  ui/ui-util ui/ui-test ui/ui-test-junit4 foundation/foundation foundation/foundation-layout animation/animation \
  animation/animation-core material/material-icons-core material/material-ripple; do echo compose/$a-android/1.7.6; done) \
  compose/material3/material3-android/1.3.1 activity/activity/1.9.3 activity/activity-compose/1.9.3 \
  arch/core/core-runtime/2.2.0 core/core/1.13.1 core/core-ktx/1.13.1 customview/customview-poolingcontainer/1.0.0 emoji2/emoji2/1.3.0 \
  $(for a in runtime runtime-compose viewmodel viewmodel-compose; do echo lifecycle/lifecycle-$a-android/2.8.7; done) \
  lifecycle/lifecycle-viewmodel-savedstate/2.8.7 savedstate/savedstate/1.2.1 tracing/tracing/1.2.0 test/monitor/1.8.0 \
  test/core/1.7.0 test/ext/junit/1.3.0 test/espresso/espresso-core/3.7.0 test/espresso/espresso-idling-resource/3.7.0; do
  n=$(basename $(dirname $c))-$(basename $c)
  [ -f dependency/$n.aar ] || curl -sSf --retry 3 -o dependency/$n.aar https://repo.maven.apache.org/maven2/androidx/$c/$n.aar
  unzip -qo dependency/$n.aar -d aar/$n
  unzip -qo aar/$n/classes.jar -d classes
  P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/$n/AndroidManifest.xml)
  [ ! -d aar/$n/res ] || S="$S -S aar/$n/res"
done
find aar -path '*/res/values/values.xml' -exec sed -i 's/<id name=/<item type="id" name=/;/attr name="android:lStar"/d' {} +
aapt p -f -m --auto-add-overlay --extra-packages ${P#:} -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -F res.apk -J gen
rm gen/yt/xem/bobgram/R.java
javac -nowarn -d classes $(find gen -name R.java)
