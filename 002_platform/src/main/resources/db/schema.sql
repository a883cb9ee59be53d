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
    pxobjclass           TEXT,
    pyrulename           TEXT,
    pyruleset            TEXT,
    pyrulesetversion     TEXT,
    pxcreatedatetime     TEXT,
    pyproductname        TEXT,
    pyproductversion     TEXT,
    pyproductalias       TEXT,
    pyisconstellationapp TEXT,
    pxusedxapi           TEXT,
    pztenantid           TEXT,
    pzpvstream           BYTEA
);

-- The rule base and data instances that the new-application records write (Rule-* and Data-*
-- classes without a table of their own), the table mappings of data classes, and the records
-- of the engine's activity runs and metadata changes.
CREATE TABLE IF NOT EXISTS pr4_rule (
    pzinskey          TEXT PRIMARY KEY,
    pxobjclass        TEXT NOT NULL,
    pyclassname       TEXT,
    pylabel           TEXT,
    pyruleset         TEXT,
    pyrulesetversion  TEXT,
    pxcreatedatetime  TEXT,
    pyclasstype       TEXT,
    pypropertyname    TEXT,
    pypropertymode    TEXT,
    pystringtype      TEXT,
    pypageclass       TEXT,
    pzpvstream        BYTEA
);

CREATE TABLE IF NOT EXISTS pr_data (
    pzinskey          TEXT PRIMARY KEY,
    pxobjclass        TEXT NOT NULL,
    pyclassname       TEXT,
    pylabel           TEXT,
    pxcreatedatetime  TEXT,
    -- the relevant records (Data-Tag-RelevantRecord) that the search reads
    pxrecordinsid     TEXT,
    pxcontextclass    TEXT,
    pxrecordtype      TEXT,
    pxisactive        TEXT,
    pxallowinheritance TEXT,
    pyallowcaseinsensitiveindexing TEXT,
    pyrulesetname     TEXT,
    pzpvstream        BYTEA
);

CREATE TABLE IF NOT EXISTS pr_data_admin_db_table (
    pzinskey          TEXT PRIMARY KEY,
    pxobjclass        TEXT NOT NULL,
    pyclassname       TEXT NOT NULL,
    pytablename       TEXT NOT NULL,
    pydatabasename    TEXT NOT NULL,
    pxcreatedatetime  TEXT,
    pzpvstream        BYTEA
);

CREATE TABLE IF NOT EXISTS pr_sys_activity_runs (
    pzinskey          TEXT PRIMARY KEY,
    pyactivityname    TEXT NOT NULL,
    pyprimaryclass    TEXT,
    pyprimarykey      TEXT,
    pyresult          TEXT,
    pxcreatedatetime  TEXT
);

CREATE TABLE IF NOT EXISTS pr_sys_change_log (
    pzinskey          TEXT PRIMARY KEY,
    pyclassname       TEXT,
    pypropertyname    TEXT,
    pytableclassname  TEXT,
    pychange          TEXT,
    pxcreatedatetime  TEXT
);

CREATE TABLE IF NOT EXISTS pr_data_admin_authprofile (
    pzinskey      TEXT PRIMARY KEY,
    pxobjclass    TEXT,
    pyprofilename TEXT,
    pzpvstream    BYTEA
);

CREATE TABLE IF NOT EXISTS pr_data_emailaccount (
    pzinskey      TEXT PRIMARY KEY,
    pxobjclass    TEXT,
    pyaccounttype TEXT,
    pyaccountname TEXT,
    pzpvstream    BYTEA
);

-- The search's records: the system's nodes, the index jobs' log, the product records, the
-- property and class rules and class ancestry, the relevant records, the classes' search settings
-- and the search queues.
CREATE TABLE IF NOT EXISTS pr_sys_nodes (
    pzinskey            TEXT PRIMARY KEY,
    pxobjclass          TEXT,
    pynodeid            TEXT,
    pyindexdirectory    TEXT,
    pyindexerstate      TEXT,
    pzpvstream          BYTEA
);

