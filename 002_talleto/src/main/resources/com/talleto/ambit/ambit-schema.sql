-- Ambit structure database tables searched by com.talleto.ambit over plain JDBC, in the craft
-- database beside the craft_* tables. Load with: mysql -ucraft -pcraft craft < ambit-schema.sql
-- structure holds the COMPRESS()ed CML of each structure; fp1024 the 1024-bit fingerprint of each
-- substance in 16 words (bit n of word i in fpi+1) and its bit count.
-- fp1024 holds the fingerprints of the structures with explicit hydrogens, as the exact search prescreens its query.
CREATE TABLE IF NOT EXISTS substance (
  idsubstance INT NOT NULL PRIMARY KEY
);
CREATE TABLE IF NOT EXISTS structure (
  idstructure INT UNSIGNED NOT NULL PRIMARY KEY,
  structure BLOB,
  idsubstance INT
);
-- Also when unit RGE (hbm2ddl=update) has created structure from AmbitStructureEntity first
ALTER TABLE structure ADD COLUMN IF NOT EXISTS type_structure INT NOT NULL DEFAULT 0;
CREATE TABLE IF NOT EXISTS fp1024 (
  idsubstance INT NOT NULL PRIMARY KEY,
  fp1 BIGINT NOT NULL DEFAULT 0, fp2 BIGINT NOT NULL DEFAULT 0, fp3 BIGINT NOT NULL DEFAULT 0, fp4 BIGINT NOT NULL DEFAULT 0,
  fp5 BIGINT NOT NULL DEFAULT 0, fp6 BIGINT NOT NULL DEFAULT 0, fp7 BIGINT NOT NULL DEFAULT 0, fp8 BIGINT NOT NULL DEFAULT 0,
  fp9 BIGINT NOT NULL DEFAULT 0, fp10 BIGINT NOT NULL DEFAULT 0, fp11 BIGINT NOT NULL DEFAULT 0, fp12 BIGINT NOT NULL DEFAULT 0,
  fp13 BIGINT NOT NULL DEFAULT 0, fp14 BIGINT NOT NULL DEFAULT 0, fp15 BIGINT NOT NULL DEFAULT 0, fp16 BIGINT NOT NULL DEFAULT 0,
  bc INT NOT NULL DEFAULT 0
);
