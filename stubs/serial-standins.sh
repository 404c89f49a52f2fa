#!/usr/bin/env bash
# Sets up the serial stand-ins in DIR (default: the current directory), the server's working
# directory: the GSM modem stand-in at the far end of a socat pty pair whose near end is the link
# COM5 (line 9 of config\ports.ini), the com0com pairs COM16-COM17 and COM18-COM19 as socat pty
# pairs, the preload library ptyline.so, and 'com0com\setupc.exe' in DIR/bin. The modem stand-in
# writes each call and SMS to DIR/modem.log. Prints the environment and the JVM flags with which
# to start the server. Needs socat, gcc and the compiled classes (mvn package).
set -e
stubs=$(cd "$(dirname "$0")" && pwd)
dir=$(mkdir -p "${1:-.}" && cd "${1:-.}" && pwd)
cd "$dir"
if [ -f standins.pids ]; then
    kill $(cat standins.pids) 2>/dev/null || true
    rm -f standins.pids
fi
gcc -shared -fPIC -O2 -o ptyline.so "$stubs/ptyline.c" -ldl
mkdir -p bin
ln -sf "$stubs/setupc" 'bin/com0com\setupc.exe'
classes="$stubs/../target/classes"
setsid socat PTY,link=COM5,raw,echo=0 EXEC:"java -cp $classes standin.GsmModem" \
    </dev/null >/dev/null 2>>modem.log &
echo $! >> standins.pids
: > standins.pairs
for pair in "16 17" "18 19"; do
    set -- $pair
    setsid socat PTY,link=COM$1,raw,echo=0 PTY,link=COM$2,raw,echo=0 </dev/null >/dev/null 2>&1 &
    echo $! >> standins.pids
    echo "$pair" >> standins.pairs
done
for link in COM5 COM16 COM17 COM18 COM19; do
    for i in $(seq 50); do [ -e "$link" ] && break; sleep 0.1; done
done
echo "export LD_PRELOAD=$dir/ptyline.so PATH=$dir/bin:\$PATH"
echo "-Dgnu.io.rxtx.SerialPorts=COM5:COM16:COM17:COM18:COM19"
