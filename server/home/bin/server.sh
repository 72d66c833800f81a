#!/bin/sh
# Starts the server of this home in the background, or asks it to stop through its shutdown file
# (its log then ends with "Server shutdown complete"). The server runs in this bin folder: its
# paths (../conf, ../var, ../opt/tomcat) are relative to it, and conf/server is first on its class
# path. It installs its own security manager: Java must allow that, Tomcat then needs java.lang
# opened, and Derby asks the policy (conf/server/server.policy). Tomcat logs to
# ../var/log/tomcat.*.log (opt/tomcat/lib/logging.properties), the server to ../var/log/server.out.
# Usage: bin/server.sh start|stop
cd "$(dirname "$0")"
case "$1" in
start)
    nohup java -Djava.security.manager=allow \
        --add-exports=java.base/sun.security.util=ALL-UNNAMED \
        --add-opens=java.base/java.lang=ALL-UNNAMED \
        -Djava.security.policy==../conf/server/server.policy \
        -Djava.util.logging.manager=org.apache.juli.ClassLoaderLogManager \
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
