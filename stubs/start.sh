#!/usr/bin/env bash
# Starts the RX device stand-in (stubs/java/rxdevice) and the app under the host stand-in
# (stubs/java/launcher) together, on loopback only.
# usage: bash stubs/start.sh --id=A1B2C3D4E5F6 --password=secret [device options]
#        [--seconds=10] [--screenshot=screen.png] [--app-password=PW] [--app-channels=1111]
# Device options (see RxDevice.java): --channels=0,1 --size=640x480 --recordings="2026-12-01 10:00:00 M,..."
#        --record-channel=1 --no-discovery --no-relay ...
set -euo pipefail
cd "$(dirname "$0")/.."
seconds=10 screenshot=screen.png id= password= app_password= app_channels=1111 device_args=()
for arg in "$@"; do
  case "$arg" in
    --seconds=*) seconds=${arg#*=} ;;
    --screenshot=*) screenshot=${arg#*=} ;;
    --app-password=*) app_password=${arg#*=} ;;
    --app-channels=*) app_channels=${arg#*=} ;;
    *) device_args+=("$arg")
       case "$arg" in --id=*) id=${arg#*=} ;; --password=*) password=${arg#*=} ;; esac ;;
  esac
done
case "$screenshot" in /*) ;; *) screenshot=$PWD/$screenshot ;; esac
mvn -B -q -DskipTests test-compile
java -Djava.awt.headless=true -cp target/test-classes rxdevice.RxDevice "${device_args[@]}" &
device=$!
trap 'kill $device 2>/dev/null' EXIT
sleep 1
mvn -B -q surefire:test -Dtest=launcher.Launcher -Dsurefire.failIfNoSpecifiedTests=false \
  -Dlauncher.id="$id" -Dlauncher.password="${app_password:-$password}" -Dlauncher.channels="$app_channels" \
  -Dlauncher.seconds="$seconds" -Dlauncher.screenshot="$screenshot" -Dlauncher.server=127.0.0.1:10540
