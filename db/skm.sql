-- SKM database schema (PostgreSQL). Reloading drops everything it created.
SET client_min_messages = warning;
-- Timestamps are UTC wall-clock values in "timestamp" columns.
DROP SCHEMA IF EXISTS public CASCADE;
CREATE SCHEMA public;

-- Objects (devices, users, roles, sets, ...); object 53 holds the system attributes
CREATE SEQUENCE seq_obj START 100000;
CREATE TABLE _objs (
    obj         integer PRIMARY KEY,
    node_id     integer,
    otype       varchar(1) NOT NULL,
    subtype     varchar(1) NOT NULL,
    name        varchar,
    description varchar,
    location    varchar,
    protected   integer NOT NULL DEFAULT 0,
    deleted     integer NOT NULL DEFAULT 0,
    udid        varchar,
    stime       timestamp NOT NULL DEFAULT now()
);
CREATE TABLE _obj_attr (
    obj  integer NOT NULL,
    attr varchar NOT NULL,
    val  varchar,
    PRIMARY KEY (obj, attr)
);
CREATE TABLE _obj_otype_subtype (
    otype         varchar(1) NOT NULL,
    subtype       varchar(1) NOT NULL,
    name          varchar,
    defaultsetobj integer,
    PRIMARY KEY (otype, subtype)
);
-- obj_res belongs to obj_cons: object -> set, user -> role (otype 'R'),
-- role -> set with the credentials the role grants on that set (letters of Credential: S C v a e L A)
CREATE TABLE _links (
    obj_res     integer NOT NULL,
    obj_cons    integer NOT NULL,
    credentials varchar
);
CREATE TABLE audit (
    id         bigserial PRIMARY KEY,
    atime      timestamp NOT NULL DEFAULT (now() AT TIME ZONE 'UTC'),
    category   integer NOT NULL,
    userid     integer,
    objid      integer,
    parameters varchar
);

CREATE FUNCTION nextval_seq_obj() RETURNS integer LANGUAGE sql AS $$ SELECT nextval('seq_obj')::integer $$;

-- called as "{ call merge_obj_attr(?,?,?) }" (JDBC URL needs escapeSyntaxCallMode=callIfNoReturn)
CREATE PROCEDURE merge_obj_attr(p_obj integer, p_attr varchar, p_val varchar) LANGUAGE sql AS $$
    INSERT INTO _obj_attr (obj, attr, val) VALUES (p_obj, p_attr, p_val)
    ON CONFLICT (obj, attr) DO UPDATE SET val = EXCLUDED.val
$$;

CREATE TYPE setinfo AS (obj integer, credentials varchar);

CREATE FUNCTION getRoles(p_userid integer) RETURNS TABLE (obj integer, name varchar) LANGUAGE sql STABLE AS $$
    SELECT r.obj, r.name FROM _links l JOIN _objs r ON r.obj = l.obj_cons AND r.otype = 'R'
    WHERE l.obj_res = p_userid
$$;

CREATE FUNCTION getSetsFromRole(p_role integer) RETURNS SETOF setinfo LANGUAGE sql STABLE AS $$
    SELECT obj_cons, credentials FROM _links WHERE obj_res = p_role AND credentials IS NOT NULL
$$;

CREATE FUNCTION getObject(p_userid integer, p_objid integer, OUT credentials varchar) LANGUAGE sql STABLE AS $$
    SELECT string_agg(s.credentials, '') FROM getRoles(p_userid) r, getSetsFromRole(r.obj) s
    JOIN _links l ON l.obj_cons = s.obj AND l.obj_res = p_objid
$$;

-- Archive-on-demand requests
CREATE SEQUENCE av_seq_requestid;
CREATE TABLE av_archive_requests (
    requestid      integer PRIMARY KEY,
    avatarid       integer NOT NULL,
    nodeid         integer,
    userid         integer,
    objid          integer NOT NULL,
    start_time     timestamp NOT NULL,
    end_time       timestamp NOT NULL,
    created_time   timestamp NOT NULL,
    completed_time timestamp,
    status         varchar NOT NULL,
    message        varchar,
    size           integer,
    downloaded     integer,
    priority       integer NOT NULL DEFAULT 0,
    is_private     boolean NOT NULL DEFAULT false,
    stream_num     integer NOT NULL DEFAULT 0
);

CREATE FUNCTION nextval_av_seq_requestid() RETURNS integer LANGUAGE sql AS $$ SELECT nextval('av_seq_requestid')::integer $$;

-- Storage management: nodes, wheels (volumes in use) with state/stats, unused volumes, log
CREATE TABLE sm_nodes (
    nodeid  varchar PRIMARY KEY,
    name    varchar,
    cmd     varchar,
    target  varchar,
    stime   timestamp,
    cmd_end timestamp,
    alive   timestamp
);
CREATE TABLE sm_wheels (
    id            varchar PRIMARY KEY,
    nodeid        varchar NOT NULL,
    name          varchar,
    limit_write   integer,
    target        varchar,
    mount_options varchar
);
CREATE TABLE sm_stat (
    id          varchar PRIMARY KEY,
    size        bigint,
    free        bigint,
    used        bigint,
    write       bigint,
    limit_write integer,
    stime       timestamp
);
CREATE TABLE sm_cst (
    id  varchar PRIMARY KEY,
    cst varchar
);
CREATE TABLE sm_ost (
    id  varchar PRIMARY KEY,
    ost varchar
);
CREATE TABLE sm_unused (
    nodeid        varchar NOT NULL,
    id            varchar NOT NULL,
    name          varchar,
    limit_write   integer,
    target        varchar,
    mount_options varchar,
    size          bigint,
    free          bigint,
    stime         timestamp,
    cmd           varchar,
    PRIMARY KEY (nodeid, id)
);
CREATE TABLE sm_dblog (
    rid    bigserial PRIMARY KEY,
    stime  timestamp NOT NULL DEFAULT (now() AT TIME ZONE 'UTC'),
    nodeid varchar NOT NULL,
    id     varchar NOT NULL DEFAULT '',
    level  varchar,
    note   varchar
);
