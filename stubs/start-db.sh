#!/bin/sh
# Stand-in for the financial system's MySQL database: installs and starts Debian's MariaDB,
# creates database kfs and its user, and loads schema.sql afresh.
set -e
cd "$(dirname "$0")"
if ! dpkg -s mariadb-server >/dev/null 2>&1; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
service mariadb start
mariadb -e "create database if not exists kfs; create user if not exists 'kfs'@'localhost' identified by 'kfs'; grant all on kfs.* to 'kfs'@'localhost';"
mariadb kfs < schema.sql
