#!/bin/sh
# Lays out a server home from this checkout, after the build (mvn install): the configuration of
# server/home, the web app as Tomcat's ROOT app, the server's jar with its libraries, the var
# folders, and the server's key in a new keystore, made with the JDK's keytool as an installer
# would. The passwords stand in plain text until the server's first start encrypts them.
# Usage: server/setup-home.sh [home folder, default server/target/home]
set -e
top=$(cd "$(dirname "$0")/.." && pwd)
home=${1:-$top/server/target/home}
jar=$(ls "$top"/server/target/server-*.jar 2>/dev/null | grep -v -e -tests.jar -e -sources.jar | head -n 1)
if [ -z "$jar" ]; then
    echo "Build the server first: mvn install" >&2
    exit 1
fi
if [ -e "$home/conf/server/installed.properties" ]; then
    echo "$home holds a server home already" >&2
    exit 1
fi
mkdir -p "$home"
home=$(cd "$home" && pwd)
cp -R "$top/server/home/." "$home/"
mkdir -p "$home/lib" "$home/var/log" "$home/var/db" "$home/var/sa" "$home/var/codestation" \
    "$home/var/temp/codestation" "$home/opt/tomcat/webapps/ROOT"
cp -R "$top/server/src/main/webapp/." "$home/opt/tomcat/webapps/ROOT/"
mvn -q -f "$top/server/pom.xml" dependency:copy-dependencies -DincludeScope=runtime \
    -DoutputDirectory="$home/lib"
cp "$jar" "$home/lib/"

password=$(head -c 18 /dev/urandom | base64 | tr -d '/+=')
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$home/conf/server.keystore" \
    -storepass "$password" -keypass "$password"
sed -i "s|@KEYSTORE@|$home/conf/server.keystore|; s|@KEYSTORE_PASSWORD@|$password|" \
    "$home/conf/server/installed.properties" "$home/conf/server/secured-installed.properties"
chmod 600 "$home/conf/server.keystore" "$home/conf/server/installed.properties" \
    "$home/conf/server/secured-installed.properties"
echo "Server home set up in $home: start it with $home/bin/server.sh start"