CREATE TABLE IF NOT EXISTS pr_log_cluster_ftsindex (
    pzinskey          TEXT PRIMARY KEY,
    pxobjclass        TEXT,
    pylabel           TEXT,
    pyoperation       TEXT,
    pydescription     TEXT,
    pystatuswork      TEXT,
    pynodeid          TEXT,
    pyerrormessage    TEXT,
    pxcreateoperator  TEXT,
    pxcreatedatetime  TEXT,
    pxupdatedatetime  TEXT,
    pxcommitdatetime  TEXT,
    pzpvstream        BYTEA
);

CREATE TABLE IF NOT EXISTS pr_data_admin_product (
    pzinskey          TEXT PRIMARY KEY,
    pxobjclass        TEXT,
    pxproductname     TEXT,
    pxproductversion  TEXT,
    pysetting         TEXT,
    pyaccelstatus     TEXT,
    pxupdatedatetime  TEXT,
    pzpvstream        BYTEA
);

CREATE TABLE IF NOT EXISTS pr_data_rule_classancestor (
    pzinskey          TEXT PRIMARY KEY,
    pxobjclass        TEXT,
    pxclassname       TEXT,
    pxleafclassname   TEXT,
    pzpvstream        BYTEA
);

CREATE TABLE IF NOT EXISTS pr_sys_queue_ftsconflicts (
    pzinskey          TEXT PRIMARY KEY,
    pxobjclass        TEXT,
    pxworkkey         TEXT,
    pxworkclass       TEXT,
    pzpvstream        BYTEA
);

CREATE TABLE IF NOT EXISTS pr_data_decision_ddf_run_partition (
    pzinskey           TEXT PRIMARY KEY,
    pxobjclass         TEXT,
    pxworkid           TEXT,
    pxpartitionid      TEXT,
    pxrecordsprocessed INTEGER,
    pzpvstream         BYTEA
);

CREATE TABLE IF NOT EXISTS pr_log_queueprocessor_metrics (
    pzinskey      TEXT PRIMARY KEY,
    pxobjclass    TEXT,
    pypurpose     TEXT,
    pzpvstream    BYTEA
);

-- The queue processors' stream data set: each queue's messages in the order they were queued.
CREATE TABLE IF NOT EXISTS pr_sys_queue_messages (
    pzinskey             TEXT PRIMARY KEY,
    pxobjclass           TEXT,
    pzmessageid          TEXT,
    pyqueuename          TEXT,
    pxpartitionkey       TEXT,
    pyactivityname       TEXT,
    pxinsertorder        BIGSERIAL,
    pzpvstream           BYTEA
);

CREATE TABLE IF NOT EXISTS pr_sys_qp_brokenitems (
    pzinskey             TEXT PRIMARY KEY,
    pxobjclass           TEXT,
    pzmessageid          TEXT,
    pyqueueprocessorname TEXT,
    pzpvstream           BYTEA
);

CREATE TABLE IF NOT EXISTS pr_sys_qp_delayeditems (
    pzinskey             TEXT PRIMARY KEY,
    pxobjclass           TEXT,
    pzmessageid          TEXT,
    pyqueueprocessorname TEXT,
    pyitemstatus         TEXT,
    pztimeforprocessing  TEXT,
    pzpvstream           BYTEA
);

-- Presence: one row per requestor session of an operator (Data-OperatorPresence-Session), and the
-- custom category attributes of operators (classes under Data-OperatorPresence-), each a stream.
CREATE TABLE IF NOT EXISTS pr_data_op_session (
    pzinskey          TEXT PRIMARY KEY,
    pxobjclass        TEXT,
    pyuseridentifier  TEXT,
    pzrequestorid     TEXT,
    pxstate           INTEGER,
    pxnodeid          TEXT,
    pxdevice          TEXT,
    pxispassivated    TEXT,
    pxclusterid       TEXT,
    pztenantid        TEXT,
    pxcreatedatetime  TEXT,
    pxupdatedatetime  TEXT,
    pzpvstream        BYTEA
);

