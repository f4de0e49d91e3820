#!/usr/bin/env bash
# Instala PostgreSQL (paquete de Debian) si falta, lo inicia en 127.0.0.1:5432 si no responde,
# crea el rol y la base de src/main/resources/conexionDB.properties y carga bd/esquema.sql.
set -e
cd "$(dirname "$0")/.."
parametro() { sed -n "s/^$1=//p" src/main/resources/conexionDB.properties; }

if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
BIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
DATOS=/var/lib/postgresql/ixmevio

mkdir -p /var/run/postgresql
chown postgres:postgres /var/run/postgresql
if ! "$BIN/pg_isready" -q -h 127.0.0.1 -p 5432; then
    if [ ! -f "$DATOS/PG_VERSION" ]; then
        install -d -o postgres -g postgres "$DATOS"
        su postgres -c "$BIN/initdb -D $DATOS --auth-local=peer --auth-host=scram-sha-256" >/dev/null
    fi
    su postgres -c "$BIN/pg_ctl -D $DATOS -l $DATOS/servidor.log -w start -o '-c listen_addresses=127.0.0.1 -p 5432 -k /var/run/postgresql'"
fi

su postgres -c "psql -q -v ON_ERROR_STOP=1 -v usuario=$(parametro usuario) -v clave=$(parametro clave) -v base=$(parametro baseDatos)" <<'SQL'
SELECT format('CREATE ROLE %I LOGIN PASSWORD %L', :'usuario', :'clave')
    WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'usuario') \gexec
SELECT format('CREATE DATABASE %I OWNER %I', :'base', :'usuario')
    WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'base') \gexec
SQL
PGOPTIONS="-c client_min_messages=warning" PGPASSWORD=$(parametro clave) psql -q -h 127.0.0.1 -p "$(parametro puerto)" -U "$(parametro usuario)" -d "$(parametro baseDatos)" \
    -v ON_ERROR_STOP=1 -f bd/esquema.sql
