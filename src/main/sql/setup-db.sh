#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when it is missing, starts it on localhost:3306,
# creates the crl2db database and user and loads the schema. Can be run again.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v mariadbd >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
    service mariadb start >/dev/null
fi
mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS crl2db;
CREATE USER IF NOT EXISTS 'crl2db'@'%' IDENTIFIED BY 'crl2db';
GRANT ALL ON crl2db.* TO 'crl2db'@'%';
SQL
mariadb crl2db < schema.sql
echo "crl2db database ready on localhost:3306"
