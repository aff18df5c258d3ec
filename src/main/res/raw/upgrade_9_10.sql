-- Organizer database: schema version 9 to 10.
UPDATE a SET v=10;