CREATE TABLE IF NOT EXISTS pr_data_op_custom (
    pzinskey          TEXT PRIMARY KEY,
    pxobjclass        TEXT,
    pyuseridentifier  TEXT,
    pxclusterid       TEXT,
    pztenantid        TEXT,
    pzpvstream        BYTEA
);

-- Job scheduler rules (the scheduler lists their purposes), their enabled-state overrides and the
-- system runtime context that jobs without an access group run in.
CREATE TABLE IF NOT EXISTS pr4_rule_async_jobscheduler (
    pzinskey          TEXT PRIMARY KEY,
    pxobjclass        TEXT NOT NULL,
    pypurpose         TEXT,
    pyruleset         TEXT,
    pyisenabled       TEXT,
    pzpvstream        BYTEA
);

CREATE TABLE IF NOT EXISTS pr_sys_jobscheduler_override (
    pzinskey          TEXT PRIMARY KEY,
    pxobjclass        TEXT NOT NULL,
    pxpurpose         TEXT,
    pyisenabled       TEXT,
    pzpvstream        BYTEA
);

CREATE TABLE IF NOT EXISTS pr_sys_runtime_context (
    pzinskey          TEXT PRIMARY KEY,
    pxobjclass        TEXT NOT NULL,
    pyname            TEXT,
    pzpvstream        BYTEA
);

