#!/bin/bash
# Unzips every AAR of the build (its classes into target/classes) and links the app's resources
# with Debian's aapt into R.java and target/resources.ap_ for Robolectric.
set -e
framework=$1
target=target
list=$(tr ':' '\n' < $target/aars.txt | sort)
if [ -f $target/resources.ap_ ] && [ "$list" == "$(cat $target/aars.done 2>/dev/null)" ] \
    && [ -z "$(find src/main/res src/main/AndroidManifest.xml -newer $target/resources.ap_)" ]; then
    exit 0
fi
mkdir -p $target/aars $target/classes $target/generated-sources/r $target/test-classes/com/android/tools
res="-S src/main/res"
packages=""
for aar in $list; do
    dir=$target/aars/$(basename $aar .aar)
    rm -rf $dir
    unzip -q -o $aar -d $dir
    [ -f $dir/classes.jar ] && unzip -q -o $dir/classes.jar -d $target/classes
    for jar in $dir/libs/*.jar; do
        [ -f $jar ] && unzip -q -o $jar -d $target/classes
    done
    [ -d $dir/res ] && [ -n "$(ls -A $dir/res)" ] && res="$res -S $dir/res"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml | head -1)
    [ -n "$package" ] && packages="$packages:$package"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $framework $res \
    --extra-packages ${packages#:} -J $target/generated-sources/r -F $target/resources.ap_ >&2
cat > $target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=net.braritor.statusgrabber
PROPS
echo "$list" > $target/aars.done
