#!/bin/bash
# Build step, run by Maven before compiling: unpacks the AARs, runs the data binding layout pass
# and links the resources with an R class for each library. Arguments: the compiler's class path, the AARs.
set -e
compiler=$1
shift
out=target/generated-sources/android
mkdir -p $out target/aar target/classes target/test-classes/com/android/tools
resources=()
packages=()
for aar in "$@"; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
    if [ -d "$dir/res" ]; then
        # aapt reads only the long form of an id declaration.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        resources+=(-S "$dir/res")
    fi
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
java -cp "$compiler" src/build/DataBinding.java "$PWD/src/main/res" target/res target/layout-info $out
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M src/main/AndroidManifest.xml -S target/res "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $out -F target/resources.ap_
echo "android_resource_apk=$PWD/target/resources.ap_" > target/test-classes/com/android/tools/test_config.properties
