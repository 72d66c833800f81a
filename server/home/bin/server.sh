#!/bin/sh
# Starts the server of this home in the background, or asks it to stop (it then stops within a
# second or two). The server runs in this bin folder: its paths (../conf, ../var, ../opt/tomcat)
# are relative to it, and conf/server is on its class path.
# Usage: bin/server.sh start|stop
cd "$(dirname "$0")"
case "$1" in
start)
    nohup java -Djava.security.manager=allow \
        --add-exports=java.base/sun.security.util=ALL-UNNAMED \
        --add-opens=java.base/java.lang=ALL-UNNAMED \
        -Dcatalina.home=../opt/tomcat -Dcatalina.base=../opt/tomcat \
        -cp "../conf/server:../lib/*" com.torrotix.ubuild.main.server.UBuildServer \
        > ../var/log/stdout.out 2>&1 &
    echo "Server starting; its log is $(cd ../var/log && pwd)/server.out"
    ;;
stop)
    java -cp "../lib/*" com.torrotix.container.tomcat.ContainerShutdown
    ;;
*)
    echo "usage: $0 start|stop" >&2
    exit 2
    ;;
esac
