#!/bin/sh
# Starts the server from this folder: it reads ../conf and ../apps and writes ../logs.
cd "$(dirname "$0")" && exec java -jar ../../target/offbeat-server-1.0.0.jar
