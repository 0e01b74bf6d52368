#!/bin/sh
# Builds the game and starts it headless under MicroEmulator: ./run.sh
cd "$(dirname "$0")"
mvn -B -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=runtime || exit 1
exec java -Djava.awt.headless=true -cp "target/classes:$(cat target/classpath.txt)" \
    org.microemu.app.Headless --rms memory --appclassloader system --propertiesjad MM.jad MM
