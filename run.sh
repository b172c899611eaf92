#!/bin/sh
# Arranca Run.jar, que está en la carpeta run/ junto a este guion, con los parámetros recibidos.
cd "$(dirname "$0")/run" && exec java -jar Run.jar "$@"
