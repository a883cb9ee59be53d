-- The tables of the platform's classes (see class-tables.properties), made when the node connects.

CREATE TABLE IF NOT EXISTS pr_sys_registry_services (
    pysessionid        TEXT PRIMARY KEY,
    pyname             TEXT NOT NULL,
    pyaddress          TEXT,
    pyport             TEXT,
    pystate            TEXT,
    pynodeid           TEXT,
    pyversion          TEXT,
    pymeta             TEXT,
    pytags             TEXT,
    pystarttime        BIGINT,
    pylastseendatetime BIGINT,
    pytimeout          BIGINT
);

CREATE TABLE IF NOT EXISTS pr_sys_registry_store (
    pykey            TEXT NOT NULL,
    pyparent         TEXT,
    pyvalue          TEXT,
    pyversion        BIGINT,
    pycreatedatetime BIGINT,
    pyupdatedatetime BIGINT,
    pymode           TEXT,
    pysessionid      TEXT
);

CREATE UNIQUE INDEX IF NOT EXISTS pr_sys_registry_store_key ON pr_sys_registry_store (pykey, COALESCE(pysessionid, ''));

CREATE TABLE IF NOT EXISTS pr_sys_locks (
    pzlockname TEXT PRIMARY KEY,
    pzowner    TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS pr4_rule_application (
    pzinskey             TEXT PRIMARY KEY,
    pyproductname        TEXT,
    pyproductversion     TEXT,
    pyproductalias       TEXT,
    pyisconstellationapp TEXT,
    pxusedxapi           TEXT,
    pztenantid           TEXT,
    pzpvstream           BYTEA
);

-- The rule base: the rules that the virtual table resolves and the property rules of the data
-- model. A rule's name is pyrulename (a property rule's pypropertyname), pycircumstanceprop
-- names the property a circumstanced rule depends on, pycircumstanceval its value.
CREATE TABLE IF NOT EXISTS pr4_rule (
    pzinskey          TEXT PRIMARY KEY,
    pxobjclass        TEXT NOT NULL,
    pyclassname       TEXT,
    pylabel           TEXT,
    pyruleset         TEXT,
    pyrulesetversion  TEXT,
    pxcreatedatetime  TEXT,
    pzpvstream        BYTEA
);
ALTER TABLE pr4_rule ADD COLUMN IF NOT EXISTS pyrulename TEXT, ADD COLUMN IF NOT EXISTS pycircumstanceprop TEXT,
    ADD COLUMN IF NOT EXISTS pycircumstanceval TEXT;
