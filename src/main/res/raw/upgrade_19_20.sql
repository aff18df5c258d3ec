-- Organizer database: schema version 19 to 20.
UPDATE a SET v=20;
