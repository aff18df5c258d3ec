-- Organizer database: schema version 21 to 22.
-- Recounts the counters that version 22 keeps on each row: the child counts of sections,
-- categories and tasks, the task total of each section, and the category and image link counts
-- of each task.
UPDATE s SET u=(SELECT COUNT(*) FROM s AS x WHERE x.p=s.i), t=(SELECT COUNT(*) FROM t WHERE t.j=s.i);
UPDATE c SET u=(SELECT COUNT(*) FROM c AS x WHERE x.p=c.i);
UPDATE t SET u=(SELECT COUNT(*) FROM t AS x WHERE x.p=t.i), g=(SELECT COUNT(*) FROM ct WHERE ct.t=t.i AND ct.d=0), mc=(SELECT COUNT(*) FROM mt WHERE mt.t=t.i);
UPDATE a SET v=22;
