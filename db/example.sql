-- Example objects for trying the server by hand (README): not part of the schema.
-- Node 1 with camera 10 (its own avatar) and relay 11; ACS gateway 2 with door 12;
-- user 100 in role 101, which grants S C A on set 102 holding all of them.
DELETE FROM _obj_attr WHERE obj IN (1, 2, 10, 11, 12, 100, 101, 102);
DELETE FROM _links WHERE obj_res IN (1, 2, 10, 11, 12, 100, 101);
DELETE FROM _objs WHERE obj IN (1, 2, 10, 11, 12, 100, 101, 102);
INSERT INTO _objs (obj, node_id, otype, subtype, name) VALUES
    (1, NULL, 'D', 'N', 'node 1'), (10, 1, 'D', 'C', 'camera 10'), (11, 1, 'D', 'R', 'relay 11'),
    (2, NULL, 'X', 'G', 'gateway 2'), (12, 2, 'X', 'D', 'door 12'),
    (101, NULL, 'R', 'R', 'operator'), (102, NULL, 'S', 'S', 'all devices');
INSERT INTO _obj_attr VALUES (10, 'AVATARID', '10'), (11, 'METHOD_1_NAME', 'OPEN'), (11, 'METHOD_1_CMD', 'raise');
INSERT INTO _links VALUES (1, 102, NULL), (10, 102, NULL), (11, 102, NULL), (2, 102, NULL), (12, 102, NULL),
    (100, 101, NULL), (101, 102, 'SCA');