-- Batch IDs: the last reserved ID of each prefix and its service field (IDGenerationHelper's encoding of it).
CREATE TABLE IF NOT EXISTS pr_data_uniqueid (
    pyprefix          TEXT PRIMARY KEY,
    pylastreservedid  BIGINT NOT NULL,
    pxservicefield    TEXT
);

CREATE TABLE IF NOT EXISTS pr_log_batchidgeneration (
    pzinskey          TEXT PRIMARY KEY,
    pxobjclass        TEXT NOT NULL,
    pxbatchvalue      NUMERIC,
    pxprefix          TEXT,
    pxlastreservedid  NUMERIC,
    pxnodeid          TEXT,
    pxservicefield    TEXT,
    pxuniqueidinskey  TEXT,
    pymessage         TEXT,
    pxcreatedatetime  TIMESTAMP,
    pzpvstream        BYTEA
);

-- Indexing: the indexing progress of each entity (its group is pzAppId), with the error categories recorded for it.
CREATE TABLE IF NOT EXISTS pr_log_indexing_progress (
    pzinskey          TEXT PRIMARY KEY,
    pxobjclass        TEXT NOT NULL,
    pzappid           TEXT,
    pzentityname      TEXT,
    pyerrorcategories TEXT,
    pycanceled        TEXT,
    pxupdatedatetime  TEXT,
    pzpvstream        BYTEA
);

-- The indexing service: the published data model records (one per storage and application), the
-- relevant records (Data-Tag-RelevantRecord, in pr_data with the columns its query reads) name the
-- properties a class's data model carries.
CREATE TABLE IF NOT EXISTS pr_sys_bi_publisheddatamodel (
    pzinskey             TEXT PRIMARY KEY,
    pxobjclass           TEXT NOT NULL,
    pymodeltype          TEXT,
    pyappname            TEXT,
    pymodelformatversion TEXT,
    pxsavedatetime       TEXT,
    pzpvstream           BYTEA
);

-- Case archival: the archival metadata of each instance of an archived case (the case, its sub
-- cases, attachments and history: status, where it was copied), the classes each case type
-- depends on, and the data retention policies (filters in the stream: pyFilter(1) the status
-- prefix, pyFilter(2) the age in days of the property its name gives).
CREATE TABLE IF NOT EXISTS pr_data_archival_metadata (
    pzinskey                TEXT PRIMARY KEY,
    pxobjclass              TEXT NOT NULL,
    pxinsname               TEXT,
    pxcommitdatetime        TEXT,
    pyinskey                TEXT,
    pyobjclass              TEXT,
    pyarchivestatus         TEXT,
    pytablename             TEXT,
    pyschemaname            TEXT,
    pysearchindexname       TEXT,
    pyisparent              TEXT,
    pykeycolumnname         TEXT,
    pyparentinskey          TEXT,
    pycomment               TEXT,
    pyfilelocation          TEXT,
    pyrootlocation          TEXT,
    pyarchivedatetime       TEXT,
    pysecondarystoragetype  TEXT,
    pybatchname             TEXT
);

CREATE TABLE IF NOT EXISTS pr_data_archival_classdependency (
    pzinskey          TEXT PRIMARY KEY,
    pxobjclass        TEXT NOT NULL,
    pxinsname         TEXT,
    pxcommitdatetime  TEXT,
    pyclassname       TEXT,
    pyobjclass        TEXT
);

CREATE TABLE IF NOT EXISTS pr_data_retention_policy (
    pzinskey          TEXT PRIMARY KEY,
    pxobjclass        TEXT NOT NULL,
    pyclassname       TEXT,
    pypolicyenabled   TEXT,
    pzpvstream        BYTEA
);

-- A case table (cases and their sub cases, pxCoverInsKey the parent case, a case class maps to it
-- by a table mapping, Data-Admin-DB-Table), its history and the attachment links of the cases.
-- Date-times are engine timestamps (yyyyMMdd'T'HHmmss.SSS GMT).
CREATE TABLE IF NOT EXISTS pc_work (
    pzinskey             TEXT PRIMARY KEY,
    pxobjclass           TEXT NOT NULL,
    pxcoverinskey        TEXT,
    pystatuswork         TEXT,
    pyresolvedtimestamp  TEXT,
    pylabel              TEXT,
    -- work items of Work- classes without a table mapping (keyed by pyID), as the search indexes them
    pyid                 TEXT,
    pxinsname            TEXT,
    pxupdatedatetime     TEXT,
    pzpvstream           BYTEA
);

CREATE TABLE IF NOT EXISTS pc_history_work (
    pzinskey               TEXT PRIMARY KEY,
    pxobjclass             TEXT NOT NULL,
    pxhistoryforreference  TEXT,
    pzpvstream             BYTEA
);

CREATE TABLE IF NOT EXISTS pc_link_attachment (
    pzinskey          TEXT PRIMARY KEY,
    pxobjclass        TEXT NOT NULL,
    pxlinkedreffrom   TEXT,
    pxlinkedrefto     TEXT,
    pxlinkedclassto   TEXT,
    pxstoragetype     TEXT,
    pymemo            TEXT,
    pzpvstream        BYTEA
);

-- Attached files (the attachment links above link instances to them): the file's data is the Base64
-- pyAttachStream of the file's page stream, or a file in a repository.
CREATE TABLE IF NOT EXISTS pr_data_workattach (
    pzinskey          TEXT PRIMARY KEY,
    pxobjclass        TEXT NOT NULL,
    pxattachname      TEXT,
    pzpvstream        BYTEA
);

-- Pulse messages (posts and replies) about cases, whose attachments the archival looks at.
CREATE TABLE IF NOT EXISTS pc_pegasocial_message (
    pzinskey            TEXT PRIMARY KEY,
    pxobjclass          TEXT NOT NULL,
    pyverb              TEXT,
    pyindirectobjectid  TEXT,
    pyreplyto           TEXT,
    pzpvstream          BYTEA
);

-- The incremental indexer agent's queue (System-Queue-FTSIncrementalIndexer).
CREATE TABLE IF NOT EXISTS pr_sys_queue_ftsincremental (
    pzinskey          TEXT PRIMARY KEY,
    pxobjclass        TEXT,
    pxworkkey         TEXT,
    pxworkclass       TEXT,
    pzpvstream        BYTEA
);
