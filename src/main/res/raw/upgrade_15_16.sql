-- Organizer database: schema version 15 to 16.
UPDATE a SET v=16;
