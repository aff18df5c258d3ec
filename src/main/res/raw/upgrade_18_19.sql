-- Organizer database: schema version 18 to 19.
UPDATE a SET v=19;
