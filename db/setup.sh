#!/bin/bash
# Creates the SKM database and its user on the local PostgreSQL (run as root) and loads the schema.
# Settings: SKM_DB_NAME, SKM_DB_USER, SKM_DB_PASSWORD (default skm/skm/skm).
set -e
DB=${SKM_DB_NAME:-skm}; USR=${SKM_DB_USER:-skm}; PW=${SKM_DB_PASSWORD:-skm}
cd "$(dirname "$0")"
su postgres -c "psql -qtAc \"SELECT 1 FROM pg_roles WHERE rolname='$USR'\"" | grep -q 1 \
  || su postgres -c "psql -qc \"CREATE USER $USR PASSWORD '$PW'\""
su postgres -c "psql -qtAc \"SELECT 1 FROM pg_database WHERE datname='$DB'\"" | grep -q 1 \
  || su postgres -c "psql -qc \"CREATE DATABASE $DB OWNER $USR\""
PGPASSWORD=$PW psql -q -v ON_ERROR_STOP=1 -h localhost -U "$USR" -d "$DB" -f skm.sql
