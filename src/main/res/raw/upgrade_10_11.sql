-- Organizer database: schema version 10 to 11.
-- Seeds the default sections and categories. The app puts their localized names in place of the
-- placeholders before the script runs.
INSERT INTO s (m, n, e) SELECT datetime('now'), '___SECTION_DEFAULT___', 1 WHERE NOT EXISTS (SELECT 1 FROM s);
INSERT INTO s (m, n, e) SELECT datetime('now'), '___SECTION_HOME___', 2 WHERE (SELECT COUNT(*) FROM s)=1;
INSERT INTO s (m, n, e) SELECT datetime('now'), '___SECTION_WORK___', 3 WHERE (SELECT COUNT(*) FROM s)=2;
INSERT INTO c (m, n, e) SELECT datetime('now'), '___CATEGORY_NEXT_WEEK___', 1 WHERE NOT EXISTS (SELECT 1 FROM c);
INSERT INTO c (m, n, e) SELECT datetime('now'), '___CATEGORY_NEXT_MONTH___', 2 WHERE (SELECT COUNT(*) FROM c)=1;
INSERT INTO c (m, n, e) SELECT datetime('now'), '___CATEGORY_SOMETIME___', 3 WHERE (SELECT COUNT(*) FROM c)=2;
UPDATE a SET v=11;
