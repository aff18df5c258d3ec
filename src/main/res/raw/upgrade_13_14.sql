-- Organizer database: schema version 13 to 14.
UPDATE a SET v=14;
